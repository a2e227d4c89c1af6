/*
 * Holds a spark fountain's settings and optional speaker controller link, saves and loads them,
 * keeps the block's ACTIVE property in step, and pushes the data to clients. Server instances
 * register in a weak, synchronized set on setLevel and leave it on setRemoved.
 * handleNetworkChanged walks the speaker wire networks in a level and makes each speaker-synced
 * fountain follow its controller's active flag. It switches off any fountain whose controller
 * isn't on a network with it. On the client, an externally installed ticker runs each tick, and
 * accumulateClientEmission turns fractional particle rates into whole counts.
 */
package com.dalvevex.block.entity;

import com.mojang.serialization.Codec;
import com.dalvevex.DalveVex;
import com.dalvevex.block.SparkFountainBlock;
import com.dalvevex.spark.SparkFountainSettings;
import com.dalvevex.speaker.DalveVexSpeakerWireNetwork;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

import org.jetbrains.annotations.Nullable;

public final class SparkFountainBlockEntity extends BlockEntity {
    @FunctionalInterface
    public interface ClientTicker {
        void tick(Level clientLevel, BlockPos blockPos, BlockState state, SparkFountainBlockEntity blockEntity);
    }

    /**
     * No-op until setClientTicker installs one; never null, so clientTick can always call it.
     */
    private static ClientTicker clientTicker = (clientLevel, blockPos, state, blockEntity) -> {};
    /**
     * Weak keys release entities dropped without setRemoved; iteration must hold the set's lock,
     * as getLoadedFountains does.
     */
    private static final Set<SparkFountainBlockEntity> LOADED_FOUNTAINS = Collections.synchronizedSet(Collections.newSetFromMap(new WeakHashMap<>()));

    private SparkFountainSettings settings = SparkFountainSettings.defaults();
    /**
     * Controller speaker followed while syncWithSpeaker is on; null until applySettings or
     * refreshSpeakerConnection sets it.
     */
    @Nullable private BlockPos syncControllerPos;
    /**
     * Fractional particle carry-over between client ticks.
     */
    private double clientEmissionAccumulator;

    public SparkFountainBlockEntity(BlockPos pos, BlockState blockState) {
        super(DalveVex.SPARK_FOUNTAIN_BLOCK_ENTITY, pos, blockState);
        // Starts with the placed block's ACTIVE value, so entity and block agree before any data
        // loads.
        boolean active = blockState.hasProperty(SparkFountainBlock.ACTIVE) && blockState.getValue(SparkFountainBlock.ACTIVE);
        settings = SparkFountainSettings.defaults().withActive(active);
    }

    @Override
    public void setLevel(Level level) {
        super.setLevel(level);
        // Registered on the server only, where handleNetworkChanged reads this set.
        if (this.level != null && !this.level.isClientSide()) {
            LOADED_FOUNTAINS.add(this);
        }
    }

    @Override
    public void setRemoved() {
        LOADED_FOUNTAINS.remove(this);
        // Clears the client carry before the entity is marked removed.
        clientEmissionAccumulator = 0.0D;
        super.setRemoved();
    }

    public static void clientTick(Level level, BlockPos blockPos, BlockState state, SparkFountainBlockEntity blockEntity) {
        if (level.isClientSide()) {
            clientTicker.tick(level, blockPos, state, blockEntity);
        }
    }

    public static void setClientTicker(ClientTicker ticker) {
        // Null restores the no-op.
        clientTicker = ticker != null ? ticker : (level, blockPos, state, blockEntity) -> {};
    }

    @Override
    protected void saveAdditional(ValueOutput tag) {
        super.saveAdditional(tag);
        // Keys must match those read in loadAdditional.
        tag.putBoolean("Active", settings.active());
        tag.putBoolean("SyncWithSpeaker", settings.syncWithSpeaker());
        tag.putInt("SparkMode", settings.mode());
        tag.putInt("Height", settings.heightBlocks());
        tag.putInt("WidthPercent", settings.widthPercent());
        tag.putInt("IntensityPercent", settings.intensityPercent());
        tag.putInt("DensityPercent", settings.densityPercent());
        tag.putInt("DurationTicks", settings.durationTicks());
        tag.putInt("FrequencyPercent", settings.frequencyPercent());
        tag.putInt("SparklePercent", settings.sparklePercent());
        tag.putInt("Color", settings.color());
        // Written only when a controller exists; absence loads back as null.
        if (syncControllerPos != null) tag.putLong("SyncControllerPos", syncControllerPos.asLong());
    }

    @Override
    protected void loadAdditional(ValueInput tag) {
        super.loadAdditional(tag);
        SparkFountainSettings defaults = SparkFountainSettings.defaults();
        // Missing keys fall back to false for the two flags and to
        // SparkFountainSettings.defaults() for the rest.
        settings = new SparkFountainSettings(
                tag.getBooleanOr("Active", false),
                tag.getBooleanOr("SyncWithSpeaker", false),
                tag.getIntOr("SparkMode", defaults.mode()),
                tag.getIntOr("Height", defaults.heightBlocks()),
                tag.getIntOr("WidthPercent", defaults.widthPercent()),
                tag.getIntOr("IntensityPercent", defaults.intensityPercent()),
                tag.getIntOr("DensityPercent", defaults.densityPercent()),
                tag.getIntOr("DurationTicks", defaults.durationTicks()),
                tag.getIntOr("FrequencyPercent", defaults.frequencyPercent()),
                tag.getIntOr("SparklePercent", defaults.sparklePercent()),
                tag.getIntOr("Color", defaults.color())
        );
        // Presence is checked first, so an absent key gives null rather than BlockPos.of(0L).
        syncControllerPos = tag.read("SyncControllerPos", Codec.LONG).isPresent()
                ? BlockPos.of(tag.getLongOr("SyncControllerPos", 0L))
                : null;
    }

    @Override
    public CompoundTag getUpdateTag(HolderLookup.Provider registries) {
        // The full saved data goes to clients, and getUpdatePacket builds its payload from this.
        return saveWithoutMetadata(registries);
    }

    @Override
    @Nullable
    public Packet<ClientGamePacketListener> getUpdatePacket() {
        return ClientboundBlockEntityDataPacket.create(this);
    }

    public SparkFountainSettings getSettings() { return settings; }
    @Nullable public BlockPos getSyncControllerPos() { return syncControllerPos; }

    /**
     * The carry is capped at maxPerTick + 0.999, so one call returns at most maxPerTick and the
     * remainder left is always below one. Example: carry 0.3 plus particles 2.9 with max 2 gives
     * min(3.2, 2.999) = 2.999, returns 2 and keeps 0.999. Non-positive input returns 0 without
     * touching the carry.
     */
    public int accumulateClientEmission(double particles, int maxPerTick) {
        if (particles <= 0.0D || maxPerTick <= 0) return 0;
        clientEmissionAccumulator = Math.min(clientEmissionAccumulator + particles, maxPerTick + 0.999D);
        int count = Math.min(maxPerTick, (int) clientEmissionAccumulator);
        clientEmissionAccumulator -= count;
        return count;
    }

    public void resetClientEmission() {
        clientEmissionAccumulator = 0.0D;
    }

    public void applySettings(
            SparkFountainSettings request,
            BlockPos controllerPos,
            boolean controllerActive
    ) {
        // A synced request takes the controller's active flag instead of its own.
        SparkFountainSettings updated = request.syncWithSpeaker()
                ? request.withActive(controllerActive)
                : request;
        BlockPos normalizedController = controllerPos.immutable();
        // Computed before overwriting; an unchanged request with the same controller sends no
        // update.
        boolean changed = !settings.equals(updated) || !normalizedController.equals(syncControllerPos);
        settings = updated;
        syncControllerPos = normalizedController;
        // Always called, but it writes only when the block's ACTIVE value differs.
        updateActiveBlockState(updated.active());
        if (changed) syncState();
    }

    /**
     * Rebinds the controller and, if synced, adopts its active flag; syncs if either changed.
     */
    public void refreshSpeakerConnection(BlockPos controllerPos, boolean controllerActive) {
        BlockPos normalizedController = controllerPos.immutable();
        boolean changed = !normalizedController.equals(syncControllerPos);
        syncControllerPos = normalizedController;
        if (settings.syncWithSpeaker() && settings.active() != controllerActive) {
            settings = settings.withActive(controllerActive);
            updateActiveBlockState(controllerActive);
            changed = true;
        }
        if (changed) syncState();
    }

    public void applySpeakerSync(BlockPos controllerPos, boolean controllerActive) {
        // Only a synced fountain bound to this exact controller whose flag differs reacts, so
        // repeated calls are no-ops.
        if (!settings.syncWithSpeaker()
                || syncControllerPos == null
                || !syncControllerPos.equals(controllerPos)
                || settings.active() == controllerActive) return;

        settings = settings.withActive(controllerActive);
        updateActiveBlockState(controllerActive);
        syncState();
    }

    public void turnOffAfterLinkLost() {
        // Only a synced, active fountain is switched off; its controller position is kept.
        if (!settings.syncWithSpeaker() || !settings.active()) return;
        settings = settings.withActive(false);
        updateActiveBlockState(false);
        syncState();
    }

    private void updateActiveBlockState(boolean active) {
        // The block state is written on the server only, and only when ACTIVE differs.
        if (level == null || level.isClientSide()) return;
        BlockState state = getBlockState();
        if (state.hasProperty(SparkFountainBlock.ACTIVE) && state.getValue(SparkFountainBlock.ACTIVE) != active) {
            level.setBlock(worldPosition, state.setValue(SparkFountainBlock.ACTIVE, active), Block.UPDATE_ALL);
        }
    }

    private void syncState() {
        // Marks the entity for saving, then resends the block so clients get the update packet.
        setChanged();
        if (level != null) level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), Block.UPDATE_ALL);
    }

    public static List<SparkFountainBlockEntity> getLoadedFountains(@Nullable Level level) {
        List<SparkFountainBlockEntity> result = new ArrayList<>();
        // Holds the lock while iterating; the level is compared by identity and removed entries
        // are skipped.
        synchronized (LOADED_FOUNTAINS) {
            for (SparkFountainBlockEntity fountain : LOADED_FOUNTAINS) {
                if (fountain != null && !fountain.isRemoved() && fountain.getLevel() == level) result.add(fountain);
            }
        }
        return result;
    }

    public static void handleNetworkChanged(Level level) {
        if (level == null || level.isClientSide()) return;
        // Synced fountains that have a controller, keyed by immutable position.
        Map<BlockPos, SparkFountainBlockEntity> waiting = new HashMap<>();
        for (SparkFountainBlockEntity fountain : getLoadedFountains(level)) {
            if (fountain.settings.syncWithSpeaker() && fountain.syncControllerPos != null) {
                waiting.put(fountain.getBlockPos().immutable(), fountain);
            }
        }
        if (waiting.isEmpty()) return;

        Set<BlockPos> visitedSpeakers = new HashSet<>();
        for (DalveVexSpeakerBlockEntity speaker : DalveVexSpeakerBlockEntity.getLoadedSpeakers(level)) {
            // Each network is walked once, because every speaker in it is marked visited below.
            if (!visitedSpeakers.add(speaker.getBlockPos().immutable())) continue;
            var network = DalveVexSpeakerWireNetwork.findConnectedNetwork(speaker);
            Map<BlockPos, DalveVexSpeakerBlockEntity> speakers = new HashMap<>();
            for (DalveVexSpeakerBlockEntity networkSpeaker : network.speakers()) {
                visitedSpeakers.add(networkSpeaker.getBlockPos().immutable());
                speakers.put(networkSpeaker.getBlockPos().immutable(), networkSpeaker);
            }
            for (SparkFountainBlockEntity connected : network.sparkFountains()) {
                // Only fountains from the waiting map are considered; the lookup matches by
                // coordinates.
                SparkFountainBlockEntity fountain = waiting.get(connected.getBlockPos());
                if (fountain == null) continue;
                DalveVexSpeakerBlockEntity controller = speakers.get(fountain.syncControllerPos);
                // When the controller is on this network, the fountain follows it and stops
                // waiting; otherwise it stays waiting.
                if (controller != null) {
                    fountain.applySpeakerSync(controller.getBlockPos(), controller.isActive());
                    waiting.remove(connected.getBlockPos());
                }
            }
        }
        // Any fountain not matched to its controller is turned off.
        for (SparkFountainBlockEntity fountain : waiting.values()) fountain.turnOffAfterLinkLost();
    }
}
