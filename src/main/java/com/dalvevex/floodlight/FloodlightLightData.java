/*
 * Persists, per level, the set of helper light positions each floodlight source wants, plus three
 * indexes kept consistent with it: helper to owning sources, chunk to owned helpers, and chunk to
 * helpers that lost their last owner but whose block may still stand. replace is the only path
 * that changes ownership, and it returns every position whose block must be checked; callers pass
 * those to reconciliation, which calls reconciled to clear the cleanup entry. Loading rebuilds all
 * indexes by replaying replace for each saved projection, so only projections and pending cleanup
 * are written to disk.
 */
package com.dalvevex.floodlight;

import com.dalvevex.device.DalveVexSavedData;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.datafix.DataFixTypes;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;

public final class FloodlightLightData extends SavedData {
    private static final SavedDataType<FloodlightLightData> TYPE = new SavedDataType<>(
            Identifier.withDefaultNamespace("dalvevex_floodlight_lights"),
            FloodlightLightData::new,
            CompoundTag.CODEC.xmap(FloodlightLightData::load, FloodlightLightData::save),
            DataFixTypes.SAVED_DATA_COMMAND_STORAGE
    );

    /**
     * Source position to its helper positions; every stored value is an immutable copy made in
     * replace.
     */
    private final Map<BlockPos, Set<BlockPos>> projections = new HashMap<>();
    /**
     * Reverse index: helper position to the sources projecting onto it, so a helper shared by two
     * floodlights survives when only one withdraws.
     */
    private final Map<BlockPos, Set<BlockPos>> owners = new HashMap<>();
    private final Map<Long, Set<BlockPos>> chunks = new HashMap<>();
    /**
     * Chunk to positions that no source wants any more, kept until reconciled confirms the block
     * was checked, so a chunk loaded later can still remove stale helpers.
     */
    private final Map<Long, Set<BlockPos>> pendingCleanup = new HashMap<>();

    /**
     * Uses DalveVexSavedData.getIfPresent first and otherwise lets the level's data storage create
     * and register a fresh instance through TYPE.
     */
    public static FloodlightLightData get(ServerLevel level) {
        FloodlightLightData data = DalveVexSavedData.getIfPresent(level, TYPE);
        return data != null ? data : level.getDataStorage().computeIfAbsent(TYPE);
    }

    /**
     * Returns the union of old and new helpers. Example: previous {A,B}, desired {B,C}; B drops
     * its only owner and enters pendingCleanup, the desired loop takes it back out, and {A,B,C} is
     * returned with only A left pending cleanup.
     */
    public Set<BlockPos> replace(BlockPos source, Set<BlockPos> desired) {
        source = source.immutable();
        // More than MAX_HELPERS (48) positions is rejected outright; load trims saved lists to
        // this cap first.
        if (desired.size() > StageFloodlightLighting.MAX_HELPERS)
            throw new IllegalArgumentException("Too many floodlight sources");
        Set<BlockPos> previous = projections.getOrDefault(source, Set.of());
        Set<BlockPos> affected = new HashSet<>(previous);
        affected.addAll(desired);
        // An unchanged projection returns early without marking the data dirty, though callers
        // still get every position to recheck.
        if (previous.equals(desired))
            return affected;

        for (BlockPos position : previous) {
            Set<BlockPos> positionOwners = owners.get(position);
            positionOwners.remove(source);
            if (positionOwners.isEmpty()) {
                owners.remove(position);
                long chunk = ChunkPos.pack(position.getX() >> 4, position.getZ() >> 4);
                Set<BlockPos> chunkPositions = chunks.get(chunk);
                chunkPositions.remove(position);
                if (chunkPositions.isEmpty())
                    chunks.remove(chunk);
                // The position leaves the owned-chunk index but is remembered for cleanup, since
                // its helper block is still in the world until reconciled.
                pendingCleanup.computeIfAbsent(chunk, ignored -> new HashSet<>()).add(position);
            }
        }

        if (desired.isEmpty()) {
            projections.remove(source);
        } else {
            Set<BlockPos> immutableDesired = Set.copyOf(desired);
            projections.put(source, immutableDesired);
            for (BlockPos position : immutableDesired) {
                long chunk = ChunkPos.pack(position.getX() >> 4, position.getZ() >> 4);
                // A position claimed again no longer needs removal, so it leaves the cleanup set
                // before being owned.
                Set<BlockPos> pending = pendingCleanup.get(chunk);
                if (pending != null) {
                    pending.remove(position);
                    if (pending.isEmpty())
                        pendingCleanup.remove(chunk);
                }
                owners.computeIfAbsent(position, ignored -> new HashSet<>()).add(source);
                chunks.computeIfAbsent(chunk, ignored -> new HashSet<>()).add(position);
            }
        }
        setDirty();
        return affected;
    }

    public boolean desired(BlockPos position) { return owners.containsKey(position); }

    public Set<BlockPos> ownersAt(BlockPos position) { return Set.copyOf(owners.getOrDefault(position, Set.of())); }

    public Set<BlockPos> projection(BlockPos source) { return projections.getOrDefault(source, Set.of()); }

    public boolean hasSource(BlockPos source) { return projections.containsKey(source); }

    /**
     * Scans every projection, so cost grows with the number of sources in the level, not the
     * chunk.
     */
    public Set<BlockPos> sourcesInChunk(long chunk) {
        // Sources are keyed by position, so the chunk is derived from each source position.
        Set<BlockPos> result = new HashSet<>();
        for (BlockPos source : projections.keySet()) {
            if (ChunkPos.pack(source.getX() >> 4, source.getZ() >> 4) == chunk)
                result.add(source);
        }
        return result;
    }

    /**
     * Owned and pending-cleanup positions together, so a chunk load both restores wanted helpers
     * and removes unwanted ones.
     */
    public Set<BlockPos> inChunk(long chunk) {
        Set<BlockPos> result = new HashSet<>(chunks.getOrDefault(chunk, Set.of()));
        result.addAll(pendingCleanup.getOrDefault(chunk, Set.of()));
        return result;
    }

    public void reconciled(BlockPos position) {
        long chunk = ChunkPos.pack(position.getX() >> 4, position.getZ() >> 4);
        Set<BlockPos> positions = pendingCleanup.get(chunk);
        // Only marks dirty when a cleanup entry actually existed; positions still owned are not in
        // pendingCleanup and change nothing.
        if (positions != null && positions.remove(position)) {
            if (positions.isEmpty())
                pendingCleanup.remove(chunk);
            setDirty();
        }
    }

    private static FloodlightLightData load(CompoundTag tag) {
        FloodlightLightData data = new FloodlightLightData();
        ListTag list = tag.getListOrEmpty("Projections");
        for (int iteration = 0; iteration < list.size(); iteration++) {
            CompoundTag entry = list.getCompoundOrEmpty(iteration);
            // A missing Lights array yields an empty projection, which replace treats as no
            // source.
            BlockPos source = BlockPos.of(entry.getLongOr("Source", 0L));
            Set<BlockPos> desired = new HashSet<>();
            long[] positions = entry.getLongArray("Lights").orElseGet(() -> new long[0]);
            for (int positionIndex = 0;
                 positionIndex < positions.length && desired.size() < StageFloodlightLighting.MAX_HELPERS;
                 positionIndex++) {
                BlockPos position = BlockPos.of(positions[positionIndex]);
                // Drops the source itself and anything beyond 60 blocks (3600 squared), and the
                // loop stops at MAX_HELPERS so replace never throws on saved data.
                if (!position.equals(source) && position.distSqr(source) <= 3600.0)
                    desired.add(position);
            }
            data.replace(source, desired);
        }
        for (long encoded : tag.getLongArray("PendingCleanup").orElseGet(() -> new long[0])) {
            BlockPos position = BlockPos.of(encoded);
            // Pending entries for positions some loaded projection still wants are ignored,
            // matching the rule replace keeps.
            if (!data.desired(position)) {
                data.pendingCleanup.computeIfAbsent(ChunkPos.pack(position.getX() >> 4, position.getZ() >> 4),
                        ignored -> new HashSet<>()).add(position);
            }
        }
        return data;
    }

    private CompoundTag save() {
        CompoundTag root = new CompoundTag();
        ListTag list = new ListTag();
        for (Map.Entry<BlockPos, Set<BlockPos>> entry : projections.entrySet()) {
            CompoundTag tag = new CompoundTag();
            tag.putLong("Source", entry.getKey().asLong());
            tag.putLongArray("Lights", entry.getValue().stream().mapToLong(BlockPos::asLong).toArray());
            list.add(tag);
        }
        root.put("Projections", list);
        // Pending cleanup is flattened across chunks into one array; load derives each chunk again
        // from the position.
        root.putLongArray("PendingCleanup", pendingCleanup.values().stream()
                .flatMap(Set::stream).mapToLong(BlockPos::asLong).toArray());
        return root;
    }
}
