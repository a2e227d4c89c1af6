/*
 * Draws scrolling, bouncing, blinking, typewriter, wave or rainbow text across a whole group of
 * LED screen blocks, with only the group's root block entity doing the drawing. The per-frame
 * method checks power, brightness, block state, root status and camera distance. It then rotates
 * the pose to the panel's facing and hands the group's text viewport to renderScreenText. That
 * method picks the visible text, a cached per-character layout, pixel scale and animated x/y
 * offsets, and then draws character by character. The layout cache persists across frames and is
 * cleared whenever the block entity's static render-cache version changes.
 */
package com.dalvevex.renderer;

import com.dalvevex.block.StageLedScreenBlock;
import com.dalvevex.block.entity.StageLedScreenBlockEntity;

import java.util.HashMap;
import java.util.Map;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1297;
import net.minecraft.class_1937;
import net.minecraft.class_2338;
import net.minecraft.class_2350;
import net.minecraft.class_238;
import net.minecraft.class_243;
import net.minecraft.class_2680;
import net.minecraft.class_310;
import net.minecraft.class_327;
import net.minecraft.class_3532;
import net.minecraft.class_4587;
import net.minecraft.class_4597;
import net.minecraft.class_5614;
import net.minecraft.class_7833;
import net.minecraft.class_827;

@Environment(EnvType.CLIENT)
public class StageLedScreenBlockEntityRenderer implements class_827<StageLedScreenBlockEntity> {
	/**
	 * Camera-to-group distance limit in blocks; comparisons use the square (65536) to avoid a
	 * square root.
	 */
	private static final double RENDER_DISTANCE = 256.0;
	private static final double RENDER_DISTANCE_SQR = RENDER_DISTANCE * RENDER_DISTANCE;
	private static final float TEXT_FACE_OFFSET = 0.22f;
	private static final float BASE_PIXEL_SCALE = 0.04f;
	private static final float MIN_FIT_PIXEL_SCALE = 0.008f;
	/**
	 * Upper bound on cached layouts; on reaching it the whole map is cleared rather than evicting
	 * single entries.
	 */
	private static final int MAX_TEXT_LAYOUT_CACHE = 96;

	private final class_327 font;
	private final Map<String, TextLayout> textLayoutCache = new HashMap<>();
	/**
	 * Starts at Long.MIN_VALUE so the first refresh differs from any other version and clears the
	 * cache.
	 */
	private long observedRenderCacheVersion = Long.MIN_VALUE;

	public StageLedScreenBlockEntityRenderer(class_5614.class_5615 context) {
		this.font = context.method_32143();
	}

	@Override
	public void method_3569(StageLedScreenBlockEntity blockEntity, float partialTick, class_4587 poseStack,
			class_4597 bufferSource, int packedLight, int packedOverlay) {
		class_1937 level = blockEntity.method_10997();
		if (level == null || !blockEntity.isScreenOn() || blockEntity.getBrightnessPercent() <= 0) {
			return;
		}

		class_2680 state = blockEntity.method_11010();
		if (!(state.method_26204() instanceof StageLedScreenBlock) || !state.method_28498(StageLedScreenBlock.FACING)) {
			return;
		}

		class_2350 facing = state.method_11654(StageLedScreenBlock.FACING);
		class_2338 pos = blockEntity.method_11016();
		StageLedScreenBlockEntity.LedScreenGroupInfo groupInfo = blockEntity.getCachedGroupInfo();
		if (groupInfo == null || !groupInfo.isRoot(pos) || groupInfo.groupSize() <= 0) {
			return;
		}
		if (!isCameraInRenderRange(groupInfo)) {
			return;
		}

		// Animation clock in ticks, interpolated between ticks by partialTick so motion is smooth
		// within a tick.
		float age = level.method_8510() + partialTick;
		// Brightness percent maps to alpha, e.g. 50% gives round(127.5) = 128, clamped to 0..255.
		int alpha = class_3532.method_15340(Math.round(255f * (blockEntity.getBrightnessPercent() / 100f)), 0, 255);
		String text = blockEntity.getRenderedText();
		if (text.isEmpty() || alpha <= 0) {
			return;
		}
		// Mode 3 blinks: the text is hidden during every other 10-tick interval.
		if (blockEntity.getMode() == StageLedScreenBlockEntity.MODE_BLINK && (((int) (age / 10f)) & 1) == 1) {
			return;
		}

		// The push here is popped after drawing, so the facing rotation does not leak into other
		// renderers.
		poseStack.method_22903();
		applyPanelFacingTransform(poseStack, facing);
		renderScreenText(blockEntity, poseStack, bufferSource, text, groupInfo.textViewport(), alpha, age);
		poseStack.method_22909();
	}

	public int method_33893() {
		// Reports RENDER_DISTANCE as an int, 256.
		return (int) RENDER_DISTANCE;
	}

	@Override
	public boolean method_3563(StageLedScreenBlockEntity blockEntity) {
		StageLedScreenBlockEntity.LedScreenGroupInfo groupInfo = blockEntity.getCachedGroupInfo();
		// Only the group's root block is accepted here, matching the root check in the draw path,
		// since that block draws text for the entire group.
		return groupInfo != null && groupInfo.isRoot(blockEntity.method_11016());
	}

	@Override
	public boolean method_33892(StageLedScreenBlockEntity blockEntity, class_243 cameraPos) {
		StageLedScreenBlockEntity.LedScreenGroupInfo groupInfo = blockEntity.getCachedGroupInfo();
		return groupInfo != null && groupInfo.isRoot(blockEntity.method_11016())
				&& distanceToSqr(groupInfo.renderBounds(), cameraPos) <= RENDER_DISTANCE_SQR;
	}

	/**
	 * Rotation pivots at x = z = 0.5 by translating there, rotating and translating back. Three
	 * facing values get 180, 90 and -90 degrees and every other facing keeps the unrotated
	 * orientation.
	 */
	private static void applyPanelFacingTransform(class_4587 poseStack, class_2350 facing) {
		poseStack.method_22904(0.5, 0.0, 0.5);
		switch (facing) {
			case field_11035 -> poseStack.method_22907(class_7833.field_40716.rotationDegrees(180));
			case field_11039 -> poseStack.method_22907(class_7833.field_40716.rotationDegrees(90));
			case field_11034 -> poseStack.method_22907(class_7833.field_40716.rotationDegrees(-90));
			default -> {
			}
		}
		poseStack.method_22904(-0.5, 0.0, -0.5);
	}

	private void renderScreenText(StageLedScreenBlockEntity blockEntity, class_4587 poseStack, class_4597 bufferSource,
			String text, StageLedScreenBlockEntity.LedTextViewport viewport, int alpha, float age) {
		refreshTextLayoutCache();
		int mode = blockEntity.getMode();
		String visibleText = resolveVisibleText(text, mode, blockEntity.getSpeedPercent(), age);
		if (visibleText.isEmpty()) {
			return;
		}
		TextLayout layout = getTextLayout(visibleText);
		// Pixel scale is block units per text pixel, so dividing viewport size by it gives the
		// viewport in text pixels, e.g. width 3 at scale 0.02 is 150 pixels.
		float pixelScale = resolvePixelScale(blockEntity);
		float viewportPixels = viewport.width() / pixelScale;
		float viewportHeightPixels = viewport.height() / pixelScale;
		// At least 1 so the cycle length and centring math never work from a zero width.
		int textWidth = Math.max(1, layout.width());
		float textX = resolveTextX(mode, textWidth, viewportPixels, blockEntity.getSpeedPercent(), age);
		float textY = resolveTextY(mode, font.field_2000, viewportHeightPixels, blockEntity.getSpeedPercent(), age);
		float cycle = textWidth + viewportPixels;
		// A colour value just above 0xFFFFFF, or mode 5, selects rainbow colouring.
		boolean rainbow = blockEntity.getColorRgb() == StageLedScreenBlockEntity.RAINBOW_COLOR || mode == StageLedScreenBlockEntity.MODE_RAINBOW;
		boolean wave = mode == StageLedScreenBlockEntity.MODE_WAVE;
		int colorRgb = resolveTextColor(blockEntity.getColorRgb());

		poseStack.method_22903();
		// Anchors the text origin at the viewport's x + width and y corner, pushed
		// TEXT_FACE_OFFSET toward -z, before the 180 degree turn and the scale that negates y.
		poseStack.method_46416(viewport.x() + viewport.width(), viewport.y(), -TEXT_FACE_OFFSET);
		poseStack.method_22907(class_7833.field_40716.rotationDegrees(180));
		poseStack.method_22905(pixelScale, -pixelScale, pixelScale);
		renderTextCharacters(poseStack, bufferSource, layout, textX, textY, viewportPixels, colorRgb, rainbow, wave, alpha, age);
		// Wrapped scrolling modes also draw copies one full cycle (textWidth + viewportPixels) to
		// either side; characters off the viewport are skipped inside renderTextCharacters.
		if (isHorizontalWrappedMode(mode)) {
			renderTextCharacters(poseStack, bufferSource, layout, textX - cycle, textY, viewportPixels, colorRgb, rainbow, wave, alpha, age);
			renderTextCharacters(poseStack, bufferSource, layout, textX + cycle, textY, viewportPixels, colorRgb, rainbow, wave, alpha, age);
		}
		poseStack.method_22909();
	}

	/**
	 * The version comes from a static on the block entity, so one change there clears cached
	 * layouts for every screen drawn by this renderer.
	 */
	private void refreshTextLayoutCache() {
		long currentVersion = StageLedScreenBlockEntity.getRenderCacheVersion();
		if (observedRenderCacheVersion == currentVersion) {
			return;
		}
		textLayoutCache.clear();
		observedRenderCacheVersion = currentVersion;
	}

	private TextLayout getTextLayout(String text) {
		TextLayout cached = textLayoutCache.get(text);
		if (cached != null) {
			return cached;
		}
		if (textLayoutCache.size() >= MAX_TEXT_LAYOUT_CACHE) {
			textLayoutCache.clear();
		}
		// Each character is measured on its own and the widths are summed, so the total matches
		// the per-character placement in renderTextCharacters.
		int[] widths = new int[text.length()];
		int totalWidth = 0;
		for (int i = 0; i < text.length(); i++) {
			int width = font.method_1727(String.valueOf(text.charAt(i)));
			widths[i] = width;
			totalWidth += width;
		}
		TextLayout layout = new TextLayout(text, widths, totalWidth);
		textLayoutCache.put(text, layout);
		return layout;
	}

	private static float resolvePixelScale(StageLedScreenBlockEntity blockEntity) {
		// Percent scales the base, e.g. 50% gives 0.02; 10% would give 0.004 and is raised to the
		// 0.008 floor.
		return Math.max(MIN_FIT_PIXEL_SCALE, BASE_PIXEL_SCALE * (blockEntity.getTextScalePercent() / 100f));
	}

	private void renderTextCharacters(class_4587 poseStack, class_4597 bufferSource, TextLayout layout,
			float startX, float centerY, float viewportPixels, int colorRgb, boolean rainbow, boolean wave, int alpha, float age) {
		String text = layout.text();
		int[] widths = layout.widths();
		float x = startX;
		// Shifts up by half of textHeight so the row is centred on centerY, which is 0 for
		// non-vertical modes.
		float baseY = centerY - font.field_2000 / 2f;
		for (int i = 0; i < text.length(); i++) {
			int width = widths[i];
			// Culls per character: drawn when any part overlaps 0..viewportPixels, so partly
			// visible characters at the edges still appear.
			if (x + width >= 0f && x <= viewportPixels) {
				int color = rainbow ? rainbowColor(age, i, alpha) : (alpha << 24) | (colorRgb & 0xFFFFFF);
				// Wave mode offsets each character by 5 pixels times class_3532.method_15374 of a
				// phase advancing 0.22 per tick and 0.65 per character.
				float y = wave ? baseY + class_3532.method_15374(age * 0.22f + i * 0.65f) * 5.0f : baseY;
				font.method_27521(String.valueOf(text.charAt(i)), x, y, color, false, poseStack.method_23760().method_23761(),
						bufferSource, class_327.class_6415.field_33995, 0, 15728880);
			}
			x += width;
		}
	}

	private static float resolveTextX(int mode, int textWidth, float viewportPixels, int speedPercent, float age) {
		// Pixels per tick; if clampSpeed returned 4 this would be 0.18.
		float speed = 0.08f + StageLedScreenBlockEntity.clampSpeed(speedPercent) * 0.025f;
		float cycle = textWidth + viewportPixels;
		return switch (mode) {
			// Starts fully off the left (x = -textWidth) and moves right until the offset wraps at
			// cycle. E.g. textWidth 50, viewport 150: offset 170 gives x = 120.
			case StageLedScreenBlockEntity.MODE_LEFT_TO_RIGHT -> -textWidth + ((age * speed) % cycle);
			// Centres the text; when it is wider than the viewport the result is negative and the
			// overflow is split evenly on both sides.
			case StageLedScreenBlockEntity.MODE_STILL, StageLedScreenBlockEntity.MODE_BLINK, StageLedScreenBlockEntity.MODE_TYPEWRITER, StageLedScreenBlockEntity.MODE_WAVE -> (viewportPixels - textWidth) * 0.5f;
			case StageLedScreenBlockEntity.MODE_BOUNCE -> resolveBounceX(textWidth, viewportPixels, speed, age);
			case StageLedScreenBlockEntity.MODE_UP, StageLedScreenBlockEntity.MODE_DOWN, StageLedScreenBlockEntity.MODE_VERTICAL_BOUNCE -> (viewportPixels - textWidth) * 0.5f;
			case StageLedScreenBlockEntity.MODE_DIAGONAL_BOUNCE -> resolveBounceX(textWidth, viewportPixels, speed, age);
			// Right-to-left and any unlisted mode start at the right edge and move left. E.g. with
			// cycle 200, offset 170 gives x = -20, and it wraps back to 150.
			default -> viewportPixels - ((age * speed) % cycle);
		};
	}

	private static float resolveTextY(int mode, int textHeight, float viewportHeightPixels, int speedPercent, float age) {
		float speed = 0.08f + StageLedScreenBlockEntity.clampSpeed(speedPercent) * 0.025f;
		float cycle = textHeight + viewportHeightPixels;
		return switch (mode) {
			// Up starts at +viewportHeight/2 and decreases; down below mirrors it from
			// -viewportHeight/2. Both wrap after textHeight + viewportHeightPixels.
			case StageLedScreenBlockEntity.MODE_UP -> (viewportHeightPixels * 0.5f) - ((age * speed) % cycle);
			case StageLedScreenBlockEntity.MODE_DOWN -> (-viewportHeightPixels * 0.5f) + ((age * speed) % cycle);
			case StageLedScreenBlockEntity.MODE_VERTICAL_BOUNCE -> resolveBounceY(textHeight, viewportHeightPixels, speed, age);
			case StageLedScreenBlockEntity.MODE_DIAGONAL_BOUNCE -> resolveBounceY(textHeight, viewportHeightPixels, speed, age);
			default -> 0.0f;
		};
	}

	private static String resolveVisibleText(String text, int mode, int speedPercent, float age) {
		if (mode != StageLedScreenBlockEntity.MODE_TYPEWRITER || text.isEmpty()) {
			return text;
		}
		// Typewriter reveals one character per 1/speed ticks. The cycle then holds the full text
		// for 18 more steps before restarting from empty. For "HELLO" the cycle is 23: step 3
		// shows "HEL", steps 5 to 22 show all, and step 0 shows nothing.
		float speed = 0.05f + StageLedScreenBlockEntity.clampSpeed(speedPercent) * 0.018f;
		int cycle = text.length() + 18;
		int visible = Math.min(text.length(), (int) ((age * speed) % cycle));
		// Each prefix gets its own layout and width, so centred typewriter text shifts left as
		// characters appear and each prefix occupies a cache entry.
		return visible <= 0 ? "" : text.substring(0, visible);
	}

	private static boolean isHorizontalWrappedMode(int mode) {
		return mode == StageLedScreenBlockEntity.MODE_RIGHT_TO_LEFT
				|| mode == StageLedScreenBlockEntity.MODE_LEFT_TO_RIGHT
				|| mode == StageLedScreenBlockEntity.MODE_RAINBOW;
	}

	private static float resolveBounceX(int textWidth, float viewportPixels, float speed, float age) {
		// Free space to travel; zero or negative means the text fills or overflows, so it is just
		// centred with no motion.
		float travel = viewportPixels - textWidth;
		if (travel <= 0.0f) {
			return travel * 0.5f;
		}
		// A triangle wave over twice the travel: e.g. travel 100, period 200, progress 130 gives x
		// = 70 on the way back.
		float period = Math.max(1.0f, travel * 2.0f);
		float progress = (age * speed) % period;
		return progress <= travel ? progress : period - progress;
	}

	private static float resolveBounceY(int textHeight, float viewportHeightPixels, float speed, float age) {
		float travel = viewportHeightPixels - textHeight;
		if (travel <= 0.0f) {
			return 0.0f;
		}
		float period = Math.max(1.0f, travel * 2.0f);
		float progress = (age * speed) % period;
		float offset = progress <= travel ? progress : period - progress;
		// Recentres the triangle wave around 0, so y ranges from -travel/2 to +travel/2 to match
		// the centred y of other modes.
		return offset - travel * 0.5f;
	}

	private static int resolveTextColor(int colorRgb) {
		int resolved = colorRgb & 0xFFFFFF;
		// An RGB of zero becomes white, so black text is never drawn.
		return resolved == 0 ? 0xFFFFFF : resolved;
	}

	private static int rainbowColor(float age, int index, int alpha) {
		// The first argument cycles through [0, 1), advancing 0.015 per tick (a full cycle about
		// every 66.7 ticks) and 0.075 per character, so neighbouring characters differ. Brightness
		// alpha is kept.
		int rgb = class_3532.method_15369(((age * 0.015f) + index * 0.075f) % 1.0f, 0.88f, 1.0f) & 0xFFFFFF;
		return (alpha << 24) | rgb;
	}

	private static boolean isCameraInRenderRange(StageLedScreenBlockEntity.LedScreenGroupInfo groupInfo) {
		class_1297 camera = class_310.method_1551().field_1719;
		// With no camera entity nothing is drawn.
		if (camera == null) {
			return false;
		}
		return distanceToSqr(groupInfo.renderBounds(), camera.method_19538()) <= RENDER_DISTANCE_SQR;
	}

	private static double distanceToSqr(class_238 bounds, class_243 point) {
		// Per axis, how far the point lies beyond either face of bounds, or 0 between them. E.g. a
		// box spanning 0 to 4 and a point at 6 give 2, so a point inside the box has distance 0.
		double x = Math.max(Math.max(bounds.field_1323 - point.field_1352, 0.0), point.field_1352 - bounds.field_1320);
		double y = Math.max(Math.max(bounds.field_1322 - point.field_1351, 0.0), point.field_1351 - bounds.field_1325);
		double z = Math.max(Math.max(bounds.field_1321 - point.field_1350, 0.0), point.field_1350 - bounds.field_1324);
		return x * x + y * y + z * z;
	}

	private static class_243 groupCenter(StageLedScreenBlockEntity.LedScreenGroupInfo groupInfo) {
		class_2338 rootPos = groupInfo.rootPos();
		class_2350 facing = groupInfo.facing();
		StageLedScreenBlockEntity.LedGroupBounds bounds = groupInfo.bounds();
		class_2350 side = StageLedScreenBlock.getSideDirection(facing);
		// Column and row centres in group-local block units, e.g. minColumn 0 and width 4 give 2,
		// which is 1.5 blocks along side from the root block's centre.
		double localCenterX = bounds.minColumn() + bounds.width() * 0.5;
		double localCenterY = bounds.minRow() + bounds.height() * 0.5;
		return new class_243(
				rootPos.method_10263() + 0.5 + side.method_10148() * (localCenterX - 0.5),
				rootPos.method_10264() + localCenterY,
				rootPos.method_10260() + 0.5 + side.method_10165() * (localCenterX - 0.5));
	}

	@Environment(EnvType.CLIENT)
	private record TextLayout(String text, int[] widths, int width) {
	}
}
