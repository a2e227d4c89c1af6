/*
 * Keeps a smoke machine's settings and its optional link to a speaker controller, saves and loads
 * them, mirrors the active flag into the block's ACTIVE property, and sends the data to clients.
 * On the server each instance joins a shared weak registry in setLevel. handleNetworkChanged scans
 * that registry and walks speaker wire networks. It makes each speaker-synced machine follow its
 * controller's active flag, or switches it off when the controller isn't on a network with it. On
 * the client, an externally supplied ticker runs each tick, while the accumulator and stall-watch
 * fields meter particle output. Every change that alters saved data goes through syncState.
 */
package com.dalvevex.block.entity;

import com.mojang.serialization.Codec;
import com.dalvevex.DalveVex;
import com.dalvevex.block.SmokeMachineBlock;
import com.dalvevex.smoke.SmokeMachineSettings;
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

public class SmokeMachineBlockEntity extends BlockEntity {
    /**
     * Hook run by clientTick on each client tick; its implementation is supplied from outside
     * through setClientTicker.
     */
    @FunctionalInterface
    public interface ClientTicker {
        void tick(Level clientLevel, BlockPos blockPos, BlockState state, SmokeMachineBlockEntity blockEntity);
    }

    /**
     * Shared by every smoke machine; starts as a no-op and is never null, so clientTick can always
     * call it.
     */
    private static ClientTicker clientTicker =
            (clientLevel, blockPos, state, blockEntity) -> {
            };
    /**
     * Server-side registry of loaded machines, filled by setLevel and emptied by setRemoved. Weak
     * keys let an entity dropped without setRemoved be collected. The synchronized wrapper guards
     * add and remove, but iteration must hold the set's lock, as collectLoadedMachines does.
     */
    private static final Set<SmokeMachineBlockEntity> LOADED_MACHINES =
            Collections.synchronizedSet(Collections.newSetFromMap(new WeakHashMap<>()));

    /**
     * Reassigned as a whole on each change; applySettings compares old and new with equals to
     * decide whether to push an update.
     */
    private SmokeMachineSettings settings =
            SmokeMachineSettings.defaults();

    /**
     * Speaker this machine follows while syncWithSpeaker is on. It is null until applySettings or
     * refreshSpeakerConnection sets it, and it is saved only when non-null.
     */
    @Nullable
    private BlockPos syncControllerPos;

    /**
     * Fractional particle carry-over between client ticks; see accumulateClientEmission.
     */
    private double clientEmissionAccumulator;
    /**
     * Long.MIN_VALUE means unset for both watch fields. The start tick is set by the first
     * hasClientEmissionStalled call or by recordClientEmission.
     */
    private long clientEmissionWatchStartTick = Long.MIN_VALUE;
    private long clientLastSuccessfulEmissionTick = Long.MIN_VALUE;

    public SmokeMachineBlockEntity(BlockPos pos, BlockState blockState) {
        super(
                DalveVex.SMOKE_MACHINE_BLOCK_ENTITY,
                pos,
                blockState
        );

        // Seed active from the block's ACTIVE property when present, so a new entity matches the
        // placed block; other settings keep their defaults until loadAdditional runs.
        boolean active =
                blockState.hasProperty(SmokeMachineBlock.ACTIVE)
                        && blockState.getValue(SmokeMachineBlock.ACTIVE);

        this.settings =
                SmokeMachineSettings.defaults()
                        .withActive(active);
    }

    @Override
    public void setLevel(Level level) {
        super.setLevel(level);

        // Only server-side instances are registered, since handleNetworkChanged returns early on
        // the client.
        if (this.level != null
                && !this.level.isClientSide()) {
            LOADED_MACHINES.add(this);
        }
    }

    @Override
    public void setRemoved() {
        // Leave the registry and clear client metering before the base class marks the entity
        // removed.
        LOADED_MACHINES.remove(this);
        resetClientEmissionState();
        super.setRemoved();
    }

    public static void clientTick(
            Level level,
            BlockPos blockPos,
            BlockState state,
            SmokeMachineBlockEntity blockEntity
    ) {
        // A call from the server side does nothing.
        if (level.isClientSide()) {
            clientTicker.tick(level, blockPos, state, blockEntity);
        }
    }

    public static void setClientTicker(
            ClientTicker ticker
    ) {
        // A null ticker restores the no-op, keeping clientTicker non-null.
        clientTicker =
                ticker != null
                        ? ticker
                        : (level, blockPos, state, blockEntity) -> {
                };
    }

    @Override
    protected void saveAdditional(
            ValueOutput tag
    ) {
        super.saveAdditional(tag);

        // Key names here must match those read in loadAdditional; each setting gets its own key.
        tag.putBoolean(
                "Active",
                settings.active()
        );
        tag.putBoolean(
                "SyncWithSpeaker",
                settings.syncWithSpeaker()
        );
        tag.putInt(
                "SmokeMode",
                settings.mode()
        );
        tag.putInt(
                "DensityPercent",
                settings.densityPercent()
        );
        tag.putInt(
                "OutputSpeedPercent",
                settings.outputSpeedPercent()
        );
        tag.putInt(
                "SpreadPercent",
                settings.spreadPercent()
        );
        tag.putInt(
                "RisePercent",
                settings.risePercent()
        );
        tag.putInt(
                "LifetimeTicks",
                settings.lifetimeTicks()
        );
        tag.putInt(
                "FrequencyPercent",
                settings.frequencyPercent()
        );

        // When there is no controller the key is simply absent, and loadAdditional reads that
        // absence back as null.
        if (syncControllerPos != null) {
            tag.putLong(
                    "SyncControllerPos",
                    syncControllerPos.asLong()
            );
        }
    }

    @Override
    protected void loadAdditional(
            ValueInput tag
    ) {
        super.loadAdditional(tag);

        SmokeMachineSettings defaults =
                SmokeMachineSettings.defaults();

        // Any missing key falls back: Active and SyncWithSpeaker to false, and the rest to
        // SmokeMachineSettings.defaults(), so partial data still loads.
        this.settings =
                new SmokeMachineSettings(
                        tag.getBooleanOr(
                                "Active",
                                false
                        ),
                        tag.getBooleanOr(
                                "SyncWithSpeaker",
                                false
                        ),
                        tag.getIntOr(
                                "SmokeMode",
                                defaults.mode()
                        ),
                        tag.getIntOr(
                                "DensityPercent",
                                defaults.densityPercent()
                        ),
                        tag.getIntOr(
                                "OutputSpeedPercent",
                                defaults.outputSpeedPercent()
                        ),
                        tag.getIntOr(
                                "SpreadPercent",
                                defaults.spreadPercent()
                        ),
                        tag.getIntOr(
                                "RisePercent",
                                defaults.risePercent()
                        ),
                        tag.getIntOr(
                                "LifetimeTicks",
                                defaults.lifetimeTicks()
                        ),
                        tag.getIntOr(
                                "FrequencyPercent",
                                defaults.frequencyPercent()
                        )
                );

        // Presence is tested first so a missing key yields null instead of BlockPos.of(0L); the 0L
        // fallback is never reached when the key exists.
        this.syncControllerPos =
                tag.read(
                        "SyncControllerPos",
                        Codec.LONG
                ).isPresent()
                        ? BlockPos.of(
                        tag.getLongOr(
                                "SyncControllerPos",
                                0L
                        )
                )
                        : null;
    }

    /**
     * Sends the full saved data, settings and controller position, to clients.
     */
    @Override
    public CompoundTag getUpdateTag(
            HolderLookup.Provider registries
    ) {
        return saveWithoutMetadata(
                registries
        );
    }

    @Override
    @Nullable
    public Packet<ClientGamePacketListener>
    getUpdatePacket() {
        // The packet's payload is built from getUpdateTag, so it carries the same fields.
        return ClientboundBlockEntityDataPacket.create(
                this
        );
    }

    public SmokeMachineSettings getSettings() {
        return settings;
    }

    @Nullable
    public BlockPos getSyncControllerPos() {
        return syncControllerPos;
    }

    /**
     * Turns a fractional particle rate into a whole count for this tick and carries the remainder.
     * The carry is capped at maxPerTick + 0.999, so at most maxPerTick come out and the carry left
     * is always below one. Example: carry 0.4 plus particles 1.8 with max 3 gives 2.2, returns 2
     * and keeps 0.2. Carry 0.5 plus 10 gives 3.999, returns 3 and keeps 0.999. Non-positive input
     * returns 0 and leaves the carry untouched.
     */
    public int accumulateClientEmission(
            double particles,
            int maxPerTick
    ) {
        if (particles <= 0.0
                || maxPerTick <= 0) {
            return 0;
        }

        clientEmissionAccumulator =
                Math.min(
                        clientEmissionAccumulator
                                + particles,
                        maxPerTick
                                + 0.999D
                );

        int count =
                Math.min(
                        maxPerTick,
                        (int) clientEmissionAccumulator
                );

        clientEmissionAccumulator -= count;

        return count;
    }

    public double getClientEmissionAccumulator() {
        return clientEmissionAccumulator;
    }

    /**
     * Marks a successful emission; the watch start moves too, so the reference tick stays current.
     */
    public void recordClientEmission(
            long gameTime
    ) {
        clientLastSuccessfulEmissionTick =
                gameTime;
        clientEmissionWatchStartTick = gameTime;
    }

    /**
     * The first call after a reset only starts the watch and returns false. After that, the
     * reference is the last successful emission, or the watch start if there was none. Example:
     * the watch starts at 100 with threshold 40 and no emission, so tick 139 gives false and 140
     * gives true. After recordClientEmission(150), tick 190 gives true.
     */
    public boolean hasClientEmissionStalled(
            long gameTime,
            long thresholdTicks
    ) {
        if (clientEmissionWatchStartTick == Long.MIN_VALUE) {
            clientEmissionWatchStartTick = gameTime;
            return false;
        }

        long lastReference =
                clientLastSuccessfulEmissionTick == Long.MIN_VALUE
                        ? clientEmissionWatchStartTick
                        : clientLastSuccessfulEmissionTick;

        return gameTime - lastReference
                >= thresholdTicks;
    }

    /**
     * Returns the watch to unset, so the next hasClientEmissionStalled restarts timing.
     */
    public void resetClientEmissionWatch() {
        clientEmissionWatchStartTick = Long.MIN_VALUE;
        clientLastSuccessfulEmissionTick = Long.MIN_VALUE;
    }

    public void resetClientEmissionState() {
        clientEmissionAccumulator = 0.0D;
        resetClientEmissionWatch();
    }

    /**
     * When the request syncs with a speaker, its own active flag is replaced by the controller's,
     * so a synced machine can't be switched independently.
     */
    public void applySettings(
            SmokeMachineSettings request,
            BlockPos controllerPos,
            boolean controllerActive
    ) {
        SmokeMachineSettings updated =
                request.syncWithSpeaker()
                        ? request.withActive(controllerActive)
                        : request;

        BlockPos normalizedController =
                controllerPos.immutable();

        // Compared before the fields are overwritten; a request equal to the current state with
        // the same controller sends nothing.
        boolean changed =
                !this.settings.equals(updated)
                        || !normalizedController.equals(
                        this.syncControllerPos
                );

        this.settings = updated;
        this.syncControllerPos =
                normalizedController;

        // Called even when nothing changed; updateActiveBlockState skips the block write when the
        // property already matches.
        updateActiveBlockState(
                updated.active()
        );

        if (changed) {
            syncState();
        }
    }

    /**
     * Rebinds to the given controller and, if syncing, adopts its active flag; an update goes out
     * if either the position or the flag changed.
     */
    public void refreshSpeakerConnection(
            BlockPos controllerPos,
            boolean controllerActive
    ) {
        BlockPos normalizedController =
                controllerPos.immutable();

        boolean changed =
                !normalizedController.equals(
                        this.syncControllerPos
                );
        this.syncControllerPos =
                normalizedController;

        if (settings.syncWithSpeaker()
                && settings.active()
                != controllerActive) {
            this.settings =
                    settings.withActive(
                            controllerActive
                    );
            updateActiveBlockState(
                    controllerActive
            );
            changed = true;
        }

        if (changed) {
            syncState();
        }
    }

    /**
     * Ignored unless the machine syncs, is bound to exactly this controller and has a different
     * active flag, so repeated calls with the same state do nothing.
     */
    public void applySpeakerSync(
            BlockPos controllerPos,
            boolean controllerActive
    ) {
        if (!settings.syncWithSpeaker()
                || syncControllerPos == null
                || !syncControllerPos.equals(
                controllerPos
        )
                || settings.active()
                == controllerActive) {
            return;
        }

        this.settings =
                settings.withActive(
                        controllerActive
                );
        updateActiveBlockState(
                controllerActive
        );
        syncState();
    }

    /**
     * Used by handleNetworkChanged for synced machines whose controller wasn't found; non-synced
     * or already inactive machines are left alone, and the controller position is kept.
     */
    public void turnOffAfterLinkLost() {
        if (!settings.syncWithSpeaker()
                || !settings.active()) {
            return;
        }

        this.settings =
                settings.withActive(false);
        updateActiveBlockState(false);
        syncState();
    }

    /**
     * Server only; a new block state is written only when the block has ACTIVE and its value
     * differs, avoiding redundant block updates.
     */
    private void updateActiveBlockState(
            boolean active
    ) {
        if (level == null
                || level.isClientSide()) {
            return;
        }

        BlockState state = getBlockState();

        if (state.hasProperty(
                SmokeMachineBlock.ACTIVE
        )
                && state.getValue(
                SmokeMachineBlock.ACTIVE
        )
                != active) {
            level.setBlock(
                    worldPosition,
                    state.setValue(
                            SmokeMachineBlock.ACTIVE,
                            active
                    ),
                    Block.UPDATE_ALL
            );
        }
    }

    /**
     * setChanged marks the entity for saving; sendBlockUpdated with the unchanged state makes the
     * server send the update packet to clients.
     */
    private void syncState() {
        setChanged();

        if (level != null) {
            level.sendBlockUpdated(
                    worldPosition,
                    getBlockState(),
                    getBlockState(),
                    Block.UPDATE_ALL
            );
        }
    }

    /**
     * Returns a fresh list, so callers can iterate without holding the registry lock.
     */
    public static List<SmokeMachineBlockEntity>
    getLoadedMachines(
            @Nullable Level level
    ) {
        List<SmokeMachineBlockEntity> result =
                new ArrayList<>();
        collectLoadedMachines(
                level,
                result
        );
        return result;
    }

    public static void collectLoadedMachines(
            @Nullable Level level,
            List<SmokeMachineBlockEntity> destination
    ) {
        // Iterating a synchronized set needs its lock. Levels are compared by identity, so only
        // machines in that exact level are kept, and removed entries still in the weak set are
        // skipped.
        synchronized (LOADED_MACHINES) {
            for (SmokeMachineBlockEntity machine
                    : LOADED_MACHINES) {
                if (machine != null
                        && !machine.isRemoved()
                        && machine.getLevel() == level) {
                    destination.add(machine);
                }
            }
        }
    }

    /**
     * Rebuilds speaker links for one server level: it collects synced machines, then walks each
     * speaker network once.
     */
    public static void handleNetworkChanged(
            Level level
    ) {
        if (level == null
                || level.isClientSide()) {
            return;
        }

        // Keyed by immutable position, so keys can't change after insertion and lookups by network
        // entry positions match by coordinates.
        Map<BlockPos, SmokeMachineBlockEntity>
                machinesWaitingForSpeaker =
                new HashMap<>();

        for (SmokeMachineBlockEntity machine
                : getLoadedMachines(level)) {
            if (machine.settings.syncWithSpeaker()
                    && machine.syncControllerPos
                    != null) {
                machinesWaitingForSpeaker.put(
                        machine.getBlockPos().immutable(),
                        machine
                );
            }
        }

        // With no synced machines there is nothing to follow or turn off.
        if (machinesWaitingForSpeaker.isEmpty()) {
            return;
        }

        Set<BlockPos> visitedSpeakers =
                new HashSet<>();

        for (DalveVexSpeakerBlockEntity speaker
                : DalveVexSpeakerBlockEntity
                .getLoadedSpeakers(level)) {
            // Skip speakers already covered by an earlier network's walk; every speaker of a found
            // network is added below.
            if (!visitedSpeakers.add(
                    speaker.getBlockPos().immutable()
            )) {
                continue;
            }

            var network =
                    DalveVexSpeakerWireNetwork
                            .findConnectedNetwork(
                                    speaker
                            );

            // Lets a waiting machine's saved controller position be resolved within this network
            // only.
            Map<BlockPos, DalveVexSpeakerBlockEntity>
                    speakersByPos =
                    new HashMap<>();

            for (DalveVexSpeakerBlockEntity networkSpeaker
                    : network.speakers()) {
                visitedSpeakers.add(
                        networkSpeaker.getBlockPos()
                                .immutable()
                );
                speakersByPos.put(
                        networkSpeaker.getBlockPos()
                                .immutable(),
                        networkSpeaker
                );
            }

            for (SmokeMachineBlockEntity
                    connectedMachine
                    : network.smokeMachines()) {
                SmokeMachineBlockEntity waiting =
                        machinesWaitingForSpeaker.get(
                                connectedMachine.getBlockPos()
                        );

                // Machines on this network that don't sync or have no controller are not in the
                // map.
                if (waiting == null) {
                    continue;
                }

                DalveVexSpeakerBlockEntity controller =
                        speakersByPos.get(
                                waiting.syncControllerPos
                        );

                // When the controller is on the same network, the machine follows its active flag
                // and stops waiting; otherwise it stays waiting.
                if (controller != null) {
                    waiting.applySpeakerSync(
                            controller.getBlockPos(),
                            controller.isActive()
                    );
                    machinesWaitingForSpeaker.remove(
                            connectedMachine.getBlockPos()
                    );
                }
            }
        }

        // Machines never matched to their controller on any network lose the link and are switched
        // off.
        for (SmokeMachineBlockEntity
                unconnectedMachine
                : machinesWaitingForSpeaker.values()) {
            unconnectedMachine
                    .turnOffAfterLinkLost();
        }
    }
}
