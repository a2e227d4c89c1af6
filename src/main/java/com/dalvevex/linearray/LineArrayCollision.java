/*
 * Builds a line-array speaker's collision shape from its facing and a user transform. matrix
 * places the cabinet box in block space: it turns the block about its center for the facing,
 * applies the offset, then applies yaw, pitch and roll about a pivot. shape splits the box into
 * 2×3×2 = 12 cells, transforms each cell's eight corners and unions their axis-aligned bounds. A
 * rotated cabinet is therefore covered by twelve tight boxes rather than one large one.
 */
package com.dalvevex.linearray;

import net.minecraft.core.Direction;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.joml.Matrix4f;
import org.joml.Vector3f;

public final class LineArrayCollision {
    /**
     * Untransformed cabinet box in block units: X 0.05625–0.94375, Y 0.015625–0.984375, Z
     * 0.1375–0.8875.
     */
    private static final float X0 = 0.05625f;
    private static final float X1 = 0.94375f;
    private static final float Y0 = 0.015625f;
    private static final float Y1 = 0.984375f;
    private static final float Z0 = 0.1375f;
    private static final float Z1 = 0.8875f;

    private LineArrayCollision() {}

    /**
     * JOML multiplies each step on the right, so a point passes through the listed steps in
     * reverse: shift to the pivot (0.5, 0.96875, 0.8125), roll about Z, pitch about X, yaw about
     * Y, shift back, add the offset, then turn about the block center for the facing. NORTH has a
     * Y rotation of 180, so its facing turn is 0 degrees; SOUTH gets 180.
     */
    public static Matrix4f matrix(Direction facing, LineArrayTransform transform) {
        return new Matrix4f()
                .translate(0.5f, 0, 0.5f)
                .rotateY((float) Math.toRadians(180 - facing.toYRot()))
                .translate(-0.5f, 0, -0.5f)
                .translate(transform.x(), transform.y(), transform.z())
                .translate(0.5f, 0.96875f, 0.8125f)
                .rotateY((float) Math.toRadians(-transform.yaw()))
                .rotateX((float) Math.toRadians(transform.pitch()))
                .rotateZ((float) Math.toRadians(transform.roll()))
                .translate(-0.5f, -0.96875f, -0.8125f);
    }

    public static VoxelShape shape(Direction facing, LineArrayTransform transform) {
        Matrix4f matrix = matrix(facing, transform);
        VoxelShape shape = Shapes.empty();
        for (int x = 0; x < 2; x++) {
            for (int y = 0; y < 3; y++) {
                for (int z = 0; z < 2; z++) {
                    // Cell x = 0 spans 0.05625 to 0.5 and x = 1 spans 0.5 to 0.94375. Each Y cell
                    // is 0.96875 / 3 ≈ 0.323 tall.
                    float minX = X0 + (X1 - X0) * x / 2.0f;
                    float maxX = X0 + (X1 - X0) * (x + 1) / 2.0f;
                    float minY = Y0 + (Y1 - Y0) * y / 3.0f;
                    float maxY = Y0 + (Y1 - Y0) * (y + 1) / 3.0f;
                    float minZ = Z0 + (Z1 - Z0) * z / 2.0f;
                    float maxZ = Z0 + (Z1 - Z0) * (z + 1) / 2.0f;
                    double lx = Double.POSITIVE_INFINITY, ly = lx, lz = lx;
                    double hx = Double.NEGATIVE_INFINITY, hy = hx, hz = hx;
                    // Bit 0 of corner chooses the X side, bit 1 the Y side and bit 2 the Z side,
                    // so 0 to 7 covers all eight corners of the cell.
                    for (int corner = 0; corner < 8; corner++) {
                        Vector3f point = matrix.transformPosition(new Vector3f(
                                (corner & 1) == 0 ? minX : maxX,
                                (corner & 2) == 0 ? minY : maxY,
                                (corner & 4) == 0 ? minZ : maxZ));
                        lx = Math.min(lx, point.x);
                        ly = Math.min(ly, point.y);
                        lz = Math.min(lz, point.z);
                        hx = Math.max(hx, point.x);
                        hy = Math.max(hy, point.y);
                        hz = Math.max(hz, point.z);
                    }
                    shape = Shapes.or(shape, Shapes.create(new AABB(lx, ly, lz, hx, hy, hz)));
                }
            }
        }
        return shape;
    }
}
