/*
 * Applies pixel light settings chosen in a speaker menu to one connected pixel light group. The
 * server runs three checks in order: the player's open menu matches the speaker, the speaker's
 * wires reach the named root, and that position really is a group root. It then applies the
 * settings to the whole group. Last, it resends the pixel light list to the player and refreshes
 * every open device menu in the level.
 */
package com.dalvevex.network;

import com.dalvevex.block.entity.PixelLightBlockEntity;
import com.dalvevex.block.entity.DalveVexSpeakerBlockEntity;
import com.dalvevex.menu.DalveVexSpeakerMenu;
import com.dalvevex.pixel.PixelLightNetworkManager;
import com.dalvevex.pixel.PixelLightSettings;
import com.dalvevex.speaker.DalveVexSpeakerWireNetwork;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;

public record SpeakerPixelLightControlPacket(BlockPos speakerPos, BlockPos pixelRootPos, PixelLightSettings settings) implements CustomPacketPayload {
    public static final Type<SpeakerPixelLightControlPacket> TYPE = new Type<>(DalveVexNetwork.SPEAKER_PIXEL_LIGHT_CONTROL_PACKET_ID);
    public static final StreamCodec<RegistryFriendlyByteBuf, SpeakerPixelLightControlPacket> STREAM_CODEC = CustomPacketPayload.codec(
        SpeakerPixelLightControlPacket::encode,
        SpeakerPixelLightControlPacket::decode
    );

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    /**
     * Two positions come first, then nine settings fields. Decode reads them back in exactly this
     * order, so any change here must be made in decode as well.
     */
    public static void encode(SpeakerPixelLightControlPacket packet, FriendlyByteBuf buffer) {
        buffer.writeBlockPos(packet.speakerPos);
        buffer.writeBlockPos(packet.pixelRootPos);
        buffer.writeBoolean(packet.settings.active());
        buffer.writeBoolean(packet.settings.syncWithSpeaker());
        buffer.writeVarInt(packet.settings.mode());
        buffer.writeVarInt(packet.settings.mainColorRgb());
        buffer.writeVarInt(packet.settings.secondaryColorRgb());
        buffer.writeVarInt(packet.settings.speedPercent());
        buffer.writeVarInt(packet.settings.brightnessPercent());
        buffer.writeBoolean(packet.settings.reverse());
        buffer.writeVarInt(packet.settings.tailLength());
    }

    public static SpeakerPixelLightControlPacket decode(FriendlyByteBuf buffer) {
        BlockPos speakerPos = buffer.readBlockPos();
        BlockPos rootPos = buffer.readBlockPos();
        // Java evaluates these arguments left to right. Their order must therefore match both the
        // write order in encode and the constructor's parameter order: active, syncWithSpeaker,
        // mode, main colour, secondary colour, speed, brightness, reverse, tail length.
        PixelLightSettings settings = new PixelLightSettings(
            buffer.readBoolean(),
            buffer.readBoolean(),
            buffer.readVarInt(),
            buffer.readVarInt(),
            buffer.readVarInt(),
            buffer.readVarInt(),
            buffer.readVarInt(),
            buffer.readBoolean(),
            buffer.readVarInt()
        );
        return new SpeakerPixelLightControlPacket(speakerPos, rootPos, settings);
    }

    public static void handle(SpeakerPixelLightControlPacket packet, ServerPlayer player) {
        // The request is dropped unless the player's open speaker menu belongs to this speaker
        // position and a speaker block entity is present there.
        if (player == null
            || !(player.containerMenu instanceof DalveVexSpeakerMenu speakerMenu)
            || !speakerMenu.getBlockPos().equals(packet.speakerPos)
            || !(player.level().getBlockEntity(packet.speakerPos) instanceof DalveVexSpeakerBlockEntity speaker)) {
            return;
        }

        // Only roots reachable through this speaker's wires may be changed. A root that exists but
        // is wired elsewhere is ignored.
        List<BlockPos> connectedRoots = DalveVexSpeakerWireNetwork.findConnectedPixelLightRoots(speaker);
        if (!connectedRoots.contains(packet.pixelRootPos)) {
            return;
        }

        // The component found must have its root at exactly the packet's position, and a pixel
        // light block entity must be there. A position that sits inside a group but is not its
        // root is rejected.
        PixelLightNetworkManager.PixelLightComponent component = PixelLightNetworkManager.findComponent(player.level(), packet.pixelRootPos);
        if (component == null
            || !component.rootPos().equals(packet.pixelRootPos)
            || !(player.level().getBlockEntity(packet.pixelRootPos) instanceof PixelLightBlockEntity root)) {
            return;
        }

        PixelLightSettings requested = packet.settings;
        // With sync on, the client's active flag is overridden by the speaker's state. For
        // example, a request with active=true while the speaker is inactive is applied with
        // active=false.
        PixelLightSettings applied = requested.syncWithSpeaker()
            ? requested.withActive(speaker.isActive())
            : requested;
        PixelLightBlockEntity.applySettingsForGroup(root, applied, packet.speakerPos);

        // Settings are applied first, so the list sent back already shows them. The level-wide
        // menu refresh then reaches other viewers too.
        SpeakerPixelLightListRequestPacket.sendCurrentList(player, packet.speakerPos, speaker);
        DalveVexDevicePackets.broadcastOpenMenus(player.level());
    }
}
