/*
 * Wraps the baked model of speaker wire blocks so that wire arms leading into a stage floodlight
 * bend onto a point on that floodlight instead of stopping at the block face. register installs a
 * wrap-phase model modifier that puts the wrapper around each SpeakerWireBlock state, and
 * everything except quad emission delegates to the wrapped model. At render time emitQuads builds
 * an Endpoint for each connected side whose neighbour is a floodlight. It then pushes a quad
 * transform that assigns each emitted quad to an arm with armOf and moves its vertices with
 * transform. Wires with no floodlight neighbour emit the original quads unchanged.
 */
package com.dalvevex.client.model;

import com.dalvevex.block.SpeakerWireBlock;
import com.dalvevex.block.StageFloodlightBlock;

import java.util.List;
import java.util.function.Predicate;

import net.fabricmc.fabric.api.client.model.loading.v1.ModelLoadingPlugin;
import net.fabricmc.fabric.api.client.model.loading.v1.ModelModifier;
import net.fabricmc.fabric.api.client.renderer.v1.mesh.MutableQuadView;
import net.fabricmc.fabric.api.client.renderer.v1.mesh.QuadEmitter;
import net.fabricmc.fabric.api.client.renderer.v1.mesh.QuadView;
import net.minecraft.client.renderer.block.BlockAndTintGetter;
import net.minecraft.client.renderer.block.dispatch.BlockStateModel;
import net.minecraft.client.renderer.block.dispatch.BlockStateModelPart;
import net.minecraft.client.resources.model.sprite.Material;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3fc;

public final class SpeakerWireBakedModel implements BlockStateModel {
    /**
     * Cached once because values() allocates a new array on each call; its ordinal order is what
     * endpoint slots are indexed by.
     */
    private static final Direction[] DIRECTIONS = Direction.values();
    private final BlockStateModel original;

    public SpeakerWireBakedModel(BlockStateModel original) {
        this.original = original;
    }

    public static void register() {
        // States of any other block keep their baked model as is.
        ModelLoadingPlugin.register(context -> context.modifyBlockModelAfterBake().register(ModelModifier.WRAP_PHASE, (original, bakeContext) -> bakeContext.state().getBlock() instanceof SpeakerWireBlock ? new SpeakerWireBakedModel(original) : original        ));
    }

    @Override
    public void collectParts(RandomSource random, List<BlockStateModelPart> parts) {
        // Parts, particle sprites and flags come straight from the wrapped model; only emitQuads
        // differs.
        this.original.collectParts(random, parts);
    }

    @Override
    public Material.Baked particleMaterial() {
        return this.original.particleMaterial();
    }

    @Override
    public Material.Baked particleMaterial(BlockAndTintGetter level, BlockPos pos, BlockState state) {
        return this.original.particleMaterial(level, pos, state);
    }

    @Override
    public int materialFlags() {
        return this.original.materialFlags();
    }

    @Override
    public void emitQuads(QuadEmitter emitter, BlockAndTintGetter level, BlockPos pos, BlockState state, RandomSource random, Predicate<Direction> cullTest) {
        // Stays null until a floodlight is found, so plain wires skip both the allocation and the
        // transform.
        Endpoint[] endpoints = null;
        for (Direction direction : DIRECTIONS) {
            // A side is considered only if the wire's own property marks it connected, even when a
            // floodlight sits next to it.
            if (!state.getValue(SpeakerWireBlock.getProperty(direction))) {
                continue;
            }
            BlockState neighbor = level.getBlockState(pos.relative(direction));
            if (neighbor.getBlock() instanceof StageFloodlightBlock floodlight) {
                if (endpoints == null) {
                    endpoints = new Endpoint[DIRECTIONS.length];
                }
                endpoints[direction.ordinal()] = Endpoint.floodlight(floodlight.tier(), neighbor.getValue(StageFloodlightBlock.FACING), direction);
            }
        }
        if (endpoints == null) {
            this.original.emitQuads(emitter, level, pos, state, random, cullTest);
            return;
        }
        // Effectively final copy so the lambda can capture it.
        Endpoint[] targets = endpoints;
        // Bend the quads of each arm that connects to a floodlight towards its attachment point
        emitter.pushTransform(quad -> {
            Direction arm = armOf(quad);
            if (arm != null && targets[arm.ordinal()] != null) {
                transform(quad, arm, targets[arm.ordinal()]);
            }
            // Returning true keeps every quad, including centre and unmatched arm quads left
            // unmodified.
            return true;
        });
        try {
            this.original.emitQuads(emitter, level, pos, state, random, cullTest);
        } finally {
            // Popped in finally so the transform cannot stay on the shared emitter if the wrapped
            // model throws.
            emitter.popTransform();
        }
    }

    // Returns the side whose block face the quad touches, or null for quads of the centre piece
    public static Direction armOf(QuadView quad) {
        for (Direction direction : DIRECTIONS) {
            // A vertex lying on coordinate 1 for a positive side or 0 for a negative side touches
            // that face; the first matching direction in ordinal order wins.
            float edge = direction.getAxisDirection() == Direction.AxisDirection.POSITIVE ? 1.0F : 0.0F;
            for (int vertex = 0; vertex < 4; vertex++) {
                float value = switch (direction.getAxis()) {
                    case X -> quad.x(vertex);
                    case Y -> quad.y(vertex);
                    case Z -> quad.z(vertex);
                };
                if (Math.abs(value - edge) < 1.0E-6F) {
                    return direction;
                }
            }
        }
        return null;
    }

    public static void transform(MutableQuadView quad, Direction arm, Endpoint endpoint) {
        for (int vertex = 0; vertex < 4; vertex++) {
            Vec3 point = endpoint.transform(arm, quad.x(vertex), quad.y(vertex), quad.z(vertex));
            quad.pos(vertex, (float) point.x, (float) point.y, (float) point.z);
        }
        // The face normal follows the moved geometry, so every vertex normal is reset to it after
        // the positions change.
        Vector3fc normal = quad.faceNormal();
        for (int vertex = 0; vertex < 4; vertex++) {
            quad.normal(vertex, normal.x(), normal.y(), normal.z());
        }
    }

    /**
     * position is relative to the wire block's origin and may lie outside 0..1; verticalScale
     * scales the arm's height at the endpoint.
     */
    public record Endpoint(Vec3 position, double verticalScale) {
        public static Endpoint floodlight(StageFloodlightBlock.Tier tier, Direction facing, Direction wireToDevice) {
            double xInset = switch (tier) {
                case STANDARD -> 2.0;
                case LARGE -> 1.0;
                case XL -> 0.5;
                case MEGA -> 0.0;
                default -> throw new IllegalArgumentException("Unknown Floodlight tier " + tier);
            };
            double zInset = switch (tier) {
                case STANDARD -> 3.0;
                case LARGE -> 2.0;
                case XL -> 1.5;
                case MEGA -> 1.0;
            };
            double baseHeight = switch (tier) {
                case STANDARD -> 2.0;
                case LARGE -> 2.3;
                case XL -> 2.5;
                case MEGA -> 3.0;
            };
            double pedestalTop = switch (tier) {
                case STANDARD -> 4.5;
                case LARGE -> 4.8;
                case XL -> 5.0;
                case MEGA -> 5.2;
            };
            // Work in the floodlight's unrotated frame, then rotate the result back by its facing
            int turns = facing.get2DDataValue() + 2 & 3;
            Direction localSide = wireToDevice.getOpposite();
            // Vertical sides are not rotated.
            for (int turn = 0; turn < turns; turn++) {
                if (localSide.getAxis().isHorizontal()) {
                    localSide = localSide.getCounterClockWise();
                }
            }
            // Insets are in sixteenths of a block and side heights use half of baseHeight; for
            // STANDARD, WEST gives (0.125, 0.0625, 0.5).
            Vec3 local = switch (localSide) {
                case WEST -> new Vec3(xInset / 16.0, baseHeight / 32.0, 0.5);
                case EAST -> new Vec3(1.0 - xInset / 16.0, baseHeight / 32.0, 0.5);
                case NORTH -> new Vec3(0.5, baseHeight / 32.0, zInset / 16.0);
                case SOUTH -> new Vec3(0.5, baseHeight / 32.0, 1.0 - zInset / 16.0);
                case UP -> new Vec3(0.5, pedestalTop / 16.0, 0.5);
                case DOWN -> new Vec3(0.5, 0.0, 0.5);
            };
            for (int turn = 0; turn < turns; turn++) {
                // Each turn maps (x, z) to (1 - z, x), undoing the rotation applied to localSide.
                local = new Vec3(1.0 - local.z, local.y, local.x);
            }
            // Adding the step moves the point into the neighbour's cell, so with the device to the
            // EAST the example becomes (1.125, 0.0625, 0.5), with verticalScale 2 / 4 = 0.5.
            return new Endpoint(local.add(wireToDevice.getStepX(), wireToDevice.getStepY(), wireToDevice.getStepZ()),
                    wireToDevice.getAxis().isHorizontal() ? baseHeight / 4.0 : 1.0);
        }

        public Vec3 transform(Direction arm, double x, double y, double z) {
            // along is 1 at the arm's outer face and falls towards 0 at the opposite face.
            double along = switch (arm) {
                case WEST -> 1.0 - x;
                case EAST -> x;
                case NORTH -> 1.0 - z;
                case SOUTH -> z;
                case UP -> y;
                case DOWN -> 1.0 - y;
            };
            // Vertices near the block centre stay put; those at the block edge move fully onto the endpoint
            double weight = Math.clamp((along - 0.625) / 0.375, 0.0, 1.0);
            // Centre of the arm's outer face, e.g. (1, 0.5, 0.5) for EAST.
            Vec3 boundary = new Vec3(
                    0.5 + arm.getStepX() * 0.5,
                    0.5 + arm.getStepY() * 0.5,
                    0.5 + arm.getStepZ() * 0.5
            );
            // Example with the EAST endpoint above: a vertex at x = 1, y = 0.5 + d ends at x =
            // 1.125, y = 0.0625 + 0.5d, so the arm end is centred on the endpoint at half height.
            return new Vec3(
                    x + weight * (this.position.x - boundary.x),
                    y + weight * (this.position.y - boundary.y + (y - 0.5) * (this.verticalScale - 1.0)),
                    z + weight * (this.position.z - boundary.z)
            );
        }
    }
}
