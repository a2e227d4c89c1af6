/*
 * Sends the full settings of a stage LED screen from its open menu to the server, which applies
 * them to the screen's whole group. encode sanitizes and caps the text, then writes the ints and
 * the on flag. handle accepts a payload only when the player's open StageLedScreenMenu is for the
 * same position, the menu passes method_7597 and a StageLedScreenBlockEntity is found there. It
 * then calls applySettingsForGroup.
 */
package com.dalvevex.network;

import com.dalvevex.block.entity.StageLedScreenBlockEntity;
import com.dalvevex.menu.StageLedScreenMenu;

import net.minecraft.class_2338;
import net.minecraft.class_2540;
import net.minecraft.class_3222;
import net.minecraft.class_8710;
import net.minecraft.class_9129;
import net.minecraft.class_9139;

public record StageLedScreenSettingsPacket(
        class_2338 blockPos,
        String text,
        int colorRgb,
        int mode,
        int speedPercent,
        int brightnessPercent,
        int textScalePercent,
        boolean screenOn
) implements class_8710 {
    public static final class_8710.class_9154<StageLedScreenSettingsPacket> TYPE =
            new class_8710.class_9154<>(DalveVexNetwork.STAGE_LED_SCREEN_SETTINGS_PACKET_ID);
    public static final class_9139<class_9129, StageLedScreenSettingsPacket> STREAM_CODEC =
            class_8710.method_56484(StageLedScreenSettingsPacket::encode, StageLedScreenSettingsPacket::decode);

    @Override
    public class_8710.class_9154<? extends class_8710> method_56479() {
        return TYPE;
    }

    /**
     * Field order here must match decode exactly. The text passes through sanitizeText before
     * writing, and MAX_TEXT_LENGTH is the length cap on both write and read.
     */
    public static void encode(StageLedScreenSettingsPacket packet, class_2540 buffer) {
        buffer.method_10807(packet.blockPos);
        buffer.method_10788(StageLedScreenBlockEntity.sanitizeText(packet.text), StageLedScreenBlockEntity.MAX_TEXT_LENGTH);
        buffer.method_10804(packet.colorRgb);
        buffer.method_10804(packet.mode);
        buffer.method_10804(packet.speedPercent);
        buffer.method_10804(packet.brightnessPercent);
        buffer.method_10804(packet.textScalePercent);
        buffer.method_52964(packet.screenOn);
    }

    /**
     * Reads the ints in encode's order: color, mode, speed, brightness, then text scale. All five
     * share one int encoding, so swapping two reads would put each value into the other's slot
     * without any error. decode does no sanitizing of its own; the text is bounded only by
     * MAX_TEXT_LENGTH.
     */
    public static StageLedScreenSettingsPacket decode(class_2540 buffer) {
        return new StageLedScreenSettingsPacket(
                buffer.method_10811(),
                buffer.method_10800(StageLedScreenBlockEntity.MAX_TEXT_LENGTH),
                buffer.method_10816(),
                buffer.method_10816(),
                buffer.method_10816(),
                buffer.method_10816(),
                buffer.method_10816(),
                buffer.readBoolean()
        );
    }

    public static void handle(StageLedScreenSettingsPacket packet, class_3222 player) {
        if (player == null) {
            return;
        }

        // Only accept settings from players that have this screen's menu open.
        if (!(player.field_7512 instanceof StageLedScreenMenu menu) || !menu.getBlockPos().equals(packet.blockPos)) {
            return;
        }

        // Besides the position match, this check runs the menu's method_7597 with the player,
        // which the speaker packets in this package do not call.
        if (!menu.method_7597(player)) {
            return;
        }

        // The screen is looked up at the packet's position even after the menu checks, so a screen
        // removed meanwhile leaves the request with no effect.
        if (!(player.method_37908().method_8321(packet.blockPos) instanceof StageLedScreenBlockEntity screenBlockEntity)) {
            return;
        }

        // The target is the group that screenBlockEntity belongs to, not the single block. handle
        // checks none of the ints, so they reach applySettingsForGroup exactly as decoded.
        StageLedScreenBlockEntity.applySettingsForGroup(
                screenBlockEntity,
                packet.text,
                packet.colorRgb,
                packet.mode,
                packet.speedPercent,
                packet.brightnessPercent,
                packet.textScalePercent,
                packet.screenOn
        );
    }
}
