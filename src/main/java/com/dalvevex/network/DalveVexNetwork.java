/*
 * Wires the mod's play-phase payloads into Fabric networking. Each packet record supplies a TYPE
 * and a STREAM_CODEC keyed by one of the identifiers below. register() enters six client-to-server
 * codecs and one server-to-client codec, then attaches a server receiver for each of the six
 * incoming types. Every receiver hands the payload and context.player() to that record's static
 * handle method.
 */
package com.dalvevex.network;

import com.dalvevex.DalveVex;

import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.class_2960;

public final class DalveVexNetwork {
    /**
     * Each identifier is built through DalveVex.id from a fixed path and is the key that a
     * record's TYPE wraps; changing a path changes the channel on both ends, so client and server
     * must agree on these values.
     */
    public static final class_2960 SPEAKER_ACTION_PACKET_ID = DalveVex.id("speaker_action");
    public static final class_2960 STAGE_LIGHT_CONTROL_PACKET_ID = DalveVex.id("stage_light_control");
    public static final class_2960 SPEAKER_PLAYBACK_ERROR_PACKET_ID = DalveVex.id("speaker_playback_error");
    public static final class_2960 STAGE_LED_SCREEN_SETTINGS_PACKET_ID = DalveVex.id("stage_led_screen_settings");
    public static final class_2960 SPEAKER_LED_SCREEN_LIST_REQUEST_PACKET_ID = DalveVex.id("speaker_led_screen_list_request");
    public static final class_2960 SPEAKER_LED_SCREEN_LIST_PACKET_ID = DalveVex.id("speaker_led_screen_list");
    public static final class_2960 SPEAKER_LED_SCREEN_CONTROL_PACKET_ID = DalveVex.id("speaker_led_screen_control");

    /**
     * The private constructor keeps the class static-only: it holds constants and the register
     * entry point.
     */
    private DalveVexNetwork() {
    }

    /**
     * Payload types are registered before any receiver is attached. SpeakerLedScreenListPacket is
     * registered only under playS2C, so it gets no server receiver here; the server sends it from
     * SpeakerLedScreenListRequestPacket.sendCurrentList.
     */
    public static void register() {
        PayloadTypeRegistry.playC2S().register(SpeakerActionPacket.TYPE, SpeakerActionPacket.STREAM_CODEC);
        PayloadTypeRegistry.playC2S().register(StageLightControlPacket.TYPE, StageLightControlPacket.STREAM_CODEC);
        PayloadTypeRegistry.playC2S().register(SpeakerPlaybackErrorPacket.TYPE, SpeakerPlaybackErrorPacket.STREAM_CODEC);
        PayloadTypeRegistry.playC2S().register(StageLedScreenSettingsPacket.TYPE, StageLedScreenSettingsPacket.STREAM_CODEC);
        PayloadTypeRegistry.playC2S().register(SpeakerLedScreenListRequestPacket.TYPE, SpeakerLedScreenListRequestPacket.STREAM_CODEC);
        PayloadTypeRegistry.playC2S().register(SpeakerLedScreenControlPacket.TYPE, SpeakerLedScreenControlPacket.STREAM_CODEC);
        PayloadTypeRegistry.playS2C().register(SpeakerLedScreenListPacket.TYPE, SpeakerLedScreenListPacket.STREAM_CODEC);

        // Each lambda forwards context.player(). The light, playback-error, settings and
        // list-request handle methods return with no effect when that player is null.
        ServerPlayNetworking.registerGlobalReceiver(SpeakerActionPacket.TYPE, (payload, context) ->
                SpeakerActionPacket.handle(payload, context.player()));
        ServerPlayNetworking.registerGlobalReceiver(StageLightControlPacket.TYPE, (payload, context) ->
                StageLightControlPacket.handle(payload, context.player()));
        ServerPlayNetworking.registerGlobalReceiver(SpeakerPlaybackErrorPacket.TYPE, (payload, context) ->
                SpeakerPlaybackErrorPacket.handle(payload, context.player()));
        ServerPlayNetworking.registerGlobalReceiver(StageLedScreenSettingsPacket.TYPE, (payload, context) ->
                StageLedScreenSettingsPacket.handle(payload, context.player()));
        ServerPlayNetworking.registerGlobalReceiver(SpeakerLedScreenListRequestPacket.TYPE, (payload, context) ->
                SpeakerLedScreenListRequestPacket.handle(payload, context.player()));
        ServerPlayNetworking.registerGlobalReceiver(SpeakerLedScreenControlPacket.TYPE, (payload, context) ->
                SpeakerLedScreenControlPacket.handle(payload, context.player()));
    }
}
