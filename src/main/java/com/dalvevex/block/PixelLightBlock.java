/*
 * A pixel light block that carries a PixelLightBlockEntity and renders as a normal model. Its
 * placement and removal hooks tell PixelLightNetworkManager that the light network's layout
 * changed at this position, and removal also clears the PIXEL_LIGHT device record in
 * DalveVexDeviceData.
 */
package com.dalvevex.block;

import com.dalvevex.DalveVex;
import com.dalvevex.block.entity.PixelLightBlockEntity;
import com.dalvevex.device.DalveVexDeviceData;
import com.dalvevex.device.DalveVexDeviceId;
import com.dalvevex.pixel.PixelLightNetworkManager;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.Nullable;

public class PixelLightBlock extends Block implements EntityBlock {
    public PixelLightBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    @Nullable
    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new PixelLightBlockEntity(pos, state);
    }

    @Override
    public RenderShape getRenderShape(BlockState state) {
        return RenderShape.MODEL;
    }

    @Override
    public ItemStack getCloneItemStack(LevelReader level, BlockPos pos, BlockState state, boolean includeData) {
        return new ItemStack(this);
    }

    @Override
    public void onPlace(BlockState state, Level level, BlockPos pos, BlockState oldState, boolean isMoving) {
        super.onPlace(state, level, pos, oldState, isMoving);
        // Only a new block counts as a layout change; a state change of an existing pixel light
        // does not. There is no client check here, so this also runs on the client.
        if (!state.is(oldState.getBlock())) {
            PixelLightNetworkManager.markTopologyChanged(level, pos);
        }
    }

    @Override
    public void affectNeighborsAfterRemoval(
            BlockState state,
            ServerLevel level,
            BlockPos pos,
            boolean isMoving
    ) {
        BlockState newState = level.getBlockState(pos);
        // The block now at pos is compared with the old one, so the network and device data are
        // updated only when a different block replaced this one.
        if (!state.is(newState.getBlock())) {
            PixelLightNetworkManager.markTopologyChanged(level, pos);
            DalveVexDeviceData.onBlockRemoved(level, DalveVexDeviceId.Kind.PIXEL_LIGHT, pos);
        }
        super.affectNeighborsAfterRemoval(state, level, pos, isMoving);
    }

    /**
     * Matches only the registered DalveVex.PIXEL_LIGHT block, not any other block built from this
     * class.
     */
    public static boolean isPixelLight(BlockState state) {
        return state.is(DalveVex.PIXEL_LIGHT);
    }
}
