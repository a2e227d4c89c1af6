/*
 * Draws the speaker's animated front over its block model each frame: two square membranes with
 * dark cores that pump in and out, and, while ACTIVE is set, a full-bright LED strip along the top
 * plus expanding tinted rings in front of each membrane. method_3569 reads level time, the ACTIVE
 * and FACING properties and the block entity's volume, and turns them into pump offsets. It then
 * rotates the pose so all geometry can be written in one facing-independent layout. The helpers
 * build boxes, quads and ring segments, and send every vertex through one of three vertex writers
 * that differ in colour, alpha, light and normal.
 */
package com.dalvevex.client.renderer;

import com.dalvevex.DalveVex;
import com.dalvevex.block.DalveVexSpeakerBlock;
import com.dalvevex.block.entity.DalveVexSpeakerBlockEntity;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1058;
import net.minecraft.class_1723;
import net.minecraft.class_1921;
import net.minecraft.class_1937;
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
import org.joml.Vector3f;

@Environment(EnvType.CLIENT)
public class DalveVexSpeakerBlockEntityRenderer implements class_827<DalveVexSpeakerBlockEntity> {
    /**
     * Sampled only in its top quarter, for the LED strip; see renderLedGlow.
     */
    private static final class_2960 ACTIVE_FRONT_TEXTURE = DalveVex.id("block/dalvevex_speaker");
    private static final class_2960 MEMBRANE_TEXTURE = DalveVex.id("block/dalvevex_speaker_cone");
    /**
     * Vanilla textures used as flat fills: black for the membrane cores, and white tinted blue by
     * putWaveVertex for the rings.
     */
    private static final class_2960 CORE_TEXTURE = class_2960.method_60656("block/black_concrete");
    private static final class_2960 WAVE_TEXTURE = class_2960.method_60656("block/white_concrete");
    /**
     * Number of quads per wave ring; each covers 2π/20, i.e. 18 degrees of arc.
     */
    private static final int WAVE_SEGMENTS = 20;

    /**
     * Creates a renderer with Minecraft's block-entity render context.
     *
     * @param context render context provided by Minecraft
     */
    public DalveVexSpeakerBlockEntityRenderer(class_5614.class_5615 context) {
    }

    /**
     * Renders the two pumping speaker membranes and, while the speaker is active,
     * the LED glow strip and volume-reactive sound waves.
     *
     * @param blockEntity speaker block entity
     * @param partialTick render partial tick
     * @param poseStack render pose stack
     * @param bufferSource buffer source
     * @param packedLight packed light
     * @param packedOverlay packed overlay
     */
    @Override
    public void method_3569(DalveVexSpeakerBlockEntity blockEntity, float partialTick, class_4587 poseStack, class_4597 bufferSource, int packedLight, int packedOverlay) {
        class_1937 level = blockEntity.method_10997();

        // Level time drives the animation, so nothing is drawn before the block entity is attached
        // to a level.
        if (level == null) {
            return;
        }

        class_2680 state = blockEntity.method_11010();

        // ACTIVE and FACING are read only from a DalveVexSpeakerBlock state.
        if (!(state.method_26204() instanceof DalveVexSpeakerBlock)) {
            return;
        }

        boolean active = state.method_11654(DalveVexSpeakerBlock.ACTIVE);
        // Strictly above 80 percent: 81 counts as loud, 80 does not. Loud mode fixes the pump
        // boost, adds a fourth wave, speeds the waves up and raises glow alpha.
        boolean loud = blockEntity.getVolumePercent() > 80;
        // Below the loud threshold the boost scales with volume between 0.7 and 1.2; a volume
        // scale of 0.5 gives 0.95.
        float pumpBoost = loud ? 1.75F : class_3532.method_16439(blockEntity.getVolumeScale(), 0.7F, 1.2F);
        float ageInTicks = level.method_8510() + partialTick;
        // beat swings between -1 and 1. At 0.42 rad per tick an active speaker beats about every
        // 15 ticks, and an idle one at 0.08 about every 78.
        float beat = class_3532.method_15374(ageInTicks * (active ? 0.42F : 0.08F));
        // Worked example, active and loud: pump runs from (0.022 - 0.03) * 1.75 = -0.014 to 0.052
        // * 1.75 = 0.091, so the membrane moves to both sides of its rest position. When idle it
        // only wobbles between -0.001 and 0.007.
        float pump = active ? (0.022F + beat * 0.03F) * pumpBoost : 0.003F + beat * 0.004F;
        float innerPump = active ? (0.014F + beat * 0.042F) * pumpBoost : 0.001F + beat * 0.003F;
        class_1058 membraneSprite = getSprite(MEMBRANE_TEXTURE);
        class_1058 coreSprite = getSprite(CORE_TEXTURE);
        // Membranes use the opaque layer. Every sprite comes from the same atlas id passed here,
        // so sprite UVs match the bound texture.
        class_4588 consumer = bufferSource.getBuffer(class_1921.method_23578(class_1723.field_21668));

        // Pushed only after the early returns, so the single pop at the end always balances it.
        poseStack.method_22903();
        // The rotation pivots about x = z = 0.5, the centre of the block's own cell, so the layout
        // below, written for one orientation, turns with FACING.
        poseStack.method_22904(0.5D, 0.0D, 0.5D);
        poseStack.method_22907(class_7833.field_40716.rotationDegrees(-DalveVexSpeakerBlock.getYRotation(state.method_11654(DalveVexSpeakerBlock.FACING))));
        poseStack.method_22904(-0.5D, 0.0D, -0.5D);

        // Both membranes share one height and one pump phase. Their centres at x 0.5 and 1.5 place
        // them side by side across two block widths.
        renderMembrane(consumer, poseStack, membraneSprite, coreSprite, packedLight, packedOverlay, 0.5F, 0.735F, pump, innerPump);
        renderMembrane(consumer, poseStack, membraneSprite, coreSprite, packedLight, packedOverlay, 1.5F, 0.735F, pump, innerPump);

        if (active) {
            class_1058 ledSprite = getSprite(ACTIVE_FRONT_TEXTURE);
            class_1058 waveSprite = getSprite(WAVE_TEXTURE);
            // Glow and waves go to a second layer because their vertices carry alpha below 255.
            class_4588 glowConsumer = bufferSource.getBuffer(class_1921.method_23580(class_1723.field_21668));
            renderLedGlow(glowConsumer, poseStack, ledSprite, packedOverlay, loud);
            renderSoundWaves(glowConsumer, poseStack, waveSprite, packedOverlay, ageInTicks, blockEntity.getVolumeScale(), loud);
        }

        // Restores the pose pushed above so later renderers see the untransformed stack.
        poseStack.method_22909();
    }

    /**
     * Returns the renderer viewing distance.
     *
     * @return render distance in blocks
     */
    public int method_33893() {
        return 96;
    }

    /**
     * Keeps the speaker rendered even when its block is off screen.
     *
     * @return always true
     */
    @Override
    public boolean method_3563(DalveVexSpeakerBlockEntity blockEntity) {
        return true;
    }

    /**
     * Draws an outer membrane box and a smaller core box, both centred on (centerX, centerY). The
     * membrane's maxZ moves with the full pump and its minZ with only 0.35 of it, so the box both
     * shifts and changes depth. With pump 0 it spans z -0.06 to -0.035; with pump 0.091 it spans
     * about -0.028 to 0.056.
     */
    private static void renderMembrane(class_4588 consumer, class_4587 poseStack, class_1058 membraneSprite, class_1058 coreSprite, int packedLight, int packedOverlay, float centerX, float centerY, float pump, float innerPump) {
        float outerHalf = 0.21F;
        float innerHalf = 0.118F;
        float baseZ = -0.035F;

        renderBox(consumer, poseStack, membraneSprite, packedLight, packedOverlay, centerX - outerHalf, centerY - outerHalf, baseZ - 0.025F + pump * 0.35F, centerX + outerHalf, centerY + outerHalf, baseZ + pump);
        // The core starts further back (0.04 instead of 0.025) and follows innerPump at 0.25, so
        // it can poke through or sink behind the membrane face independently.
        renderBox(consumer, poseStack, coreSprite, packedLight, packedOverlay, centerX - innerHalf, centerY - innerHalf, baseZ - 0.04F + innerPump * 0.25F, centerX + innerHalf, centerY + innerHalf, baseZ + innerPump);
    }

    /**
     * Writes one quad facing negative z just in front of the membranes (z -0.045), spanning x
     * 0.125 to 1.875 near the top (y 1.75 to 2.0). Alpha is 235 when loud and 210 otherwise.
     */
    private static void renderLedGlow(class_4588 consumer, class_4587 poseStack, class_1058 sprite, int packedOverlay, boolean loud) {
        float minX = 0.125F;
        float maxX = 1.875F;
        float minY = 1.75F;
        float maxY = 2.0F;
        float z = -0.045F;
        int alpha = loud ? 235 : 210;
        class_4587.class_4665 pose = poseStack.method_23760();
        Matrix4f matrix4f = pose.method_23761();
        Matrix3f matrix3f = pose.method_23762();
        // The sprite is inset by 1/16 on each side horizontally and sampled over its top quarter
        // only; u runs from maxX toward minX.
        float u0 = sprite.method_4580(0.0625F);
        float u1 = sprite.method_4580(0.9375F);
        float v0 = sprite.method_4570(0.0F);
        float v1 = sprite.method_4570(0.25F);

        putGlowVertex(consumer, matrix4f, matrix3f, packedOverlay, maxX, minY, z, u0, v1, alpha);
        putGlowVertex(consumer, matrix4f, matrix3f, packedOverlay, minX, minY, z, u1, v1, alpha);
        putGlowVertex(consumer, matrix4f, matrix3f, packedOverlay, minX, maxY, z, u1, v0, alpha);
        putGlowVertex(consumer, matrix4f, matrix3f, packedOverlay, maxX, maxY, z, u0, v0, alpha);
    }

    private static void renderSoundWaves(class_4588 consumer, class_4587 poseStack, class_1058 sprite, int packedOverlay, float ageInTicks, float volumeScale, boolean loud) {
        // Volume below 0.35 is raised to 0.35 so quiet speakers still show rings, and volume above
        // 1 is capped.
        float strength = class_3532.method_15363(volumeScale, 0.35F, 1.0F);
        int waveCount = loud ? 4 : 3;
        float speed = loud ? 0.07F : 0.064F;

        for (int i = 0; i < waveCount; i++) {
            // Each wave is offset by 1/waveCount of a cycle so the waves stay evenly spaced, and
            // progress wraps from 1 back to 0. A quiet cycle lasts 1 / 0.064 = 15.625 ticks and a
            // loud one about 14.3.
            float progress = (ageInTicks * speed + i / (float) waveCount) % 1.0F;
            float alphaProgress = 1.0F - progress;
            // Alpha fades linearly as the wave travels. At minimum strength 0.35, a quiet wave
            // starts near 33 and drops below 8 once progress passes about 0.76, so its last
            // quarter is not drawn.
            int alpha = class_3532.method_15340((int) (alphaProgress * strength * (loud ? 128.0F : 96.0F)), 0, 140);

            // Nearly faded waves are skipped
            if (alpha < 8) {
                continue;
            }

            // Rings grow from radius 0.18 to 0.60 when quiet or 0.68 when loud. They are 18
            // percent shorter vertically and thicken from 0.01 to 0.026.
            float radius = 0.18F + progress * (loud ? 0.5F : 0.42F);
            float verticalRadius = radius * 0.82F;
            float thickness = 0.01F + progress * 0.016F;
            // Rings drift toward negative z as they grow, reaching about -0.67 when quiet or -0.81
            // when loud.
            float z = -0.09F - progress * (loud ? 0.72F : 0.58F);

            renderWaveRing(consumer, poseStack, sprite, packedOverlay, 0.5F, 0.735F, z, radius, verticalRadius, thickness, alpha);
            renderWaveRing(consumer, poseStack, sprite, packedOverlay, 1.5F, 0.735F, z, radius, verticalRadius, thickness, alpha);
        }
    }

    /**
     * Builds an elliptical ring from WAVE_SEGMENTS quads. Each quad joins one arc step on the
     * outer ellipse to the same step on the inner one, and the whole sprite is mapped onto every
     * segment.
     */
    private static void renderWaveRing(class_4588 consumer, class_4587 poseStack, class_1058 sprite, int packedOverlay, float centerX, float centerY, float z, float radiusX, float radiusY, float thickness, int alpha) {
        class_4587.class_4665 pose = poseStack.method_23760();
        Matrix4f matrix4f = pose.method_23761();
        Matrix3f matrix3f = pose.method_23762();
        float u0 = sprite.method_4594();
        float u1 = sprite.method_4577();
        float v0 = sprite.method_4593();
        float v1 = sprite.method_4575();
        // Inner radii are floored at 0.01 so a thickness larger than the radius cannot push the
        // inner edge past the centre.
        float innerRadiusX = Math.max(0.01F, radiusX - thickness);
        float innerRadiusY = Math.max(0.01F, radiusY - thickness);

        for (int segment = 0; segment < WAVE_SEGMENTS; segment++) {
            float startAngle = (float) (Math.PI * 2.0D * segment / WAVE_SEGMENTS);
            float endAngle = (float) (Math.PI * 2.0D * (segment + 1) / WAVE_SEGMENTS);
            float startSin = class_3532.method_15374(startAngle);
            float startCos = class_3532.method_15362(startAngle);
            float endSin = class_3532.method_15374(endAngle);
            float endCos = class_3532.method_15362(endAngle);

            // Vertices go outer-end, outer-start, inner-start, inner-end, so every segment is
            // wound the same way around the ring.
            putWaveVertex(consumer, matrix4f, matrix3f, packedOverlay, centerX + endCos * radiusX, centerY + endSin * radiusY, z, u0, v0, alpha);
            putWaveVertex(consumer, matrix4f, matrix3f, packedOverlay, centerX + startCos * radiusX, centerY + startSin * radiusY, z, u1, v0, alpha);
            putWaveVertex(consumer, matrix4f, matrix3f, packedOverlay, centerX + startCos * innerRadiusX, centerY + startSin * innerRadiusY, z, u1, v1, alpha);
            putWaveVertex(consumer, matrix4f, matrix3f, packedOverlay, centerX + endCos * innerRadiusX, centerY + endSin * innerRadiusY, z, u0, v1, alpha);
        }
    }

    /**
     * Emits the six faces of an axis-aligned box, each with its outward unit normal, and stretches
     * the full sprite over every face regardless of its size.
     */
    private static void renderBox(class_4588 consumer, class_4587 poseStack, class_1058 sprite, int packedLight, int packedOverlay, float minX, float minY, float minZ, float maxX, float maxY, float maxZ) {
        class_4587.class_4665 pose = poseStack.method_23760();
        Matrix4f matrix4f = pose.method_23761();
        Matrix3f matrix3f = pose.method_23762();
        float u0 = sprite.method_4594();
        float u1 = sprite.method_4577();
        float v0 = sprite.method_4593();
        float v1 = sprite.method_4575();

        // Passing u0, v1, u1, v0 gives putQuad's first two corners the sprite's v1 and its last
        // two corners v0.
        putQuad(consumer, matrix4f, matrix3f, packedLight, packedOverlay, maxX, minY, minZ, minX, minY, minZ, minX, maxY, minZ, maxX, maxY, minZ, u0, v1, u1, v0, 0.0F, 0.0F, -1.0F);
        putQuad(consumer, matrix4f, matrix3f, packedLight, packedOverlay, minX, minY, maxZ, maxX, minY, maxZ, maxX, maxY, maxZ, minX, maxY, maxZ, u0, v1, u1, v0, 0.0F, 0.0F, 1.0F);
        putQuad(consumer, matrix4f, matrix3f, packedLight, packedOverlay, minX, minY, minZ, minX, minY, maxZ, minX, maxY, maxZ, minX, maxY, minZ, u0, v1, u1, v0, -1.0F, 0.0F, 0.0F);
        putQuad(consumer, matrix4f, matrix3f, packedLight, packedOverlay, maxX, minY, maxZ, maxX, minY, minZ, maxX, maxY, minZ, maxX, maxY, maxZ, u0, v1, u1, v0, 1.0F, 0.0F, 0.0F);
        putQuad(consumer, matrix4f, matrix3f, packedLight, packedOverlay, minX, maxY, maxZ, maxX, maxY, maxZ, maxX, maxY, minZ, minX, maxY, minZ, u0, v1, u1, v0, 0.0F, 1.0F, 0.0F);
        putQuad(consumer, matrix4f, matrix3f, packedLight, packedOverlay, minX, minY, minZ, maxX, minY, minZ, maxX, minY, maxZ, minX, minY, maxZ, u0, v1, u1, v0, 0.0F, -1.0F, 0.0F);
    }

    /**
     * Corners must be given in order around the face; corner 1 receives (u0, v0), corner 2 (u1,
     * v0), corner 3 (u1, v1) and corner 4 (u0, v1).
     */
    private static void putQuad(class_4588 consumer, Matrix4f matrix4f, Matrix3f matrix3f, int packedLight, int packedOverlay, float x1, float y1, float z1, float x2, float y2, float z2, float x3, float y3, float z3, float x4, float y4, float z4, float u0, float v0, float u1, float v1, float normalX, float normalY, float normalZ) {
        putVertex(consumer, matrix4f, matrix3f, packedLight, packedOverlay, x1, y1, z1, u0, v0, normalX, normalY, normalZ);
        putVertex(consumer, matrix4f, matrix3f, packedLight, packedOverlay, x2, y2, z2, u1, v0, normalX, normalY, normalZ);
        putVertex(consumer, matrix4f, matrix3f, packedLight, packedOverlay, x3, y3, z3, u1, v1, normalX, normalY, normalZ);
        putVertex(consumer, matrix4f, matrix3f, packedLight, packedOverlay, x4, y4, z4, u0, v1, normalX, normalY, normalZ);
    }

    private static void putVertex(class_4588 consumer, Matrix4f matrix4f, Matrix3f matrix3f, int packedLight, int packedOverlay, float x, float y, float z, float u, float v, float normalX, float normalY, float normalZ) {
        // The normal goes through the pose's normal matrix so shading follows the FACING rotation
        // applied in method_3569.
        Vector3f normal = matrix3f.transform(normalX, normalY, normalZ, new Vector3f());

        // Opaque white leaves the sprite untinted, and light comes from the caller's packedLight.
        consumer.method_22918(matrix4f, x, y, z)
                .method_1336(255, 255, 255, 255)
                .method_22913(u, v)
                .method_22922(packedOverlay)
                .method_60803(packedLight)
                .method_22914(normal.x(), normal.y(), normal.z());
    }

    private static void putGlowVertex(class_4588 consumer, Matrix4f matrix4f, Matrix3f matrix3f, int packedOverlay, float x, float y, float z, float u, float v, int alpha) {
        // Same layout as putVertex, but with caller-supplied alpha, a fixed normal toward negative
        // z and light that ignores the surroundings.
        Vector3f normal = matrix3f.transform(0.0F, 0.0F, -1.0F, new Vector3f());

        // 15728880 is full-bright packed light
        consumer.method_22918(matrix4f, x, y, z)
                .method_1336(255, 255, 255, alpha)
                .method_22913(u, v)
                .method_22922(packedOverlay)
                .method_60803(15728880)
                .method_22914(normal.x(), normal.y(), normal.z());
    }

    private static void putWaveVertex(class_4588 consumer, Matrix4f matrix4f, Matrix3f matrix3f, int packedOverlay, float x, float y, float z, float u, float v, int alpha) {
        Vector3f normal = matrix3f.transform(0.0F, 0.0F, -1.0F, new Vector3f());

        // Colour 145, 220, 255 tints the white wave texture light blue; light uses the same
        // full-bright value as the glow.
        consumer.method_22918(matrix4f, x, y, z)
                .method_1336(145, 220, 255, alpha)
                .method_22913(u, v)
                .method_22922(packedOverlay)
                .method_60803(15728880)
                .method_22914(normal.x(), normal.y(), normal.z());
    }

    private static class_1058 getSprite(class_2960 texture) {
        // Looks up a sprite by texture id in the atlas named by class_1723.field_21668, the same
        // atlas both render layers are built on.
        return class_310.method_1551().method_1549(class_1723.field_21668).apply(texture);
    }
}
