/*
 * Aims and traces floodlight beams: origin and direction give a ray's start point and unit
 * direction from a block's facing and settings, and trace walks the blocks along a segment to
 * where the beam stops. The trace result also reports whether the walk was cut short by unloaded
 * terrain, which lets callers keep their previous result rather than trust a partial one.
 */
package com.dalvevex.floodlight;

import com.dalvevex.DalveVex;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;

public final class StageFloodlightGeometry {
    public static final double RANGE = 24.0;
    public static final double SPREAD = Math.tan(Math.toRadians(10.0));

    private StageFloodlightGeometry() {}

    public static Vec3 origin(BlockPos position) {
        // Beam starts at the block's horizontal centre, 0.625 above its lower corner.
        return Vec3.atLowerCornerOf(position).add(0.5, 0.625, 0.5);
    }

    /**
     * Yaw adds the settings offset to the facing's rotation. Example: yaw 0 and pitch 0 give (0,
     * 0, 1); pitch 15 gives y = sin 15° ≈ 0.259, so positive pitch aims upward.
     */
    public static Vec3 direction(Direction facing, StageFloodlightSettings settings) {
        double yaw = Math.toRadians(facing.toYRot() + settings.yawDegrees());
        double pitch = Math.toRadians(settings.pitchDegrees());
        double horizontalComponent = Math.cos(pitch);
        return new Vec3(-Math.sin(yaw) * horizontalComponent, Math.sin(pitch), Math.cos(yaw) * horizontalComponent);
    }

    /**
     * The callback returns null to keep walking and a point to stop there; if nothing stops the
     * walk the full end is returned.
     */
    public static TraceResult trace(ServerLevel level, BlockPos source, Vec3 start, Vec3 end) {
        final boolean[] complete = {true};
        Vec3 endpoint = BlockGetter.traverseBlocks(
                start,
                end,
                source,
                (clipSource, position) -> {
                    if (position.equals(clipSource))
                        return null;
                    if (!StageFloodlightLighting.usable(level, position) || level.isOutsideBuildHeight(position)) {
                        // Unloaded chunks and the build limit stop the ray; only unloaded chunks make the
                        // trace incomplete.
                        if (!level.isOutsideBuildHeight(position))
                            complete[0] = false;
                        // The ray stops where it enters the unusable block's cell, or at the start
                        // if the segment misses that cell.
                        BlockHitResult boundary = Shapes.block().clip(start, end, position);
                        return boundary == null ? start : boundary.getLocation();
                    }

                    BlockState state = level.getBlockState(position);
                    // Existing helper light blocks are transparent to the beam, so a rebuild is
                    // not blocked by its own earlier helpers.
                    if (state.is(DalveVex.FLOODLIGHT_LIGHT))
                        return null;

                    // Any block with a collision shape stops the beam at its surface; shapeless
                    // blocks let it pass.
                    BlockHitResult hit = state.getCollisionShape(level, position, CollisionContext.empty()).clip(start, end, position);
                    return hit == null ? null : hit.getLocation();
                },
                ignored -> end
        );
        return new TraceResult(endpoint, complete[0]);
    }

    public record TraceResult(Vec3 end, boolean complete) {

    }
}
