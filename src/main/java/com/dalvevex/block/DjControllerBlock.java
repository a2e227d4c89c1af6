/*
 * A controller block whose width is three blocks along the axis at right angles to its facing. The
 * main block holds the block entity and stores FACING and ACTIVE. On placement it checks and then
 * places one part block on each side of the main row. On use it opens a menu tied to the first
 * speaker found through the wire network, and on placement or removal it tells that network to
 * recompute. Static helpers map the facing and a part side to part, side-wire and bottom-wire
 * positions, which wire code uses to find which controller a wire touches.
 */
package com.dalvevex.block;

import com.dalvevex.DalveVex;
import com.dalvevex.block.entity.DjControllerBlockEntity;
import com.dalvevex.block.entity.DalveVexSpeakerBlockEntity;
import com.dalvevex.menu.DalveVexSpeakerMenu;
import com.dalvevex.speaker.DalveVexSpeakerWireNetwork;

import java.util.List;

import com.mojang.serialization.MapCodec;

import net.fabricmc.fabric.api.menu.v1.ExtendedMenuProvider;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.jetbrains.annotations.Nullable;

public final class DjControllerBlock extends HorizontalDirectionalBlock implements EntityBlock {
    public static final EnumProperty<Direction> FACING = HorizontalDirectionalBlock.FACING;
    public static final BooleanProperty ACTIVE = BooleanProperty.create("active");

    /**
     * The outline segment for one block: a base up to 1.05 high and a top layer up to 1.35 high.
     * Both stick out past the front face of the block, by 4.6/16 for the base and 3.2/16 for the
     * top, so north facing reaches into negative z.
     */
    private static final VoxelShape NORTH_MODEL_SEGMENT_SHAPE = Shapes.or(
            Shapes.box(0.0D, 0.0D, -4.6D / 16.0D, 1.0D, 1.05D, 1.0D),
            Shapes.box(0.0D, 1.05D, -3.2D / 16.0D, 1.0D, 1.35D, 1.0D)
    ).optimize();
    private static final VoxelShape EAST_MODEL_SEGMENT_SHAPE = Shapes.or(
            Shapes.box(0.0D, 0.0D, 0.0D, 1.0D + 4.6D / 16.0D, 1.05D, 1.0D),
            Shapes.box(0.0D, 1.05D, 0.0D, 1.0D + 3.2D / 16.0D, 1.35D, 1.0D)
    ).optimize();
    private static final VoxelShape SOUTH_MODEL_SEGMENT_SHAPE = Shapes.or(
            Shapes.box(0.0D, 0.0D, 0.0D, 1.0D, 1.05D, 1.0D + 4.6D / 16.0D),
            Shapes.box(0.0D, 1.05D, 0.0D, 1.0D, 1.35D, 1.0D + 3.2D / 16.0D)
    ).optimize();
    private static final VoxelShape WEST_MODEL_SEGMENT_SHAPE = Shapes.or(
            Shapes.box(-4.6D / 16.0D, 0.0D, 0.0D, 1.0D, 1.05D, 1.0D),
            Shapes.box(-3.2D / 16.0D, 1.05D, 0.0D, 1.0D, 1.35D, 1.0D)
    ).optimize();

    /**
     * Collision for the main block alone: a full base up to 1.05 with a top layer trimmed by 0.04
     * on the rear face, z = 1 when facing north, so it stays inside the block.
     */
    private static final VoxelShape NORTH_MAIN_COLLISION_SHAPE = Shapes.or(
            Shapes.box(0.0D, 0.0D, 0.0D, 1.0D, 1.05D, 1.0D),
            Shapes.box(0.0D, 1.05D, 0.0D, 1.0D, 1.35D, 0.96D)
    ).optimize();
    private static final VoxelShape EAST_MAIN_COLLISION_SHAPE = Shapes.or(
            Shapes.box(0.0D, 0.0D, 0.0D, 1.0D, 1.05D, 1.0D),
            Shapes.box(0.04D, 1.05D, 0.0D, 1.0D, 1.35D, 1.0D)
    ).optimize();
    private static final VoxelShape SOUTH_MAIN_COLLISION_SHAPE = Shapes.or(
            Shapes.box(0.0D, 0.0D, 0.0D, 1.0D, 1.05D, 1.0D),
            Shapes.box(0.0D, 1.05D, 0.04D, 1.0D, 1.35D, 1.0D)
    ).optimize();
    private static final VoxelShape WEST_MAIN_COLLISION_SHAPE = Shapes.or(
            Shapes.box(0.0D, 0.0D, 0.0D, 1.0D, 1.05D, 1.0D),
            Shapes.box(0.0D, 1.05D, 0.0D, 0.96D, 1.35D, 1.0D)
    ).optimize();

    /**
     * Each full outline is its segment joined with copies shifted one block to either side, so the
     * selection box covers all three blocks of the row.
     */
    private static final VoxelShape NORTH_SHAPE = assembleModelShape(Direction.NORTH, NORTH_MODEL_SEGMENT_SHAPE);
    private static final VoxelShape EAST_SHAPE = assembleModelShape(Direction.EAST, EAST_MODEL_SEGMENT_SHAPE);
    private static final VoxelShape SOUTH_SHAPE = assembleModelShape(Direction.SOUTH, SOUTH_MODEL_SEGMENT_SHAPE);
    private static final VoxelShape WEST_SHAPE = assembleModelShape(Direction.WEST, WEST_MODEL_SEGMENT_SHAPE);
    /**
     * The two parts that must exist beside the main block; placement checks and repairs walk this
     * list.
     */
    private static final List<DjControllerPartBlock.Side> MAIN_ROW_WINGS = List.of(
            DjControllerPartBlock.Side.LEFT,
            DjControllerPartBlock.Side.RIGHT
    );
    private final DjControllerVariant variant;
    private final MapCodec<DjControllerBlock> codec;

    public DjControllerBlock(BlockBehaviour.Properties properties, DjControllerVariant variant) {
        super(properties);
        this.variant = variant;
        // The codec reuses this block's variant, so a block rebuilt from it keeps the same variant.
        this.codec = simpleCodec(codecProperties -> new DjControllerBlock(codecProperties, variant));
        // A new block faces north and starts inactive; getStateForPlacement overrides the facing.
        registerDefaultState(stateDefinition.any().setValue(FACING, Direction.NORTH).setValue(ACTIVE, false));
    }

    @Override
    protected MapCodec<? extends HorizontalDirectionalBlock> codec() {
        return this.codec;
    }

    public DjControllerVariant getVariant() {
        return this.variant;
    }

    @Nullable
    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new DjControllerBlockEntity(pos, state);
    }

    @Nullable
    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state, BlockEntityType<T> type) {
        // Only the client ticks, and only when the requested type is the controller's own block
        // entity type; the server gets no ticker.
        if (level.isClientSide() && type == DalveVex.DJ_CONTROLLER_BLOCK_ENTITY) {
            return (tickLevel, tickPos, tickState, blockEntity) -> DjControllerBlockEntity.clientTick((DjControllerBlockEntity) blockEntity);
        }
        return null;
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
        // The menu opens only on the server, for a real ServerPlayer. On the server the result is
        // still CONSUME if the player is not a ServerPlayer.
        if (!level.isClientSide() && player instanceof ServerPlayer serverPlayer) {
            if (level.getBlockEntity(pos) instanceof DjControllerBlockEntity controller) {
                // Refreshed before the speaker search, so the controller's stored network state is
                // current when the menu opens.
                controller.refreshNetworkState();
            }

            List<DalveVexSpeakerBlockEntity> speakers = DalveVexSpeakerWireNetwork.findConnectedSpeakersFromDj(level, pos);
            // Only the first connected speaker is used; with none, the menu opens in a
            // disconnected mode anchored at the controller itself.
            DalveVexSpeakerBlockEntity speaker = speakers.isEmpty() ? null : speakers.get(0);
            serverPlayer.openMenu(new ExtendedMenuProvider<DalveVexSpeakerMenu.OpeningData>() {
                @Override
                public DalveVexSpeakerMenu.OpeningData getScreenOpeningData(ServerPlayer player) {
                    // With no speaker, the speaker position falls back to the controller's own
                    // position, and the last flag records whether a speaker was found.
                    return new DalveVexSpeakerMenu.OpeningData(speaker == null ? pos : speaker.getBlockPos(), pos, true, speaker != null);
                }

                @Override
                public Component getDisplayName() {
                    return Component.translatable("block.dalvevex.dj_controller");
                }

                @Override
                public AbstractContainerMenu createMenu(int id, Inventory inventory, Player menuPlayer) {
                    return speaker == null
                            ? DalveVexSpeakerMenu.disconnectedDj(id, inventory, pos)
                            : speaker.createDjMenu(id, inventory, pos);
                }
            });
        }

        return level.isClientSide() ? InteractionResult.SUCCESS : InteractionResult.CONSUME;
    }

    @Nullable
    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        // The controller faces back toward the player: a player looking north places it facing
        // south.
        Direction facing = context.getHorizontalDirection().getOpposite();
        BlockPos mainPos = context.getClickedPos();
        Level level = context.getLevel();

        // Every wing position must be inside the world border, replaceable and free of entities
        // that would collide with the part. Returning null cancels the whole placement, so a
        // half-built controller is never placed.
        for (DjControllerPartBlock.Side side : MAIN_ROW_WINGS) {
            BlockPos partPos = getPartPos(mainPos, facing, side);
            BlockState partState = createPartState(facing, side);
            if (!level.getWorldBorder().isWithinBounds(partPos)
                    || !level.getBlockState(partPos).canBeReplaced(context)
                    || !level.isUnobstructed(partState, partPos, CollisionContext.empty())) {
                return null;
            }
        }

        // ACTIVE keeps its default false; only the facing comes from the context.
        return defaultBlockState().setValue(FACING, facing);
    }

    @Override
    public void setPlacedBy(Level level, BlockPos pos, BlockState state, @Nullable LivingEntity placer, ItemStack stack) {
        Direction facing = state.getValue(FACING);
        for (DjControllerPartBlock.Side side : MAIN_ROW_WINGS) {
            // The wing positions were already checked in getStateForPlacement, so the parts
            // overwrite whatever replaceable block is there.
            level.setBlock(getPartPos(pos, facing, side), createPartState(facing, side), Block.UPDATE_ALL);
        }

        if (!level.isClientSide()) {
            DalveVexSpeakerWireNetwork.markNetworkChanged(level, pos);
        }
    }

    @Override
    public BlockState rotate(BlockState state, Rotation rotation) {
        return state.setValue(FACING, rotation.rotate(state.getValue(FACING)));
    }

    @Override
    public BlockState mirror(BlockState state, Mirror mirror) {
        // Mirroring is done as the rotation the mirror gives for the current facing, so only
        // FACING changes.
        return state.rotate(mirror.getRotation(state.getValue(FACING)));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(FACING, ACTIVE);
    }

    @Override
    public RenderShape getRenderShape(BlockState state) {
        return RenderShape.MODEL;
    }

    @Override
    public VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return getModelShape(state.getValue(FACING));
    }

    @Override
    public VoxelShape getCollisionShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        // Collision covers only the main block. The outline and interaction shapes span all three
        // blocks.
        return getCollisionSegmentShape(state.getValue(FACING));
    }

    @Override
    public VoxelShape getInteractionShape(BlockState state, BlockGetter level, BlockPos pos) {
        return getModelShape(state.getValue(FACING));
    }

    @Override
    public VoxelShape getVisualShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return getModelShape(state.getValue(FACING));
    }

    @Override
    public VoxelShape getOcclusionShape(BlockState state) {
        // An empty occlusion shape means the block never hides the faces of neighbouring blocks,
        // which suits its shape that is not a full cube.
        return Shapes.empty();
    }

    @Override
    public void onPlace(BlockState state, Level level, BlockPos pos, BlockState oldState, boolean moving) {
        super.onPlace(state, level, pos, oldState, moving);
        // Skipped when only the state changes on the same block, such as ACTIVE toggling, so the
        // network is not recomputed for every state change.
        if (!level.isClientSide() && !state.is(oldState.getBlock())) {
            DalveVexSpeakerWireNetwork.markNetworkChanged(level, pos);
        }
    }

    @Override
    public void affectNeighborsAfterRemoval(BlockState state, ServerLevel level, BlockPos pos, boolean moving) {
        BlockState newState = level.getBlockState(pos);
        // Reads the block now at the position to tell a real removal from a state change of the
        // same block. Only a real removal tears down the parts and marks the network.
        if (!level.isClientSide() && !state.is(newState.getBlock())) {
            removeCollisionParts(level, pos, state);
            DalveVexSpeakerWireNetwork.markNetworkChanged(level, pos);
        }
        super.affectNeighborsAfterRemoval(state, level, pos, moving);
    }

    public static VoxelShape getModelShape(Direction facing) {
        // Any facing that is not EAST, SOUTH or WEST, including the vertical ones, falls back to
        // the north shape.
        return switch (facing) {
            case EAST -> EAST_SHAPE;
            case SOUTH -> SOUTH_SHAPE;
            case WEST -> WEST_SHAPE;
            default -> NORTH_SHAPE;
        };
    }

    public static VoxelShape getCollisionSegmentShape(Direction facing) {
        return switch (facing) {
            case EAST -> EAST_MAIN_COLLISION_SHAPE;
            case SOUTH -> SOUTH_MAIN_COLLISION_SHAPE;
            case WEST -> WEST_MAIN_COLLISION_SHAPE;
            default -> NORTH_MAIN_COLLISION_SHAPE;
        };
    }

    /**
     * The "right" side of a controller is the clockwise turn of its facing: facing north, right is
     * east.
     */
    public static Direction getRightDirection(Direction facing) {
        return facing.getClockWise();
    }

    /**
     * First moves lateralOffset blocks to the right (negative means left), then frontOffset blocks
     * along the facing.
     */
    public static BlockPos getPartPos(BlockPos mainPos, Direction facing, DjControllerPartBlock.Side side) {
        return mainPos
                .relative(getRightDirection(facing), side.lateralOffset())
                .relative(facing, side.frontOffset());
    }

    /**
     * The side port lies twice the wing's lateral offset from the main block, one block beyond the
     * wing itself. For example, a wing with offset 1 on a north-facing controller has its port two
     * blocks east.
     */
    public static BlockPos getSideWirePos(BlockPos mainPos, Direction facing, DjControllerPartBlock.Side side) {
        if (!side.isMainRowWing()) {
            throw new IllegalArgumentException("Only left/right main-row DJ parts expose side ports");
        }
        return mainPos.relative(getRightDirection(facing), side.lateralOffset() * 2);
    }

    /**
     * Bottom ports lie one block below the three blocks of the main row. Offset -1 on a
     * north-facing controller is one west and one down.
     */
    public static BlockPos getBottomWirePos(BlockPos mainPos, Direction facing, int lateralOffset) {
        if (lateralOffset < -1 || lateralOffset > 1) {
            throw new IllegalArgumentException("DJ bottom-port offset must be -1, 0, or 1");
        }
        return mainPos.relative(getRightDirection(facing), lateralOffset).below();
    }

    /**
     * Ordered left, centre, right along the controller's right direction.
     */
    public static List<BlockPos> getBottomConnectorPositions(BlockPos mainPos, Direction facing) {
        return List.of(
                getBottomWirePos(mainPos, facing, -1),
                getBottomWirePos(mainPos, facing, 0),
                getBottomWirePos(mainPos, facing, 1)
        );
    }

    @Nullable
    public static BlockPos findConnectedMain(LevelReader level, BlockPos wirePos, Direction direction) {
        BlockPos neighborPos = wirePos.relative(direction);
        BlockState neighborState = level.getBlockState(neighborPos);
        if (neighborState.getBlock() instanceof DjControllerBlock) {
            Direction facing = neighborState.getValue(FACING);
            return direction == Direction.UP && wirePos.equals(getBottomWirePos(neighborPos, facing, 0)) ? neighborPos : null;
        }
        if (!(neighborState.getBlock() instanceof DjControllerPartBlock)) {
            return null;
        }

        BlockPos mainPos = DjControllerPartBlock.getMainPos(neighborPos, neighborState);
        // A part whose main block is missing or does not match counts as unconnected, so wires
        // never attach to stray parts.
        if (!DjControllerPartBlock.isValidPart(level, neighborPos, neighborState, mainPos)) {
            return null;
        }

        Direction facing = neighborState.getValue(DjControllerPartBlock.FACING);
        DjControllerPartBlock.Side side = neighborState.getValue(DjControllerPartBlock.SIDE);
        // The wing's lateral offset picks the matching bottom port, which relies on wing offsets
        // being in -1..1; otherwise getBottomWirePos throws.
        if (side.isMainRowWing() && direction == Direction.UP && wirePos.equals(getBottomWirePos(mainPos, facing, side.lateralOffset()))) {
            return mainPos;
        }
        return side.isMainRowWing() && wirePos.equals(getSideWirePos(mainPos, facing, side)) ? mainPos : null;
    }

    public static void ensureCollisionParts(Level level, BlockPos mainPos, BlockState mainState) {
        // Repairs the parts of an existing controller on the server: it clears parts that are not
        // wings, then restores missing wings. It does nothing on the client or for a state that is
        // not a controller.
        if (level.isClientSide() || !(mainState.getBlock() instanceof DjControllerBlock)) {
            return;
        }

        Direction facing = mainState.getValue(FACING);
        removeObsoleteRearParts(level, mainPos, facing);

        for (DjControllerPartBlock.Side side : MAIN_ROW_WINGS) {
            BlockPos partPos = getPartPos(mainPos, facing, side);
            // Positions in chunks that are not loaded are skipped rather than touched. They can be
            // repaired on a later call.
            if (!level.hasChunkAt(partPos)) {
                continue;
            }

            BlockState existing = level.getBlockState(partPos);
            if (DjControllerPartBlock.isValidPart(level, partPos, existing, mainPos)) {
                continue;
            }
            // A wing is restored only into air or a replaceable block; any other block there is
            // left as it is, and that wing stays missing.
            if (existing.isAir() || existing.canBeReplaced()) {
                level.setBlock(partPos, createPartState(facing, side), Block.UPDATE_ALL);
            }
        }
    }

    public static List<DjControllerPartBlock.Side> getMainRowWings() {
        return MAIN_ROW_WINGS;
    }

    private static BlockState createPartState(Direction facing, DjControllerPartBlock.Side side) {
        return DalveVex.DJ_CONTROLLER_PART.defaultBlockState()
                .setValue(DjControllerPartBlock.FACING, facing)
                .setValue(DjControllerPartBlock.SIDE, side);
    }

    private static void removeCollisionParts(Level level, BlockPos mainPos, BlockState mainState) {
        Direction facing = mainState.getValue(FACING);

        // Walks every side, not just the wings, so any leftover parts that are not wings are also
        // removed with the main block.
        for (DjControllerPartBlock.Side side : DjControllerPartBlock.Side.values()) {
            BlockPos partPos = getPartPos(mainPos, facing, side);
            if (!level.hasChunkAt(partPos)) {
                continue;
            }
            BlockState partState = level.getBlockState(partPos);
            // Only parts that validate against this main position are removed, so parts belonging
            // to a neighbouring controller are kept.
            if (DjControllerPartBlock.isValidPart(level, partPos, partState, mainPos)) {
                level.removeBlock(partPos, false);
            }
        }
    }

    /**
     * Removes parts that are not wings but still validate against this controller. Wing parts are
     * never touched here.
     */
    private static void removeObsoleteRearParts(Level level, BlockPos mainPos, Direction facing) {
        for (DjControllerPartBlock.Side side : DjControllerPartBlock.Side.values()) {
            if (side.isMainRowWing()) {
                continue;
            }

            BlockPos partPos = getPartPos(mainPos, facing, side);
            if (!level.hasChunkAt(partPos)) {
                continue;
            }

            BlockState partState = level.getBlockState(partPos);
            if (DjControllerPartBlock.isValidPart(level, partPos, partState, mainPos)) {
                level.removeBlock(partPos, false);
            }
        }
    }

    /**
     * Copies are shifted by the step of the right direction and its negative. Facing north, right
     * is east (step x = 1), so the copies sit at x + 1 and x - 1.
     */
    private static VoxelShape assembleModelShape(Direction facing, VoxelShape segment) {
        Direction side = getRightDirection(facing);
        return Shapes.or(
                segment,
                segment.move(side.getStepX(), 0.0D, side.getStepZ()),
                segment.move(-side.getStepX(), 0.0D, -side.getStepZ())
        ).optimize();
    }
}
