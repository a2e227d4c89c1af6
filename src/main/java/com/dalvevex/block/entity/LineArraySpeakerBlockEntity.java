/*
 * Holds the LineArrayTransform for a line array cabinet and derives a collision shape from it and
 * the block's FACING, caching both a local and a world-positioned copy. The entity stays
 * registered in LineArrayCollisionIndex while it belongs to a level. Transform changes are pushed
 * to clients through the block-update packet. When no transform is stored, one is derived from the
 * block state's TILT.
 */
package com.dalvevex.block.entity;

import com.dalvevex.DalveVex;
import com.dalvevex.block.LineArraySpeakerBlock;
import com.dalvevex.linearray.LineArrayCollision;
import com.dalvevex.linearray.LineArrayCollisionIndex;
import com.dalvevex.linearray.LineArrayTransform;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.shapes.VoxelShape;

public final class LineArraySpeakerBlockEntity extends BlockEntity {
    /**
     * A random token that is regenerated every time the entity is constructed and is never saved.
     */
    private final UUID editorToken = UUID.randomUUID();
    private LineArrayTransform transform;
    /**
     * These act as cache keys: the collision shapes are rebuilt only when the transform or facing
     * differ from them.
     */
    private LineArrayTransform collisionTransform;
    private Direction collisionFacing;
    private VoxelShape localCollision;
    private VoxelShape worldCollision;

    public LineArraySpeakerBlockEntity(BlockPos pos, BlockState state) {
        super(DalveVex.LINE_ARRAY_SPEAKER_BLOCK_ENTITY, pos, state);
        this.transform = legacyTransform(state);
    }

    private static LineArrayTransform legacyTransform(BlockState state) {
        // Only the second component is set, to -TILT * 5. For example, TILT 3 gives -15.
        return new LineArrayTransform(0F, -state.getValue(LineArraySpeakerBlock.TILT) * 5F, 0F, 0F, 0F, 0F);
    }

    public UUID getEditorToken() { return editorToken; }

    public LineArrayTransform getTransform() { return transform; }

    public VoxelShape getLocalCollision() {
        Direction facing = getBlockState().getValue(LineArraySpeakerBlock.FACING);
        // collisionTransform starts null, so the first call always builds the shapes.
        if (!transform.equals(collisionTransform) || facing != collisionFacing) {
            localCollision = LineArrayCollision.shape(facing, transform);
            // The world shape is the local shape shifted by the block position. Both are replaced
            // together so they never disagree.
            worldCollision = localCollision.move(worldPosition.getX(), worldPosition.getY(), worldPosition.getZ());
            collisionTransform = transform;
            collisionFacing = facing;
        }
        return localCollision;
    }

    /**
     * Calls getLocalCollision first so the cached world shape matches the current transform and
     * facing.
     */
    public VoxelShape getWorldCollision() { getLocalCollision(); return worldCollision; }

    /**
     * Leaves the index before the level changes and re-registers afterwards.
     */
    @Override public void setLevel(Level next) { LineArrayCollisionIndex.remove(this); super.setLevel(next); LineArrayCollisionIndex.add(this); }
    @Override public void clearRemoved() { super.clearRemoved(); LineArrayCollisionIndex.add(this); }
    @Override public void setRemoved() { LineArrayCollisionIndex.remove(this); super.setRemoved(); }

    public void setTransform(LineArrayTransform next) {
        // An equal transform returns early, so no dirty mark or block update is sent.
        if (transform.equals(next)) return;
        transform = next; setChanged();
        // On the server, the block update ships getUpdatePacket, which carries the full save data,
        // to clients.
        if (level != null && !level.isClientSide())
            level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), Block.UPDATE_ALL);
    }

    @Override protected void saveAdditional(ValueOutput tag) {
        super.saveAdditional(tag);
        tag.store("CabinetTransform", CompoundTag.CODEC, transform.save());
    }

    @Override protected void loadAdditional(ValueInput tag) {
        super.loadAdditional(tag);
        // A missing CabinetTransform key falls back to the TILT-derived transform of the current
        // block state.
        transform = tag.read("CabinetTransform", CompoundTag.CODEC).map(LineArrayTransform::load).orElseGet(() -> legacyTransform(getBlockState()));
    }

    @Override public CompoundTag getUpdateTag(HolderLookup.Provider registries) { return saveWithoutMetadata(registries); }
    @Override public ClientboundBlockEntityDataPacket getUpdatePacket() { return ClientboundBlockEntityDataPacket.create(this); }
}
