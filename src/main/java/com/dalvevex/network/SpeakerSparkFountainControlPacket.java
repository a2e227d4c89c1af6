/*
 * Carries a settings change for one spark fountain from a speaker menu to the server. The wire
 * order is speaker position, fountain position, then the settings written by
 * SparkFountainPacketCodec. The handler applies the settings only when every check passes: the
 * player's open menu is this speaker, both block entities exist, and the fountain is wired to that
 * speaker. After applying, it resends the fountain list to the requesting player and refreshes
 * open device menus across the level.
 */
package com.dalvevex.network;

import com.dalvevex.block.entity.SparkFountainBlockEntity;
import com.dalvevex.block.entity.DalveVexSpeakerBlockEntity;
import com.dalvevex.menu.DalveVexSpeakerMenu;
import com.dalvevex.spark.SparkFountainSettings;
import com.dalvevex.speaker.DalveVexSpeakerWireNetwork;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;

public record SpeakerSparkFountainControlPacket(BlockPos speakerPos, BlockPos fountainPos, SparkFountainSettings settings)
        implements CustomPacketPayload {
    public static final Type<SpeakerSparkFountainControlPacket> TYPE = new Type<>(DalveVexNetwork.SPEAKER_SPARK_FOUNTAIN_CONTROL_PACKET_ID);
    public static final StreamCodec<RegistryFriendlyByteBuf, SpeakerSparkFountainControlPacket> STREAM_CODEC =
            CustomPacketPayload.codec(SpeakerSparkFountainControlPacket::encode, SpeakerSparkFountainControlPacket::decode);

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    /**
     * Encode and decode must use the same field order: two block positions, then the settings.
     */
    public static void encode(SpeakerSparkFountainControlPacket packet, FriendlyByteBuf buffer) {
        buffer.writeBlockPos(packet.speakerPos);
        buffer.writeBlockPos(packet.fountainPos);
        SparkFountainPacketCodec.writeSettings(buffer, packet.settings);
    }

    public static SpeakerSparkFountainControlPacket decode(FriendlyByteBuf buffer) {
        return new SpeakerSparkFountainControlPacket(buffer.readBlockPos(), buffer.readBlockPos(),
                SparkFountainPacketCodec.readSettings(buffer));
    }

    public static void handle(SpeakerSparkFountainControlPacket packet, ServerPlayer player) {
        // Any failed check ends the handler silently. The instanceof patterns bind speaker and
        // fountain for the steps below.
        if (player == null || !(player.containerMenu instanceof DalveVexSpeakerMenu menu)
                || !menu.getBlockPos().equals(packet.speakerPos)
                || !(player.level().getBlockEntity(packet.speakerPos) instanceof DalveVexSpeakerBlockEntity speaker)
                || !(player.level().getBlockEntity(packet.fountainPos) instanceof SparkFountainBlockEntity fountain)) {
            return;
        }
        // A fountain that exists but is not on this speaker's wire network is rejected. This way a
        // menu open on one speaker cannot change an unrelated fountain by naming its position.
        boolean allowed = DalveVexSpeakerWireNetwork.findConnectedSparkFountains(speaker).stream()
                .anyMatch(candidate -> candidate.getBlockPos().equals(packet.fountainPos));
        if (!allowed) {
            return;
        }

        // Along with the settings, the fountain receives the controlling speaker's position and
        // whether that speaker is currently active.
        fountain.applySettings(packet.settings, packet.speakerPos, speaker.isActive());
        // Runs after applySettings, so the list the client receives reflects the settings the
        // fountain now stores.
        SpeakerSparkFountainListRequestPacket.sendCurrentList(player, packet.speakerPos, speaker);
        DalveVexDevicePackets.broadcastOpenMenus(player.level());
    }
}
