/*
 * Draws a line-array speaker as two extra baked block models, the cabinet and the rigging.
 * registerModels() adds both models during model loading, and renderModel() later fetches them by
 * key. Each frame, extractRenderState() clears the state and rebuilds the geometry, and submit()
 * replays it. render() orients the models to the block's facing and then applies the offset and
 * rotations of the transform returned by FixtureEditorScreen.preview(). The cabinet and rigging
 * share one pose, so they move as a unit.
 */
package com.dalvevex.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;
import com.dalvevex.DalveVex;
import com.dalvevex.block.LineArraySpeakerBlock;
import com.dalvevex.block.entity.LineArraySpeakerBlockEntity;
import com.dalvevex.client.screen.FixtureEditorScreen;
import com.dalvevex.linearray.LineArrayTransform;

import net.fabricmc.fabric.api.client.model.loading.v1.ExtraModelKey;
import net.fabricmc.fabric.api.client.model.loading.v1.FabricModelManager;
import net.fabricmc.fabric.api.client.model.loading.v1.ModelLoadingPlugin;
import net.fabricmc.fabric.api.client.model.loading.v1.SimpleUnbakedExtraModel;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.block.dispatch.BlockStateModel;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.feature.ModelFeatureRenderer;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

public final class LineArraySpeakerBlockEntityRenderer implements BlockEntityRenderer<LineArraySpeakerBlockEntity, DalveVexGeometryRenderState> {
	public static final Identifier CABINET = DalveVex.id("block/line_array_cabinet");
	public static final Identifier RIGGING = DalveVex.id("block/line_array_rigging");
	/**
	 * The keys must be registered through registerModels() during model loading, or getModel() has
	 * no entry for them.
	 */
	private static final ExtraModelKey<BlockStateModel> CABINET_KEY = ExtraModelKey.create(CABINET::toString);
	private static final ExtraModelKey<BlockStateModel> RIGGING_KEY = ExtraModelKey.create(RIGGING::toString);

	public static void registerModels(ModelLoadingPlugin.Context context) {
		context.addModel(CABINET_KEY, SimpleUnbakedExtraModel.blockStateModel(CABINET));
		context.addModel(RIGGING_KEY, SimpleUnbakedExtraModel.blockStateModel(RIGGING));
	}

	public LineArraySpeakerBlockEntityRenderer(BlockEntityRendererProvider.Context context) {
	}

	@Override
	public DalveVexGeometryRenderState createRenderState() {
		return new DalveVexGeometryRenderState();
	}

	@Override
	public void extractRenderState(LineArraySpeakerBlockEntity device, DalveVexGeometryRenderState state, float partialTick, Vec3 cameraPosition, ModelFeatureRenderer.CrumblingOverlay breakProgress) {
		BlockEntityRenderer.super.extractRenderState(device, state, partialTick, cameraPosition, breakProgress);
		// Clears the previous frame's geometry, because the state object is reused.
		state.clear();
		render(device, partialTick, new PoseStack(), state, state.lightCoords, OverlayTexture.NO_OVERLAY, cameraPosition);
	}

	@Override
	public void submit(DalveVexGeometryRenderState state, PoseStack pose, SubmitNodeCollector collector, CameraRenderState camera) {
		state.submit(pose, collector);
	}

	private void render(LineArraySpeakerBlockEntity speaker, float partialTick, PoseStack pose, DalveVexGeometryRenderState buffers, int light, int overlay, Vec3 cameraPos) {
		BlockState blockState = speaker.getBlockState();
		LineArrayTransform transform = FixtureEditorScreen.preview(speaker);
		pose.pushPose();
		pose.translate(0.5d, 0d, 0.5d);
		// Turns the model to match the facing: NORTH (yRot 180) gives 0 degrees, SOUTH (0) gives
		// 180 and EAST (270) gives -90, each about the block centre.
		pose.rotate(Axis.YP.rotationDegrees(180f - blockState.getValue(LineArraySpeakerBlock.FACING).toYRot()));
		pose.translate(-0.5d, 0d, -0.5d);
		// The offset is applied after the facing rotation, so x, y and z are measured in the
		// block's own facing frame.
		pose.translate(transform.x(), transform.y(), transform.z());
		// Rotate around the cabinet's rigging pivot
		pose.translate(0.5d, 0.96875d, 0.8125d);
		pose.rotate(Axis.YP.rotationDegrees(-transform.yaw()));
		pose.rotate(Axis.XP.rotationDegrees(transform.pitch()));
		pose.rotate(Axis.ZP.rotationDegrees(transform.roll()));
		pose.translate(-0.5d, -0.96875d, -0.8125d);
		renderModel(CABINET, speaker, pose, buffers, light, overlay);
		// Drawn with the same pose as the cabinet, so the rigging follows every cabinet rotation.
		renderModel(RIGGING, speaker, pose, buffers, light, overlay);
		pose.popPose();
	}

	@Override
	public boolean shouldRenderOffScreen() {
		// Keeps the speaker drawn even when the block itself is outside the view frustum, since
		// the offset can move the model well away from its block.
		return true;
	}

	private static void renderModel(Identifier id, LineArraySpeakerBlockEntity speaker, PoseStack pose, DalveVexGeometryRenderState buffers, int light, int overlay) {
		Minecraft client = Minecraft.getInstance();
		// Any identifier other than CABINET resolves to the rigging model.
		BlockStateModel model = ((FabricModelManager)client.getModelManager()).getModel(id.equals(CABINET) ? CABINET_KEY : RIGGING_KEY);
		// White tint (1, 1, 1), so the model keeps its texture colours, drawn solid from the block
		// atlas.
		buffers.addBlockModel(pose.last(), RenderTypes.entitySolid(TextureAtlas.LOCATION_BLOCKS), model, 1f, 1f, 1f, light, overlay);
	}
}
