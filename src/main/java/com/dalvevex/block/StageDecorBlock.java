/*
 * One block class serves several stage props: each instance holds a Kind that picks its shape from
 * StageDecorGeometry and decides which way it faces when placed. FACING is its only state
 * property, so the shape follows the kind and facing alone. The Kind is not stored in the state;
 * it stays fixed per block instance, and the codec carries it along.
 */
package com.dalvevex.block;

import java.util.Locale;

import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.StringRepresentable;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.pathfinder.PathComputationType;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

public final class StageDecorBlock extends HorizontalDirectionalBlock {
    /**
     * Fixed per block instance; it picks both the shape and the placement facing.
     */
    private final Kind kind;
    private final MapCodec<StageDecorBlock> codec;

    public StageDecorBlock(BlockBehaviour.Properties properties, Kind kind) {
        super(properties);
        this.kind = kind;
        // The codec reuses this block's kind, so a block rebuilt from it keeps the same kind.
        this.codec = simpleCodec(codecProperties -> new StageDecorBlock(codecProperties, kind));
        // Default state faces north; placement overrides it through getStateForPlacement.
        registerDefaultState(stateDefinition.any().setValue(FACING, Direction.NORTH));
    }

    @Override
    protected MapCodec<? extends HorizontalDirectionalBlock> codec() {
        return this.codec;
    }

    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        // Steps face away from the player, everything else faces toward them
        Direction facing = kind == Kind.STAGE_STEPS
                ? context.getHorizontalDirection()
                : context.getHorizontalDirection().getOpposite();
        return defaultBlockState().setValue(FACING, facing);
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(FACING);
    }

    @Override
    protected VoxelShape getShape(
            BlockState state,
            BlockGetter level,
            BlockPos pos,
            CollisionContext context
    ) {
        // The shape depends only on the kind and FACING, and serves as the outline and, by
        // default, the collision box.
        return StageDecorGeometry.facing(kind, state.getValue(FACING));
    }

    @Override
    protected boolean isPathfindable(BlockState state, PathComputationType pathType) {
        // Pathfinding treats these props as never passable, whatever the path type.
        return false;
    }

    public enum Kind implements StringRepresentable {
        ARRAY_RIG_BAR,
        RIGGING_CHAIN,
        RIGGING_SHACKLE,
        TRUSS_BASE_PLATE,
        STAGE_DECK,
        STAGE_STEPS,
        STAGE_CABLE_GUARD,
        STAGE_FLIGHT_CASE;

        @Override
        public String getSerializedName() {
            // Lower-cased enum name, e.g. STAGE_FLIGHT_CASE becomes "stage_flight_case";
            // Locale.ROOT keeps the system locale from changing it.
            return name().toLowerCase(Locale.ROOT);
        }
    }
}
