/*
 * Registers Fabric server callbacks for block entity loads and unloads, full-chunk promotions and
 * level unloads, and routes each to the floodlight lighting, pixel network, LED screen and
 * speaker-wire registries. Two per-level queues hold deferred work: DJ controller repairs, and
 * light-engine rechecks at speaker and controller positions. processPending drains a bounded
 * number of entries from each queue for one level. clearLevel drops both queues and the other
 * registries' per-level state when a level unloads. Nothing here runs until register has been
 * called.
 */
package com.dalvevex.lifecycle;

import com.dalvevex.block.DjControllerBlock;
import com.dalvevex.block.entity.DjControllerBlockEntity;
import com.dalvevex.block.entity.PixelLightBlockEntity;
import com.dalvevex.block.entity.SmokeMachineBlockEntity;
import com.dalvevex.block.entity.SparkFountainBlockEntity;
import com.dalvevex.block.entity.DalveVexSpeakerBlockEntity;
import com.dalvevex.block.entity.StageFloodlightBlockEntity;
import com.dalvevex.block.entity.StageLedScreenBlockEntity;
import com.dalvevex.block.entity.StageLightBlockEntity;
import com.dalvevex.block.entity.TrackingSpotlightBlockEntity;
import com.dalvevex.floodlight.StageFloodlightLighting;
import com.dalvevex.pixel.PixelLightNetworkManager;
import com.dalvevex.speaker.DalveVexSpeakerWireNetwork;

import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerBlockEntityEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerChunkEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLevelEvents;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.FullChunkStatus;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;

/**
 * Routes modded block-entity loads, unloads, and chunk hydration into the server-thread APIs that own
 * lighting, network registries, and deferred DJ repairs.
 */
public final class DalveVexBlockEntityLifecycle {
    /**
     * Per-call budget for each queue in processPending, so one call handles at most 16 DJ repairs
     * and 16 light checks.
     */
    private static final int MAX_PENDING_PER_QUEUE = 16;
    /**
     * Positions of loaded DJ controllers awaiting collision-part and network refresh;
     * LinkedHashSet merges duplicates and keeps insertion order, so polling is first in, first
     * out. Weak keys let a level be collected even if clearLevel never ran, and every compound
     * get-then-modify synchronizes on the map itself because the synchronized wrapper only guards
     * single calls.
     */
    private static final Map<Level, Set<BlockPos>> PENDING_DJ_REPAIRS =
            Collections.synchronizedMap(new WeakHashMap<>());
    /**
     * Positions whose block light must be rechecked by the light engine, with the same ordering,
     * deduplication and locking rules as the DJ repair queue.
     */
    private static final Map<Level, Set<BlockPos>> PENDING_EMITTER_CHECKS =
            Collections.synchronizedMap(new WeakHashMap<>());

    private DalveVexBlockEntityLifecycle() {}

    /** Registers all lifecycle callbacks. */
    public static void register() {
        ServerBlockEntityEvents.BLOCK_ENTITY_LOAD.register(DalveVexBlockEntityLifecycle::onServerLoad);
        ServerBlockEntityEvents.BLOCK_ENTITY_UNLOAD.register(DalveVexBlockEntityLifecycle::onServerUnload);
        // Only upward transitions that reach FULL or beyond pass this check: INACCESSIBLE to FULL
        // and FULL to BLOCK_TICKING both pass, while ENTITY_TICKING to FULL is skipped. A chunk
        // stepping up twice queues the same positions twice, but the set keeps a single entry.
        ServerChunkEvents.FULL_CHUNK_STATUS_CHANGE.register((level, chunk, oldStatus, newStatus) -> {
            if (!newStatus.isOrAfter(FullChunkStatus.FULL) || oldStatus.isOrAfter(newStatus)) {
                return;
            }
            // Speakers and controllers already inside the chunk get a light recheck once it
            // becomes full.
            for (BlockEntity blockEntity : chunk.getBlockEntities().values()) {
                if (blockEntity instanceof DalveVexSpeakerBlockEntity
                        || blockEntity instanceof DjControllerBlockEntity) {
                    queueEmitterCheck(level, blockEntity.getBlockPos());
                }
            }
        });
        ServerLevelEvents.UNLOAD.register((server, level) -> clearLevel(level));
    }

    /**
     * Floodlights are handled first without returning, so they also reach the isNetworkDevice
     * branch at the end. Every other branch returns, so the order decides which actions run. A
     * controller takes its own branch before isNetworkDevice, and a speaker is not marked on the
     * wire network here.
     */
    private static void onServerLoad(BlockEntity blockEntity, ServerLevel level) {
        if (blockEntity instanceof StageFloodlightBlockEntity light) {
            StageFloodlightLighting.onSourceLoad(level, light);
        }
        if (blockEntity instanceof DalveVexSpeakerBlockEntity speaker) {
            queueEmitterCheck(level, speaker.getBlockPos());
            speaker.onDalveVexServerLoad();
            return;
        }
        if (blockEntity instanceof PixelLightBlockEntity pixel) {
            PixelLightNetworkManager.markChunkTopologyChanged(level, pixel.getBlockPos());
            return;
        }
        if (blockEntity instanceof StageLedScreenBlockEntity screen) {
            StageLedScreenBlockEntity.markLoadedTopologyDirty(level);
            DalveVexSpeakerWireNetwork.markNetworkLoaded(level, screen.getBlockPos());
            return;
        }
        if (blockEntity instanceof DjControllerBlockEntity controller) {
            queueEmitterCheck(level, controller.getBlockPos());
            queueDjRepair(level, controller.getBlockPos());
            DalveVexSpeakerWireNetwork.markNetworkLoaded(level, controller.getBlockPos());
            return;
        }
        if (isNetworkDevice(blockEntity)) {
            DalveVexSpeakerWireNetwork.markNetworkLoaded(level, blockEntity.getBlockPos());
        }
    }

    /**
     * Unload calls the same markNetworkLoaded as load for screens, network devices and speakers.
     * Only the DJ repair entry is dropped; a pending emitter check stays queued and is skipped
     * later if its chunk is gone.
     */
    private static void onServerUnload(BlockEntity blockEntity, ServerLevel level) {
        if (blockEntity instanceof StageFloodlightBlockEntity light) {
            StageFloodlightLighting.onSourceUnload(level, light.getBlockPos());
        }
        if (blockEntity instanceof PixelLightBlockEntity pixel) {
            PixelLightNetworkManager.markChunkTopologyChanged(level, pixel.getBlockPos());
        } else if (blockEntity instanceof StageLedScreenBlockEntity screen) {
            StageLedScreenBlockEntity.markLoadedTopologyDirty(level);
            DalveVexSpeakerWireNetwork.markNetworkLoaded(level, screen.getBlockPos());
        } else if (isNetworkDevice(blockEntity)
                || blockEntity instanceof DalveVexSpeakerBlockEntity) {
            DalveVexSpeakerWireNetwork.markNetworkLoaded(level, blockEntity.getBlockPos());
        }
        if (blockEntity instanceof DjControllerBlockEntity controller) {
            synchronized (PENDING_DJ_REPAIRS) {
                Set<BlockPos> pending = PENDING_DJ_REPAIRS.get(level);
                if (pending != null) {
                    pending.remove(controller.getBlockPos());
                    // Empty sets are removed so the map holds only levels with queued work.
                    if (pending.isEmpty()) {
                        PENDING_DJ_REPAIRS.remove(level);
                    }
                }
            }
        }
    }

    /**
     * Lists the device types that get a wire-network mark on load or unload;
     * DjControllerBlockEntity is listed but is caught by its own branch first on load.
     */
    private static boolean isNetworkDevice(BlockEntity blockEntity) {
        return blockEntity instanceof StageLedScreenBlockEntity
                || blockEntity instanceof StageLightBlockEntity
                || blockEntity instanceof TrackingSpotlightBlockEntity
                || blockEntity instanceof StageFloodlightBlockEntity
                || blockEntity instanceof SmokeMachineBlockEntity
                || blockEntity instanceof SparkFountainBlockEntity
                || blockEntity instanceof DjControllerBlockEntity;
    }

    private static void queueDjRepair(ServerLevel level, BlockPos pos) {
        synchronized (PENDING_DJ_REPAIRS) {
            // The key is stored as an immutable copy, so a mutable position reused by the caller
            // cannot change the queued entry.
            PENDING_DJ_REPAIRS.computeIfAbsent(level, ignored -> new LinkedHashSet<>())
                    .add(pos.immutable());
        }
    }

    private static void queueEmitterCheck(ServerLevel level, BlockPos pos) {
        synchronized (PENDING_EMITTER_CHECKS) {
            PENDING_EMITTER_CHECKS.computeIfAbsent(level, ignored -> new LinkedHashSet<>())
                    .add(pos.immutable());
        }
    }

    /**
     * Applies budgeted per-level DJ repairs and emitter light checks.
     */
    public static void processPending(ServerLevel level) {
        // At most 16 controllers are polled per call, and stale entries still use up the budget.
        // For example, 20 queued positions take two calls, 16 then 4. An entry is dropped without
        // retry when its chunk is not loaded or the block is no longer a controller.
        for (int i = 0; i < MAX_PENDING_PER_QUEUE; i++) {
            BlockPos pos = pollDjRepair(level);
            if (pos == null) {
                break;
            }
            if (!level.hasChunkAt(pos)
                    || !(level.getBlockEntity(pos) instanceof DjControllerBlockEntity controller)) {
                continue;
            }
            // Collision parts are ensured before the controller refreshes its network state.
            DjControllerBlock.ensureCollisionParts(level, pos, controller.getBlockState());
            controller.refreshNetworkState();
        }
        // Each level has its own budget of 16 emitter checks, independent of the DJ loop above.
        for (int i = 0; i < MAX_PENDING_PER_QUEUE; i++) {
            BlockPos pos = pollEmitterCheck(level);
            if (pos == null) {
                break;
            }
            // Chunk coordinates come from an arithmetic shift, so x = -17 gives chunk -2.
            // getChunkNow only returns an already available chunk, so the recheck never forces a
            // chunk load.
            if (level.getChunkSource().getChunkNow(pos.getX() >> 4, pos.getZ() >> 4) != null) {
                level.getChunkSource().getLightEngine().checkBlock(pos);
            }
        }
    }

    /**
     * Removes and returns the oldest queued position, or null when the level has none. The level's
     * entry is deleted as soon as its set empties.
     */
    private static BlockPos pollEmitterCheck(ServerLevel level) {
        synchronized (PENDING_EMITTER_CHECKS) {
            Set<BlockPos> pending = PENDING_EMITTER_CHECKS.get(level);
            if (pending == null || pending.isEmpty()) {
                PENDING_EMITTER_CHECKS.remove(level);
                return null;
            }
            Iterator<BlockPos> iterator = pending.iterator();
            BlockPos result = iterator.next();
            iterator.remove();
            if (pending.isEmpty()) {
                PENDING_EMITTER_CHECKS.remove(level);
            }
            return result;
        }
    }

    /**
     * Works the same way as pollEmitterCheck, on the DJ repair queue.
     */
    private static BlockPos pollDjRepair(ServerLevel level) {
        synchronized (PENDING_DJ_REPAIRS) {
            Set<BlockPos> pending = PENDING_DJ_REPAIRS.get(level);
            if (pending == null || pending.isEmpty()) {
                PENDING_DJ_REPAIRS.remove(level);
                return null;
            }
            Iterator<BlockPos> iterator = pending.iterator();
            BlockPos result = iterator.next();
            iterator.remove();
            if (pending.isEmpty()) {
                PENDING_DJ_REPAIRS.remove(level);
            }
            return result;
        }
    }

    /**
     * Each map is locked separately, then the per-level state held by the pixel network, speaker
     * wire network, speaker block entity and LED screen group cache is cleared.
     */
    private static void clearLevel(ServerLevel level) {
        synchronized (PENDING_DJ_REPAIRS) {
            PENDING_DJ_REPAIRS.remove(level);
        }
        synchronized (PENDING_EMITTER_CHECKS) {
            PENDING_EMITTER_CHECKS.remove(level);
        }
        PixelLightNetworkManager.clearLevel(level);
        DalveVexSpeakerWireNetwork.clearLevel(level);
        DalveVexSpeakerBlockEntity.clearLevelState(level);
        StageLedScreenBlockEntity.invalidateGroupCache(level);
    }
}
