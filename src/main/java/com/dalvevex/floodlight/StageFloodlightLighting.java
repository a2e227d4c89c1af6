/*
 * Keeps floodlight helper lights in step with the world through a per-level work queue drained a
 * bounded amount each tick. Chunk and source load events queue floodlights, helper positions
 * recorded in FloodlightLightData and nearby loaded sources; processPending then rebuilds a
 * floodlight's beam, drops the projection of a vanished source, or reconciles a single helper
 * position. Rebuilding traces several rays, turns their end points into helper positions, stores
 * them through replace and reconciles every affected position, placing helper blocks into air and
 * removing helpers no source owns. A second per-level map of loaded sources by chunk lets a newly
 * loaded chunk requeue beams that may reach it.
 */
package com.dalvevex.floodlight;

import com.dalvevex.DalveVex;
import com.dalvevex.block.StageFloodlightBlock;
import com.dalvevex.block.entity.FloodlightLightBlockEntity;
import com.dalvevex.block.entity.StageFloodlightBlockEntity;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerChunkEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLevelEvents;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.FullChunkStatus;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

public final class StageFloodlightLighting {
    /**
     * Upper bound on helpers per source, shared with FloodlightLightData's checks.
     */
    public static final int MAX_HELPERS = 48;
    private static final int MAX_JOBS_PER_TICK = 16;
    /**
     * Insertion-ordered, duplicate-free queue per level; weak keys let an unloaded level's entries
     * be released.
     */
    private static final Map<ServerLevel, Set<BlockPos>> PENDING = new WeakHashMap<>();
    /**
     * Level to chunk to the positions of floodlights whose block entities are currently loaded,
     * filled by onSourceLoad and emptied by onSourceUnload.
     */
    private static final Map<ServerLevel, Map<Long, Set<BlockPos>>> LOADED_SOURCES = new WeakHashMap<>();

    private StageFloodlightLighting() {}

    public static void register() {
        ServerChunkEvents.CHUNK_LOAD.register((level, chunk, newlyCreated) -> {
            for (BlockEntity blockEntity : chunk.getBlockEntities().values()) {
                if (blockEntity instanceof StageFloodlightBlockEntity || blockEntity instanceof FloodlightLightBlockEntity)
                    queue(level, blockEntity.getBlockPos());
            }
            FloodlightLightData data = FloodlightLightData.get(level);
            for (BlockPos position : data.inChunk(chunk.getPos().pack()))
                queue(level, position);
            for (BlockPos source : data.sourcesInChunk(chunk.getPos().pack()))
                queue(level, source);
            queueNearbySources(level, chunk.getPos().x(), chunk.getPos().z());
        });
        ServerChunkEvents.FULL_CHUNK_STATUS_CHANGE.register((level, chunk, oldStatus, newStatus) -> {
            // Fires only when a chunk rises to at least FULL status, not when it stays at or drops
            // below a status it already had.
            if (newStatus.isOrAfter(FullChunkStatus.FULL) && !oldStatus.isOrAfter(newStatus)) {
                FloodlightLightData data = FloodlightLightData.get(level);
                for (BlockPos position : data.inChunk(chunk.getPos().pack()))
                    queue(level, position);
                for (BlockPos source : data.sourcesInChunk(chunk.getPos().pack()))
                    queue(level, source);
                queueNearbySources(level, chunk.getPos().x(), chunk.getPos().z());
            }
        });
        // Drops all per-level queue and source-index state so nothing outlives the level.
        ServerLevelEvents.UNLOAD.register((server, level) -> {
            PENDING.remove(level);
            LOADED_SOURCES.remove(level);
        });
    }

    // Requeues loaded sources within four chunks, whose beams may reach the given chunk.
    private static void queueNearbySources(ServerLevel level, int chunkX, int chunkZ) {
        Map<Long, Set<BlockPos>> sources = LOADED_SOURCES.get(level);
        if (sources == null)
            return;
        for (int x = chunkX - 4; x <= chunkX + 4; x++) {
            for (int z = chunkZ - 4; z <= chunkZ + 4; z++) {
                for (BlockPos source : sources.getOrDefault(ChunkPos.pack(x, z), Set.of()))
                    queue(level, source);
            }
        }
    }

    /**
     * Queues the stored helpers before the source itself, so they are reconciled even if this
     * rebuild later stops on unloaded terrain.
     */
    public static void onSourceLoad(ServerLevel level, StageFloodlightBlockEntity floodlight) {
        BlockPos source = floodlight.getBlockPos();
        LOADED_SOURCES.computeIfAbsent(level, ignored -> new HashMap<>())
                .computeIfAbsent(ChunkPos.pack(source.getX() >> 4, source.getZ() >> 4), ignored -> new HashSet<>())
                .add(source.immutable());
        Set<BlockPos> projection = FloodlightLightData.get(level).projection(source);
        for (BlockPos position : projection)
            queue(level, position);
        queue(level, source);
    }

    /**
     * Empty chunk sets and empty level maps are removed, so LOADED_SOURCES holds only levels with
     * loaded floodlights.
     */
    public static void onSourceUnload(ServerLevel level, BlockPos source) {
        Set<BlockPos> pending = PENDING.get(level);
        if (pending != null)
            pending.remove(source);
        Map<Long, Set<BlockPos>> chunks = LOADED_SOURCES.get(level);
        if (chunks == null)
            return;
        long cell = ChunkPos.pack(source.getX() >> 4, source.getZ() >> 4);
        Set<BlockPos> positions = chunks.get(cell);
        if (positions != null) {
            positions.remove(source);
            if (positions.isEmpty())
                chunks.remove(cell);
        }
        if (chunks.isEmpty())
            LOADED_SOURCES.remove(level);
    }

    /**
     * Client-side levels are ignored; positions are copied immutable because the set keys on them.
     */
    public static void queue(Level level, BlockPos position) {
        if (level instanceof ServerLevel serverLevel)
            PENDING.computeIfAbsent(serverLevel, ignored -> new LinkedHashSet<>()).add(position.immutable());
    }

    /**
     * True only when the chunk is already loaded; getChunkNow does not force a load.
     */
    static boolean usable(ServerLevel level, BlockPos position) {
        return level.getChunkSource().getChunkNow(position.getX() >> 4, position.getZ() >> 4) != null;
    }

    public static void processPending(ServerLevel level) {
        Set<BlockPos> positions = PENDING.get(level);
        if (positions == null)
            return;
        int processed = 0;
        // Takes up to 16 entries per tick in insertion order; skipped entries count toward the
        // limit.
        while (processed < MAX_JOBS_PER_TICK && !positions.isEmpty()) {
            Iterator<BlockPos> iterator = positions.iterator();
            BlockPos position = iterator.next();
            iterator.remove();
            processed++;
            if (!usable(level, position))
                continue;
            if (level.getBlockEntity(position) instanceof StageFloodlightBlockEntity floodlight) {
                rebuild(level, floodlight);
            } else {
                FloodlightLightData data = FloodlightLightData.get(level);
                if (data.hasSource(position)) {
                    // The source block entity is gone: drop its projection and requeue the affected helpers.
                    for (BlockPos affected : data.replace(position, Set.of()))
                        queue(level, affected);
                } else {
                    // A plain position is checked against the stored ownership and its block
                    // placed or removed.
                    reconcile(level, position, data);
                }
            }
        }
        if (positions.isEmpty())
            PENDING.remove(level);
    }

    /**
     * Reconciles affected positions immediately instead of queueing, then drops the source from
     * the pending queue so it is not rebuilt.
     */
    public static void remove(Level level, BlockPos source) {
        if (!(level instanceof ServerLevel serverLevel))
            return;
        FloodlightLightData data = FloodlightLightData.get(serverLevel);
        for (BlockPos position : data.replace(source, Set.of()))
            reconcile(serverLevel, position, data);
        Set<BlockPos> pending = PENDING.get(serverLevel);
        if (pending != null)
            pending.remove(source);
    }

    private static void rebuild(ServerLevel level, StageFloodlightBlockEntity floodlight) {
        Set<BlockPos> desired = new LinkedHashSet<>();
        BlockPos source = floodlight.getBlockPos();
        FloodlightLightData data = FloodlightLightData.get(level);
        // Relights the source itself first, since its own block light may have changed with the
        // settings.
        level.getChunkSource().getLightEngine().checkBlock(source);
        if (floodlight.getSettings().active()) {
            StageFloodlightBlock.Tier tier = ((StageFloodlightBlock) floodlight.getBlockState().getBlock()).tier();
            Vec3 start = StageFloodlightGeometry.origin(source);
            Vec3 direction = StageFloodlightGeometry.direction(floodlight.getBlockState().getValue(StageFloodlightBlock.FACING), floodlight.getSettings());
            // Near-vertical beams would make the cross product with the Y axis vanish; pitch may
            // reach 80 degrees (sin ≈ 0.985), above the 0.95 threshold.
            Vec3 referenceAxis = Math.abs(direction.y) > 0.95 ? new Vec3(1.0, 0.0, 0.0) : new Vec3(0.0, 1.0, 0.0);
            Vec3 side = direction.cross(referenceAxis).normalize();
            Vec3 up = side.cross(direction).normalize();
            // Ray 0 is the centre; STANDARD adds six rays around one ring at 60° steps, other
            // tiers add eight rays at 45° steps plus four inner rays at 90° steps with half the
            // spread.
            int rayCount = tier == StageFloodlightBlock.Tier.STANDARD ? 7 : 13;
            double ringTangent = Math.tan(Math.toRadians(tier.spreadDegrees));
            for (int ray = 0; ray < rayCount; ray++) {
                double angle;
                double rayTangent;
                if (tier == StageFloodlightBlock.Tier.STANDARD) {
                    angle = (ray - 1) * Math.PI / 3.0;
                    rayTangent = ringTangent;
                } else {
                    int ringIndex = ray < 9 ? ray - 1 : ray - 9;
                    double raysPerHalfTurn = ray < 9 ? 4.0 : 2.0;
                    angle = ringIndex * Math.PI / raysPerHalfTurn;
                    rayTangent = ray < 9 ? ringTangent : ringTangent * 0.5;
                }
                Vec3 rayDirection = ray == 0 ? direction : direction.add(side.scale(Math.cos(angle) * rayTangent))
                        .add(up.scale(Math.sin(angle) * rayTangent)).normalize();
                StageFloodlightGeometry.TraceResult result = StageFloodlightGeometry.trace(level, source, start, start.add(rayDirection.scale(tier.range)));
                // An incomplete trace ends the rebuild without calling replace, keeping the
                // previously stored projection and helpers.
                if (!result.complete())
                    return;
                Vec3 hit = result.end();
                // Stops a quarter block short of the hit so the helper lands in the cell before
                // the surface. Example: hit at 10 gives 9.75, with extra helpers at 7.3125 and
                // 8.775.
                double distance = Math.max(0.0, start.distanceTo(hit) - 0.25);
                if (distance >= 8.0) {
                    // Long rays also get helpers partway along the beam.
                    addPosition(level, source, start.add(rayDirection.scale(distance * 0.75)), desired);
                    addPosition(level, source, start.add(rayDirection.scale(distance * 0.9)), desired);
                }
                // Rays shorter than one block add no end helper, since it would sit next to the
                // source.
                if (distance >= 1.0 && desired.size() < MAX_HELPERS)
                    addPosition(level, source, start.add(rayDirection.scale(distance)), desired);
            }
        }

        Set<BlockPos> affected = data.replace(source, desired);
        for (BlockPos position : affected)
            reconcile(level, position, data);
    }

    /**
     * Accepts only loaded, in-height positions that are air or already a helper; the cap keeps
     * replace from rejecting the set.
     */
    private static void addPosition(ServerLevel level, BlockPos source, Vec3 point, Set<BlockPos> desired) {
        if (desired.size() >= MAX_HELPERS)
            return;
        BlockPos position = BlockPos.containing(point);
        if (position.equals(source) || level.isOutsideBuildHeight(position) || !usable(level, position))
            return;
        BlockState state = level.getBlockState(position);
        if (state.isAir() || state.is(DalveVex.FLOODLIGHT_LIGHT))
            desired.add(position);
    }

    private static void reconcile(ServerLevel level, BlockPos position, FloodlightLightData data) {
        if (!usable(level, position) || level.isOutsideBuildHeight(position))
            return;
        BlockState state = level.getBlockState(position);
        // Helpers are placed only into air, and only helper blocks are ever removed, so other
        // blocks are never overwritten.
        if (data.desired(position)) {
            if (state.isAir())
                level.setBlock(position, DalveVex.FLOODLIGHT_LIGHT.defaultBlockState(), Block.UPDATE_ALL);
        } else if (state.is(DalveVex.FLOODLIGHT_LIGHT)) {
            level.setBlock(position, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
        }
        // Relight the position whether or not the block changed.
        level.getChunkSource().getLightEngine().checkBlock(position);
        // Clears any pending-cleanup record once the position has been checked against the world.
        data.reconciled(position);
    }
}
