/*
 * Indexes line-array speaker block entities by level, chunk section and block position, so their
 * transformed collision shapes can be added to a collision query. add and remove keep a level →
 * section key → block key → weak reference map up to date. append scans only the sections near a
 * query box and concatenates matching speaker shapes after the shapes it was given. Every method
 * synchronizes on the class, and append also prunes cleared, removed or relocated speakers and
 * empty sections while it scans.
 */
package com.dalvevex.linearray;

import com.google.common.collect.Iterables;
import com.dalvevex.block.entity.LineArraySpeakerBlockEntity;

import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.SectionPos;
import net.minecraft.util.Mth;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.shapes.VoxelShape;

public final class LineArrayCollisionIndex {
    /**
     * A speaker whose block lies more than 4 blocks outside the query box on any axis is never
     * examined, so a speaker's shape must stay within this reach of its block to collide.
     */
    public static final int SEARCH_MARGIN = 4;

    /**
     * Levels are weak keys and speakers are weak references, so the index keeps neither alive.
     */
    private static final Map<Level,
            Long2ObjectOpenHashMap<Map<Long, WeakReference<LineArraySpeakerBlockEntity>>>>
            LEVELS = new WeakHashMap<>();

    private LineArrayCollisionIndex() {}

    /**
     * Skips speakers with no level or already removed. A later add at the same position replaces
     * the earlier entry.
     */
    public static synchronized void add(LineArraySpeakerBlockEntity speaker) {
        Level level = speaker.getLevel();
        if (level == null || speaker.isRemoved()) return;
        Long2ObjectOpenHashMap<Map<Long, WeakReference<LineArraySpeakerBlockEntity>>> sections =
                LEVELS.computeIfAbsent(level, ignored -> new Long2ObjectOpenHashMap<>());
        Map<Long, WeakReference<LineArraySpeakerBlockEntity>> section = sections.computeIfAbsent(
                SectionPos.asLong(speaker.getBlockPos()), ignored -> new HashMap<>());
        section.put(speaker.getBlockPos().asLong(),
                new WeakReference<>(speaker));
    }

    public static synchronized void remove(LineArraySpeakerBlockEntity speaker) {
        Long2ObjectOpenHashMap<
                        Map<Long, WeakReference<LineArraySpeakerBlockEntity>>>
                sections = LEVELS.get(speaker.getLevel());
        if (sections == null) return;
        long sectionKey = SectionPos.asLong(speaker.getBlockPos());
        Map<Long, WeakReference<LineArraySpeakerBlockEntity>> section =
                sections.get(sectionKey);
        if (section != null) {
            WeakReference<LineArraySpeakerBlockEntity> reference =
                    section.get(speaker.getBlockPos().asLong());
            // An entry is deleted only if it still points to this exact speaker, so removing an
            // old speaker cannot drop a newer one registered at the same position.
            if (reference != null && reference.get() == speaker) {
                section.remove(speaker.getBlockPos().asLong());
            }
            if (section.isEmpty()) sections.remove(sectionKey);
        }
        if (sections.isEmpty()) LEVELS.remove(speaker.getLevel());
    }

    /**
     * Returns the given shapes object itself when nothing is added, so queries without nearby
     * speakers allocate no wrapper.
     */
    public static synchronized Iterable<VoxelShape> append(
            Level level, AABB box, Iterable<VoxelShape> vanilla) {
        Long2ObjectOpenHashMap<Map<Long, WeakReference<LineArraySpeakerBlockEntity>>>
                sections = LEVELS.get(level);
        if (sections == null || sections.isEmpty()) return vanilla;
        List<VoxelShape> additional = new ArrayList<>();
        // Worked case: box.minX = 10.3 gives floor(6.3) = 6, which is section 0; box.maxX = 20.7
        // gives floor(24.7) = 24, which is section 1.
        int minX = SectionPos.blockToSectionCoord(Mth.floor(box.minX - SEARCH_MARGIN));
        int maxX = SectionPos.blockToSectionCoord(Mth.floor(box.maxX + SEARCH_MARGIN));
        int minY = SectionPos.blockToSectionCoord(Mth.floor(box.minY - SEARCH_MARGIN));
        int maxY = SectionPos.blockToSectionCoord(Mth.floor(box.maxY + SEARCH_MARGIN));
        int minZ = SectionPos.blockToSectionCoord(Mth.floor(box.minZ - SEARCH_MARGIN));
        int maxZ = SectionPos.blockToSectionCoord(Mth.floor(box.maxZ + SEARCH_MARGIN));
        for (int x = minX; x <= maxX; x++) {
            for (int y = minY; y <= maxY; y++) {
                for (int z = minZ; z <= maxZ; z++) {
                    long key = SectionPos.asLong(x, y, z);
                    Map<Long, WeakReference<LineArraySpeakerBlockEntity>> section =
                            sections.get(key);
                    if (section == null) continue;
                    Iterator<WeakReference<LineArraySpeakerBlockEntity>>
                            iterator = section.values().iterator();
                    while (iterator.hasNext()) {
                        LineArraySpeakerBlockEntity speaker = iterator.next().get();
                        // Collected references, removed speakers and speakers now in another level
                        // are pruned during the scan.
                        if (speaker == null || speaker.isRemoved()
                                || speaker.getLevel() != level) {
                            iterator.remove();
                            continue;
                        }
                        BlockPos pos = speaker.getBlockPos();
                        // Section ranges are coarse, so each block position is checked again
                        // against the margin box.
                        if (pos.getX() < box.minX - SEARCH_MARGIN
                                || pos.getX() > box.maxX + SEARCH_MARGIN
                                || pos.getY() < box.minY - SEARCH_MARGIN
                                || pos.getY() > box.maxY + SEARCH_MARGIN
                                || pos.getZ() < box.minZ - SEARCH_MARGIN
                                || pos.getZ() > box.maxZ + SEARCH_MARGIN) {
                            continue;
                        }
                        VoxelShape shape = speaker.getWorldCollision();
                        // Only the shape's overall bounds are tested against the box, so a shape
                        // can be included even when none of its boxes touches the query.
                        if (shape.bounds().intersects(box)) additional.add(shape);
                    }
                    // Sections emptied by pruning are removed so later queries skip them.
                    if (section.isEmpty()) sections.remove(key);
                }
            }
        }
        // Iterables.concat returns a view, so the vanilla shapes are not copied.
        return additional.isEmpty() ? vanilla : Iterables.concat(vanilla, additional);
    }
}
