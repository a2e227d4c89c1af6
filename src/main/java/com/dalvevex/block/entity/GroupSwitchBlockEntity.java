/*
 * Keeps a set of device groups linked to a switch block and, when the switch is used, turns power
 * on or off for every member of those groups that can be reached over the speaker wire network
 * from an anchor speaker. openingData builds the menu contents: it drops ids of groups that no
 * longer exist, then lists each group that is eligible near the first connected speaker, plus any
 * group already linked. link checks a requested set against that same first speaker and stores it
 * with that speaker as the anchor. toggle then requires the anchor to still be connected. The
 * linked ids and the anchor position are saved and loaded with the block.
 */
package com.dalvevex.block.entity;

import com.dalvevex.DalveVex;
import com.dalvevex.block.GroupSwitchBlock;
import com.dalvevex.device.DalveVexDeviceControl;
import com.dalvevex.device.DalveVexDeviceData;
import com.dalvevex.device.DalveVexDeviceId;
import com.dalvevex.menu.GroupSwitchMenu;
import com.dalvevex.network.DalveVexDevicePackets;
import com.dalvevex.speaker.DalveVexSpeakerWireNetwork;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.UUIDUtil;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

public final class GroupSwitchBlockEntity extends BlockEntity {
    /**
     * Insertion-ordered linked group ids, limited to 256 entries by both link and loadAdditional.
     */
    private final Set<UUID> linkedGroupIds = new LinkedHashSet<>();
    /**
     * Position of the first connected speaker at the last successful link. It is null until then,
     * and toggle reports invalid when no connected speaker sits here.
     */
    private BlockPos anchorSpeaker;

    public GroupSwitchBlockEntity(BlockPos pos, BlockState state) {
        super(DalveVex.GROUP_SWITCH_BLOCK_ENTITY, pos, state);
    }

    public GroupSwitchMenu.OpeningData openingData() {
        // Off the server, or before a level is set, the menu gets an empty, disconnected view.
        if (!(level instanceof ServerLevel serverLevel)) {
            return new GroupSwitchMenu.OpeningData(worldPosition, false, Set.of(), List.of());
        }
        DalveVexDeviceData devices = DalveVexDeviceData.get(serverLevel);
        // Ids of deleted groups are pruned here, and the entity is marked changed so the pruned
        // set gets saved.
        if (linkedGroupIds.removeIf(id -> devices.group(id) == null)) setChanged();
        List<DalveVexSpeakerBlockEntity> speakers = connectedSpeakers();
        // Eligibility is measured only from the first connected speaker. With no speakers, nothing
        // is eligible.
        Map<DalveVexDeviceId, BlockEntity> nearby = speakers.isEmpty() ? Map.of()
                : DalveVexDeviceControl.connected(speakers.get(0));
        List<GroupSwitchMenu.GroupEntry> groups = new ArrayList<>();
        for (var group : devices.groups()) {
            boolean eligible = !speakers.isEmpty() && isEligible(group, nearby);
            // A linked group that is no longer eligible still appears, flagged false, so the menu
            // can show it.
            if (eligible || linkedGroupIds.contains(group.id())) groups.add(new GroupSwitchMenu.GroupEntry(group.id(), group.name(), eligible));
        }
        return new GroupSwitchMenu.OpeningData(worldPosition, !speakers.isEmpty(), Set.copyOf(linkedGroupIds), List.copyOf(groups));
    }

    public boolean link(Set<UUID> groupIds) {
        // Rejects the client side, a block state that is no longer the group switch, a null set,
        // and sets of more than 256 ids. An empty set passes and clears all links.
        if (!(level instanceof ServerLevel serverLevel) || !getBlockState().is(DalveVex.GROUP_SWITCH) || groupIds == null || groupIds.size() > 256) return false;
        List<DalveVexSpeakerBlockEntity> speakers = connectedSpeakers();
        if (speakers.isEmpty()) return false;
        DalveVexDeviceData devices = DalveVexDeviceData.get(serverLevel);
        Map<DalveVexDeviceId, BlockEntity> nearby = DalveVexDeviceControl.connected(speakers.get(0));
        for (UUID id : groupIds) {
            var group = devices.group(id);
            // All or nothing: a single missing or ineligible group rejects the whole request
            // before any state changes.
            if (group == null || !isEligible(group, nearby)) return false;
        }
        linkedGroupIds.clear();
        linkedGroupIds.addAll(groupIds);
        anchorSpeaker = speakers.get(0).getBlockPos().immutable();
        setChanged();
        return true;
    }

    public void toggle(ServerPlayer player) {
        if (!(level instanceof ServerLevel serverLevel) || !getBlockState().is(DalveVex.GROUP_SWITCH)) return;
        List<DalveVexSpeakerBlockEntity> speakers = connectedSpeakers();
        if (speakers.isEmpty()) { player.sendOverlayMessage(Component.translatable("gui.dalvevex.group_switch.disconnected")); return; }
        if (linkedGroupIds.isEmpty()) { player.sendOverlayMessage(Component.translatable("gui.dalvevex.group_switch.setup_hint")); return; }
        // Finds the anchor by position among the speakers connected right now.
        DalveVexSpeakerBlockEntity anchor = speakers.stream().filter(s -> s.getBlockPos().equals(anchorSpeaker)).findFirst().orElse(null);
        if (anchor == null) { player.sendOverlayMessage(Component.translatable("gui.dalvevex.group_switch.invalid")); return; }
        Map<DalveVexDeviceId, BlockEntity> nearby = DalveVexDeviceControl.connected(anchor);
        DalveVexDeviceData devices = DalveVexDeviceData.get(serverLevel);
        Set<DalveVexDeviceId> targets = new LinkedHashSet<>();
        boolean valid = false;
        for (UUID id : linkedGroupIds) {
            var group = devices.group(id);
            // Vanished or ineligible groups are skipped rather than failing the toggle. Members
            // shared by several groups collapse into one target.
            if (group == null || !isEligible(group, nearby)) continue;
            valid = true;
            targets.addAll(group.members());
        }
        if (!valid) { player.sendOverlayMessage(Component.translatable("gui.dalvevex.group_switch.invalid")); return; }
        // The block's ON property decides the new state, so the switch always flips relative to
        // what the block shows.
        boolean next = !getBlockState().getValue(GroupSwitchBlock.ON);
        // Open menus are refreshed only when applyGroupPower returns true. The block's ON flag
        // flips either way.
        if (DalveVexDeviceControl.applyGroupPower(anchor, targets, nearby, next)) DalveVexDevicePackets.broadcastOpenMenus(serverLevel);
        serverLevel.setBlock(worldPosition, getBlockState().setValue(GroupSwitchBlock.ON, next), Block.UPDATE_ALL);
    }

    private List<DalveVexSpeakerBlockEntity> connectedSpeakers() {
        return DalveVexSpeakerWireNetwork.findConnectedSpeakersFromGroupSwitch(level, worldPosition);
    }

    private static boolean isEligible(DalveVexDeviceData.Group group, Map<DalveVexDeviceId, BlockEntity> nearby) {
        // An empty group always counts as eligible; otherwise at least one member must be nearby.
        // For example, members {A, B} with only B connected is eligible.
        return group.members().isEmpty() || group.members().stream().anyMatch(nearby::containsKey);
    }

    /**
     * Each id is saved as its own child entry, and the anchor is stored as a packed long only when
     * it is set.
     */
    @Override protected void saveAdditional(ValueOutput tag) { super.saveAdditional(tag); ValueOutput.ValueOutputList ids = tag.childrenList("LinkedGroups"); for (UUID id : linkedGroupIds) ids.addChild().store("Id", UUIDUtil.CODEC, id); if (anchorSpeaker != null) tag.putLong("AnchorSpeaker", anchorSpeaker.asLong()); }
    /**
     * Loading clears first and stops at 256 ids. Without a LinkedGroups list, it reads a single
     * LinkedGroup id instead, and a missing anchor becomes null.
     */
    @Override protected void loadAdditional(ValueInput tag) { super.loadAdditional(tag); linkedGroupIds.clear(); var ids = tag.childrenList("LinkedGroups"); if (ids.isPresent()) for (ValueInput in : ids.get()) { if (linkedGroupIds.size() >= 256) break; in.read("Id", UUIDUtil.CODEC).ifPresent(linkedGroupIds::add); } else tag.read("LinkedGroup", UUIDUtil.CODEC).ifPresent(linkedGroupIds::add); anchorSpeaker = tag.getLong("AnchorSpeaker").map(BlockPos::of).orElse(null); }
}
