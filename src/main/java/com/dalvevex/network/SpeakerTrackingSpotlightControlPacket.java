/*
 * Carries a settings change for one tracking spotlight from a speaker menu to the server. It is
 * encoded as speaker position, spotlight position, then the settings via
 * TrackingSpotlightPacketCodec. The handler runs the same menu, block entity and wire-network
 * checks as the other speaker control packets. It then re-checks the requested target player on
 * the server before applying anything. After applying, it resends the spotlight list to the
 * requester and refreshes open device menus in the level.
 */
package com.dalvevex.network;

import com.dalvevex.block.entity.DalveVexSpeakerBlockEntity;
import com.dalvevex.block.entity.TrackingSpotlightBlockEntity;
import com.dalvevex.menu.DalveVexSpeakerMenu;
import com.dalvevex.speaker.DalveVexSpeakerWireNetwork;
import com.dalvevex.spotlight.TrackingSpotlightSettings;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;

public record SpeakerTrackingSpotlightControlPacket(
        BlockPos speakerPos,
        BlockPos spotlightPos,
        TrackingSpotlightSettings settings
) implements CustomPacketPayload {
    public static final Type<SpeakerTrackingSpotlightControlPacket> TYPE = new Type<>(DalveVexNetwork.SPEAKER_TRACKING_SPOTLIGHT_CONTROL_PACKET_ID);
    public static final StreamCodec<RegistryFriendlyByteBuf, SpeakerTrackingSpotlightControlPacket> STREAM_CODEC =
            CustomPacketPayload.codec(SpeakerTrackingSpotlightControlPacket::encode, SpeakerTrackingSpotlightControlPacket::decode);

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void encode(SpeakerTrackingSpotlightControlPacket packet, FriendlyByteBuf buffer) {
        buffer.writeBlockPos(packet.speakerPos);
        buffer.writeBlockPos(packet.spotlightPos);
        TrackingSpotlightPacketCodec.writeSettings(buffer, packet.settings);
    }

    public static SpeakerTrackingSpotlightControlPacket decode(FriendlyByteBuf buffer) {
        return new SpeakerTrackingSpotlightControlPacket(
                buffer.readBlockPos(),
                buffer.readBlockPos(),
                TrackingSpotlightPacketCodec.readSettings(buffer)
        );
    }

    public static void handle(SpeakerTrackingSpotlightControlPacket packet, ServerPlayer player) {
        // Any failed check drops the packet silently. The instanceof patterns bind speaker and
        // spotlight for later steps.
        if (player == null
                || !(player.containerMenu instanceof DalveVexSpeakerMenu menu)
                || !menu.getBlockPos().equals(packet.speakerPos)
                || !(player.level().getBlockEntity(packet.speakerPos) instanceof DalveVexSpeakerBlockEntity speaker)
                || !(player.level().getBlockEntity(packet.spotlightPos) instanceof TrackingSpotlightBlockEntity spotlight)) {
            return;
        }

        // Rejects a spotlight that exists but is not wired to this speaker.
        boolean allowed = DalveVexSpeakerWireNetwork.findConnectedTrackingSpotlights(speaker)
                .stream()
                .anyMatch(candidate -> candidate.getBlockPos().equals(packet.spotlightPos));
        if (!allowed) {
            return;
        }

        TrackingSpotlightSettings requested = packet.settings;
        UUID requestedTarget = requested.selectedTargetUuid();
        String resolvedName = requested.selectedTargetName();
        // The target is checked only when the client asks for a non-null player different from the
        // current one. A null target passes through as null. An unchanged UUID keeps the name the
        // client sent.
        if (requestedTarget != null && !requestedTarget.equals(spotlight.getSettings().selectedTargetUuid())) {
            // PlayerList.getPlayer returns null when no player with that UUID is online.
            ServerPlayer target = player.level().getServer().getPlayerList().getPlayer(requestedTarget);
            // If the new target is offline, in another level, dead or spectating, the request's
            // target falls back to the spotlight's current target and name. The other requested
            // settings still apply.
            if (target == null || target.level() != player.level() || !target.isAlive() || target.isSpectator()) {
                requestedTarget = spotlight.getSettings().selectedTargetUuid();
                resolvedName = spotlight.getSettings().selectedTargetName();
            } else {
                // A valid target's name comes from the server's game profile, replacing any name
                // the client sent.
                resolvedName = target.getGameProfile().name();
            }
        }

        // Only the target fields are replaced; every other setting is taken from the request as
        // sent.
        TrackingSpotlightSettings validated = requested.withSelectedTarget(requestedTarget, resolvedName);
        spotlight.applySettings(validated, packet.speakerPos, speaker.isActive());
        SpeakerTrackingSpotlightListRequestPacket.sendCurrentList(player, packet.speakerPos, speaker);
        DalveVexDevicePackets.broadcastOpenMenus(player.level());
    }
}
