/*
 * Invisible filler blocks that occupy the footprint cells around a DJ controller main block and
 * hand collision, clicks, breaking and pick-block over to it. Each part stores a FACING and a Side
 * whose lateral and front offsets let getMainPos find the main block, and isValidPart confirms the
 * link by asking DjControllerBlock.getPartPos to map back to the same cell. Only the main-row
 * wings LEFT and RIGHT have a shape and can survive, so front-row parts become air on their next
 * shape update. Breaking a wing destroys the main block through removeMain, on the server only.
 */
package com.dalvevex.block;

import com.dalvevex.DalveVex;

import java.util.List;

import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.util.StringRepresentable;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.ScheduledTickAccess;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.level.storage.loot.LootParams;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

public final class DjControllerPartBlock extends HorizontalDirectionalBlock {
    public static final EnumProperty<Direction> FACING = HorizontalDirectionalBlock.FACING;
    /**
     * Which footprint cell this part fills; with FACING it fully fixes where the main block sits.
     */
    public static final EnumProperty<Side> SIDE = EnumProperty.create("side", Side.class);
    public static final MapCodec<DjControllerPartBlock> CODEC = simpleCodec(DjControllerPartBlock::new);

    public DjControllerPartBlock(BlockBehaviour.Properties properties) {
        super(properties);
        this.registerDefaultState(this.stateDefinition.any().setValue(FACING, Direction.NORTH).setValue(SIDE, Side.LEFT));
    }

    @Override
    protected MapCodec<? extends HorizontalDirectionalBlock> codec() {
        return CODEC;
    }

    @Override
    public RenderShape getRenderShape(BlockState state) {
        // Nothing is drawn for a part, but getPartShape still gives wings a solid, clickable box.
        return RenderShape.INVISIBLE;
    }

    @Override
    public VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        // Outline, collision, interaction and visual shapes all come from getPartShape, so they
        // always agree.
        return getPartShape(state);
    }

    @Override
    public VoxelShape getCollisionShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return getPartShape(state);
    }

    @Override
    public VoxelShape getInteractionShape(BlockState state, BlockGetter level, BlockPos pos) {
        return getPartShape(state);
    }

    @Override
    public VoxelShape getVisualShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return getPartShape(state);
    }

    @Override
    public VoxelShape getOcclusionShape(BlockState state) {
        // An empty occlusion shape keeps this invisible block from hiding the faces of its
        // neighbours.
        return Shapes.empty();
    }

    @Override
    public boolean canSurvive(BlockState state, LevelReader level, BlockPos pos) {
        // Front-row parts never survive, so any shape update turns them into air.
        if (!state.getValue(SIDE).isMainRowWing()) {
            return false;
        }
        BlockPos mainPos = getMainPos(pos, state);
        // Keep the part while the main block's chunk is not loaded
        if (level instanceof Level actualLevel && !actualLevel.hasChunkAt(mainPos)) {
            return true;
        }
        // Survival needs a loaded main block with the same facing that maps back to this exact
        // cell.
        return isValidPart(level, pos, state, mainPos);
    }

    @Override
    public BlockState updateShape(BlockState state, LevelReader level, ScheduledTickAccess ticks,
            BlockPos pos, Direction direction, BlockPos neighborPos, BlockState neighborState, RandomSource random) {
        // Neighbour direction is ignored: any update re-runs the full link check, and a part whose
        // main block vanished, turned or no longer claims this cell becomes air.
        return canSurvive(state, level, pos) ? state : Blocks.AIR.defaultBlockState();
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player,
            BlockHitResult hit) {
        // Front-row parts take no clicks and let them pass.
        if (!state.getValue(SIDE).isMainRowWing()) {
            return InteractionResult.PASS;
        }
        BlockPos mainPos = getMainPos(pos, state);
        BlockState mainState = level.getBlockState(mainPos);
        // The click is replayed on the controller at its own position and state; with no
        // controller there, it passes.
        if (mainState.getBlock() instanceof DjControllerBlock controllerBlock) {
            return controllerBlock.useWithoutItem(mainState, level, mainPos, player, hit);
        }
        return InteractionResult.PASS;
    }

    @Override
    public ItemStack getCloneItemStack(LevelReader level, BlockPos pos, BlockState state, boolean includeData) {
        // Pick-block yields the main block's own item when a controller is present, else falls
        // back to DJ_CONTROLLER_ITEM.
        BlockState mainState = level.getBlockState(getMainPos(pos, state));
        return mainState.getBlock() instanceof DjControllerBlock
                ? new ItemStack(mainState.getBlock())
                : new ItemStack(DalveVex.DJ_CONTROLLER_ITEM);
    }

    @Override
    public List<ItemStack> getDrops(BlockState state, LootParams.Builder builder) {
        // Parts never drop items; the item comes from destroying the main block in removeMain.
        return List.of();
    }

    @Override
    public BlockState playerWillDestroy(Level level, BlockPos pos, BlockState state, Player player) {
        if (state.getValue(SIDE).isMainRowWing()) {
            // The main block drops its item for survival players but not in creative.
            removeMain(level, pos, state, !player.isCreative());
        }
        return super.playerWillDestroy(level, pos, state, player);
    }

    @Override
    public void affectNeighborsAfterRemoval(BlockState state, ServerLevel level, BlockPos pos, boolean moving) {
        BlockState newState = level.getBlockState(pos);
        // Only a real replacement by another block counts; a state change of this same block does
        // not. After playerWillDestroy has already destroyed the main block, isValidPart fails
        // here, so it is not destroyed or dropped twice.
        if (!state.is(newState.getBlock()) && state.getValue(SIDE).isMainRowWing()) {
            removeMain(level, pos, state, true);
        }
        super.affectNeighborsAfterRemoval(state, level, pos, moving);
    }

    @Override
    public BlockState rotate(BlockState state, Rotation rotation) {
        // Only FACING turns; SIDE is relative to facing, so it stays correct.
        return state.setValue(FACING, rotation.rotate(state.getValue(FACING)));
    }

    @Override
    public BlockState mirror(BlockState state, Mirror mirror) {
        Direction oldFacing = state.getValue(FACING);
        Direction newFacing = mirror.mirror(oldFacing);
        Side oldSide = state.getValue(SIDE);
        // Centre-column parts (lateral offset 0) only need their facing mirrored.
        if (oldSide.lateralOffset() == 0) {
            return state.setValue(FACING, newFacing);
        }

        // Mirror the lateral direction too, then re-express it relative to the new facing
        Direction oldLateralDirection = oldSide.lateralOffset() < 0
                ? oldFacing.getCounterClockWise()
                : oldFacing.getClockWise();
        Direction newLateralDirection = mirror.mirror(oldLateralDirection);
        // Example: facing NORTH, RIGHT (+1) lies EAST; under FRONT_BACK, NORTH stays NORTH and
        // EAST becomes WEST, which is not NORTH's clockwise side, so the offset becomes -1 and the
        // part becomes LEFT.
        int newLateralOffset = newLateralDirection == newFacing.getClockWise() ? 1 : -1;
        Side newSide = oldSide.withLateralOffset(newLateralOffset);
        return state.setValue(FACING, newFacing).setValue(SIDE, newSide);
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(FACING, SIDE);
    }

    public static BlockPos getMainPos(BlockPos partPos, BlockState partState) {
        Direction facing = partState.getValue(FACING);
        Side side = partState.getValue(SIDE);
        // Steps frontOffset blocks opposite the facing, then lateralOffset blocks against
        // getRightDirection; a LEFT part (-1, 0) thus moves one block toward the right to reach
        // the main block.
        return partPos.relative(facing.getOpposite(), side.frontOffset())
                .relative(DjControllerBlock.getRightDirection(facing), -side.lateralOffset());
    }

    /**
     * True only when the part's own offsets and the main block's getPartPos describe the same pair
     * of cells with the same facing.
     */
    public static boolean isValidPart(LevelReader level, BlockPos partPos, BlockState partState, BlockPos expectedMainPos) {
        if (!(partState.getBlock() instanceof DjControllerPartBlock)) {
            return false;
        }
        Direction facing = partState.getValue(FACING);
        Side side = partState.getValue(SIDE);
        BlockPos mainPos = getMainPos(partPos, partState);
        if (!mainPos.equals(expectedMainPos)) {
            return false;
        }
        // Unlike canSurvive, an unloaded main chunk counts as invalid here, so removeMain never
        // destroys a block in an unloaded chunk.
        if (level instanceof Level actualLevel && !actualLevel.hasChunkAt(mainPos)) {
            return false;
        }
        BlockState mainState = level.getBlockState(mainPos);
        return mainState.getBlock() instanceof DjControllerBlock
                && mainState.getValue(DjControllerBlock.FACING) == facing
                && DjControllerBlock.getPartPos(mainPos, facing, side).equals(partPos);
    }

    private static void removeMain(Level level, BlockPos partPos, BlockState partState, boolean dropBlock) {
        // The main block is only destroyed on the server.
        if (level.isClientSide()) {
            return;
        }
        BlockPos mainPos = getMainPos(partPos, partState);
        if (isValidPart(level, partPos, partState, mainPos)) {
            level.destroyBlock(mainPos, dropBlock);
        }
    }

    private static VoxelShape getPartShape(BlockState state) {
        // Wings get DjControllerBlock's collision segment for their facing; front-row parts are
        // empty, so they cannot be hit or collided with.
        return state.getValue(SIDE).isMainRowWing()
                ? DjControllerBlock.getCollisionSegmentShape(state.getValue(FACING))
                : Shapes.empty();
    }

    /**
     * lateralOffset is -1, 0 or +1 across the controller; frontOffset is 0 for the main row and 1
     * for the row in front.
     */
    public enum Side implements StringRepresentable {
        LEFT("left", -1, 0),
        RIGHT("right", 1, 0),
        FRONT_LEFT("front_left", -1, 1),
        FRONT_CENTER("front_center", 0, 1),
        FRONT_RIGHT("front_right", 1, 1);

        private final String serializedName;
        private final int lateralOffset;
        private final int frontOffset;

        Side(String serializedName, int lateralOffset, int frontOffset) {
            this.serializedName = serializedName;
            this.lateralOffset = lateralOffset;
            this.frontOffset = frontOffset;
        }

        public int lateralOffset() {
            return this.lateralOffset;
        }

        public int frontOffset() {
            return this.frontOffset;
        }

        public boolean isMainRowWing() {
            return this.frontOffset == 0;
        }

        /**
         * Keeps the row and swaps the lateral offset, e.g. FRONT_LEFT with +1 gives FRONT_RIGHT.
         * The main row has no centre entry, so (0, 0) throws; mirror only passes ±1, which exists
         * in both rows.
         */
        public Side withLateralOffset(int newLateralOffset) {
            for (Side value : values()) {
                if (value.frontOffset == this.frontOffset && value.lateralOffset == newLateralOffset) {
                    return value;
                }
            }
            throw new IllegalArgumentException("No DJ footprint part for offsets "
                    + newLateralOffset + ", " + this.frontOffset);
        }

        @Override
        public String getSerializedName() {
            return this.serializedName;
        }
    }
}
