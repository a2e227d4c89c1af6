/*
 * Draws a stage floodlight from four separately loaded block models (base, mount, head, lens),
 * picked by the block's tier. The static block creates the Fabric model keys, registerModels hands
 * them to model loading, and renderModel fetches the baked models by the same ids. Extraction
 * records geometry into a DalveVexGeometryRenderState, and submit replays it. The parts share one
 * nested transform: facing turns every part, yaw turns mount, head and lens, and pitch tilts only
 * head and lens.
 */
package com.dalvevex.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;
import com.dalvevex.DalveVex;
import com.dalvevex.block.StageFloodlightBlock;
import com.dalvevex.block.entity.StageFloodlightBlockEntity;
import com.dalvevex.client.screen.FixtureEditorScreen;
import com.dalvevex.floodlight.StageFloodlightSettings;

import java.util.LinkedHashMap;
import java.util.Map;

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
import net.minecraft.core.Direction;
import net.minecraft.resources.Identifier;
import net.minecraft.util.LightCoordsUtil;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

public final class StageFloodlightBlockEntityRenderer
        implements BlockEntityRenderer<StageFloodlightBlockEntity, DalveVexGeometryRenderState> {
    public static final Identifier BASE = DalveVex.id("block/floodlight_base");
    public static final Identifier HEAD = DalveVex.id("block/floodlight_head");
    public static final Identifier MOUNT = DalveVex.id("block/floodlight_mount");
    public static final Identifier LENS = DalveVex.id("block/floodlight_lens");
    /**
     * Maps each tier-and-part model id to its extra-model key. renderModel looks keys up here, so
     * any id it is given must come from model() with one of the four part names.
     */
    private static final Map<Identifier, ExtraModelKey<BlockStateModel>> MODEL_KEYS = new LinkedHashMap<>();

    static {
        // Creates four keys per tier, each named by its id's string form.
        for (StageFloodlightBlock.Tier tier : StageFloodlightBlock.Tier.values()) {
            for (String part : new String[]{"base", "head", "mount", "lens"}) {
                Identifier id = model(part, tier);
                MODEL_KEYS.put(id, ExtraModelKey.create(id::toString));
            }
        }
    }

    public StageFloodlightBlockEntityRenderer(BlockEntityRendererProvider.Context context) {}

    /**
     * Must run during model loading so that getModel can later return a baked model for every key.
     */
    public static void registerModels(ModelLoadingPlugin.Context context) {
        MODEL_KEYS.forEach((id, key) -> context.addModel(key, SimpleUnbakedExtraModel.blockStateModel(id)));
    }

    /**
     * Builds "block/floodlight_" + part + the tier's suffix. Registration and lookup both use this
     * method, so the ids they produce always match.
     */
    public static Identifier model(String part, StageFloodlightBlock.Tier tier) {
        return DalveVex.id("block/floodlight_" + part + tier.suffix);
    }

    @Override
    public DalveVexGeometryRenderState createRenderState() {
        return new DalveVexGeometryRenderState();
    }

    @Override
    public void extractRenderState(StageFloodlightBlockEntity device, DalveVexGeometryRenderState state,
                                   float partialTick, Vec3 cameraPosition,
                                   ModelFeatureRenderer.CrumblingOverlay breakProgress) {
        BlockEntityRenderer.super.extractRenderState(device, state, partialTick, cameraPosition, breakProgress);
        // Drops geometry from any earlier extraction so that parts don't pile up in the same
        // state.
        state.clear();
        // A fresh PoseStack records the parts relative to the block origin; submit later applies
        // the camera-relative pose.
        render(device, partialTick, new PoseStack(), state, state.lightCoords, OverlayTexture.NO_OVERLAY, cameraPosition);
    }

    @Override
    public void submit(DalveVexGeometryRenderState state, PoseStack pose, SubmitNodeCollector collector,
                       CameraRenderState camera) {
        state.submit(pose, collector);
    }

    private void render(StageFloodlightBlockEntity fixture, float partialTick, PoseStack pose,
            DalveVexGeometryRenderState buffers, int light, int overlay, Vec3 cameraPos) {
        BlockState state = fixture.getBlockState();
        StageFloodlightBlock.Tier tier = ((StageFloodlightBlock) state.getBlock()).tier();
        // Yaw, pitch, active flag and colour come from FixtureEditorScreen.preview, not directly
        // from the block entity.
        StageFloodlightSettings settings = FixtureEditorScreen.preview(fixture);

        pose.pushPose();
        pose.translate(0.5D, 0.0D, 0.5D);
        // Turns about the block centre by 180 minus the facing's yaw. Facing south (0°) gives
        // 180°, north (180°) gives 0°, and east (270°) gives -90°.
        pose.rotate(Axis.YP.rotationDegrees(180.0F - state.getValue(StageFloodlightBlock.FACING).toYRot()));
        pose.translate(-0.5D, 0.0D, -0.5D);
        renderModel(model("base", tier), fixture, pose, buffers, light, overlay, 0xFFFFFF);

        // The pose is not popped between parts, so the mount keeps the facing turn and adds the
        // yaw about the vertical centre line.
        pose.translate(0.5D, 0.0D, 0.5D);
        pose.rotate(Axis.YP.rotationDegrees(-settings.yawDegrees()));
        pose.translate(-0.5D, 0.0D, -0.5D);
        renderModel(model("mount", tier), fixture, pose, buffers, light, overlay, 0xFFFFFF);

        // Pitch pivots at height 0.625, and both head and lens inherit facing, yaw and pitch.
        pose.translate(0.5D, 0.625D, 0.5D);
        pose.rotate(Axis.XP.rotationDegrees(settings.pitchDegrees()));
        pose.translate(-0.5D, -0.625D, -0.5D);
        renderModel(model("head", tier), fixture, pose, buffers, light, overlay, 0xFFFFFF);
        renderModel(model("lens", tier), fixture, pose, buffers,
                settings.active() ? LightCoordsUtil.pack(12, LightCoordsUtil.sky(light)) : light,
                overlay,
                settings.active() ? settings.colorRgb() : 0x30343A);
        pose.popPose();
    }

    /**
     * Splits 0xRRGGBB into 0–1 channel multipliers: 0xFFFFFF gives 1,1,1 (untinted), and 0x30343A
     * gives about 0.188, 0.204 and 0.227. It then adds the model as solid entity geometry on the
     * block atlas.
     */
    private static void renderModel(Identifier id, StageFloodlightBlockEntity fixture, PoseStack pose,
            DalveVexGeometryRenderState buffers, int light, int overlay, int color) {
        Minecraft client = Minecraft.getInstance();
        BlockStateModel model = ((FabricModelManager) client.getModelManager()).getModel(MODEL_KEYS.get(id));
        buffers.addBlockModel(pose.last(), RenderTypes.entitySolid(TextureAtlas.LOCATION_BLOCKS), model,
                ((color >> 16) & 0xFF) / 255.0F,
                ((color >> 8) & 0xFF) / 255.0F,
                (color & 0xFF) / 255.0F,
                light,
                overlay);
    }

    /**
     * Asks the game to keep drawing the fixture even when its block position is outside the view.
     */
    public boolean shouldRenderOffScreen() {
        return true;
    }

    public int getViewDistance() {
        return 128;
    }
}
