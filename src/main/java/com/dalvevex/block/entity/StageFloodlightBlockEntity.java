/*
 * Stores a stage floodlight's settings and the position of the speaker that controls it, saves
 * both to NBT and sends them to clients. Each instance adds itself to a weakly held static set
 * when it gets a level and leaves that set on removal. handleNetworkChanged scans the set, walks
 * each loaded speaker's wire network and copies the controlling speaker's active flag onto
 * floodlights that sync with it. Every settings change ends in changed, which marks the entity
 * dirty and, on the server, mirrors the active flag into the block state, notifies clients and
 * queues lighting work.
 */
package com.dalvevex.block.entity;

import com.dalvevex.DalveVex;
import com.dalvevex.block.StageFloodlightBlock;
import com.dalvevex.floodlight.StageFloodlightLighting;
import com.dalvevex.floodlight.StageFloodlightSettings;
import com.dalvevex.speaker.DalveVexSpeakerWireNetwork;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

import org.jetbrains.annotations.Nullable;

public final class StageFloodlightBlockEntity extends BlockEntity {
    /**
     * A random token made on every construction; it is not saved, so it differs after each reload.
     */
    private final UUID editorToken = UUID.randomUUID();
    /**
     * Weak keys let unloaded entities be garbage collected even if setRemoved never runs. The
     * synchronized wrapper covers add and remove, but iteration must lock the set by hand, as
     * handleNetworkChanged does.
     */
    private static final Set<StageFloodlightBlockEntity> LOADED = Collections.synchronizedSet(Collections.newSetFromMap(new WeakHashMap<>()));

    private StageFloodlightSettings settings = StageFloodlightSettings.defaults();
    private @Nullable BlockPos controllerPos;

    public StageFloodlightBlockEntity(BlockPos pos, BlockState state) {
        super(DalveVex.STAGE_FLOODLIGHT_BLOCK_ENTITY, pos, state);
    }

    @Override
    public void setLevel(Level level) {
        super.setLevel(level);
        LOADED.add(this);
    }

    @Override
    public void setRemoved() {
        LOADED.remove(this);
        super.setRemoved();
    }

    public StageFloodlightSettings getSettings() {
        return settings;
    }

    public UUID getEditorToken() {
        return editorToken;
    }

    public void setAim(float yawDegrees, float pitchDegrees) {
        StageFloodlightSettings next = new StageFloodlightSettings(settings.active(), settings.syncWithSpeaker(), 0xFFFFFF, yawDegrees, pitchDegrees);
        // Equal settings return early, so there is no dirty mark, no client packet and no lighting
        // job.
        if (settings.equals(next)) {
            return;
        }
        // Only yaw and pitch are compared, because the active flag is carried over unchanged from
        // the current settings.
        boolean projectionChanged = settings.yawDegrees() != next.yawDegrees()
                || settings.pitchDegrees() != next.pitchDegrees();
        this.settings = next;
        this.changed(projectionChanged);
    }

    public @Nullable BlockPos getSyncControllerPos() {
        return this.controllerPos;
    }

    @Override
    protected void saveAdditional(ValueOutput tag) {
        super.saveAdditional(tag);
        tag.putBoolean("Active", this.settings.active());
        tag.putBoolean("SyncWithSpeaker", this.settings.syncWithSpeaker());
        tag.putInt("ColorRgb", this.settings.colorRgb());
        tag.putFloat("YawDegrees", this.settings.yawDegrees());
        tag.putFloat("PitchDegrees", this.settings.pitchDegrees());
        if (this.controllerPos != null) {
            tag.putLong("SyncControllerPos", this.controllerPos.asLong());
        }
    }

    @Override
    protected void loadAdditional(ValueInput tag) {
        super.loadAdditional(tag);
        StageFloodlightSettings defaults = StageFloodlightSettings.defaults();
        this.settings = new StageFloodlightSettings(
                tag.getBooleanOr("Active", false),
                tag.getBooleanOr("SyncWithSpeaker", false),
                tag.getIntOr("ColorRgb", defaults.colorRgb()),
                tag.getFloatOr("YawDegrees", 0.0f),
                tag.getFloatOr("PitchDegrees", defaults.pitchDegrees()));
        // A missing key yields null, meaning the floodlight is linked to no speaker.
        this.controllerPos = tag.getLong("SyncControllerPos").map(BlockPos::of).orElse(null);
    }

    @Override
    public CompoundTag getUpdateTag(HolderLookup.Provider registries) {
        // The full saved data is the client payload, so clients receive both the settings and the
        // controller position.
        return this.saveWithoutMetadata(registries);
    }

    @Override
    public ClientboundBlockEntityDataPacket getUpdatePacket() {
        return ClientboundBlockEntityDataPacket.create(this);
    }

    public void applySettings(StageFloodlightSettings requested, BlockPos controllerPos, boolean controllerActive) {
        // When syncing, the requested active flag is replaced by the controller's. For example,
        // requested active=true with sync=true and controllerActive=false applies active=false.
        StageFloodlightSettings applied = requested.syncWithSpeaker()
                ? requested.withActive(controllerActive)
                : requested;
        // A new controller position alone still causes a save and a client update, but
        // projectionChanged stays false unless the active flag or the aim also differ.
        if (this.settings.equals(applied) && controllerPos.equals(this.controllerPos)) {
            return;
        }
        boolean projectionChanged = this.settings.active() != applied.active()
                || this.settings.yawDegrees() != applied.yawDegrees()
                || this.settings.pitchDegrees() != applied.pitchDegrees();
        this.settings = applied;
        // The immutable copy keeps the stored position from changing if the caller reuses a
        // mutable position.
        this.controllerPos = controllerPos.immutable();
        this.changed(projectionChanged);
    }

    public void refreshSpeakerConnection(BlockPos controllerPos, boolean controllerActive) {
        // Reapplies the current settings, so a syncing floodlight takes the controller's active
        // flag and records the controller position.
        this.applySettings(this.settings, controllerPos, controllerActive);
    }

    public void applySpeakerSync(BlockPos controllerPos, boolean active) {
        // Updates from any speaker other than the recorded controller are ignored, and so are
        // updates that would not change the active flag.
        if (!this.settings.syncWithSpeaker() || !controllerPos.equals(this.controllerPos) || this.settings.active() == active) {
            return;
        }
        this.applySettings(this.settings, controllerPos, active);
    }

    private void changed(boolean projectionChanged) {
        this.setChanged();
        // On the client or without a level, the entity is only marked dirty. Block state changes,
        // client updates and lighting run on the server only.
        if (this.level == null || this.level.isClientSide()) {
            return;
        }

        BlockState state = this.getBlockState();
        // setBlock runs only on a mismatch, which avoids redundant block updates. The state is
        // read again afterwards because setBlock replaces it.
        if (state.getValue(StageFloodlightBlock.ACTIVE) != this.settings.active()) {
            this.level.setBlock(this.worldPosition, state.setValue(StageFloodlightBlock.ACTIVE, this.settings.active()), Block.UPDATE_ALL);
            state = this.getBlockState();
        }
        this.level.sendBlockUpdated(this.worldPosition, state, state, Block.UPDATE_ALL);
        if (projectionChanged) {
            StageFloodlightLighting.queue(this.level, this.worldPosition);
        }
    }

    /**
     * Gathers this level's syncing floodlights that record a controller. Each speaker network is
     * walked once. A floodlight in that network whose recorded controller is one of the network's
     * speakers gets that controller's active flag and leaves the managed map. Entries still left
     * at the end are orphans.
     */
    public static void handleNetworkChanged(Level level) {
        Map<BlockPos, StageFloodlightBlockEntity> managed = new HashMap<>();
        List<StageFloodlightBlockEntity> loaded;
        synchronized (LOADED) {
            // Copying under the lock follows the rule for iterating a synchronized set, and lets
            // the loops below run without holding the lock.
            loaded = List.copyOf(LOADED);
        }
        for (StageFloodlightBlockEntity floodlight : loaded) {
            if (!floodlight.isRemoved()
                    && floodlight.level == level
                    && floodlight.settings.syncWithSpeaker()
                    && floodlight.controllerPos != null) {
                managed.put(floodlight.worldPosition, floodlight);
            }
        }
        if (managed.isEmpty()) {
            return;
        }

        Set<BlockPos> visited = new HashSet<>();
        for (DalveVexSpeakerBlockEntity speaker : DalveVexSpeakerBlockEntity.getLoadedSpeakers(level)) {
            // A speaker already reached through an earlier network is skipped, so each network is
            // processed once.
            if (!visited.add(speaker.getBlockPos())) {
                continue;
            }
            DalveVexSpeakerWireNetwork.ConnectedNetworkSnapshot network =
                    DalveVexSpeakerWireNetwork.findConnectedNetwork(speaker);
            Map<BlockPos, DalveVexSpeakerBlockEntity> controllers = new HashMap<>();
            for (DalveVexSpeakerBlockEntity connected : network.speakers()) {
                visited.add(connected.getBlockPos());
                controllers.put(connected.getBlockPos(), connected);
            }
            for (StageFloodlightBlockEntity floodlight : network.floodlights()) {
                DalveVexSpeakerBlockEntity controller = controllers.get(floodlight.controllerPos);
                // The managed check skips floodlights that don't sync, belong to another level or
                // have no controller. Removing an entry keeps it from being switched off as an
                // orphan.
                if (managed.containsKey(floodlight.worldPosition) && controller != null) {
                    floodlight.applySpeakerSync(controller.getBlockPos(), controller.isActive());
                    managed.remove(floodlight.worldPosition);
                }
            }
        }

        // Synced floodlights whose controller was not found in any network are switched off
        for (StageFloodlightBlockEntity orphan : managed.values()) {
            if (orphan.settings.active()) {
                // Orphans are changed directly rather than through applySettings, so their
                // controller position stays recorded and their lighting is always requeued.
                orphan.settings = orphan.settings.withActive(false);
                orphan.changed(true);
            }
        }
    }
}
