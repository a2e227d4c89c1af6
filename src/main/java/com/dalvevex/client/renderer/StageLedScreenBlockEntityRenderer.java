/*
 * Draws animated text across a multi-block LED screen group. Only the group's root block entity
 * draws, once for the whole group viewport. render applies the guards and the facing turn.
 * renderScreenText converts the viewport into font pixels and picks the position from the mode's
 * scroll, bounce or typewriter function. renderTextCharacters then emits one glyph at a time,
 * skipping those off the viewport. Per-character widths are cached by string, and the cache is
 * emptied when the block entity class's render cache version changes or when it fills up.
 */
package com.dalvevex.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;
import com.dalvevex.block.StageLedScreenBlock;
import com.dalvevex.block.entity.StageLedScreenBlockEntity;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.feature.ModelFeatureRenderer;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public class StageLedScreenBlockEntityRenderer
        implements BlockEntityRenderer<StageLedScreenBlockEntity, DalveVexGeometryRenderState> {
    /**
     * Distance in blocks from the camera to the group's bounding box; the squared form avoids a
     * square root.
     */
    private static final double RENDER_DISTANCE = 256.0D;
    private static final double RENDER_DISTANCE_SQR = RENDER_DISTANCE * RENDER_DISTANCE;
    private static final float TEXT_FACE_OFFSET = 0.22F;
    /**
     * World blocks per font pixel at 100% text scale; 50% gives 0.02.
     */
    private static final float BASE_PIXEL_SCALE = 0.04F;
    /**
     * Lower bound on the pixel scale, reached at 20% text scale or below.
     */
    private static final float MIN_FIT_PIXEL_SCALE = 0.008F;
    /**
     * When the cache holds this many layouts, it is emptied entirely, not trimmed.
     */
    private static final int MAX_TEXT_LAYOUT_CACHE = 96;

    private final Font font;
    private final Map<String, TextLayout> textLayoutCache = new HashMap<>();
    /**
     * Long.MIN_VALUE makes the first refresh see a different version and clear the cache.
     */
    private long observedRenderCacheVersion = Long.MIN_VALUE;

    public StageLedScreenBlockEntityRenderer(BlockEntityRendererProvider.Context context) {
        this.font = context.font();
    }

    @Override
    public DalveVexGeometryRenderState createRenderState() {
        return new DalveVexGeometryRenderState();
    }

    @Override
    public void extractRenderState(StageLedScreenBlockEntity device, DalveVexGeometryRenderState state,
                                   float partialTick, Vec3 cameraPosition,
                                   ModelFeatureRenderer.CrumblingOverlay breakProgress) {
        BlockEntityRenderer.super.extractRenderState(device, state, partialTick, cameraPosition, breakProgress);
        // Drops geometry from the previous extraction so that glyphs don't pile up in the reused
        // state.
        state.clear();
        render(device, partialTick, new PoseStack(), state, state.lightCoords, OverlayTexture.NO_OVERLAY, cameraPosition);
    }

    @Override
    public void submit(DalveVexGeometryRenderState state, PoseStack pose, SubmitNodeCollector collector,
                       CameraRenderState camera) {
        state.submit(pose, collector);
    }

    private void render(StageLedScreenBlockEntity blockEntity,
                        float partialTick,
                        PoseStack poseStack,
                        DalveVexGeometryRenderState bufferSource,
                        int packedLight,
                        int packedOverlay,
                        Vec3 cameraPos) {
        Level level = blockEntity.getLevel();
        // An unloaded, switched-off or zero-brightness screen draws nothing.
        if (level == null || !blockEntity.isScreenOn() || blockEntity.getBrightnessPercent() <= 0) {
            return;
        }

        BlockState state = blockEntity.getBlockState();
        if (!(state.getBlock() instanceof StageLedScreenBlock) || !state.hasProperty(StageLedScreenBlock.FACING)) {
            return;
        }

        Direction facing = state.getValue(StageLedScreenBlock.FACING);
        BlockPos pos = blockEntity.getBlockPos();
        StageLedScreenBlockEntity.LedScreenGroupInfo groupInfo = blockEntity.getCachedGroupInfo();
        // Non-root members return here, so each group's text is drawn once, by its root.
        if (groupInfo == null || !groupInfo.isRoot(pos) || groupInfo.groupSize() <= 0) {
            return;
        }

        // Measures from the camera entity's position rather than the cameraPos passed in.
        if (!isCameraInRenderRange(groupInfo)) {
            return;
        }

        // Game ticks plus the partial tick; every animation below is driven by this value.
        float age = level.getGameTime() + partialTick;
        // Brightness percent becomes alpha: 50% gives round(127.5) = 128, and the clamp caps
        // values above 100% at 255.
        int alpha = Mth.clamp(Math.round(255.0F * (blockEntity.getBrightnessPercent() / 100.0F)), 0, 255);
        String text = blockEntity.getRenderedText();
        if (text.isEmpty() || alpha <= 0) {
            return;
        }
        // Blink hides the text whenever age/10 is odd, so it shows for 10 ticks and hides for the
        // next 10. At age 15, 15/10 = 1, so the text is hidden.
        if (blockEntity.getMode() == StageLedScreenBlockEntity.MODE_BLINK && ((int) (age / 10.0F) & 1) == 1) {
            return;
        }

        poseStack.pushPose();
        applyPanelFacingTransform(poseStack, facing);
        renderScreenText(blockEntity, poseStack, bufferSource, text, groupInfo.textViewport(), alpha, age);
        poseStack.popPose();
    }

    public int getViewDistance() {
        return (int) RENDER_DISTANCE;
    }

    public boolean shouldRenderOffScreen() {
        return true;
    }

    @Override
    public boolean shouldRender(StageLedScreenBlockEntity blockEntity, Vec3 cameraPos) {
        StageLedScreenBlockEntity.LedScreenGroupInfo groupInfo = blockEntity.getCachedGroupInfo();
        return groupInfo != null
                && groupInfo.isRoot(blockEntity.getBlockPos())
                && distanceToSqr(groupInfo.renderBounds(), cameraPos) <= RENDER_DISTANCE_SQR;
    }

    /**
     * Turns about the block centre: north is the untouched default, east gets -90°, south 180° and
     * west 90°.
     */
    private static void applyPanelFacingTransform(PoseStack poseStack, Direction facing) {
        poseStack.translate(0.5D, 0.0D, 0.5D);
        switch (facing) {
            case EAST -> poseStack.rotate(Axis.YP.rotationDegrees(-90.0F));
            case SOUTH -> poseStack.rotate(Axis.YP.rotationDegrees(180.0F));
            case WEST -> poseStack.rotate(Axis.YP.rotationDegrees(90.0F));
            default -> {
            }
        }
        poseStack.translate(-0.5D, 0.0D, -0.5D);
    }

    private void renderScreenText(StageLedScreenBlockEntity blockEntity,
                                  PoseStack poseStack,
                                  DalveVexGeometryRenderState bufferSource,
                                  String text,
                                  StageLedScreenBlockEntity.LedTextViewport viewport,
                                  int alpha,
                                  float age) {
        // Runs before the lookup, so layouts cached under an older version are never reused.
        refreshTextLayoutCache();

        int mode = blockEntity.getMode();
        String visibleText = resolveVisibleText(text, mode, blockEntity.getSpeedPercent(), age);
        if (visibleText.isEmpty()) {
            return;
        }

        TextLayout layout = getTextLayout(visibleText);
        float pixelScale = resolvePixelScale(blockEntity);
        // Converts viewport size from blocks to font pixels: a 3-block-wide viewport at scale 0.04
        // is 75 pixels.
        float viewportPixels = viewport.width() / pixelScale;
        float viewportHeightPixels = viewport.height() / pixelScale;
        // Treating width as at least 1 keeps the scroll cycle and the bounce travel from
        // collapsing when the text has no width.
        int textWidth = Math.max(1, layout.width());
        float textX = resolveTextX(mode, textWidth, viewportPixels, blockEntity.getSpeedPercent(), age);
        float textY = resolveTextY(mode, font.lineHeight, viewportHeightPixels, blockEntity.getSpeedPercent(), age);
        // One full pass: the text fully enters and fully leaves the viewport.
        float cycle = textWidth + viewportPixels;
        // 0x1000000 lies outside the RGB range and marks the rainbow colour
        boolean rainbow = blockEntity.getColorRgb() == StageLedScreenBlockEntity.RAINBOW_COLOR || mode == StageLedScreenBlockEntity.MODE_RAINBOW;
        boolean wave = mode == StageLedScreenBlockEntity.MODE_WAVE;
        int colorRgb = resolveTextColor(blockEntity.getColorRgb());

        poseStack.pushPose();
        // Moves the origin to the viewport's right edge, just off the face, then turns 180°. Font
        // x then grows from that edge across the viewport. The negative y scale makes font y,
        // which grows downward, point down in the world.
        poseStack.translate(viewport.x() + viewport.width(), viewport.y(), -TEXT_FACE_OFFSET);
        poseStack.rotate(Axis.YP.rotationDegrees(180.0F));
        poseStack.scale(pixelScale, -pixelScale, pixelScale);
        renderTextCharacters(poseStack, bufferSource, layout, textX, textY, viewportPixels, colorRgb, rainbow, wave, alpha, age);
        // Scrolling modes also draw copies one cycle to either side so that the text re-enters as
        // it leaves; the culling drops any copy outside the viewport.
        if (isHorizontalWrappedMode(mode)) {
            renderTextCharacters(poseStack, bufferSource, layout, textX - cycle, textY, viewportPixels, colorRgb, rainbow, wave, alpha, age);
            renderTextCharacters(poseStack, bufferSource, layout, textX + cycle, textY, viewportPixels, colorRgb, rainbow, wave, alpha, age);
        }
        poseStack.popPose();
    }

    private void refreshTextLayoutCache() {
        long currentVersion = StageLedScreenBlockEntity.getRenderCacheVersion();
        if (this.observedRenderCacheVersion != currentVersion) {
            this.textLayoutCache.clear();
            this.observedRenderCacheVersion = currentVersion;
        }
    }

    /**
     * Widths are measured one character at a time, so the total is the plain sum of single-glyph
     * widths. Before a new entry is added to a full cache, the whole cache is cleared.
     */
    private TextLayout getTextLayout(String text) {
        TextLayout cached = this.textLayoutCache.get(text);
        if (cached != null) {
            return cached;
        }

        if (this.textLayoutCache.size() >= MAX_TEXT_LAYOUT_CACHE) {
            this.textLayoutCache.clear();
        }

        int[] widths = new int[text.length()];
        int totalWidth = 0;
        for (int i = 0; i < text.length(); i++) {
            int width = this.font.width(String.valueOf(text.charAt(i)));
            widths[i] = width;
            totalWidth += width;
        }

        TextLayout layout = new TextLayout(text, widths, totalWidth);
        this.textLayoutCache.put(text, layout);
        return layout;
    }

    private static float resolvePixelScale(StageLedScreenBlockEntity blockEntity) {
        return Math.max(MIN_FIT_PIXEL_SCALE, BASE_PIXEL_SCALE * (blockEntity.getTextScalePercent() / 100.0F));
    }

    /**
     * Walks the glyphs left to right, advancing x by each width. A glyph is drawn only if some
     * part of it overlaps 0…viewportPixels; a glyph that is partly visible is drawn whole. Text
     * uses the full-bright light value 0xF000F0, so world lighting doesn't dim it.
     */
    private void renderTextCharacters(PoseStack poseStack,
                                      DalveVexGeometryRenderState bufferSource,
                                      TextLayout layout,
                                      float startX,
                                      float centerY,
                                      float viewportPixels,
                                      int colorRgb,
                                      boolean rainbow,
                                      boolean wave,
                                      int alpha,
                                      float age) {
        String text = layout.text();
        int[] widths = layout.widths();
        float x = startX;
        // centerY is the vertical centre of the line, so the glyph top sits half a line height
        // above it.
        float baseY = centerY - font.lineHeight / 2.0F;
        for (int i = 0; i < text.length(); i++) {
            int width = widths[i];
            if (x + width >= 0.0F && x <= viewportPixels) {
                int color = rainbow ? rainbowColor(age, i, alpha) : (alpha << 24) | (colorRgb & 0x00FFFFFF);
                // Wave mode moves each glyph up to 5 pixels, shifting the phase by 0.65 per
                // character so the letters ripple.
                float y = wave ? baseY + Mth.sin(age * 0.22F + i * 0.65F) * 5.0F : baseY;
                bufferSource.addText(poseStack.last(), String.valueOf(text.charAt(i)), x, y, color, Font.DisplayMode.POLYGON_OFFSET, 0xF000F0);
            }
            x += width;
        }
    }

    private static float resolveTextX(int mode, int textWidth, float viewportPixels, int speedPercent, float age) {
        // Pixels per tick, e.g. a clamped speed of 40 gives 0.08 + 1.0 = 1.08.
        float speed = 0.08F + StageLedScreenBlockEntity.clampSpeed(speedPercent) * 0.025F;
        float cycle = textWidth + viewportPixels;
        return switch (mode) {
            case StageLedScreenBlockEntity.MODE_LEFT_TO_RIGHT -> -textWidth + ((age * speed) % cycle);
            case StageLedScreenBlockEntity.MODE_STILL, StageLedScreenBlockEntity.MODE_BLINK, StageLedScreenBlockEntity.MODE_TYPEWRITER, StageLedScreenBlockEntity.MODE_WAVE -> (viewportPixels - textWidth) * 0.5F;
            case StageLedScreenBlockEntity.MODE_BOUNCE -> resolveBounceX(textWidth, viewportPixels, speed, age);
            case StageLedScreenBlockEntity.MODE_UP, StageLedScreenBlockEntity.MODE_DOWN, StageLedScreenBlockEntity.MODE_VERTICAL_BOUNCE -> (viewportPixels - textWidth) * 0.5F;
            case StageLedScreenBlockEntity.MODE_DIAGONAL_BOUNCE -> resolveBounceX(textWidth, viewportPixels, speed, age);
            // Right-to-left and any other mode start at the right edge and move left, wrapping
            // every cycle. With viewport 75, text 25 (cycle 100) and 30 pixels of travel, x = 75 −
            // 30 = 45.
            default -> viewportPixels - ((age * speed) % cycle);
        };
    }

    private static float resolveTextY(int mode, int textHeight, float viewportHeightPixels, int speedPercent, float age) {
        float speed = 0.08F + StageLedScreenBlockEntity.clampSpeed(speedPercent) * 0.025F;
        float cycle = textHeight + viewportHeightPixels;
        return switch (mode) {
            // Offsets are taken from the origin at viewport.y(), and most modes stay at 0. Up
            // starts half the viewport height below the origin and rises; down starts the same
            // distance above and falls; each wraps after text height plus viewport height.
            case StageLedScreenBlockEntity.MODE_UP -> (viewportHeightPixels * 0.5F) - ((age * speed) % cycle);
            case StageLedScreenBlockEntity.MODE_DOWN -> (-viewportHeightPixels * 0.5F) + ((age * speed) % cycle);
            case StageLedScreenBlockEntity.MODE_VERTICAL_BOUNCE -> resolveBounceY(textHeight, viewportHeightPixels, speed, age);
            case StageLedScreenBlockEntity.MODE_DIAGONAL_BOUNCE -> resolveBounceY(textHeight, viewportHeightPixels, speed, age);
            default -> 0.0F;
        };
    }

    /**
     * Typewriter shows a growing prefix at 0.05 + 0.018 × clamped speed characters per tick. The
     * cycle is the length plus 18, so the full text stays for the extra counts. For "HELLO" the
     * cycle is 23: a progress of 2.4 shows "HE", and anything from 5 to 22 shows all five letters.
     */
    private static String resolveVisibleText(String text, int mode, int speedPercent, float age) {
        if (mode != StageLedScreenBlockEntity.MODE_TYPEWRITER || text.isEmpty()) {
            return text;
        }

        float speed = 0.05F + StageLedScreenBlockEntity.clampSpeed(speedPercent) * 0.018F;
        int cycle = text.length() + 18;
        int visible = Math.min(text.length(), (int) ((age * speed) % cycle));
        return visible <= 0 ? "" : text.substring(0, visible);
    }

    private static boolean isHorizontalWrappedMode(int mode) {
        return mode == StageLedScreenBlockEntity.MODE_RIGHT_TO_LEFT || mode == StageLedScreenBlockEntity.MODE_LEFT_TO_RIGHT || mode == StageLedScreenBlockEntity.MODE_RAINBOW;
    }

    /**
     * A triangle wave over 0…travel. With travel 50 the period is 100, so a progress of 70 gives
     * 100 − 70 = 30. Text wider than the viewport stays fixed, centred, overhanging both sides by
     * half the excess.
     */
    private static float resolveBounceX(int textWidth, float viewportPixels, float speed, float age) {
        float travel = viewportPixels - textWidth;
        if (travel <= 0.0F) {
            return travel * 0.5F;
        }
        float period = Math.max(1.0F, travel * 2.0F);
        float progress = (age * speed) % period;
        return progress <= travel ? progress : period - progress;
    }

    /**
     * The same triangle wave as resolveBounceX, shifted to run from −travel/2 to +travel/2. It
     * stays at 0 when the line is as tall as or taller than the viewport.
     */
    private static float resolveBounceY(int textHeight, float viewportHeightPixels, float speed, float age) {
        float travel = viewportHeightPixels - textHeight;
        if (travel <= 0.0F) {
            return 0.0F;
        }
        float period = Math.max(1.0F, travel * 2.0F);
        float progress = (age * speed) % period;
        return (progress <= travel ? progress : period - progress) - travel * 0.5F;
    }

    /**
     * Keeps only the RGB bits and turns black (0) into white. The rainbow marker also masks to 0,
     * but the rainbow path doesn't use this colour.
     */
    private static int resolveTextColor(int colorRgb) {
        int resolved = colorRgb & 0x00FFFFFF;
        return resolved == 0 ? 0xFFFFFF : resolved;
    }

    /**
     * Hue moves 0.015 per tick and 0.075 per character, wrapped into 0–1, so one character's hue
     * runs through the full range about every 67 ticks.
     */
    private static int rainbowColor(float age, int index, int alpha) {
        int rgb = Mth.hsvToRgb((age * 0.015F + index * 0.075F) % 1.0F, 0.88F, 1.0F) & 0x00FFFFFF;
        return (alpha << 24) | rgb;
    }

    /**
     * Without a camera entity, nothing is drawn.
     */
    private static boolean isCameraInRenderRange(StageLedScreenBlockEntity.LedScreenGroupInfo groupInfo) {
        Entity camera = Minecraft.getInstance().getCameraEntity();
        if (camera == null) {
            return false;
        }
        return distanceToSqr(groupInfo.renderBounds(), camera.position()) <= RENDER_DISTANCE_SQR;
    }

    /**
     * Per axis, takes the distance outside the box, or 0 inside it. A point at x = 10 against a
     * box spanning 0–4 gives 6 on that axis.
     */
    private static double distanceToSqr(AABB bounds, Vec3 point) {
        double x = Math.max(Math.max(bounds.minX - point.x, 0.0D), point.x - bounds.maxX);
        double y = Math.max(Math.max(bounds.minY - point.y, 0.0D), point.y - bounds.maxY);
        double z = Math.max(Math.max(bounds.minZ - point.z, 0.0D), point.z - bounds.maxZ);
        return x * x + y * y + z * z;
    }

    /**
     * Columns run along the facing's side direction. With minColumn 0 and width 3, the local
     * centre is 1.5, which lies 1.0 block from the root's centre along that side. Height is
     * measured up from the root's y.
     */
    private static Vec3 groupCenter(StageLedScreenBlockEntity.LedScreenGroupInfo groupInfo) {
        BlockPos rootPos = groupInfo.rootPos();
        Direction facing = groupInfo.facing();
        StageLedScreenBlockEntity.LedGroupBounds bounds = groupInfo.bounds();
        Direction side = StageLedScreenBlock.getSideDirection(facing);
        double localCenterX = bounds.minColumn() + bounds.width() * 0.5D;
        double localCenterY = bounds.minRow() + bounds.height() * 0.5D;
        return new Vec3(
                rootPos.getX() + 0.5D + side.getStepX() * (localCenterX - 0.5D),
                rootPos.getY() + localCenterY,
                rootPos.getZ() + 0.5D + side.getStepZ() * (localCenterX - 0.5D));
    }

    /**
     * widths runs parallel to the characters of text, and width is their sum. A record keeps the
     * array reference rather than copying it, so the array must not be changed after it is cached.
     */
    private record TextLayout(String text, int[] widths, int width) {
    }
}
