/*
 * Handles a client request to refresh the pixel light groups wired to a speaker. It checks that
 * the player is viewing that speaker's menu, then builds one snapshot per valid group root and
 * sends the list to that player. The list-building step is shared with the control packet handler,
 * which calls it after applying settings.
 */
package com.dalvevex.network;

import com.dalvevex.block.entity.DalveVexSpeakerBlockEntity;
import com.dalvevex.menu.DalveVexSpeakerMenu;
import com.dalvevex.pixel.PixelLightNetworkManager;
import com.dalvevex.speaker.DalveVexSpeakerWireNetwork;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;

public record SpeakerPixelLightListRequestPacket(BlockPos speakerPos) implements CustomPacketPayload {
    public static final Type<SpeakerPixelLightListRequestPacket> TYPE = new Type<>(DalveVexNetwork.SPEAKER_PIXEL_LIGHT_LIST_REQUEST_PACKET_ID);
    public static final StreamCodec<RegistryFriendlyByteBuf, SpeakerPixelLightListRequestPacket> STREAM_CODEC = CustomPacketPayload.codec(
        SpeakerPixelLightListRequestPacket::encode,
        SpeakerPixelLightListRequestPacket::decode
    );

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void encode(SpeakerPixelLightListRequestPacket packet, FriendlyByteBuf buffer) {
        buffer.writeBlockPos(packet.speakerPos);
    }

    public static SpeakerPixelLightListRequestPacket decode(FriendlyByteBuf buffer) {
        return new SpeakerPixelLightListRequestPacket(buffer.readBlockPos());
    }

    public static void handle(SpeakerPixelLightListRequestPacket packet, ServerPlayer player) {
        // Nothing is sent unless the player's open speaker menu matches this position and a
        // speaker block entity is still there.
        if (player == null
            || !(player.containerMenu instanceof DalveVexSpeakerMenu speakerMenu)
            || !speakerMenu.getBlockPos().equals(packet.speakerPos)
            || !(player.level().getBlockEntity(packet.speakerPos) instanceof DalveVexSpeakerBlockEntity speaker)) {
            return;
        }

        sendCurrentList(player, packet.speakerPos, speaker);
    }

    /**
     * This method is package-private so the pixel light control handler in this package can reuse
     * it. It performs no menu check of its own; callers must validate the player first.
     */
    static void sendCurrentList(ServerPlayer player, BlockPos speakerPos, DalveVexSpeakerBlockEntity speaker) {
        List<SpeakerPixelLightListPacket.PixelLightSnapshot> snapshots = new ArrayList<>();
        for (BlockPos rootPos : DalveVexSpeakerWireNetwork.findConnectedPixelLightRoots(speaker)) {
            PixelLightNetworkManager.PixelLightComponent component = PixelLightNetworkManager.findComponent(player.level(), rootPos);
            // A root is skipped if no component is found for it, or if the component reports a
            // different root. That can happen when a wired position is no longer the root of its
            // group.
            if (component == null || !component.rootPos().equals(rootPos)) {
                continue;
            }

            // The block count and settings are read from the component in the player's current
            // level at send time.
            snapshots.add(new SpeakerPixelLightListPacket.PixelLightSnapshot(rootPos, component.size(), component.settings(player.level())));
        }

        DalveVexNetwork.sendToPlayer(player, new SpeakerPixelLightListPacket(speakerPos, snapshots));
    }
}
