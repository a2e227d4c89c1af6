/*
 * Carries a speaker position from client to server and answers with the LED screens wired to that
 * speaker. handle checks that the requester's DalveVexSpeakerMenu is for the same position and
 * that a DalveVexSpeakerBlockEntity stands there. sendCurrentList then asks
 * DalveVexSpeakerWireNetwork for the connected screen roots and turns each into a snapshot of its
 * current settings. It sends one SpeakerLedScreenListPacket back to that player alone.
 */
package com.dalvevex.network;

import com.dalvevex.block.entity.DalveVexSpeakerBlockEntity;
import com.dalvevex.block.entity.StageLedScreenBlockEntity;
import com.dalvevex.menu.DalveVexSpeakerMenu;
import com.dalvevex.speaker.DalveVexSpeakerWireNetwork;

import java.util.ArrayList;
import java.util.List;

import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.class_1937;
import net.minecraft.class_2338;
import net.minecraft.class_2540;
import net.minecraft.class_3222;
import net.minecraft.class_8710;
import net.minecraft.class_9129;
import net.minecraft.class_9139;

public record SpeakerLedScreenListRequestPacket(class_2338 speakerPos) implements class_8710 {
    public static final class_8710.class_9154<SpeakerLedScreenListRequestPacket> TYPE =
            new class_8710.class_9154<>(DalveVexNetwork.SPEAKER_LED_SCREEN_LIST_REQUEST_PACKET_ID);
    public static final class_9139<class_9129, SpeakerLedScreenListRequestPacket> STREAM_CODEC =
            class_8710.method_56484(SpeakerLedScreenListRequestPacket::encode, SpeakerLedScreenListRequestPacket::decode);

    @Override
    public class_8710.class_9154<? extends class_8710> method_56479() {
        return TYPE;
    }

    /**
     * The only payload field is speakerPos, and decode reads it back in the same single step, so
     * the two methods must change together.
     */
    public static void encode(SpeakerLedScreenListRequestPacket packet, class_2540 buffer) {
        buffer.method_10807(packet.speakerPos);
    }

    public static SpeakerLedScreenListRequestPacket decode(class_2540 buffer) {
        return new SpeakerLedScreenListRequestPacket(buffer.method_10811());
    }

    public static void handle(SpeakerLedScreenListRequestPacket packet, class_3222 player) {
        if (player == null) {
            return;
        }

        // Only answer players that have this speaker's menu open.
        if (!(player.field_7512 instanceof DalveVexSpeakerMenu menu) || !menu.getBlockPos().equals(packet.speakerPos)) {
            return;
        }

        // The menu check alone does not prove the block still exists, so the position is looked up
        // again; if the speaker was removed or replaced, no reply is sent.
        if (!(player.method_37908().method_8321(packet.speakerPos) instanceof DalveVexSpeakerBlockEntity speakerBlockEntity)) {
            return;
        }

        sendCurrentList(player, packet.speakerPos, speakerBlockEntity);
    }

    /**
     * This method is package-private and does no menu check of its own, so any caller in this
     * package must validate the player and position before calling it.
     */
    static void sendCurrentList(
            class_3222 player,
            class_2338 speakerPos,
            DalveVexSpeakerBlockEntity speakerBlockEntity
    ) {
        // The wire network search decides which screens count as connected. A reply is sent even
        // when it returns no roots, in which case the list is empty.
        List<class_2338> roots = DalveVexSpeakerWireNetwork.findConnectedLedScreenRoots(speakerBlockEntity);
        ServerPlayNetworking.send(player, new SpeakerLedScreenListPacket(
                speakerPos,
                createSnapshots(player.method_37908(), roots)
        ));
    }

    /**
     * Builds one snapshot per root, in the order given, by re-reading each position when the reply
     * is built. A root whose block is no longer a StageLedScreenBlockEntity is skipped, so the
     * reply can be shorter than roots. Example: three roots where the middle screen was broken
     * give a two-entry list.
     */
    private static List<SpeakerLedScreenListPacket.LedScreenSnapshot> createSnapshots(class_1937 level, List<class_2338> roots) {
        List<SpeakerLedScreenListPacket.LedScreenSnapshot> screens = new ArrayList<>();
        for (class_2338 root : roots) {
            if (!(level.method_8321(root) instanceof StageLedScreenBlockEntity screen)) {
                continue;
            }

            // Values are copied in LedScreenSnapshot's constructor order. The last one, the
            // speaker-sync flag, is not among the fields that StageLedScreenSettingsPacket sends
            // for a screen.
            screens.add(new SpeakerLedScreenListPacket.LedScreenSnapshot(
                    root,
                    screen.getDisplayText(),
                    screen.getColorRgb(),
                    screen.getMode(),
                    screen.getSpeedPercent(),
                    screen.getBrightnessPercent(),
                    screen.getTextScalePercent(),
                    screen.isScreenOn(),
                    screen.isSyncWithSpeaker()
            ));
        }
        return screens;
    }
}
