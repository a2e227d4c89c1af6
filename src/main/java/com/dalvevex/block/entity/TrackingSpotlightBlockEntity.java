/*
 * Block entity for a spotlight that follows a player. On the server, each spotlight picks a target
 * UUID and name on its own slot in a 10-tick cycle, following its mode. It pushes that pick to
 * clients through the update tag only, and never saves it. On the client, each tick finds that
 * player, picks an aim point on the floor under them, and turns pan and tilt toward it by a capped
 * step. The previous values are kept so rendering can interpolate between ticks. A weak registry
 * of loaded spotlights lets speaker wire network changes re-sync each spotlight with its
 * controller speaker, or switch it off when that speaker is no longer on its network.
 */
package com.dalvevex.block.entity;

import com.dalvevex.DalveVex;
import com.dalvevex.block.TrackingSpotlightBlock;
import com.dalvevex.speaker.DalveVexSpeakerWireNetwork;
import com.dalvevex.spotlight.TrackingSpotlightMode;
import com.dalvevex.spotlight.TrackingSpotlightSettings;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.UUIDUtil;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.jetbrains.annotations.Nullable;

public class TrackingSpotlightBlockEntity extends BlockEntity {
   /**
    * Used both as the refresh period and as the modulus for the per-position stagger in
    * serverTick, so each spotlight re-picks its target once every 10 game ticks.
    */
   public static final int TARGET_REFRESH_INTERVAL_TICKS = 10;

   /**
    * The current target is kept unless another player is more than this many blocks closer.
    * Example: current at 9.0, rival at 7.5 gives 7.5 + 2 = 9.5 >= 9, so it is kept; a rival at 6.5
    * gives 8.5 < 9, so it switches.
    */
   private static final double TARGET_SWITCH_HYSTERESIS_BLOCKS = 2.0D;
   /**
    * Bounds both how far below the feet the floor scan goes and the largest feet-to-surface drop
    * it accepts.
    */
   private static final double MAX_CLIENT_FLOOR_ANCHOR_DROP = 4.0D;
   /**
    * Lifts the aim point just above the floor surface it found.
    */
   private static final double FLOOR_AIM_OFFSET = 0.025D;
   /**
    * Weak keys let the garbage collector drop entities that are no longer referenced elsewhere.
    * The synchronized wrapper only guards single calls, so iteration must hold the set's lock, as
    * collectLoadedSpotlights does.
    */
   private static final Set<TrackingSpotlightBlockEntity> LOADED_SPOTLIGHTS =
      Collections.synchronizedSet(Collections.newSetFromMap(new WeakHashMap<>()));

   /**
    * Replaced as a whole value (a new instance or withActive) and never changed in place, which
    * lets applySettings detect changes with equals.
    */
   private TrackingSpotlightSettings settings = TrackingSpotlightSettings.defaults();
   /**
    * Position of the speaker that last configured or linked this spotlight. handleNetworkChanged
    * looks it up among the speakers on the spotlight's wire network.
    */
   @Nullable
   private BlockPos syncControllerPos;
   /**
    * Server-chosen target. It is never written by saveAdditional, only added by getUpdateTag, so
    * clients learn it but it is recomputed after a reload.
    */
   @Nullable
   private UUID resolvedTargetUuid;
   private String resolvedTargetName = "";

   /**
    * False until the first client tick, which snaps pan and tilt to the home angles instead of
    * turning in from the field defaults.
    */
   private boolean clientRotationInitialized;
   private float previousClientPan;
   private float clientPan;
   private float previousClientTilt = 45F;
   private float clientTilt = 45F;
   /**
    * Cached so the client tick can skip scanning all players while this player stays valid. It is
    * revalidated every tick.
    */
   @Nullable
   private Player clientTargetPlayer;
   /**
    * Reused for every sampled block so the floor scan allocates nothing per tick.
    */
   private final BlockPos.MutableBlockPos clientFloorSamplePos = new BlockPos.MutableBlockPos();
   /**
    * Each current aim value has a previous copy from the last tick for partial-tick interpolation.
    * When the previous flag is false, the render getters use the current point alone.
    */
   private boolean previousClientAimValid;
   private boolean clientAimValid;
   private double previousClientAimX;
   private double previousClientAimY;
   private double previousClientAimZ;
   private double clientAimX;
   private double clientAimY;
   private double clientAimZ;
   @Nullable
   private UUID clientAimTargetUuid;

   /**
    * Seeds only the active flag from the block state's ACTIVE property, when present. Everything
    * else starts at the defaults until loadAdditional or applySettings replaces it.
    */
   public TrackingSpotlightBlockEntity(BlockPos pos, BlockState blockState) {
      super(DalveVex.TRACKING_SPOTLIGHT_BLOCK_ENTITY, pos, blockState);
      boolean active = blockState.hasProperty(TrackingSpotlightBlock.ACTIVE)
         && blockState.getValue(TrackingSpotlightBlock.ACTIVE);
      this.settings = TrackingSpotlightSettings.defaults().withActive(active);
   }

   /**
    * Inflated by 384 blocks on every side so the beam can still render while the block itself is
    * far outside the view.
    */
   public AABB getRenderBoundingBox() {
      return new AABB(this.worldPosition).inflate(384D);
   }

   /**
    * Registers the instance for the static lookups. Because it is a set, adding the same instance
    * again does not create a duplicate.
    */
   @Override
   public void setLevel(Level level) {
      super.setLevel(level);
      LOADED_SPOTLIGHTS.add(this);
   }

   /**
    * Unregisters the entity and drops the cached player and aim, so a removed spotlight holds no
    * player reference or stale beam.
    */
   @Override
   public void setRemoved() {
      LOADED_SPOTLIGHTS.remove(this);
      this.clientTargetPlayer = null;
      this.clientAimValid = false;
      this.previousClientAimValid = false;
      this.clientAimTargetUuid = null;
      super.setRemoved();
   }

   /**
    * Only settings and the controller link are persisted. The selected target UUID and name are
    * skipped when null or blank, and loadAdditional then falls back to null and an empty string.
    */
   @Override
   protected void saveAdditional(ValueOutput tag) {
      super.saveAdditional(tag);
      tag.putBoolean("Active", this.settings.active());
      tag.putBoolean("SyncWithSpeaker", this.settings.syncWithSpeaker());
      tag.putInt("TrackingMode", this.settings.mode());
      if (this.settings.selectedTargetUuid() != null) {
         tag.store("SelectedTargetUuid", UUIDUtil.CODEC, this.settings.selectedTargetUuid());
      }

      if (!this.settings.selectedTargetName().isBlank()) {
         tag.putString("SelectedTargetName", this.settings.selectedTargetName());
      }

      tag.putInt("TrackingRangeBlocks", this.settings.trackingRangeBlocks());
      tag.putInt("RotationSpeedPercent", this.settings.rotationSpeedPercent());
      tag.putInt("ColorRgb", this.settings.colorRgb());
      tag.putInt("BrightnessPercent", this.settings.brightnessPercent());
      tag.putInt("BeamSizePercent", this.settings.beamSizePercent());
      tag.putInt("BeamRangeBlocks", this.settings.beamRangeBlocks());
      tag.putInt("HomePanDegrees", this.settings.homePanDegrees());
      tag.putInt("HomeTiltDegrees", this.settings.homeTiltDegrees());

      if (this.syncControllerPos != null) {
         tag.putLong("SyncControllerPos", this.syncControllerPos.asLong());
      }
   }

   /**
    * Active and SyncWithSpeaker default to false when absent, while the other fields fall back to
    * defaults(). A missing controller position loads as null. The resolved target keys are only
    * present in update tags sent to clients.
    */
   @Override
   protected void loadAdditional(ValueInput tag) {
      super.loadAdditional(tag);
      TrackingSpotlightSettings defaults = TrackingSpotlightSettings.defaults();
      this.settings = new TrackingSpotlightSettings(
         tag.getBooleanOr("Active", false),
         tag.getBooleanOr("SyncWithSpeaker", false),
         tag.getIntOr("TrackingMode", defaults.mode()),
         tag.read("SelectedTargetUuid", UUIDUtil.CODEC).orElse(null),
         tag.getStringOr("SelectedTargetName", ""),
         tag.getIntOr("TrackingRangeBlocks", defaults.trackingRangeBlocks()),
         tag.getIntOr("RotationSpeedPercent", defaults.rotationSpeedPercent()),
         tag.getIntOr("ColorRgb", defaults.colorRgb()),
         tag.getIntOr("BrightnessPercent", defaults.brightnessPercent()),
         tag.getIntOr("BeamSizePercent", defaults.beamSizePercent()),
         tag.getIntOr("BeamRangeBlocks", defaults.beamRangeBlocks()),
         tag.getIntOr("HomePanDegrees", defaults.homePanDegrees()),
         tag.getIntOr("HomeTiltDegrees", defaults.homeTiltDegrees()));
      // An absent controller key leaves the spotlight unlinked, so handleNetworkChanged skips it.
      this.syncControllerPos = tag.getLong("SyncControllerPos").map(BlockPos::of).orElse(null);
      this.loadResolvedTarget(tag);
   }

   /**
    * Adds the transient resolved target on top of the saved data. When no target is set, the keys
    * are left out, and the client's loadResolvedTarget reads that as null and clears its target.
    */
   @Override
   public CompoundTag getUpdateTag(HolderLookup.Provider registries) {
      CompoundTag tag = this.saveWithoutMetadata(registries);
      if (this.resolvedTargetUuid != null) {
         tag.store("ResolvedTargetUuid", UUIDUtil.CODEC, this.resolvedTargetUuid);
         tag.putString("ResolvedTargetName", this.resolvedTargetName);
      }
      return tag;
   }

   @Override
   @Nullable
   public Packet<ClientGamePacketListener> getUpdatePacket() {
      return ClientboundBlockEntityDataPacket.create(this);
   }

   /**
    * Reading the target clears the cached player and aim only when the UUID actually changes, so
    * repeated update packets for the same player keep interpolation smooth.
    */
   private void loadResolvedTarget(ValueInput tag) {
      UUID previousTarget = this.resolvedTargetUuid;
      this.resolvedTargetUuid = tag.read("ResolvedTargetUuid", UUIDUtil.CODEC).orElse(null);
      this.resolvedTargetName = TrackingSpotlightSettings.sanitizeTargetName(
         tag.getStringOr("ResolvedTargetName", ""));
      if (!Objects.equals(previousTarget, this.resolvedTargetUuid)) {
         this.clientTargetPlayer = null;
         this.clientAimValid = false;
         this.previousClientAimValid = false;
         this.clientAimTargetUuid = null;
      }
   }

   /**
    * Stagger example: if pos.asLong() mod 10 is 4, this spotlight refreshes at game times 4, 14,
    * 24 and so on, while spotlights at other positions take other slots.
    */
   public static void serverTick(Level level, BlockPos pos, BlockState state, TrackingSpotlightBlockEntity spotlight) {
      if (level instanceof ServerLevel serverLevel) {
         // Spread target refreshes of different spotlights across ticks
         long stagger = Math.floorMod(pos.asLong(), TARGET_REFRESH_INTERVAL_TICKS);
         if (Math.floorMod(level.getGameTime(), TARGET_REFRESH_INTERVAL_TICKS) == stagger) {
            spotlight.refreshServerTarget(serverLevel);
         }
      }
   }

   /**
    * Returns early unless the level is client side, so the rotation code never runs on the server.
    */
   public static void clientTick(Level level, BlockPos pos, BlockState state, TrackingSpotlightBlockEntity spotlight) {
      if (!level.isClientSide()) {
         return;
      }

      spotlight.updateClientRotation(level, state);
   }

   /**
    * An inactive spotlight, or a mode other than selected or nearest player, resolves to no
    * target. setResolvedTarget only notifies clients when the result differs.
    */
   private void refreshServerTarget(ServerLevel level) {
      UUID nextTargetUuid = null;
      String nextTargetName = "";
      TrackingSpotlightMode mode = TrackingSpotlightMode.byId(this.settings.mode());

      if (this.settings.active() && mode == TrackingSpotlightMode.SELECTED_PLAYER) {
         ServerPlayer selected = this.getValidSelectedPlayer(level);
         if (selected != null) {
            nextTargetUuid = selected.getUUID();
            nextTargetName = selected.getGameProfile().name();
         }
      } else if (this.settings.active() && mode == TrackingSpotlightMode.NEAREST_PLAYER) {
         ServerPlayer nearest = this.chooseNearestPlayer(level);
         if (nearest != null) {
            nextTargetUuid = nearest.getUUID();
            nextTargetName = nearest.getGameProfile().name();
         }
      }

      this.setResolvedTarget(nextTargetUuid, nextTargetName);
   }

   /**
    * Looks up the selected player server-wide by UUID, then requires that player to be in this
    * level, alive, not a spectator and within tracking range.
    */
   @Nullable
   private ServerPlayer getValidSelectedPlayer(ServerLevel level) {
      UUID selectedUuid = this.settings.selectedTargetUuid();
      if (selectedUuid == null) {
         return null;
      }

      ServerPlayer player = level.getServer().getPlayerList().getPlayer(selectedUuid);
      return this.isValidServerTarget(level, player) ? player : null;
   }

   /**
    * A single pass records both the nearest valid player and the current target's own distance, so
    * the hysteresis check needs no second lookup. The range is squared in double arithmetic, so a
    * large block count cannot overflow int.
    */
   @Nullable
   private ServerPlayer chooseNearestPlayer(ServerLevel level) {
      double rangeSqr = (double)this.settings.trackingRangeBlocks() * this.settings.trackingRangeBlocks();
      ServerPlayer nearest = null;
      double nearestDistanceSqr = Double.MAX_VALUE;
      ServerPlayer current = null;
      double currentDistanceSqr = Double.MAX_VALUE;

      for (ServerPlayer player : level.players()) {
         if (!this.isValidServerTarget(level, player)) {
            continue;
         }

         double distanceSqr = player.distanceToSqr(
            this.worldPosition.getX() + 0.5D,
            this.worldPosition.getY() + 0.5D,
            this.worldPosition.getZ() + 0.5D);
         if (distanceSqr > rangeSqr) {
            continue;
         }

         // The current target is only found if it is still valid and in range this pass. Otherwise
         // current stays null and the plain nearest player wins.
         if (player.getUUID().equals(this.resolvedTargetUuid)) {
            current = player;
            currentDistanceSqr = distanceSqr;
         }

         if (distanceSqr < nearestDistanceSqr) {
            nearest = player;
            nearestDistanceSqr = distanceSqr;
         }
      }

      // Keep the current target unless another player is clearly closer
      if (current != null && nearest != null && nearest != current) {
         // Compares real distances rather than squared ones, so the 2-block margin means the same
         // at any range.
         double nearestDistance = Math.sqrt(nearestDistanceSqr);
         double currentDistance = Math.sqrt(currentDistanceSqr);
         if (nearestDistance + TARGET_SWITCH_HYSTERESIS_BLOCKS >= currentDistance) {
            return current;
         }
      }

      return nearest;
   }

   /**
    * Distance is measured from the block centre and compared squared, which avoids a square root.
    */
   private boolean isValidServerTarget(ServerLevel level, @Nullable ServerPlayer player) {
      if (player == null || player.level() != level || !player.isAlive() || player.isSpectator()) {
         return false;
      }

      double range = this.settings.trackingRangeBlocks();
      return player.distanceToSqr(
         this.worldPosition.getX() + 0.5D,
         this.worldPosition.getY() + 0.5D,
         this.worldPosition.getZ() + 0.5D) <= range * range;
   }

   /**
    * Compares the sanitized name as well as the UUID, so a refresh that picks the same player
    * sends nothing. The target is not saved, so only a client update is sent and the chunk is not
    * marked dirty.
    */
   private void setResolvedTarget(@Nullable UUID uuid, String name) {
      String normalizedName = TrackingSpotlightSettings.sanitizeTargetName(name);
      if (Objects.equals(this.resolvedTargetUuid, uuid) && this.resolvedTargetName.equals(normalizedName)) {
         return;
      }

      this.resolvedTargetUuid = uuid;
      this.resolvedTargetName = normalizedName;
      this.syncTransientTarget();
   }

   /**
    * Current values are copied into the previous fields first, so the render getters always
    * interpolate from the last tick's result. The aim stays invalid unless a target is tracked
    * this tick.
    */
   private void updateClientRotation(Level level, BlockState state) {
      this.previousClientPan = this.clientPan;
      this.previousClientTilt = this.clientTilt;
      this.previousClientAimValid = this.clientAimValid;
      this.previousClientAimX = this.clientAimX;
      this.previousClientAimY = this.clientAimY;
      this.previousClientAimZ = this.clientAimZ;
      this.clientAimValid = false;

      float targetPan = this.settings.homePanDegrees();
      float targetTilt = this.settings.homeTiltDegrees();
      TrackingSpotlightMode mode = TrackingSpotlightMode.byId(this.settings.mode());
      this.clientTargetPlayer = this.resolveClientTarget(level);

      if (this.settings.active() && mode != TrackingSpotlightMode.FIXED && this.clientTargetPlayer != null) {
         double sourceX = this.worldPosition.getX() + 0.5D;
         // The beam source sits at the block centre horizontally, just below mid-height.
         double sourceY = this.worldPosition.getY() + 0.49D;
         double sourceZ = this.worldPosition.getZ() + 0.5D;
         this.updateClientAim(level, this.clientTargetPlayer);
         double deltaX = this.clientAimX - sourceX;
         double deltaY = this.clientAimY - sourceY;
         double deltaZ = this.clientAimZ - sourceZ;
         double horizontal = Math.sqrt(deltaX * deltaX + deltaZ * deltaZ);
         // Uses the game's yaw convention: a target straight along +Z gives yaw 0. Pan is that yaw
         // relative to the FACING rotation, so a block whose FACING rotation is 180 aims at that
         // target with pan wrapDegrees(0 - 180) = -180.
         float worldYaw = (float)Math.toDegrees(Math.atan2(-deltaX, deltaZ));
         float homeYaw = state.hasProperty(TrackingSpotlightBlock.FACING)
            ? state.getValue(TrackingSpotlightBlock.FACING).toYRot()
            : 180F;
         targetPan = Mth.wrapDegrees(worldYaw - homeYaw);
         // Positive tilt points down. Example: a target 5 blocks below and 5 blocks away
         // horizontally gives atan2(5, 5) = 45 degrees, and the result is clamped to the range -15
         // to 90.
         targetTilt = Mth.clamp((float)Math.toDegrees(Math.atan2(-deltaY, horizontal)), -15F, 90F);
      } else {
         this.clientAimTargetUuid = null;
      }

      // Setting the previous angles too means the first rendered frame does not interpolate from
      // zero.
      if (!this.clientRotationInitialized) {
         this.clientPan = this.settings.homePanDegrees();
         this.clientTilt = this.settings.homeTiltDegrees();
         this.previousClientPan = this.clientPan;
         this.previousClientTilt = this.clientTilt;
         this.clientRotationInitialized = true;
      }

      // The per-tick turn limit grows linearly with speed. At 0 percent it turns 0.25 degrees a
      // tick, and at 100 percent it turns 0.25 + 5.5 = 5.75 degrees.
      float maxStep = 0.25F + this.settings.rotationSpeedPercent() * 0.055F;
      this.clientPan = moveAngleTowards(this.clientPan, targetPan, maxStep);
      this.clientTilt = moveTowards(this.clientTilt, targetTilt, maxStep);
   }

   /**
    * Passengers skip the floor search and use feet height. The aim also falls back to feet + 0.08
    * when no floor is found or a sampled chunk is not loaded.
    */
   private void updateClientAim(Level level, Player target) {
      UUID targetUuid = target.getUUID();
      if (!Objects.equals(this.clientAimTargetUuid, targetUuid)) {
         this.previousClientAimValid = false;
      }

      this.clientAimTargetUuid = targetUuid;
      this.clientAimX = target.getX();
      this.clientAimZ = target.getZ();
      double feetY = target.getY();
      double floorSurfaceY = target.isPassenger() ? Double.NaN : this.findNearbyFloorSurface(level, this.clientAimX, feetY, this.clientAimZ);
      this.clientAimY = Double.isFinite(floorSurfaceY)
         ? floorSurfaceY + FLOOR_AIM_OFFSET
         : feetY + 0.08D;
      this.clientAimValid = true;
   }

   /**
    * Scans downward from the block at feet + 0.25 to the block at feet - 4 for the first solid
    * collision top within -0.35 to 4 of the feet. Example: with feet at 64.0 and a full block at y
    * 63, the top is 64.0 with drop 0, so it returns 64.0 and the aim becomes 64.025. A block at y
    * 64 whose top reached 64.5 would give drop -0.5, so it is skipped and the scan continues down.
    */
   private double findNearbyFloorSurface(Level level, double targetX, double feetY, double targetZ) {
      int blockX = Mth.floor(targetX);
      int blockZ = Mth.floor(targetZ);
      int startY = Mth.floor(feetY + 0.25D);
      int minimumY = Mth.floor(feetY - MAX_CLIENT_FLOOR_ANCHOR_DROP);

      for (int blockY = startY; blockY >= minimumY; blockY--) {
         this.clientFloorSamplePos.set(blockX, blockY, blockZ);
         // Gives up as soon as it reaches an unloaded chunk rather than reading block states
         // there.
         if (!level.hasChunkAt(this.clientFloorSamplePos)) {
            return Double.NaN;
         }

         VoxelShape collisionShape = level.getBlockState(this.clientFloorSamplePos)
            .getCollisionShape(level, this.clientFloorSamplePos);
         if (collisionShape.isEmpty()) {
            continue;
         }

         double surfaceY = blockY + collisionShape.max(Direction.Axis.Y);
         double drop = feetY - surfaceY;
         if (drop >= -0.35D && drop <= MAX_CLIENT_FLOOR_ANCHOR_DROP) {
            return surfaceY;
         }
      }

      return Double.NaN;
   }

   /**
    * Reuses the cached player while it is still valid and only scans the level's players by UUID
    * when that check fails.
    */
   @Nullable
   private Player resolveClientTarget(Level level) {
      if (this.resolvedTargetUuid == null) {
         return null;
      }

      if (this.isValidClientTarget(level, this.clientTargetPlayer)) {
         return this.clientTargetPlayer;
      }

      for (Player player : level.players()) {
         if (this.resolvedTargetUuid.equals(player.getUUID()) && this.isValidClientTarget(level, player)) {
            return player;
         }
      }

      return null;
   }

   /**
    * The UUID check rejects a cached player left over from a previous target after the server
    * switches targets.
    */
   private boolean isValidClientTarget(Level level, @Nullable Player player) {
      if (player == null || player.level() != level || !player.isAlive() || player.isSpectator()) {
         return false;
      }

      if (!player.getUUID().equals(this.resolvedTargetUuid)) {
         return false;
      }

      double range = this.settings.trackingRangeBlocks();
      return player.distanceToSqr(
         this.worldPosition.getX() + 0.5D,
         this.worldPosition.getY() + 0.5D,
         this.worldPosition.getZ() + 0.5D) <= range * range;
   }

   /**
    * Wrapping the difference makes the turn take the shorter way round. Example: from 170 toward
    * -170, wrapDegrees(-340) = 20, so a 5-degree step gives 175, not 165. The stored pan may leave
    * the -180 to 180 range, which getRenderPan handles by wrapping the difference.
    */
   private static float moveAngleTowards(float current, float target, float maxStep) {
      return current + Mth.clamp(Mth.wrapDegrees(target - current), -maxStep, maxStep);
   }

   /**
    * Tilt is bounded to -15 to 90, so a plain linear step is enough and no wrapping is needed.
    */
   private static float moveTowards(float current, float target, float maxStep) {
      return current + Mth.clamp(target - current, -maxStep, maxStep);
   }

   public TrackingSpotlightSettings getSettings() {
      return this.settings;
   }

   @Nullable
   public UUID getResolvedTargetUuid() {
      return this.resolvedTargetUuid;
   }

   public String getResolvedTargetName() {
      return this.resolvedTargetName;
   }

   @Nullable
   public BlockPos getSyncControllerPos() {
      return this.syncControllerPos;
   }

   @Nullable
   public Player getClientTargetPlayer() {
      return this.clientTargetPlayer;
   }

   /**
    * Wrapping the difference keeps interpolation across the ±180 seam from spinning the long way
    * round.
    */
   public float getRenderPan(float partialTick) {
      return this.previousClientPan + Mth.wrapDegrees(this.clientPan - this.previousClientPan) * partialTick;
   }

   public float getRenderTilt(float partialTick) {
      return Mth.lerp(partialTick, this.previousClientTilt, this.clientTilt);
   }

   public boolean hasClientTrackingAim() {
      return this.clientAimValid;
   }

   /**
    * Without a valid previous aim, such as on a new target or the first tick, the current point is
    * returned so the beam does not slide from a stale position.
    */
   public double getRenderAimX(float partialTick) {
      return this.previousClientAimValid ? Mth.lerp(partialTick, this.previousClientAimX, this.clientAimX) : this.clientAimX;
   }

   public double getRenderAimY(float partialTick) {
      return this.previousClientAimValid ? Mth.lerp(partialTick, this.previousClientAimY, this.clientAimY) : this.clientAimY;
   }

   public double getRenderAimZ(float partialTick) {
      return this.previousClientAimValid ? Mth.lerp(partialTick, this.previousClientAimZ, this.clientAimZ) : this.clientAimZ;
   }

   /**
    * With speaker sync enabled, the speaker's state replaces the requested active flag. A change
    * is detected by comparing settings with equals and the controller position. The block state is
    * updated regardless, but updateActiveBlockState does nothing when the property already
    * matches.
    */
   public void applySettings(TrackingSpotlightSettings requested, BlockPos controllerPos, boolean speakerActive) {
      TrackingSpotlightSettings applied = requested.syncWithSpeaker() ? requested.withActive(speakerActive) : requested;
      BlockPos normalizedController = controllerPos.immutable();
      boolean changed = !this.settings.equals(applied)
         || !normalizedController.equals(this.syncControllerPos);

      this.settings = applied;
      this.syncControllerPos = normalizedController;
      this.updateActiveBlockState(applied.active());

      // Fixed mode clears the resolved target directly, since the server tick would otherwise keep
      // the old target until its next refresh.
      if (TrackingSpotlightMode.byId(applied.mode()) == TrackingSpotlightMode.FIXED) {
         this.resolvedTargetUuid = null;
         this.resolvedTargetName = "";
      }

      if (changed) {
         this.syncState();
      }
   }

   /**
    * Always adopts the new controller position. The spotlight takes the speaker's on or off state
    * only when it is synced and currently differs.
    */
   public void refreshSpeakerConnection(BlockPos controllerPos, boolean speakerActive) {
      BlockPos normalizedController = controllerPos.immutable();
      boolean changed = !normalizedController.equals(this.syncControllerPos);
      this.syncControllerPos = normalizedController;

      if (this.settings.syncWithSpeaker() && this.settings.active() != speakerActive) {
         this.settings = this.settings.withActive(speakerActive);
         this.updateActiveBlockState(speakerActive);
         changed = true;
      }

      if (changed) {
         this.syncState();
      }
   }

   /**
    * Ignores calls from any speaker other than the linked controller, and calls that would not
    * change the active state.
    */
   public void applySpeakerSync(BlockPos controllerPos, boolean speakerActive) {
      if (!this.settings.syncWithSpeaker() || this.syncControllerPos == null
         || !this.syncControllerPos.equals(controllerPos)) {
         return;
      }

      if (this.settings.active() == speakerActive) {
         return;
      }

      this.settings = this.settings.withActive(speakerActive);
      this.updateActiveBlockState(speakerActive);
      this.syncState();
   }

   /**
    * Only synced spotlights that are on get switched off. syncControllerPos is kept, so a later
    * handleNetworkChanged that finds that speaker on the network again applies its state once
    * more.
    */
   public void turnOffAfterLinkLost() {
      if (!this.settings.syncWithSpeaker() || !this.settings.active()) {
         return;
      }

      this.settings = this.settings.withActive(false);
      this.updateActiveBlockState(false);
      this.syncState();
   }

   /**
    * Server only. setBlock is only called when the ACTIVE property differs, which avoids redundant
    * block updates.
    */
   private void updateActiveBlockState(boolean active) {
      if (this.level == null || this.level.isClientSide()) {
         return;
      }

      BlockState state = this.getBlockState();
      if (state.hasProperty(TrackingSpotlightBlock.ACTIVE)
         && state.getValue(TrackingSpotlightBlock.ACTIVE) != active) {
         this.level.setBlock(this.worldPosition, state.setValue(TrackingSpotlightBlock.ACTIVE, active), Block.UPDATE_ALL);
      }
   }

   /**
    * setChanged marks the data for saving, and sendBlockUpdated makes the level resend this
    * entity's update packet to clients.
    */
   private void syncState() {
      this.setChanged();
      if (this.level != null) {
         this.level.sendBlockUpdated(this.worldPosition, this.getBlockState(), this.getBlockState(), Block.UPDATE_ALL);
      }
   }

   /**
    * Notifies clients only, without setChanged, because the resolved target is never saved.
    */
   private void syncTransientTarget() {
      if (this.level != null) {
         this.level.sendBlockUpdated(this.worldPosition, this.getBlockState(), this.getBlockState(), Block.UPDATE_CLIENTS);
      }
   }

   /**
    * Returns a copy, so callers can iterate it without holding the registry lock.
    */
   public static List<TrackingSpotlightBlockEntity> getLoadedSpotlights(@Nullable Level level) {
      List<TrackingSpotlightBlockEntity> spotlights = new ArrayList<>();
      collectLoadedSpotlights(level, spotlights);
      return spotlights;
   }

   /**
    * Skips removed entities and those in other levels. A null level matches only spotlights whose
    * level is also null.
    */
   public static void collectLoadedSpotlights(@Nullable Level level, List<TrackingSpotlightBlockEntity> destination) {
      synchronized (LOADED_SPOTLIGHTS) {
         for (TrackingSpotlightBlockEntity spotlight : LOADED_SPOTLIGHTS) {
            if (spotlight != null && !spotlight.isRemoved() && spotlight.getLevel() == level) {
               destination.add(spotlight);
            }
         }
      }
   }

   /**
    * Collects synced, linked spotlights keyed by position. Each speaker network is then walked
    * once, and spotlights whose controller is on their network are matched to it. Whatever is left
    * in pending has lost its controller.
    */
   public static void handleNetworkChanged(Level level) {
      if (level == null || level.isClientSide()) {
         return;
      }

      Map<BlockPos, TrackingSpotlightBlockEntity> pending = new HashMap<>();
      for (TrackingSpotlightBlockEntity spotlight : getLoadedSpotlights(level)) {
         if (spotlight.settings.syncWithSpeaker() && spotlight.syncControllerPos != null) {
            pending.put(spotlight.getBlockPos().immutable(), spotlight);
         }
      }

      if (pending.isEmpty()) {
         return;
      }

      Set<BlockPos> processedSpeakers = new HashSet<>();
      for (DalveVexSpeakerBlockEntity speaker : DalveVexSpeakerBlockEntity.getLoadedSpeakers(level)) {
         // Every speaker on a walked network is marked processed below, so each network is
         // traversed once, not once per speaker on it.
         if (!processedSpeakers.add(speaker.getBlockPos().immutable())) {
            continue;
         }

         DalveVexSpeakerWireNetwork.ConnectedNetworkSnapshot network =
            DalveVexSpeakerWireNetwork.findConnectedNetwork(speaker);
         Map<BlockPos, DalveVexSpeakerBlockEntity> networkSpeakers = new HashMap<>();
         for (DalveVexSpeakerBlockEntity connectedSpeaker : network.speakers()) {
            processedSpeakers.add(connectedSpeaker.getBlockPos().immutable());
            networkSpeakers.put(connectedSpeaker.getBlockPos().immutable(), connectedSpeaker);
         }

         for (TrackingSpotlightBlockEntity connected : network.trackingSpotlights()) {
            // BlockPos compares by coordinates, so the lookup works whether the key passed is
            // mutable or not.
            TrackingSpotlightBlockEntity pendingSpotlight = pending.get(connected.getBlockPos());
            if (pendingSpotlight == null) {
               continue;
            }

            // The controller counts only if it is on the same network as the spotlight, and a
            // matched spotlight is removed so it escapes the switch-off step.
            DalveVexSpeakerBlockEntity controller = networkSpeakers.get(pendingSpotlight.syncControllerPos);
            if (controller != null) {
               pendingSpotlight.applySpeakerSync(controller.getBlockPos(), controller.isActive());
               pending.remove(connected.getBlockPos());
            }
         }
      }

      // Spotlights whose controller speaker is no longer on their network
      for (TrackingSpotlightBlockEntity disconnected : pending.values()) {
         disconnected.turnOffAfterLinkLost();
      }
   }
}
