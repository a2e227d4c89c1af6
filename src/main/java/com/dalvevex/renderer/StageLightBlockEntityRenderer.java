/*
 * Draws each stage light block entity as a fixture model built from coloured boxes and, while it
 * is lit, as translucent beams. method_3569 reads FACING and ATTACHMENT from the block state,
 * resolves the colour and clamps the entity's settings. It then draws either the disco model or
 * the moving-head model inside applyStageLightTransform. Beams follow only when the light is
 * active, brightness is above zero and the camera entity is within 320 blocks. Every beam is built
 * in block-local coordinates, carried into world space by localToWorld to find where blocks stop
 * it, and drawn back in local space, so localToWorld and applyStageLightTransform must always
 * describe the same rotation.
 */
package com.dalvevex.renderer;

import com.dalvevex.block.StageLedScreenBlock;
import com.dalvevex.block.StageLightBlock;
import com.dalvevex.block.entity.StageLightBlockEntity;
import com.dalvevex.light.StageLightType;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1058;
import net.minecraft.class_1723;
import net.minecraft.class_1921;
import net.minecraft.class_1937;
import net.minecraft.class_2338;
import net.minecraft.class_2350;
import net.minecraft.class_243;
import net.minecraft.class_2680;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_3532;
import net.minecraft.class_4587;
import net.minecraft.class_4588;
import net.minecraft.class_4597;
import net.minecraft.class_5614;
import net.minecraft.class_7833;
import net.minecraft.class_827;

import org.joml.Matrix3f;
import org.joml.Matrix4f;

@Environment(EnvType.CLIENT)
public class StageLightBlockEntityRenderer implements class_827<StageLightBlockEntity> {
    /**
     * Both textures are fetched through getSprite from the same atlas. Only the sprite's UV bounds
     * are used; all visible colour comes from per-vertex RGB.
     */
    private static final class_2960 BEAM_TEXTURE = class_2960.method_60655("minecraft", "block/white_concrete");
    private static final class_2960 MODEL_TEXTURE = class_2960.method_60655("minecraft", "block/white_concrete");
    /**
     * Reported as-is by method_33893 and, squared, used as the camera cutoff in isCameraNear.
     * Comparing against the square (320 × 320 = 102400) avoids a square root on every frame.
     */
    private static final double RENDER_DISTANCE = 320.0;
    private static final double RENDER_DISTANCE_SQR = RENDER_DISTANCE * RENDER_DISTANCE;
    /**
     * Spacing, in blocks, between ray samples in clipLocalBeam. A beam 10.4 blocks long gets
     * ceil(10.4) = 11 samples.
     */
    private static final float RAY_STEP = 1.0F;
    /**
     * Terms of getBeamDirectionAlphaScale. A beam pointing straight up in world space keeps 1 -
     * 0.18 = 0.82 of its alpha, one pointing straight down gets 1 + 0.30 = 1.30, and a horizontal
     * one stays at 1.
     */
    private static final float MAX_UPWARD_ALPHA_REDUCTION = 0.18F;
    private static final float MAX_DOWNWARD_ALPHA_BOOST = 0.30F;
    /**
     * Eight colours that resolveDiscoBeamColor steps through. renderDiscoModel writes the same hex
     * values literally, so editing this table does not change the model.
     */
    private static final int[] DISCO_BEAM_COLORS = new int[] {
        0xFF4141, 0xFF9A32, 0xFFE35C, 0x58FF6E, 0x42D9FF, 0xB077FF, 0xFF4FA3, 0xFFFFFF
    };
    /**
     * Created once and shared by every beam quad; the model pass uses the type from method_23578
     * on the same atlas instead.
     */
    private static final class_1921 BEAM_RENDER_TYPE = class_1921.method_23580(class_1723.field_21668);

    /**
     * The context is not kept; everything the renderer needs arrives as per-call arguments or
     * comes from static helpers.
     */
    public StageLightBlockEntityRenderer(class_5614.class_5615 context) {
    }

    @Override
    public void method_3569(StageLightBlockEntity blockEntity, float partialTick, class_4587 poseStack, class_4597 bufferSource, int packedLight, int packedOverlay) {
        // Without a level there is no clock and no block lookup, so nothing is drawn at all, not
        // even the model.
        class_1937 level = blockEntity.method_10997();
        if (level == null) {
            return;
        }

        // World time plus the partial tick gives one smooth clock that every colour, motion and
        // pulse below is driven by.
        float ageInTicks = level.method_8510() + partialTick;
        class_2680 state = blockEntity.method_11010();
        // A state lacking FACING falls back to field_11043, which getYRotation maps to 0 degrees.
        // A state lacking ATTACHMENT falls back to field_11036, which takes the default branch in
        // applyStageLightTransform and rotateForAttachment, so no attachment rotation is applied.
        class_2350 facing = state.method_28498(StageLightBlock.FACING)
            ? state.method_11654(StageLightBlock.FACING)
            : class_2350.field_11043;
        class_2350 attachment = state.method_28498(StageLightBlock.ATTACHMENT)
            ? state.method_11654(StageLightBlock.ATTACHMENT)
            : class_2350.field_11036;
        // Resolved once from the raw stored value. The disco path also receives the raw value
        // later, because it has to tell RAINBOW_COLOR and CYCLE_COLOR apart from ordinary colours.
        int colorRgb = resolveColor(blockEntity.getColorRgb(), ageInTicks, blockEntity.getLightType());
        // Everything is clamped here so the helpers can rely on these bounds: effectMode 0..2,
        // beamSize and brightness 0..100, and speed and beamRange within the entity's own limits.
        // Effect mode 1 pulses alpha; mode 2 widens the beams and adds disco beams.
        int speed = class_3532.method_15340(blockEntity.getSpeedPercent(), StageLightBlockEntity.MIN_SPEED, StageLightBlockEntity.MAX_SPEED);
        int effectMode = class_3532.method_15340(blockEntity.getEffectMode(), 0, 2);
        int beamSize = class_3532.method_15340(blockEntity.getBeamSizePercent(), 0, 100);
        int beamRange = class_3532.method_15340(blockEntity.getBeamRangeBlocks(), StageLightBlockEntity.MIN_BEAM_RANGE_BLOCKS, StageLightBlockEntity.MAX_BEAM_RANGE_BLOCKS);

        class_1058 modelSprite = getSprite(MODEL_TEXTURE);
        class_4588 modelConsumer = bufferSource.getBuffer(class_1921.method_23578(class_1723.field_21668));
        poseStack.method_22903();
        applyStageLightTransform(poseStack, attachment, facing);
        if (blockEntity.getLightType() == StageLightType.DISCO_BALL) {
            renderDiscoModel(
                modelConsumer,
                poseStack,
                modelSprite,
                packedLight,
                packedOverlay,
                blockEntity.isActive(),
                ageInTicks,
                speed
            );
        } else {
            renderMovingHeadModel(
                modelConsumer,
                poseStack,
                modelSprite,
                packedLight,
                packedOverlay,
                blockEntity.isActive(),
                ageInTicks,
                speed,
                colorRgb
            );
        }
        poseStack.method_22909();

        // The model above is drawn whether or not the light is on; only the beam pass depends on
        // active, brightness and camera distance.
        int brightness = class_3532.method_15340(blockEntity.getBrightnessPercent(), 0, 100);
        if (!blockEntity.isActive() || brightness <= 0 || !isCameraNear(blockEntity)) {
            return;
        }

        // Beams go to their own buffer, separate from the model's. The sprite only supplies UVs.
        class_1058 sprite = getSprite(BEAM_TEXTURE);
        class_4588 consumer = bufferSource.getBuffer(BEAM_RENDER_TYPE);
        if (blockEntity.getLightType() == StageLightType.DISCO_BALL) {
            // Only the disco path receives the wide-spread flag; it changes the beam count, the
            // distances and the spread pattern.
            renderDiscoBall(blockEntity, consumer, poseStack, sprite, packedOverlay, attachment, facing, ageInTicks, colorRgb, speed, effectMode, brightness, beamSize, beamRange, blockEntity.isDiscoWideSpread());
        } else {
            renderLaser(blockEntity, consumer, poseStack, sprite, packedOverlay, attachment, facing, ageInTicks, colorRgb, speed, effectMode, brightness, beamSize, beamRange);
        }
    }

    @Override
    public int method_33893() {
        // 320.0 truncated to an int, the same distance isCameraNear uses.
        return (int) RENDER_DISTANCE;
    }

    @Override
    public boolean method_3563(StageLightBlockEntity blockEntity) {
        // Mirrors isActive, the same flag that gates the beam pass in method_3569.
        return blockEntity.isActive();
    }

    /**
     * Box coordinates are block-local, with 0..1 spanning the block; several boxes overhang
     * slightly past 0 and 1. The base and yoke are static and lit with packedLight. The head is
     * turned about (0.50, 0.68, 0.50) using the same yaw and pitch formulas as renderLaser, so the
     * drawn head follows its beam.
     */
    private static void renderMovingHeadModel(
        class_4588 consumer,
        class_4587 poseStack,
        class_1058 sprite,
        int packedLight,
        int packedOverlay,
        boolean active,
        float ageInTicks,
        int speed,
        int colorRgb
    ) {
        renderBox(consumer, poseStack, sprite, packedLight, packedOverlay, 0x0B0D10, -0.10F, 0.00F, -0.04F, 1.10F, 0.08F, 1.04F);
        renderBox(consumer, poseStack, sprite, packedLight, packedOverlay, 0x303741, -0.04F, 0.08F, 0.02F, 1.04F, 0.14F, 0.98F);
        renderBox(consumer, poseStack, sprite, packedLight, packedOverlay, 0x20242A, 0.12F, 0.00F, 0.12F, 0.88F, 0.16F, 0.88F);
        renderBox(consumer, poseStack, sprite, packedLight, packedOverlay, 0x111419, 0.18F, 0.16F, 0.18F, 0.82F, 0.28F, 0.82F);
        renderBox(consumer, poseStack, sprite, packedLight, packedOverlay, 0x55BEE8, 0.34F, 0.10F, -0.05F, 0.58F, 0.24F, 0.01F);
        renderBox(consumer, poseStack, sprite, packedLight, packedOverlay, 0xD8DDE5, 0.70F, 0.11F, -0.05F, 0.82F, 0.23F, 0.01F);
        renderBox(consumer, poseStack, sprite, packedLight, packedOverlay, 0x08090B, 0.16F, 0.10F, -0.05F, 0.24F, 0.22F, 0.01F);
        renderBox(consumer, poseStack, sprite, packedLight, packedOverlay, 0x111318, -0.08F, -0.04F, 0.06F, 0.10F, 0.03F, 0.22F);
        renderBox(consumer, poseStack, sprite, packedLight, packedOverlay, 0x111318, 0.90F, -0.04F, 0.06F, 1.08F, 0.03F, 0.22F);
        renderBox(consumer, poseStack, sprite, packedLight, packedOverlay, 0x111318, -0.08F, -0.04F, 0.78F, 0.10F, 0.03F, 0.94F);
        renderBox(consumer, poseStack, sprite, packedLight, packedOverlay, 0x111318, 0.90F, -0.04F, 0.78F, 1.08F, 0.03F, 0.94F);
        renderBox(consumer, poseStack, sprite, packedLight, packedOverlay, 0x252B33, -0.02F, 0.24F, 0.20F, 0.18F, 1.12F, 0.80F);
        renderBox(consumer, poseStack, sprite, packedLight, packedOverlay, 0x252B33, 0.82F, 0.24F, 0.20F, 1.02F, 1.12F, 0.80F);
        renderBox(consumer, poseStack, sprite, packedLight, packedOverlay, 0x3B434D, 0.02F, 0.30F, 0.24F, 0.14F, 1.04F, 0.76F);
        renderBox(consumer, poseStack, sprite, packedLight, packedOverlay, 0x3B434D, 0.86F, 0.30F, 0.24F, 0.98F, 1.04F, 0.76F);
        renderBox(consumer, poseStack, sprite, packedLight, packedOverlay, 0x596370, 0.03F, 0.48F, 0.34F, 0.17F, 0.66F, 0.66F);
        renderBox(consumer, poseStack, sprite, packedLight, packedOverlay, 0x596370, 0.83F, 0.48F, 0.34F, 0.97F, 0.66F, 0.66F);

        // Must stay identical to the time, headYaw and headPitch lines in renderLaser, or the head
        // and its beam drift apart. At speed 40 the rate is 0.010 + 40 × 0.00075 = 0.040 per tick.
        // An inactive head rests at yaw 0 and pitch -12; no beam is drawn in that case.
        float time = ageInTicks * (0.010F + speed * 0.00075F);
        float headYaw = active ? class_3532.method_15374(time) * 42.0F : 0.0F;
        float headPitch = active ? -16.0F + class_3532.method_15374(time * 0.73F) * 24.0F : -12.0F;

        poseStack.method_22903();
        // Translating to the pivot, rotating, then translating back turns the head about its own
        // mount point instead of the block corner.
        poseStack.method_22904(0.50, 0.68, 0.50);
        poseStack.method_22907(class_7833.field_40716.rotationDegrees(headYaw));
        poseStack.method_22907(class_7833.field_40714.rotationDegrees(headPitch));
        poseStack.method_22904(-0.50, -0.68, -0.50);
        // The boxes from here to the pop are drawn under the head rotation, so they all move as
        // one piece.
        renderBox(consumer, poseStack, sprite, packedLight, packedOverlay, 0x101217, 0.22F, 0.38F, 0.18F, 0.78F, 1.02F, 0.82F);
        renderBox(consumer, poseStack, sprite, packedLight, packedOverlay, 0x343B45, 0.18F, 0.44F, 0.24F, 0.82F, 0.96F, 0.76F);
        renderBox(consumer, poseStack, sprite, packedLight, packedOverlay, 0x0A0B0D, 0.24F, 0.50F, 0.12F, 0.76F, 0.90F, 0.24F);
        renderBox(consumer, poseStack, sprite, packedLight, packedOverlay, 0x14161B, 0.30F, 0.56F, 0.08F, 0.70F, 0.84F, 0.15F);
        // Both lens boxes use a fixed packed light value instead of packedLight. The inner one
        // takes colorRgb, so it shows the same resolved colour as the beam.
        renderBox(consumer, poseStack, sprite, 0x00F000F0, packedOverlay, colorRgb, 0.33F, 0.58F, 0.05F, 0.67F, 0.82F, 0.09F);
        renderBox(consumer, poseStack, sprite, 0x00F000F0, packedOverlay, 0xF2E9FF, 0.43F, 0.65F, 0.03F, 0.57F, 0.77F, 0.05F);
        poseStack.method_22909();
    }

    /**
     * Same structure as the moving-head model: a static housing lit with packedLight, then a
     * cluster of fixed-colour boxes that spins about (0.50, 0.72, 0.50) with a fixed packed light
     * value. When the light is inactive, spin is 0 and the cluster stands still.
     */
    private static void renderDiscoModel(
        class_4588 consumer,
        class_4587 poseStack,
        class_1058 sprite,
        int packedLight,
        int packedOverlay,
        boolean active,
        float ageInTicks,
        int speed
    ) {
        renderBox(consumer, poseStack, sprite, packedLight, packedOverlay, 0x0B0D10, -0.08F, 0.00F, -0.06F, 1.08F, 0.08F, 1.06F);
        renderBox(consumer, poseStack, sprite, packedLight, packedOverlay, 0x2E3640, -0.02F, 0.08F, 0.00F, 1.02F, 0.15F, 1.00F);
        renderBox(consumer, poseStack, sprite, packedLight, packedOverlay, 0x49545F, 0.18F, 0.15F, 0.18F, 0.82F, 0.20F, 0.82F);
        renderBox(consumer, poseStack, sprite, packedLight, packedOverlay, 0x20242A, 0.12F, 0.00F, 0.12F, 0.88F, 0.16F, 0.88F);
        renderBox(consumer, poseStack, sprite, packedLight, packedOverlay, 0x111419, 0.18F, 0.16F, 0.18F, 0.82F, 0.30F, 0.82F);
        renderBox(consumer, poseStack, sprite, packedLight, packedOverlay, 0x0B0D10, 0.42F, 0.30F, 0.42F, 0.58F, 0.52F, 0.58F);
        renderBox(consumer, poseStack, sprite, packedLight, packedOverlay, 0xB82222, 0.26F, 0.10F, -0.05F, 0.38F, 0.24F, 0.01F);
        renderBox(consumer, poseStack, sprite, packedLight, packedOverlay, 0x32F6FF, 0.50F, 0.12F, -0.05F, 0.58F, 0.20F, 0.01F);
        renderBox(consumer, poseStack, sprite, packedLight, packedOverlay, 0x62FF9A, 0.62F, 0.12F, -0.05F, 0.70F, 0.20F, 0.01F);
        renderBox(consumer, poseStack, sprite, packedLight, packedOverlay, 0xB077FF, 0.74F, 0.12F, -0.05F, 0.82F, 0.20F, 0.01F);
        renderBox(consumer, poseStack, sprite, packedLight, packedOverlay, 0x2A3038, -0.04F, 0.24F, 0.26F, 0.14F, 0.96F, 0.74F);
        renderBox(consumer, poseStack, sprite, packedLight, packedOverlay, 0x2A3038, 0.86F, 0.24F, 0.26F, 1.04F, 0.96F, 0.74F);
        renderBox(consumer, poseStack, sprite, packedLight, packedOverlay, 0x48525C, 0.00F, 0.38F, 0.32F, 0.12F, 0.84F, 0.68F);
        renderBox(consumer, poseStack, sprite, packedLight, packedOverlay, 0x48525C, 0.88F, 0.38F, 0.32F, 1.00F, 0.84F, 0.68F);
        renderBox(consumer, poseStack, sprite, packedLight, packedOverlay, 0x3B444D, 0.14F, 0.66F, 0.40F, 0.86F, 0.82F, 0.60F);
        renderBox(consumer, poseStack, sprite, packedLight, packedOverlay, 0x6A7480, 0.24F, 0.78F, 0.44F, 0.76F, 0.92F, 0.56F);

        // spin is in radians because the pose below uses rotation, not rotationDegrees. At speed
        // 100 it turns 0.127 radians per tick, a full turn in about 49 ticks.
        float spin = active ? ageInTicks * (0.012F + speed * 0.00115F) : 0.0F;
        // The pivot translation is the same pattern as the head rotation: the cluster turns about
        // its own centre instead of the block corner.
        poseStack.method_22903();
        poseStack.method_22904(0.50, 0.72, 0.50);
        poseStack.method_22907(class_7833.field_40716.rotation(spin));
        poseStack.method_22904(-0.50, -0.72, -0.50);
        renderBox(consumer, poseStack, sprite, 0x00F000F0, packedOverlay, 0xFF4141, 0.08F, 0.42F, 0.28F, 0.22F, 1.03F, 0.72F);
        renderBox(consumer, poseStack, sprite, 0x00F000F0, packedOverlay, 0xFF9A32, 0.20F, 0.34F, 0.20F, 0.36F, 1.12F, 0.80F);
        renderBox(consumer, poseStack, sprite, 0x00F000F0, packedOverlay, 0xFFE35C, 0.34F, 0.28F, 0.14F, 0.50F, 1.20F, 0.86F);
        renderBox(consumer, poseStack, sprite, 0x00F000F0, packedOverlay, 0x58FF6E, 0.50F, 0.28F, 0.14F, 0.66F, 1.20F, 0.86F);
        renderBox(consumer, poseStack, sprite, 0x00F000F0, packedOverlay, 0x42D9FF, 0.64F, 0.34F, 0.20F, 0.80F, 1.12F, 0.80F);
        renderBox(consumer, poseStack, sprite, 0x00F000F0, packedOverlay, 0xB077FF, 0.78F, 0.42F, 0.28F, 0.92F, 1.03F, 0.72F);
        renderBox(consumer, poseStack, sprite, 0x00F000F0, packedOverlay, 0xFF4FA3, 0.18F, 0.86F, 0.28F, 0.82F, 1.28F, 0.72F);
        renderBox(consumer, poseStack, sprite, 0x00F000F0, packedOverlay, 0x32F6FF, 0.18F, 0.30F, 0.28F, 0.82F, 0.52F, 0.72F);
        renderBox(consumer, poseStack, sprite, 0x00F000F0, packedOverlay, 0xFFFFFF, 0.24F, 0.66F, 0.15F, 0.34F, 0.80F, 0.20F);
        renderBox(consumer, poseStack, sprite, 0x00F000F0, packedOverlay, 0xFFFFFF, 0.56F, 0.95F, 0.15F, 0.68F, 1.08F, 0.20F);
        renderBox(consumer, poseStack, sprite, 0x00F000F0, packedOverlay, 0xFFFFFF, 0.74F, 0.58F, 0.26F, 0.86F, 0.72F, 0.32F);
        renderBox(consumer, poseStack, sprite, 0x00F000F0, packedOverlay, 0xFFFFFF, 0.42F, 0.36F, 0.10F, 0.52F, 0.48F, 0.16F);
        poseStack.method_22909();
    }

    private static void renderLaser(
        StageLightBlockEntity blockEntity,
        class_4588 consumer,
        class_4587 poseStack,
        class_1058 sprite,
        int packedOverlay,
        class_2350 attachment,
        class_2350 facing,
        float ageInTicks,
        int colorRgb,
        int speed,
        int effectMode,
        int brightness,
        int beamSize,
        int beamRange
    ) {
        // Brightness and beam size become 0..1 fractions. For beamSize 50: mainWidth = 0.055 + 0.5
        // × 0.64 = 0.375 and softWidth = 0.375 × (2.65 + 0.70) ≈ 1.256. Effect mode 2 raises these
        // to about 0.4425 and 1.482.
        float brightnessScale = brightness / 100.0F;
        float beamScale = beamSize / 100.0F;
        float time = ageInTicks * (0.010F + speed * 0.00075F);
        float headYaw = class_3532.method_15374(time) * 42.0F;
        float headPitch = -16.0F + class_3532.method_15374(time * 0.73F) * 24.0F;
        // Effect mode 1 pulses the base alpha from 82 upward, using method_15374 at four times the
        // head's rate. The other modes use a steady 135; at brightness 50 that becomes (int)(135 ×
        // 0.5) = 67.
        int alpha = scaledAlpha(effectMode == 1 ? 82 + (int) ((class_3532.method_15374(time * 4.0F) + 1.0F) * 42.0F) : 135, brightnessScale);
        float mainWidth = 0.055F + beamScale * 0.64F;
        float softWidth = mainWidth * (2.65F + beamScale * 1.40F);
        if (effectMode == 2) {
            mainWidth *= 1.18F;
            softWidth *= 1.18F;
        }

        // The beam origin is fixed in local space. Only the direction follows headYaw and
        // headPitch, so the start point does not move with the head.
        class_243 start = new class_243(0.50, 0.70, 0.18);
        poseStack.method_22903();
        applyStageLightTransform(poseStack, attachment, facing);
        // The soft halo gets a quarter of the core alpha. Both layers share one clipped end, so
        // they stop at the same block.
        renderMovingHeadBeamStack(
            blockEntity,
            consumer,
            poseStack,
            sprite,
            packedOverlay,
            attachment,
            facing,
            start,
            headYaw,
            headPitch,
            beamRange,
            softWidth,
            mainWidth,
            colorRgb,
            alpha / 4,
            alpha
        );
        poseStack.method_22909();
    }

    private static void renderDiscoBall(
        StageLightBlockEntity blockEntity,
        class_4588 consumer,
        class_4587 poseStack,
        class_1058 sprite,
        int packedOverlay,
        class_2350 attachment,
        class_2350 facing,
        float ageInTicks,
        int colorRgb,
        int speed,
        int effectMode,
        int brightness,
        int beamSize,
        int beamRange,
        boolean wideSpread
    ) {
        float brightnessScale = brightness / 100.0F;
        float beamScale = beamSize / 100.0F;
        // Slower than the moving head: at speed 100 the rate is 0.008 + 100 × 0.00062 = 0.070 per
        // tick.
        float time = ageInTicks * (0.008F + speed * 0.00062F);
        // 10 beams normally, 14 for wide spread or effect mode 2, and 18 when both apply.
        int beamCount = wideSpread
            ? (effectMode == 2 ? 18 : 14)
            : (effectMode == 2 ? 14 : 10);
        int alpha = scaledAlpha(effectMode == 1 ? 88 + (int) ((class_3532.method_15374(time * 5.0F) + 1.0F) * 40.0F) : 144, brightnessScale);
        // At beamSize 100: coreWidth = 0.035 + 0.26 = 0.295, softWidth = 0.295 × (2.80 + 1.70) ≈
        // 1.328, and dotRadius = 0.18 + 0.72 = 0.90.
        float coreWidth = 0.035F + beamScale * 0.26F;
        float softWidth = coreWidth * (2.80F + beamScale * 1.70F);
        float dotRadius = 0.18F + beamScale * 0.72F;

        poseStack.method_22903();
        applyStageLightTransform(poseStack, attachment, facing);
        // ring cycles through 0, 1/3, 2/3 and 1 with i % 4, while distance and the wide patterns
        // cycle with i % 5, so neighbouring beams rarely match on both. Example, narrow spread,
        // beamRange 20, i = 3: distance = 20 × (0.42 + 0.075) = 9.9, ring = 1, spread = 9.9 × 0.30
        // = 2.97, endY = 0.78 + 9.9 × 1.00 = 10.68.
        for (int i = 0; i < beamCount; i++) {
            float ring = (i % 4) / 3.0F;
            // Beams are spaced evenly by 2π / beamCount and all turn together at 1.75 × time. Each
            // also gets a small wobble of 0.18 × method_15374, offset by its index.
            float angle = time * 1.75F + i * (6.2831855F / beamCount) + class_3532.method_15374(time * 0.70F + i) * 0.18F;
            float distance = beamRange * (wideSpread ? (0.34F + 0.018F * (i % 5)) : (0.42F + 0.025F * (i % 5)));
            float spread = distance * (wideSpread ? getWideDiscoHorizontalSpread(i, ring) : (0.08F + ring * 0.22F));
            float endX = 0.50F + class_3532.method_15362(angle) * spread;
            float endZ = 0.50F + class_3532.method_15374(angle) * spread;
            float endY = 0.78F + distance * (wideSpread ? getWideDiscoVerticalSpread(i) : (0.82F + ring * 0.18F));
            int beamColor = resolveDiscoBeamColor(blockEntity.getColorRgb(), colorRgb, i, ageInTicks);
            // Every beam starts at (0.50, 0.74, 0.50). The dot radius grows with ring, from 0.78
            // to 1.06 of dotRadius. The soft layer gets a third of the core alpha.
            renderClippedDiscoBeamStack(
                blockEntity,
                consumer,
                poseStack,
                sprite,
                packedOverlay,
                attachment,
                facing,
                0.50F,
                0.74F,
                0.50F,
                endX,
                endY,
                endZ,
                softWidth,
                coreWidth,
                dotRadius * (0.78F + ring * 0.28F),
                beamColor,
                alpha / 3,
                alpha
            );
        }
        poseStack.method_22909();
    }

    /**
     * Aims one moving-head beam: the unit direction is scaled by beamRange, the end is clipped at
     * the first stopping block, both alphas are scaled by the direction factor, and the soft and
     * core quads are drawn along the same clipped segment.
     */
    private static void renderMovingHeadBeamStack(
        StageLightBlockEntity blockEntity,
        class_4588 consumer,
        class_4587 poseStack,
        class_1058 sprite,
        int packedOverlay,
        class_2350 attachment,
        class_2350 facing,
        class_243 start,
        float headYaw,
        float headPitch,
        int beamRange,
        float softWidth,
        float coreWidth,
        int colorRgb,
        int softAlpha,
        int coreAlpha
    ) {
        // The direction is built in local space, which is correct here because poseStack already
        // carries the stage-light transform.
        class_243 direction = rotateHeadDirection(headYaw, headPitch);
        class_243 end = start.method_1019(direction.method_1021(beamRange));
        float[] clippedEnd = clipLocalBeam(
            blockEntity,
            attachment,
            facing,
            (float) start.field_1352,
            (float) start.field_1351,
            (float) start.field_1350,
            (float) end.field_1352,
            (float) end.field_1351,
            (float) end.field_1350
        );
        // The factor uses the clipped end. Clipping keeps the direction unchanged, so the result
        // depends only on direction, except when the clipped segment is near zero length and the
        // factor falls back to 1.
        float alphaScale = getBeamDirectionAlphaScale(
            blockEntity,
            attachment,
            facing,
            (float) start.field_1352,
            (float) start.field_1351,
            (float) start.field_1350,
            clippedEnd[0],
            clippedEnd[1],
            clippedEnd[2]
        );
        renderLaserBeam(
            consumer,
            poseStack,
            sprite,
            packedOverlay,
            (float) start.field_1352,
            (float) start.field_1351,
            (float) start.field_1350,
            clippedEnd[0],
            clippedEnd[1],
            clippedEnd[2],
            softWidth,
            colorRgb,
            Math.round(softAlpha * alphaScale)
        );
        renderLaserBeam(
            consumer,
            poseStack,
            sprite,
            packedOverlay,
            (float) start.field_1352,
            (float) start.field_1351,
            (float) start.field_1350,
            clippedEnd[0],
            clippedEnd[1],
            clippedEnd[2],
            coreWidth,
            colorRgb,
            Math.round(coreAlpha * alphaScale)
        );
    }

    /**
     * Multiplying by 0.017453292 converts degrees to radians. Yaw 0 and pitch 0 give (0, 0, -1).
     * Pitch 90 gives (0, 1, 0). Yaw 90 with pitch 0 gives (-1, 0, 0).
     */
    private static class_243 rotateHeadDirection(float yawDegrees, float pitchDegrees) {
        double yaw = yawDegrees * 0.017453292F;
        double pitch = pitchDegrees * 0.017453292F;
        double x = -Math.sin(yaw) * Math.cos(pitch);
        double y = Math.sin(pitch);
        double z = -Math.cos(yaw) * Math.cos(pitch);
        return new class_243(x, y, z).method_1029();
    }

    /**
     * The core alpha is scaled once and reused for the end dot, so the dot fades exactly like its
     * beam and sits on the clipped end.
     */
    private static void renderClippedDiscoBeamStack(
        StageLightBlockEntity blockEntity,
        class_4588 consumer,
        class_4587 poseStack,
        class_1058 sprite,
        int packedOverlay,
        class_2350 attachment,
        class_2350 facing,
        float startX,
        float startY,
        float startZ,
        float endX,
        float endY,
        float endZ,
        float softWidth,
        float coreWidth,
        float dotRadius,
        int colorRgb,
        int softAlpha,
        int coreAlpha
    ) {
        float[] clippedEnd = clipLocalBeam(blockEntity, attachment, facing, startX, startY, startZ, endX, endY, endZ);
        float alphaScale = getBeamDirectionAlphaScale(blockEntity, attachment, facing, startX, startY, startZ, clippedEnd[0], clippedEnd[1], clippedEnd[2]);
        int scaledCoreAlpha = Math.round(coreAlpha * alphaScale);
        renderDiscoBeam(consumer, poseStack, sprite, packedOverlay, startX, startY, startZ, clippedEnd[0], clippedEnd[1], clippedEnd[2], softWidth, colorRgb, Math.round(softAlpha * alphaScale));
        renderDiscoBeam(consumer, poseStack, sprite, packedOverlay, startX, startY, startZ, clippedEnd[0], clippedEnd[1], clippedEnd[2], coreWidth, colorRgb, scaledCoreAlpha);
        renderDiscoDot(consumer, poseStack, sprite, packedOverlay, clippedEnd[0], clippedEnd[1], clippedEnd[2], dotRadius, colorRgb, scaledCoreAlpha);
    }

    /**
     * Works in world space, so "up" means world up whatever the attachment. A ceiling-mounted
     * light aiming down gets the boost. A world direction with y = -0.5 gives 1 + 0.5 × 0.30 =
     * 1.15.
     */
    private static float getBeamDirectionAlphaScale(
        StageLightBlockEntity blockEntity,
        class_2350 attachment,
        class_2350 facing,
        float startX,
        float startY,
        float startZ,
        float endX,
        float endY,
        float endZ
    ) {
        class_243 startWorld = localToWorld(blockEntity.method_11016(), attachment, facing, startX, startY, startZ);
        class_243 endWorld = localToWorld(blockEntity.method_11016(), attachment, facing, endX, endY, endZ);
        class_243 delta = endWorld.method_1020(startWorld);
        double length = delta.method_1033();
        if (length <= 0.0001) {
            return 1.0F;
        }

        float vertical = (float) (delta.field_1351 / length);
        float upward = class_3532.method_15363(vertical, 0.0F, 1.0F);
        float downward = class_3532.method_15363(-vertical, 0.0F, 1.0F);
        return 1.0F + downward * MAX_DOWNWARD_ALPHA_BOOST - upward * MAX_UPWARD_ALPHA_REDUCTION;
    }

    /**
     * Five horizontal patterns picked by i % 5. getWideDiscoVerticalSpread uses the same index, so
     * each pattern pairs a horizontal reach with a fixed height slope.
     */
    private static float getWideDiscoHorizontalSpread(int beamIndex, float ring) {
        return switch (beamIndex % 5) {
            case 0 -> 0.14F + ring * 0.18F;
            case 1, 2 -> 0.44F + ring * 0.22F;
            case 3 -> 0.58F + ring * 0.16F;
            default -> 0.30F + ring * 0.26F;
        };
    }

    /**
     * Case 3 is negative, so those wide beams slope below their start point instead of rising.
     */
    private static float getWideDiscoVerticalSpread(int beamIndex) {
        return switch (beamIndex % 5) {
            case 0 -> 0.92F;
            case 1 -> 0.34F;
            case 2 -> 0.08F;
            case 3 -> -0.20F;
            default -> 0.58F;
        };
    }

    /**
     * Returns the local end point. It is unchanged when there is no level, when the beam is near
     * zero length, or when nothing stops it; otherwise it is cut short. Samples are taken at
     * whole-block steps along the world ray. Samples inside the light's own block are skipped, so
     * the fixture never stops its own beam.
     */
    private static float[] clipLocalBeam(
        StageLightBlockEntity blockEntity,
        class_2350 attachment,
        class_2350 facing,
        float startX,
        float startY,
        float startZ,
        float endX,
        float endY,
        float endZ
    ) {
        // A missing level is checked again here because this method can be reached from other
        // helpers; without one the beam is drawn at full length.
        class_1937 level = blockEntity.method_10997();
        if (level == null) {
            return new float[] {endX, endY, endZ};
        }

        class_243 startWorld = localToWorld(blockEntity.method_11016(), attachment, facing, startX, startY, startZ);
        class_243 endWorld = localToWorld(blockEntity.method_11016(), attachment, facing, endX, endY, endZ);
        class_243 delta = endWorld.method_1020(startWorld);
        double length = delta.method_1033();
        if (length <= 0.0001) {
            return new float[] {endX, endY, endZ};
        }

        // step has unit length, so samples land 1, 2, … steps blocks along the ray. Because steps
        // is a ceiling, the last sample can fall past the end; the ratio passed on is capped at 1.
        class_243 step = delta.method_1021(1.0 / length);
        int steps = class_3532.method_15384(length / RAY_STEP);
        class_2338 sourcePos = blockEntity.method_11016();
        for (int i = 1; i <= steps; i++) {
            class_243 sample = startWorld.method_1019(step.method_1021(i));
            class_2338 samplePos = class_2338.method_49638(sample);
            if (samplePos.equals(sourcePos)) {
                continue;
            }
            if (!level.method_22340(samplePos)) {
                // When method_22340 rejects a sample, the beam ends at the previous sample's
                // fraction with no refinement. For example, steps 10 failing at i = 4 gives a
                // ratio of 0.3.
                return interpolateLocal(startX, startY, startZ, endX, endY, endZ, Math.max(0.0, (i - 1.0) / steps));
            }
            class_2680 sampleState = level.method_8320(samplePos);
            // Any other StageLightBlock always stops the beam, as does any state blocksBeam
            // accepts. The stop is then refined between the previous clear sample and this one.
            if (sampleState.method_26204() instanceof StageLightBlock || blocksBeam(level, samplePos, sampleState)) {
                return clipToBeamStop(
                    level,
                    sourcePos,
                    startWorld,
                    endWorld,
                    startX,
                    startY,
                    startZ,
                    endX,
                    endY,
                    endZ,
                    Math.max(0.0, (i - 1.0) / steps),
                    Math.min(1.0, (double) i / steps)
                );
            }
        }

        return new float[] {endX, endY, endZ};
    }

    /**
     * Bisection: low always holds a clear ratio and high a stopped one. Six halvings shrink the
     * gap to 1/64 of the starting bracket; 0.3 and 0.4 end about 0.0016 apart. Backing off 0.001
     * from low keeps the end just short of the stopping block.
     */
    private static float[] clipToBeamStop(
        class_1937 level,
        class_2338 sourcePos,
        class_243 startWorld,
        class_243 endWorld,
        float startX,
        float startY,
        float startZ,
        float endX,
        float endY,
        float endZ,
        double clearRatio,
        double blockedRatio
    ) {
        double low = clearRatio;
        double high = blockedRatio;
        for (int i = 0; i < 6; i++) {
            double mid = (low + high) * 0.5;
            class_243 sample = startWorld.method_35590(endWorld, mid);
            if (isBeamStoppedAt(level, sourcePos, sample)) {
                high = mid;
            } else {
                low = mid;
            }
        }

        return interpolateLocal(startX, startY, startZ, endX, endY, endZ, Math.max(0.0, low - 0.001));
    }

    /**
     * Same test as the loop in clipLocalBeam, but for a single point. A position that fails
     * method_22340 counts as stopped, so the search settles before it.
     */
    private static boolean isBeamStoppedAt(class_1937 level, class_2338 sourcePos, class_243 sample) {
        class_2338 samplePos = class_2338.method_49638(sample);
        if (samplePos.equals(sourcePos)) {
            return false;
        }
        if (!level.method_22340(samplePos)) {
            return true;
        }
        class_2680 sampleState = level.method_8320(samplePos);
        return sampleState.method_26204() instanceof StageLightBlock || blocksBeam(level, samplePos, sampleState);
    }

    /**
     * Interpolating in local space is valid because localToWorld is only a rotation plus a
     * translation. A fraction of the world segment is therefore the same fraction of the local
     * segment.
     */
    private static float[] interpolateLocal(float startX, float startY, float startZ, float endX, float endY, float endZ, double ratio) {
        float clampedRatio = (float) class_3532.method_15350(ratio, 0.0, 1.0);
        return new float[] {
            class_3532.method_16439(clampedRatio, startX, endX),
            class_3532.method_16439(clampedRatio, startY, endY),
            class_3532.method_16439(clampedRatio, startZ, endZ)
        };
    }

    /**
     * States for which method_26215 is true, or whose method_26227 result fails method_15771,
     * never stop the beam. A StageLedScreenBlock always stops it. Any other state stops it only
     * when method_26225 is true and method_26167 is false.
     */
    private static boolean blocksBeam(class_1937 level, class_2338 pos, class_2680 state) {
        if (state.method_26215() || !state.method_26227().method_15771()) {
            return false;
        }
        if (state.method_26204() instanceof StageLedScreenBlock) {
            return true;
        }
        return state.method_26225() && !state.method_26167(level, pos);
    }

    /**
     * Must mirror applyStageLightTransform: the yaw is applied first, then the attachment
     * rotation, both about the block centre. Example, facing field_11034: the yaw is -90 degrees,
     * so cos is 0 and sin is -1, and the offset (0.5, 0, 0) becomes (0, 0, 0.5).
     */
    private static class_243 localToWorld(class_2338 blockPos, class_2350 attachment, class_2350 facing, float localX, float localY, float localZ) {
        // Local coordinates are relative to the block corner; shifting by 0.5 makes the rotations
        // pivot on the block centre, and the return adds the centre back.
        class_243 vector = new class_243(localX - 0.5, localY - 0.5, localZ - 0.5);
        float yaw = -getYRotation(facing) * (float) (Math.PI / 180.0);
        double cos = class_3532.method_15362(yaw);
        double sin = class_3532.method_15374(yaw);
        vector = new class_243(vector.field_1352 * cos + vector.field_1350 * sin, vector.field_1351, -vector.field_1352 * sin + vector.field_1350 * cos);
        vector = rotateForAttachment(vector, attachment);
        return new class_243(blockPos.method_10263() + 0.5 + vector.field_1352, blockPos.method_10264() + 0.5 + vector.field_1351, blockPos.method_10260() + 0.5 + vector.field_1350);
    }

    /**
     * The pose gets the attachment rotation and then the yaw. Because pose rotations act on
     * vertices in reverse order, vertices are turned by yaw first, the same order localToWorld
     * uses. Changing either method alone makes the drawn beams and the clipping test disagree.
     */
    private static void applyStageLightTransform(class_4587 poseStack, class_2350 attachment, class_2350 facing) {
        poseStack.method_22904(0.5, 0.5, 0.5);
        switch (attachment) {
            case field_11033 -> poseStack.method_22907(class_7833.field_40714.rotationDegrees(180.0F));
            case field_11043 -> poseStack.method_22907(class_7833.field_40714.rotationDegrees(-90.0F));
            case field_11035 -> poseStack.method_22907(class_7833.field_40714.rotationDegrees(90.0F));
            case field_11034 -> poseStack.method_22907(class_7833.field_40718.rotationDegrees(-90.0F));
            case field_11039 -> poseStack.method_22907(class_7833.field_40718.rotationDegrees(90.0F));
            default -> {
            }
        }
        poseStack.method_22907(class_7833.field_40716.rotationDegrees(-getYRotation(facing)));
        poseStack.method_22904(-0.5, -0.5, -0.5);
    }

    /**
     * Each case swaps and negates axes to give a quarter or half turn. Each must match the same
     * case in applyStageLightTransform; field_11033, for instance, maps (x, y, z) to (x, -y, -z)
     * for the 180-degree turn there.
     */
    private static class_243 rotateForAttachment(class_243 vector, class_2350 attachment) {
        return switch (attachment) {
            case field_11033 -> new class_243(vector.field_1352, -vector.field_1351, -vector.field_1350);
            case field_11043 -> new class_243(vector.field_1352, vector.field_1350, -vector.field_1351);
            case field_11035 -> new class_243(vector.field_1352, -vector.field_1350, vector.field_1351);
            case field_11034 -> new class_243(vector.field_1351, -vector.field_1352, vector.field_1350);
            case field_11039 -> new class_243(-vector.field_1351, vector.field_1352, vector.field_1350);
            default -> vector;
        };
    }

    /**
     * The laser quad widens only along local X. Its end is 1.55 times as wide and a third as
     * opaque as its start; halfWidth 0.375 gives an end half-width of about 0.581.
     */
    private static void renderLaserBeam(
        class_4588 consumer,
        class_4587 poseStack,
        class_1058 sprite,
        int packedOverlay,
        float startX,
        float startY,
        float startZ,
        float endX,
        float endY,
        float endZ,
        float halfWidth,
        int colorRgb,
        int alpha
    ) {
        class_4587.class_4665 pose = poseStack.method_23760();
        Matrix4f matrix4f = pose.method_23761();
        Matrix3f matrix3f = pose.method_23762();
        float u0 = sprite.method_4594();
        float u1 = sprite.method_4577();
        float v0 = sprite.method_4593();
        float v1 = sprite.method_4575();
        int red = (colorRgb >> 16) & 0xFF;
        int green = (colorRgb >> 8) & 0xFF;
        int blue = colorRgb & 0xFF;

        putBeamVertex(consumer, matrix4f, matrix3f, packedOverlay, startX - halfWidth, startY, startZ, u0, v1, red, green, blue, alpha);
        putBeamVertex(consumer, matrix4f, matrix3f, packedOverlay, startX + halfWidth, startY, startZ, u1, v1, red, green, blue, alpha);
        putBeamVertex(consumer, matrix4f, matrix3f, packedOverlay, endX + halfWidth * 1.55F, endY, endZ, u1, v0, red, green, blue, alpha / 3);
        putBeamVertex(consumer, matrix4f, matrix3f, packedOverlay, endX - halfWidth * 1.55F, endY, endZ, u0, v0, red, green, blue, alpha / 3);
    }

    /**
     * The disco quad is offset along the cross product of the beam and local up. A near-vertical
     * beam makes that product vanish, so the code falls back to the X axis. The end widens by
     * 1.35; at alpha 90, endAlpha is max(45, 60) = 60.
     */
    private static void renderDiscoBeam(
        class_4588 consumer,
        class_4587 poseStack,
        class_1058 sprite,
        int packedOverlay,
        float startX,
        float startY,
        float startZ,
        float endX,
        float endY,
        float endZ,
        float halfWidth,
        int colorRgb,
        int alpha
    ) {
        class_4587.class_4665 pose = poseStack.method_23760();
        Matrix4f matrix4f = pose.method_23761();
        Matrix3f matrix3f = pose.method_23762();
        float u0 = sprite.method_4594();
        float u1 = sprite.method_4577();
        float v0 = sprite.method_4593();
        float v1 = sprite.method_4575();
        int red = (colorRgb >> 16) & 0xFF;
        int green = (colorRgb >> 8) & 0xFF;
        int blue = colorRgb & 0xFF;

        class_243 direction = new class_243(endX - startX, endY - startY, endZ - startZ);
        class_243 side = direction.method_1036(new class_243(0.0, 1.0, 0.0));
        if (side.method_1027() < 0.0001) {
            side = new class_243(1.0, 0.0, 0.0);
        } else {
            side = side.method_1029();
        }

        float sideX = (float) side.field_1352 * halfWidth;
        float sideY = (float) side.field_1351 * halfWidth;
        float sideZ = (float) side.field_1350 * halfWidth;
        int endAlpha = Math.max(alpha / 2, alpha * 2 / 3);
        putBeamVertex(consumer, matrix4f, matrix3f, packedOverlay, startX - sideX, startY - sideY, startZ - sideZ, u0, v1, red, green, blue, alpha);
        putBeamVertex(consumer, matrix4f, matrix3f, packedOverlay, startX + sideX, startY + sideY, startZ + sideZ, u1, v1, red, green, blue, alpha);
        putBeamVertex(consumer, matrix4f, matrix3f, packedOverlay, endX + sideX * 1.35F, endY + sideY * 1.35F, endZ + sideZ * 1.35F, u1, v0, red, green, blue, endAlpha);
        putBeamVertex(consumer, matrix4f, matrix3f, packedOverlay, endX - sideX * 1.35F, endY - sideY * 1.35F, endZ - sideZ * 1.35F, u0, v0, red, green, blue, endAlpha);
    }

    /**
     * Draws a flat square in the local XZ plane, 2 × radius on each side, at the clipped end, with
     * half the alpha it is given.
     */
    private static void renderDiscoDot(
        class_4588 consumer,
        class_4587 poseStack,
        class_1058 sprite,
        int packedOverlay,
        float centerX,
        float centerY,
        float centerZ,
        float radius,
        int colorRgb,
        int alpha
    ) {
        class_4587.class_4665 pose = poseStack.method_23760();
        Matrix4f matrix4f = pose.method_23761();
        Matrix3f matrix3f = pose.method_23762();
        float u0 = sprite.method_4594();
        float u1 = sprite.method_4577();
        float v0 = sprite.method_4593();
        float v1 = sprite.method_4575();
        int red = (colorRgb >> 16) & 0xFF;
        int green = (colorRgb >> 8) & 0xFF;
        int blue = colorRgb & 0xFF;
        int dotAlpha = alpha / 2;

        putBeamVertex(consumer, matrix4f, matrix3f, packedOverlay, centerX - radius, centerY, centerZ - radius, u0, v1, red, green, blue, dotAlpha);
        putBeamVertex(consumer, matrix4f, matrix3f, packedOverlay, centerX + radius, centerY, centerZ - radius, u1, v1, red, green, blue, dotAlpha);
        putBeamVertex(consumer, matrix4f, matrix3f, packedOverlay, centerX + radius, centerY, centerZ + radius, u1, v0, red, green, blue, dotAlpha);
        putBeamVertex(consumer, matrix4f, matrix3f, packedOverlay, centerX - radius, centerY, centerZ + radius, u0, v0, red, green, blue, dotAlpha);
    }

    /**
     * Emits six faces: -Z, +Z, -X, +X, +Y, then -Y. Each is wound around its own outward normal
     * and mapped to the whole sprite.
     */
    private static void renderBox(
        class_4588 consumer,
        class_4587 poseStack,
        class_1058 sprite,
        int packedLight,
        int packedOverlay,
        int colorRgb,
        float minX,
        float minY,
        float minZ,
        float maxX,
        float maxY,
        float maxZ
    ) {
        class_4587.class_4665 pose = poseStack.method_23760();
        Matrix4f matrix4f = pose.method_23761();
        Matrix3f matrix3f = pose.method_23762();
        float u0 = sprite.method_4594();
        float u1 = sprite.method_4577();
        float v0 = sprite.method_4593();
        float v1 = sprite.method_4575();
        int red = (colorRgb >> 16) & 0xFF;
        int green = (colorRgb >> 8) & 0xFF;
        int blue = colorRgb & 0xFF;

        putBoxQuad(consumer, matrix4f, matrix3f, packedLight, packedOverlay, red, green, blue,
            maxX, minY, minZ, minX, minY, minZ, minX, maxY, minZ, maxX, maxY, minZ, u0, v1, u1, v0, 0.0F, 0.0F, -1.0F);
        putBoxQuad(consumer, matrix4f, matrix3f, packedLight, packedOverlay, red, green, blue,
            minX, minY, maxZ, maxX, minY, maxZ, maxX, maxY, maxZ, minX, maxY, maxZ, u0, v1, u1, v0, 0.0F, 0.0F, 1.0F);
        putBoxQuad(consumer, matrix4f, matrix3f, packedLight, packedOverlay, red, green, blue,
            minX, minY, minZ, minX, minY, maxZ, minX, maxY, maxZ, minX, maxY, minZ, u0, v1, u1, v0, -1.0F, 0.0F, 0.0F);
        putBoxQuad(consumer, matrix4f, matrix3f, packedLight, packedOverlay, red, green, blue,
            maxX, minY, maxZ, maxX, minY, minZ, maxX, maxY, minZ, maxX, maxY, maxZ, u0, v1, u1, v0, 1.0F, 0.0F, 0.0F);
        putBoxQuad(consumer, matrix4f, matrix3f, packedLight, packedOverlay, red, green, blue,
            minX, maxY, maxZ, maxX, maxY, maxZ, maxX, maxY, minZ, minX, maxY, minZ, u0, v1, u1, v0, 0.0F, 1.0F, 0.0F);
        putBoxQuad(consumer, matrix4f, matrix3f, packedLight, packedOverlay, red, green, blue,
            minX, minY, minZ, maxX, minY, minZ, maxX, minY, maxZ, minX, minY, maxZ, u0, v1, u1, v0, 0.0F, -1.0F, 0.0F);
    }

    /**
     * Vertices take UVs in the order (u0, v0), (u1, v0), (u1, v1), (u0, v1). renderBox passes the
     * sprite's v1 as v0, so the bottom edge of each face samples the sprite's v1.
     */
    private static void putBoxQuad(
        class_4588 consumer,
        Matrix4f matrix4f,
        Matrix3f matrix3f,
        int packedLight,
        int packedOverlay,
        int red,
        int green,
        int blue,
        float x1,
        float y1,
        float z1,
        float x2,
        float y2,
        float z2,
        float x3,
        float y3,
        float z3,
        float x4,
        float y4,
        float z4,
        float u0,
        float v0,
        float u1,
        float v1,
        float normalX,
        float normalY,
        float normalZ
    ) {
        putBoxVertex(consumer, matrix4f, matrix3f, packedLight, packedOverlay, x1, y1, z1, u0, v0, red, green, blue, normalX, normalY, normalZ);
        putBoxVertex(consumer, matrix4f, matrix3f, packedLight, packedOverlay, x2, y2, z2, u1, v0, red, green, blue, normalX, normalY, normalZ);
        putBoxVertex(consumer, matrix4f, matrix3f, packedLight, packedOverlay, x3, y3, z3, u1, v1, red, green, blue, normalX, normalY, normalZ);
        putBoxVertex(consumer, matrix4f, matrix3f, packedLight, packedOverlay, x4, y4, z4, u0, v1, red, green, blue, normalX, normalY, normalZ);
    }

    /**
     * Box vertices are always fully opaque (255) and use the packedLight they are given, unlike
     * beam vertices.
     */
    private static void putBoxVertex(
        class_4588 consumer,
        Matrix4f matrix4f,
        Matrix3f matrix3f,
        int packedLight,
        int packedOverlay,
        float x,
        float y,
        float z,
        float u,
        float v,
        int red,
        int green,
        int blue,
        float normalX,
        float normalY,
        float normalZ
    ) {
        consumer.method_22918(matrix4f, x, y, z)
            .method_1336(red, green, blue, 255)
            .method_22913(u, v)
            .method_22922(packedOverlay)
            .method_60803(packedLight)
            .method_22914(normalX, normalY, normalZ);
    }

    /**
     * Alpha is capped at 165 again here, so the 1.30 downward boost cannot push any beam past 165.
     * Light is fixed and the normal is always +Y, whatever the beam's direction.
     */
    private static void putBeamVertex(
        class_4588 consumer,
        Matrix4f matrix4f,
        Matrix3f matrix3f,
        int packedOverlay,
        float x,
        float y,
        float z,
        float u,
        float v,
        int red,
        int green,
        int blue,
        int alpha
    ) {
        consumer.method_22918(matrix4f, x, y, z)
            .method_1336(red, green, blue, class_3532.method_15340(alpha, 0, 165))
            .method_22913(u, v)
            .method_22922(packedOverlay)
            .method_60803(0x00F000F0)
            .method_22914(0.0F, 1.0F, 0.0F);
    }

    /**
     * RAINBOW_COLOR and CYCLE_COLOR lie just above the 24-bit RGB range, so they cannot collide
     * with a stored colour; each selects a time-driven colour. Any other value is masked to its
     * low 24 bits.
     */
    private static int resolveColor(int colorValue, float ageInTicks, StageLightType lightType) {
        // The fraction passed to method_15369 wraps with % 1.0. At a rate of 0.012 a LASER
        // completes a cycle about every 83.3 ticks; other types, at 0.009, about every 111.1
        // ticks.
        if (colorValue == StageLightBlockEntity.RAINBOW_COLOR) {
            return class_3532.method_15369((ageInTicks * (lightType == StageLightType.LASER ? 0.012F : 0.009F)) % 1.0F, 0.88F, 1.0F) & 0xFFFFFF;
        }
        if (colorValue == StageLightBlockEntity.CYCLE_COLOR) {
            // Each colour is held for 16 ticks for LASER and 22 otherwise, fading toward the next.
            // LASER at age 40: index = 40 / 16 = 2, progress = (40 % 16) / 16 = 0.5, so the result
            // is halfway between colors[2] and colors[3].
            int[] colors = new int[] {0x32F6FF, 0xFF4FA3, 0x62FF9A, 0xFFD966, 0xB077FF, 0xFFFFFF};
            int index = Math.floorMod((int) (ageInTicks / (lightType == StageLightType.LASER ? 16.0F : 22.0F)), colors.length);
            int nextIndex = (index + 1) % colors.length;
            float progress = (ageInTicks % (lightType == StageLightType.LASER ? 16.0F : 22.0F)) / (lightType == StageLightType.LASER ? 16.0F : 22.0F);
            return lerpColor(colors[index], colors[nextIndex], progress);
        }
        return colorValue & 0xFFFFFF;
    }

    /**
     * Each of the three channels is interpolated on its own and then repacked. Halfway between
     * channel values 0 and 200 gives 100.
     */
    private static int lerpColor(int from, int to, float progress) {
        int red = class_3532.method_48781(progress, (from >> 16) & 0xFF, (to >> 16) & 0xFF);
        int green = class_3532.method_48781(progress, (from >> 8) & 0xFF, (to >> 8) & 0xFF);
        int blue = class_3532.method_48781(progress, from & 0xFF, to & 0xFF);
        return red << 16 | green << 8 | blue;
    }

    /**
     * The palette advances one step every 9 ticks and is offset by the beam index; beam 3 at age
     * 20 uses (3 + 2) mod 8 = 5. Special colours and pure white use the palette directly. Any
     * other colour is mixed 58% of the way toward the palette entry.
     */
    private static int resolveDiscoBeamColor(int rawColorValue, int resolvedColor, int beamIndex, float ageInTicks) {
        int paletteIndex = Math.floorMod(beamIndex + (int) (ageInTicks / 9.0F), DISCO_BEAM_COLORS.length);
        int paletteColor = DISCO_BEAM_COLORS[paletteIndex];
        if (rawColorValue == StageLightBlockEntity.RAINBOW_COLOR || rawColorValue == StageLightBlockEntity.CYCLE_COLOR || (resolvedColor & 0xFFFFFF) == 0xFFFFFF) {
            return paletteColor;
        }
        return lerpColor(resolvedColor, paletteColor, 0.58F);
    }

    /**
     * brightnessScale is held to 0..1 and the result to 0..165. For example, 135 at brightness 0.5
     * gives 67.
     */
    private static int scaledAlpha(int alpha, float brightnessScale) {
        return class_3532.method_15340((int) (alpha * class_3532.method_15363(brightnessScale, 0.0F, 1.0F)), 0, 165);
    }

    /**
     * With no camera entity, beams are skipped entirely; the model is still drawn.
     */
    private static boolean isCameraNear(StageLightBlockEntity blockEntity) {
        if (class_310.method_1551().field_1719 == null) {
            return false;
        }
        return class_310.method_1551().field_1719.method_5707(class_243.method_24953(blockEntity.method_11016())) <= RENDER_DISTANCE_SQR;
    }

    /**
     * Facing to yaw in degrees: field_11035 is 180, field_11034 is 90, field_11039 is 270, and
     * every other value, including field_11043 and the vertical directions, is 0.
     */
    private static float getYRotation(class_2350 direction) {
        return switch (direction) {
            case field_11035 -> 180.0F;
            case field_11034 -> 90.0F;
            case field_11039 -> 270.0F;
            default -> 0.0F;
        };
    }

    /**
     * Looks up the atlas on every call; method_3569 calls this twice per render, once for the
     * model texture and once for the beam texture.
     */
    private static class_1058 getSprite(class_2960 texture) {
        return class_310.method_1551().method_1549(class_1723.field_21668).apply(texture);
    }
}
