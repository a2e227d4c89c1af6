/*
 * Stores per-pixel-light settings and an optional controlling speaker position, and keeps a weak,
 * synchronized registry of loaded instances. Static helpers apply settings to the whole connected
 * pixel component found through PixelLightNetworkManager. Settings reach disk only after something
 * has stored them; until then, defaults apply. handleNetworkChanged re-checks speaker-synced
 * components after wiring changes. It walks each speaker network once and matches each component's
 * active flag to its controlling speaker on that network. Components left unmatched are switched
 * off.
 */
package com.dalvevex.block.entity;

import com.dalvevex.DalveVex;
import com.dalvevex.pixel.PixelLightNetworkManager;
import com.dalvevex.pixel.PixelLightSettings;
import com.dalvevex.speaker.DalveVexSpeakerWireNetwork;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

import org.jetbrains.annotations.Nullable;

public class PixelLightBlockEntity extends BlockEntity {
    /**
     * Weak keys let unloaded entities be collected. The set is wrapped for synchronization, and
     * iteration must hold its lock, as getLoadedPixels does.
     */
    private static final Set<PixelLightBlockEntity> LOADED_PIXELS = Collections.synchronizedSet(Collections.newSetFromMap(new WeakHashMap<>()));

    private PixelLightSettings settings = PixelLightSettings.defaults();
    /**
     * Stays false until storeGroupState succeeds or a save with HasPixelSettings loads. It decides
     * whether saveAdditional writes any settings.
     */
    private boolean hasStoredSettings;
    /**
     * Position of the speaker controlling this light's sync, or null when none is recorded.
     */
    @Nullable
    private BlockPos syncControllerPos;

    public PixelLightBlockEntity(BlockPos pos, BlockState state) {
        super(DalveVex.PIXEL_LIGHT_BLOCK_ENTITY, pos, state);
    }

    @Override
    public void setLevel(Level level) {
        super.setLevel(level);
        // Set semantics mean repeated setLevel calls do not add duplicates.
        LOADED_PIXELS.add(this);
        // Topology is marked on load only on the client, while setRemoved marks it on both sides.
        if (this.level != null && this.level.isClientSide()) {
            PixelLightNetworkManager.markChunkTopologyChanged(this.level, worldPosition);
        }
    }

    @Override
    public void setRemoved() {
        if (level != null) {
            PixelLightNetworkManager.markChunkTopologyChanged(level, worldPosition);
        }
        LOADED_PIXELS.remove(this);
        super.setRemoved();
    }

    @Override
    protected void saveAdditional(ValueOutput tag) {
        super.saveAdditional(tag);
        // Writing nothing here means a later load sees no HasPixelSettings flag and resets to
        // defaults.
        if (!hasStoredSettings) {
            return;
        }
        tag.putBoolean("HasPixelSettings", true);
        tag.putBoolean("Active", settings.active());
        tag.putBoolean("SyncWithSpeaker", settings.syncWithSpeaker());
        tag.putInt("Mode", settings.mode());
        tag.putInt("MainColorRgb", settings.mainColorRgb());
        tag.putInt("SecondaryColorRgb", settings.secondaryColorRgb());
        tag.putInt("SpeedPercent", settings.speedPercent());
        tag.putInt("BrightnessPercent", settings.brightnessPercent());
        tag.putBoolean("Reverse", settings.reverse());
        tag.putInt("TailLength", settings.tailLength());
        if (syncControllerPos != null) {
            tag.putLong("SyncControllerPos", syncControllerPos.asLong());
        }
    }

    @Override
    protected void loadAdditional(ValueInput tag) {
        super.loadAdditional(tag);
        // A missing flag resets both the settings and the controller, so no stale controller
        // survives a reload.
        hasStoredSettings = tag.getBooleanOr("HasPixelSettings", false);
        if (!hasStoredSettings) {
            settings = PixelLightSettings.defaults();
            syncControllerPos = null;
            return;
        }
        PixelLightSettings defaults = PixelLightSettings.defaults();
        // Each missing key falls back independently: booleans to false, numbers to
        // PixelLightSettings.defaults().
        settings = new PixelLightSettings(
                tag.getBooleanOr("Active", false),
                tag.getBooleanOr("SyncWithSpeaker", false),
                tag.getIntOr("Mode", defaults.mode()),
                tag.getIntOr("MainColorRgb", defaults.mainColorRgb()),
                tag.getIntOr("SecondaryColorRgb", defaults.secondaryColorRgb()),
                tag.getIntOr("SpeedPercent", defaults.speedPercent()),
                tag.getIntOr("BrightnessPercent", defaults.brightnessPercent()),
                tag.getBooleanOr("Reverse", false),
                tag.getIntOr("TailLength", defaults.tailLength())
        );
        syncControllerPos = tag.getLong("SyncControllerPos").map(BlockPos::of).orElse(null);
    }

    @Override
    public CompoundTag getUpdateTag(HolderLookup.Provider registries) {
        return saveWithoutMetadata(registries);
    }

    @Nullable
    @Override
    public Packet<ClientGamePacketListener> getUpdatePacket() {
        return ClientboundBlockEntityDataPacket.create(this);
    }

    public PixelLightSettings getSettings() {
        return settings;
    }

    public boolean hasStoredSettings() {
        return hasStoredSettings;
    }

    @Nullable
    public BlockPos getSyncControllerPos() {
        return syncControllerPos;
    }

    public boolean storeGroupState(PixelLightSettings settings, @Nullable BlockPos controllerPos) {
        // A fresh instance is built from the caller's fields, and that instance is what is
        // compared and stored.
        PixelLightSettings normalized = new PixelLightSettings(
                settings.active(),
                settings.syncWithSpeaker(),
                settings.mode(),
                settings.mainColorRgb(),
                settings.secondaryColorRgb(),
                settings.speedPercent(),
                settings.brightnessPercent(),
                settings.reverse(),
                settings.tailLength()
        );
        BlockPos normalizedController = controllerPos == null ? null : controllerPos.immutable();
        // Returns false without marking the entity changed when equal settings and controller are
        // already stored. Objects.equals covers null controllers. A true result tells the caller
        // that a sync is due.
        if (hasStoredSettings && this.settings.equals(normalized) && Objects.equals(syncControllerPos, normalizedController)) {
            return false;
        }
        hasStoredSettings = true;
        this.settings = normalized;
        this.syncControllerPos = normalizedController;
        setChanged();
        return true;
    }

    /**
     * Sends a block update so clients can receive the data from getUpdatePacket.
     */
    public void syncRootState() {
        if (level != null) {
            level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), Block.UPDATE_ALL);
        }
    }

    /**
     * Returns a snapshot taken under the set's lock, skipping removed entries and those in other
     * levels. Passing null matches entities with no level.
     */
    public static List<PixelLightBlockEntity> getLoadedPixels(@Nullable Level level) {
        List<PixelLightBlockEntity> pixels = new ArrayList<>();
        synchronized (LOADED_PIXELS) {
            for (PixelLightBlockEntity pixel : LOADED_PIXELS) {
                if (pixel != null && !pixel.isRemoved() && pixel.getLevel() == level) {
                    pixels.add(pixel);
                }
            }
        }
        return pixels;
    }

    public static void applySettingsForGroup(PixelLightBlockEntity root, PixelLightSettings settings, @Nullable BlockPos controllerPos) {
        Level level = root.getLevel();
        // Works on the server only. The settings go to the whole component containing root, and
        // nothing happens if no component is found.
        if (level == null || level.isClientSide()) {
            return;
        }
        PixelLightNetworkManager.PixelLightComponent component = PixelLightNetworkManager.findComponent(level, root.getBlockPos());
        if (component != null) {
            PixelLightNetworkManager.applySettings(level, component, settings, controllerPos);
        }
    }

    /**
     * Unlike applySpeakerSyncForGroup, this skips the controller and active-state checks. It
     * re-applies whenever the component syncs with a speaker, recording the given controllerPos.
     */
    public static void refreshSpeakerConnectionForGroup(PixelLightBlockEntity root, BlockPos controllerPos, boolean speakerActive) {
        Level level = root.getLevel();
        if (level == null || level.isClientSide()) {
            return;
        }
        PixelLightNetworkManager.PixelLightComponent component = PixelLightNetworkManager.findComponent(level, root.getBlockPos());
        if (component == null) {
            return;
        }
        PixelLightSettings current = component.settings(level);
        if (!current.syncWithSpeaker()) {
            return;
        }
        PixelLightNetworkManager.applySettings(level, component, current.withActive(speakerActive), controllerPos);
    }

    public static void applySpeakerSyncForGroup(PixelLightBlockEntity root, BlockPos controllerPos, boolean speakerActive) {
        Level level = root.getLevel();
        if (level == null || level.isClientSide()) {
            return;
        }
        PixelLightNetworkManager.PixelLightComponent component = PixelLightNetworkManager.findComponent(level, root.getBlockPos());
        if (component == null) {
            return;
        }
        PixelLightSettings current = component.settings(level);
        BlockPos currentController = component.controllerPos(level);
        // Applies only when the component syncs, its controller is this speaker, and its active
        // flag differs. For example, active true with the speaker inactive writes active false.
        if (!current.syncWithSpeaker() || !controllerPos.equals(currentController) || current.active() == speakerActive) {
            return;
        }
        PixelLightNetworkManager.applySettings(level, component, current.withActive(speakerActive), controllerPos);
    }

    public static void handleNetworkChanged(Level level) {
        if (level == null || level.isClientSide()) {
            return;
        }

        // Keyed by root position so each network's pixel roots can be looked up directly.
        Map<BlockPos, PixelLightNetworkManager.PixelLightComponent> pending = new LinkedHashMap<>();
        for (PixelLightNetworkManager.PixelLightComponent component : PixelLightNetworkManager.getLoadedComponents(level)) {
            if (component.settings(level).syncWithSpeaker() && component.controllerPos(level) != null) {
                pending.put(component.rootPos(), component);
            }
        }

        if (pending.isEmpty()) {
            return;
        }

        Map<BlockPos, DalveVexSpeakerBlockEntity> loadedSpeakers = new HashMap<>();
        for (DalveVexSpeakerBlockEntity speaker : DalveVexSpeakerBlockEntity.getLoadedSpeakers(level)) {
            loadedSpeakers.put(speaker.getBlockPos().immutable(), speaker);
        }

        Set<BlockPos> processedSpeakers = new HashSet<>();
        for (DalveVexSpeakerBlockEntity speaker : loadedSpeakers.values()) {
            // A speaker already reached through an earlier network is skipped, so each network is
            // walked only once.
            if (!processedSpeakers.add(speaker.getBlockPos().immutable())) {
                continue;
            }

            DalveVexSpeakerWireNetwork.ConnectedNetworkSnapshot network =
                    DalveVexSpeakerWireNetwork.findConnectedNetwork(speaker);
            Map<BlockPos, DalveVexSpeakerBlockEntity> networkSpeakers = new HashMap<>();
            for (DalveVexSpeakerBlockEntity connectedSpeaker : network.speakers()) {
                BlockPos speakerPos = connectedSpeaker.getBlockPos().immutable();
                processedSpeakers.add(speakerPos);
                networkSpeakers.put(speakerPos, connectedSpeaker);
            }

            for (BlockPos rootPos : network.pixelLightRoots()) {
                PixelLightNetworkManager.PixelLightComponent component = pending.get(rootPos);
                if (component == null) {
                    continue;
                }
                BlockPos controllerPos = component.controllerPos(level);
                // The controller must be a speaker on this same network; otherwise the component
                // stays pending.
                DalveVexSpeakerBlockEntity controller = controllerPos == null ? null : networkSpeakers.get(controllerPos);
                if (controller == null) {
                    continue;
                }
                if (level.getBlockEntity(rootPos) instanceof PixelLightBlockEntity root) {
                    applySpeakerSyncForGroup(root, controllerPos, controller.isActive());
                    // Removed from pending only when the root entity exists. Otherwise it stays
                    // pending and may be switched off below.
                    pending.remove(rootPos);
                }
            }
        }

        // Components whose controlling speaker is no longer on any loaded network are switched off
        for (PixelLightNetworkManager.PixelLightComponent disconnected : pending.values()) {
            // Only active components are written, and each keeps its recorded controller position.
            PixelLightSettings current = disconnected.settings(level);
            if (current.active()) {
                PixelLightNetworkManager.applySettings(level, disconnected, current.withActive(false), disconnected.controllerPos(level));
            }
        }
    }
}
