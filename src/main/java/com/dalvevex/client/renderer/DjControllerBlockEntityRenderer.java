/*
 * Draws the DJ controller block entity as an animated triangle mesh taken from the shared model
 * that the reload listener holds. Every frame, extractRenderState() clears the render state and
 * rebuilds all vertices in block-local space, and submit() then replays them with the block's
 * pose. render() chooses the phase clip, the looping platter clip and the palette for the block
 * variant. It orients the model and walks the parts, and renderPart() builds each part's
 * translation, rotation and scale before renderPrimitive() emits its triangles. The scratch fields
 * are refilled for each part in turn.
 */
package com.dalvevex.client.renderer;

import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;
import com.mojang.renderpearl.api.pipeline.ColorTargetState;
import com.mojang.renderpearl.api.pipeline.PrimitiveTopology;
import com.mojang.renderpearl.api.pipeline.RenderPipeline;
import com.dalvevex.DalveVex;
import com.dalvevex.block.DjControllerBlock;
import com.dalvevex.block.entity.DjControllerBlockEntity;
import com.dalvevex.client.model.DjControllerAnimatedModel;
import com.dalvevex.client.model.DjControllerAnimatedModelReloadListener;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.BindGroupLayouts;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.feature.ModelFeatureRenderer;
import net.minecraft.client.renderer.rendertype.RenderSetup;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.core.Direction;
import net.minecraft.data.AtlasIds;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Quaternionf;

public final class DjControllerBlockEntityRenderer implements BlockEntityRenderer<DjControllerBlockEntity, DalveVexGeometryRenderState> {
	/**
	 * Only the centre of this sprite is sampled, so each vertex reads a single texel and the
	 * visible colour comes from the palette.
	 */
	private static final Identifier WHITE = DalveVex.id("block/dj_material_base");
	/**
	 * Platter parts always play this clip and always loop, whatever the controller's current
	 * phase.
	 */
	private static final String ON_LOOP_CLIP = "dalvevex_on_loop";
	/**
	 * A shift along local Z, applied after the facing rotation and before the model's own
	 * transform.
	 */
	private static final double LOCAL_FRONT_OFFSET = 0.1d;
	/**
	 * Reused by every renderPart() call; each one refills them before use, so no arrays are
	 * allocated per part per frame.
	 */
	private final float[] translationScratch = new float[3];
	private final float[] scaleScratch = new float[3];
	private final Quaternionf rotationScratch = new Quaternionf();

	public DjControllerBlockEntityRenderer(BlockEntityRendererProvider.Context context) {
	}

	@Override
	public DalveVexGeometryRenderState createRenderState() {
		return new DalveVexGeometryRenderState();
	}

	@Override
	public void extractRenderState(DjControllerBlockEntity device, DalveVexGeometryRenderState state, float partialTick, Vec3 cameraPosition, ModelFeatureRenderer.CrumblingOverlay breakProgress) {
		BlockEntityRenderer.super.extractRenderState(device, state, partialTick, cameraPosition, breakProgress);
		// Clearing first keeps vertices from the previous extraction from piling up in the reused
		// state.
		state.clear();
		// A fresh PoseStack keeps the vertices in block-local space; the block's world pose is
		// applied later, in submit().
		render(device, partialTick, new PoseStack(), state, state.lightCoords, OverlayTexture.NO_OVERLAY, cameraPosition);
	}

	@Override
	public void submit(DalveVexGeometryRenderState state, PoseStack pose, SubmitNodeCollector collector, CameraRenderState camera) {
		state.submit(pose, collector);
	}

	private void render(DjControllerBlockEntity controller, float partialTick, PoseStack poseStack, DalveVexGeometryRenderState buffers, int packedLight, int packedOverlay, Vec3 cameraPos) {
		BlockState state = controller.getBlockState();
		// Nothing is drawn if the block state no longer belongs to a DjControllerBlock.
		if (!(state.getBlock() instanceof DjControllerBlock controllerBlock)) {
			return;
		}
		DjControllerAnimatedModel model = DjControllerAnimatedModelReloadListener.current();
		// A missing model, clip or palette skips the whole frame instead of drawing a partial
		// mesh.
		if (model.isEmpty()) {
			return;
		}
		DjControllerBlockEntity.DjControllerAnimationPhase phase = controller.getAnimationPhase();
		DjControllerAnimatedModel.AnimationClip phaseClip = model.animation(phase.clipName());
		DjControllerAnimatedModel.AnimationClip platterClip = model.animation(ON_LOOP_CLIP);
		if (phaseClip == null || platterClip == null) {
			return;
		}
		DjControllerAnimatedModel.Palette palette = model.palette(controllerBlock.getVariant());
		if (palette == null) {
			return;
		}
		TextureAtlasSprite sprite = Minecraft.getInstance().getAtlasManager().getAtlasOrThrow(AtlasIds.BLOCKS).getSprite(WHITE);
		VertexConsumer consumer = buffers.getBuffer(DjRenderType.ANIMATED_TRIANGLES);
		float phaseTime = controller.getAnimationTimeSeconds(partialTick);
		float platterTime = controller.getPlatterPoseTimeSeconds(partialTick);
		// Once the OFF animation has finished, non-platter parts hold their stored off pose
		boolean frozenOffPose = phase == DjControllerBlockEntity.DjControllerAnimationPhase.OFF && phaseTime >= phase.durationSeconds();
		poseStack.pushPose();
		applyFacing(poseStack, state.getValue(DjControllerBlock.FACING));
		poseStack.translate(0d, 0d, LOCAL_FRONT_OFFSET);
		// PoseStack transforms apply to vertices in reverse order: the model's Y rotation first,
		// then its scale and translation, then the front offset, and the facing rotation last.
		poseStack.translate(model.translateX(), model.translateY(), model.translateZ());
		poseStack.scale(model.modelScale(), model.modelScale(), model.modelScale());
		poseStack.rotate(Axis.YP.rotationDegrees(model.rotationYDegrees()));
		for (DjControllerAnimatedModel.AnimatedPart part : model.animatedParts()) {
			// Platter parts use the platter clip and time, always loop and never freeze. Other
			// parts use the phase clip, loop only when the phase loops, and freeze once the OFF
			// animation ends.
			renderPart(part, part.platter ? platterClip : phaseClip, part.platter ? platterTime : phaseTime, part.platter || phase.looping(), frozenOffPose && !part.platter, palette, poseStack, consumer, sprite, packedLight, packedOverlay);
		}
		poseStack.popPose();
	}

	private void renderPart(DjControllerAnimatedModel.AnimatedPart part, DjControllerAnimatedModel.AnimationClip clip, float timeSeconds, boolean loop, boolean frozenOffPose, DjControllerAnimatedModel.Palette palette, PoseStack poseStack, VertexConsumer consumer, TextureAtlasSprite sprite, int packedLight, int packedOverlay) {
		DjControllerAnimatedModel.Node node = part.root;
		poseStack.pushPose();
		// Each channel starts from the node's rest value, or from the part's stored off pose when
		// frozen. Only unfrozen parts pass that buffer, with the time and the loop flag, to the
		// clip sampler.
		translationScratch[0] = frozenOffPose ? part.offTx : node.tx;
		translationScratch[1] = frozenOffPose ? part.offTy : node.ty;
		translationScratch[2] = frozenOffPose ? part.offTz : node.tz;
		if (!frozenOffPose) {
			clip.sampleTranslation(node.index, timeSeconds, loop, translationScratch);
		}
		// Translate, then rotate, then scale, so vertices are scaled first and translated last,
		// relative to the part root.
		poseStack.translate(translationScratch[0], translationScratch[1], translationScratch[2]);
		rotationScratch.set(
				frozenOffPose ? part.offQx : node.qx,
				frozenOffPose ? part.offQy : node.qy,
				frozenOffPose ? part.offQz : node.qz,
				frozenOffPose ? part.offQw : node.qw);
		if (!frozenOffPose) {
			clip.sampleRotation(node.index, timeSeconds, loop, rotationScratch);
		}
		poseStack.rotate(rotationScratch);
		scaleScratch[0] = frozenOffPose ? part.offSx : node.sx;
		scaleScratch[1] = frozenOffPose ? part.offSy : node.sy;
		scaleScratch[2] = frozenOffPose ? part.offSz : node.sz;
		if (!frozenOffPose) {
			clip.sampleScale(node.index, timeSeconds, loop, scaleScratch);
		}
		poseStack.scale(scaleScratch[0], scaleScratch[1], scaleScratch[2]);
		for (DjControllerAnimatedModel.CompiledPrimitive primitive : part.primitives) {
			renderPrimitive(primitive, palette, poseStack, consumer, sprite, packedLight, packedOverlay);
		}
		poseStack.popPose();
	}

	private static void renderPrimitive(DjControllerAnimatedModel.CompiledPrimitive primitive, DjControllerAnimatedModel.Palette palette, PoseStack poseStack, VertexConsumer consumer, TextureAtlasSprite sprite, int packedLight, int packedOverlay) {
		PoseStack.Pose pose = poseStack.last();
		Matrix4f matrix = pose.pose();
		Matrix3f normalMatrix = pose.normal();
		// The midpoint of the sprite's UV rectangle; every vertex uses this one coordinate.
		float u = (sprite.getU0() + sprite.getU1()) * 0.5f;
		float v = (sprite.getV0() + sprite.getV1()) * 0.5f;
		int material = primitive.materialIndex;
		int red = palette.red(material);
		int green = palette.green(material);
		int blue = palette.blue(material);
		int alpha = palette.alpha(material);
		// Emissive materials get maximum packed block and sky light instead of the world light.
		int light = palette.isEmissive(material) ? 15728880 : packedLight;
		float[] positions = primitive.positions;
		float[] normals = primitive.normals;
		// Each triangle is three vertices of three floats
		for (int offset = 0; offset + 8 < positions.length; offset += 9) {
			emitVertex(consumer, matrix, normalMatrix, positions, normals, offset, u, v, red, green, blue, alpha, packedOverlay, light);
			emitVertex(consumer, matrix, normalMatrix, positions, normals, offset + 3, u, v, red, green, blue, alpha, packedOverlay, light);
			emitVertex(consumer, matrix, normalMatrix, positions, normals, offset + 6, u, v, red, green, blue, alpha, packedOverlay, light);
		}
	}

	private static void emitVertex(VertexConsumer consumer, Matrix4f matrix, Matrix3f normalMatrix, float[] positions, float[] normals, int offset, float u, float v, int red, int green, int blue, int alpha, int packedOverlay, int light) {
		consumer.addVertex(matrix, positions[offset], positions[offset + 1], positions[offset + 2])
				.setColor(red, green, blue, alpha)
				.setUv(u, v)
				.setOverlay(packedOverlay)
				.setLight(light)
				.setNormal(normals[offset], normals[offset + 1], normals[offset + 2]);
	}

	private static void applyFacing(PoseStack poseStack, Direction facing) {
		// Y-rotation angle for each horizontal facing; UP and DOWN fall to 0 and leave the model
		// unrotated.
		float rotation = switch (facing) {
			case NORTH -> 0f;
			case EAST -> -90f;
			case SOUTH -> 180f;
			case WEST -> 90f;
			default -> 0f;
		};
		if (rotation != 0f) {
			// Translating in, rotating and translating back turns the model about the vertical
			// axis through the block centre instead of the block's corner.
			poseStack.translate(0.5d, 0d, 0.5d);
			poseStack.rotate(Axis.YP.rotationDegrees(rotation));
			poseStack.translate(-0.5d, 0d, -0.5d);
		}
	}

	@Override
	public int getViewDistance() {
		return 64;
	}

	private static final class DjRenderType {
		/**
		 * Triangle-list pipeline that uses the entity vertex format, with the block atlas bound to
		 * Sampler0 and with lightmap, overlay, crumbling and outline enabled; it is built once,
		 * when this holder class is first loaded.
		 */
		private static final RenderType ANIMATED_TRIANGLES = RenderType.create(
				"dalvevex_dj_animated_triangles",
				RenderSetup.builder(DalveVexRenderPipelines.register(RenderPipeline.builder(RenderPipelines.ENTITY_SNIPPET)
						.withLocation(DalveVex.id("pipeline/dj_animated_triangles"))
						.withBindGroupLayout(BindGroupLayouts.SAMPLER1)
						.withColorTargetState(ColorTargetState.DEFAULT)
						.withVertexBinding(0, DefaultVertexFormat.ENTITY)
						.withPrimitiveTopology(PrimitiveTopology.TRIANGLES)
						.build(), RenderPipelines.ENTITY_SOLID))
						.withTexture("Sampler0", TextureAtlas.LOCATION_BLOCKS)
						.useLightmap()
						.useOverlay()
						.affectsCrumbling()
						.setOutline(RenderSetup.OutlineProperty.AFFECTS_OUTLINE)
						.createRenderSetup());
	}
}
