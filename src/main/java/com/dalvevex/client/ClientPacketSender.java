/*
 * Client-only static helper: sendToServer passes a class_8710 packet unchanged to Fabric's
 * ClientPlayNetworking.send, and the private constructor prevents instances.
 */
package com.dalvevex.client;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.class_8710;

/**
 * Sends client-to-server packets via Fabric networking.
 */
@Environment(EnvType.CLIENT)
public final class ClientPacketSender {
    private ClientPacketSender() {
    }

    public static void sendToServer(class_8710 packet) {
        ClientPlayNetworking.send(packet);
    }
}
