/*
 * Highlights one block-entity position in the current client level for 100 game ticks. show()
 * records the target, and every frame extract() builds a fresh outline state, which it stores
 * under FRAME in the level render state. render() later reads that state back and submits it
 * before terrain. The target is dropped once it expires, the level changes, its chunk unloads or
 * no block entity remains at that position.
 */
package com.dalvevex.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;

import net.fabricmc.fabric.api.client.rendering.v1.RenderStateDataKey;
import net.fabricmc.fabric.api.client.rendering.v1.level.LevelExtractionContext;
import net.fabricmc.fabric.api.client.rendering.v1.level.LevelRenderContext;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.core.BlockPos;
import net.minecraft.util.ARGB;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.Shapes;

public final class DalveVexLocateRenderer {
	private static BlockPos target;
	private static Level targetLevel;
	/**
	 * Level game time, in ticks, at which the highlight stops; it is set to 100 ticks after
	 * show().
	 */
	private static long expiresAt;
	/**
	 * Key under which extract() stores the outline built for each frame, so that render() can read
	 * it back for the same frame.
	 */
	private static final RenderStateDataKey<DalveVexGeometryRenderState> FRAME = RenderStateDataKey.create(() -> "dalvevex_DalveVexLocateRenderer");

	public static void render(LevelRenderContext context) {
		// Null when extract() has not stored a state for this frame.
		DalveVexGeometryRenderState state = context.levelState().getData(FRAME);
		if (state != null) {
			state.submitBeforeTerrain(context.poseStack(), context.submitNodeCollector());
		}
	}

	private DalveVexLocateRenderer() {
	}

	public static void show(BlockPos pos) {
		Level level = Minecraft.getInstance().level;
		// Does nothing when there is no client level or the chunk at the position is not loaded,
		// and keeps any previous target in that case.
		if (level == null || !level.hasChunkAt(pos)) {
			return;
		}
		target = pos.immutable();
		targetLevel = level;
		expiresAt = level.getGameTime() + 100L;
	}

	public static void clear() {
		target = null;
		targetLevel = null;
	}

	public static void extract(LevelExtractionContext context) {
		DalveVexGeometryRenderState frameState = new DalveVexGeometryRenderState();
		// The empty state is stored before any early return, so render() never submits an outline
		// from an earlier frame.
		context.levelState().setData(FRAME, frameState);
		Level level = Minecraft.getInstance().level;
		// Drop the highlight once it expires, the level changes or the block entity is gone
		if (target == null || level != targetLevel || level.getGameTime() >= expiresAt || !level.hasChunkAt(target) || level.getBlockEntity(target) == null) {
			clear();
			return;
		}
		PoseStack pose = new PoseStack();
		Vec3 camera = context.camera().position();
		pose.pushPose();
		// Shifts by the negative camera position, so the outline vertices are camera-relative.
		pose.translate(-camera.x, -camera.y, -camera.z);
		// The box grows by 0.06 on every side, so the lines sit just outside the block faces
		// rather than inside them.
		frameState.addOutline(pose.last(), Shapes.create(new AABB(target).inflate(0.06d)), RenderTypes.lines(), ARGB.colorFromFloat(1f, 0.2f, 0.96f, 1f), Minecraft.getInstance().getWindow().getAppropriateLineWidth());
		pose.popPose();
	}
}
