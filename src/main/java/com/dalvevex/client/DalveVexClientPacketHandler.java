/*
 * Handles server packets on the client: handleLedScreenList passes the speaker position and screen
 * list from a SpeakerLedScreenListPacket to the screen in field_1755. It does so only when that
 * screen is a DalveVexSpeakerScreen and otherwise drops the packet.
 */
package com.dalvevex.client;

import com.dalvevex.network.SpeakerLedScreenListPacket;
import com.dalvevex.screen.DalveVexSpeakerScreen;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_310;

/**
 * Client-side packet handlers.
 */
@Environment(EnvType.CLIENT)
public final class DalveVexClientPacketHandler {
    private DalveVexClientPacketHandler() {
    }

    public static void handleLedScreenList(SpeakerLedScreenListPacket packet) {
        class_310 minecraft = class_310.method_1551();
        if (minecraft.field_1755 instanceof DalveVexSpeakerScreen screen) {
            screen.handleLedScreenList(packet.speakerPos(), packet.screens());
        }
    }
}
