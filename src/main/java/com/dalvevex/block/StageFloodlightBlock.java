/*
 * A floodlight block in four tiers that share one class; each tier picks an outline shape and
 * carries range and spread values. It holds a StageFloodlightBlockEntity and draws nothing itself.
 * On the server, placing a new block notifies the speaker wire network, and a new block or a
 * change of FACING queues StageFloodlightLighting work. When another block replaces it, the server
 * drops its lighting, its FLOODLIGHT device record and its wire-network link. The tier lives in
 * the instance, not in the state, and the codec rebuilds blocks with the same tier.
 */
package com.dalvevex.block;

import com.dalvevex.block.entity.StageFloodlightBlockEntity;
import com.dalvevex.device.DalveVexDeviceData;
import com.dalvevex.device.DalveVexDeviceId;
import com.dalvevex.floodlight.StageFloodlightLighting;
import com.dalvevex.speaker.DalveVexSpeakerWireNetwork;

import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

public final class StageFloodlightBlock extends HorizontalDirectionalBlock implements EntityBlock {
    /**
     * A state flag that starts as false; changing it alone triggers none of the updates in
     * onPlace.
     */
    public static final BooleanProperty ACTIVE = BooleanProperty.create("active");
    /**
     * Boxes are in 1/16-block units, and getShape returns the same box for every FACING.
     */
    private static final VoxelShape STANDARD_SHAPE = Block.box(1, 0, 1, 15, 15, 15);
    /**
     * Built from a low base slab, a thin bar, two side posts and a large upper box; XL and MEGA
     * use the same layout at larger sizes.
     */
    private static final VoxelShape LARGE_SHAPE = Shapes.or(
            Block.box(1, 0, 2, 15, 3, 14),
            Block.box(1, 4, 6, 15, 6, 10),
            Block.box(1, 6, 6, 3, 13, 10),
            Block.box(13, 6, 6, 15, 13, 10),
            Block.box(2.5, 5, 2.5, 13.5, 15, 14.6)
    );
    private static final VoxelShape XL_SHAPE = Shapes.or(
            Block.box(0.5, 0, 1.5, 15.5, 3, 14.5),
            Block.box(0.5, 4, 5.5, 15.5, 6, 10.5),
            Block.box(0.5, 6, 5.5, 2.7, 14, 10.5),
            Block.box(13.3, 6, 5.5, 15.5, 14, 10.5),
            Block.box(1.7, 5, 1.7, 14.3, 15.6, 15.3)
    );
    private static final VoxelShape MEGA_SHAPE = Shapes.or(
            Block.box(0, 0, 1, 16, 3.3, 15),
            Block.box(0, 4, 5, 16, 6.3, 11),
            Block.box(0, 6, 5, 2, 14, 11),
            Block.box(14, 6, 5, 16, 14, 11),
            Block.box(1, 4.8, 0.8, 15, 16, 15.8)
    );

    private final Tier tier;
    private final MapCodec<StageFloodlightBlock> codec;

    public StageFloodlightBlock(BlockBehaviour.Properties properties) {
        // The single-argument form always builds a STANDARD floodlight.
        this(properties, Tier.STANDARD);
    }

    public StageFloodlightBlock(BlockBehaviour.Properties properties, Tier tier) {
        super(properties);
        this.tier = tier;
        // The codec reuses this block's tier, so a block rebuilt from it keeps the same tier.
        this.codec = simpleCodec(codecProperties -> new StageFloodlightBlock(codecProperties, tier));
        registerDefaultState(stateDefinition.any().setValue(FACING, Direction.NORTH).setValue(ACTIVE, false));
    }

    @Override
    protected MapCodec<? extends HorizontalDirectionalBlock> codec() {
        return this.codec;
    }

    public Tier tier() {
        return tier;
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new StageFloodlightBlockEntity(pos, state);
    }

    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        // The light faces back toward the player who placed it.
        return defaultBlockState().setValue(FACING, context.getHorizontalDirection().getOpposite());
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(FACING, ACTIVE);
    }

    @Override
    public RenderShape getRenderShape(BlockState state) {
        return RenderShape.INVISIBLE;
    }

    @Override
    public VoxelShape getShape(
            BlockState state,
            BlockGetter level,
            BlockPos pos,
            CollisionContext context
    ) {
        // A switch expression over every Tier, so adding a tier without a case here will not
        // compile.
        return switch (tier) {
            case STANDARD -> STANDARD_SHAPE;
            case LARGE -> LARGE_SHAPE;
            case XL -> XL_SHAPE;
            case MEGA -> MEGA_SHAPE;
        };
    }

    @Override
    public BlockState rotate(BlockState state, Rotation rotation) {
        return state.setValue(FACING, rotation.rotate(state.getValue(FACING)));
    }

    @Override
    public BlockState mirror(BlockState state, Mirror mirror) {
        // The mirror becomes a rotation based on the current facing, which then goes through
        // rotate above; for example, FRONT_BACK turns EAST into WEST but leaves NORTH alone.
        return state.rotate(mirror.getRotation(state.getValue(FACING)));
    }

    @Override
    public void onPlace(BlockState state, Level level, BlockPos pos, BlockState previous, boolean moving) {
        super.onPlace(state, level, pos, previous, moving);
        // The wire network hears only about a new block, not about state changes such as ACTIVE.
        if (!level.isClientSide() && !state.is(previous.getBlock())) {
            DalveVexSpeakerWireNetwork.markNetworkChanged(level, pos);
        }
        // Lighting is re-queued for a new block or a new FACING, so toggling only ACTIVE queues
        // nothing.
        if (!level.isClientSide()
                && (!state.is(previous.getBlock()) || state.getValue(FACING) != previous.getValue(FACING))) {
            StageFloodlightLighting.queue(level, pos);
        }
    }

    @Override
    public void affectNeighborsAfterRemoval(
            BlockState state,
            ServerLevel level,
            BlockPos pos,
            boolean moving
    ) {
        BlockState next = level.getBlockState(pos);
        // Cleanup runs only when a different block replaced this one, so state changes keep the
        // lighting and the device record.
        if (!level.isClientSide() && !state.is(next.getBlock())) {
            StageFloodlightLighting.remove(level, pos);
            DalveVexDeviceData.onBlockRemoved(level, DalveVexDeviceId.Kind.FLOODLIGHT, pos);
            DalveVexSpeakerWireNetwork.markNetworkChanged(level, pos);
        }
        super.affectNeighborsAfterRemoval(state, level, pos, moving);
    }

    public enum Tier {
        /**
         * The suffix is empty for STANDARD; range and spread grow with each tier, from 24 and 10
         * up to 56 and 19.
         */
        STANDARD("", 24.0, 10.0),
        LARGE("_large", 32.0, 13.0),
        XL("_xl", 42.0, 16.0),
        MEGA("_mega", 56.0, 19.0);

        public final String suffix;
        public final double range;
        public final double spreadDegrees;

        Tier(String suffix, double range, double spreadDegrees) {
            this.suffix = suffix;
            this.range = range;
            this.spreadDegrees = spreadDegrees;
        }
    }
}
