/*
 * Registers the client side of the mod at startup. This covers renderers for the speaker, stage
 * light and LED screen block entities, the two menu screens and tint providers for speaker wire
 * blocks and items. It also hooks the speaker sound manager into each client tick and into
 * disconnect, and adds the receiver for LED screen list packets. Wire tints come from each wire's
 * own color through SpeakerWireColors, with a fixed copper color on the second tint layer.
 * Incoming LED screen lists are run on the client executor before DalveVexClientPacketHandler
 * looks at the open screen.
 */
package com.dalvevex.client;

import com.dalvevex.DalveVex;
import com.dalvevex.block.SpeakerWireBlock;
import com.dalvevex.client.renderer.DalveVexSpeakerBlockEntityRenderer;
import com.dalvevex.client.sound.DalveVexSpeakerSoundManager;
import com.dalvevex.network.SpeakerLedScreenListPacket;
import com.dalvevex.renderer.StageLedScreenBlockEntityRenderer;
import com.dalvevex.renderer.StageLightBlockEntityRenderer;
import com.dalvevex.screen.DalveVexSpeakerScreen;
import com.dalvevex.screen.StageLedScreenScreen;
import com.dalvevex.speaker.SpeakerWireColors;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.client.rendering.v1.BlockEntityRendererRegistry;
import net.fabricmc.fabric.api.client.rendering.v1.ColorProviderRegistry;
import net.minecraft.class_1747;
import net.minecraft.class_1792;
import net.minecraft.class_2248;
import net.minecraft.class_3929;

/**
 * Fabric client entrypoint that registers renderers, screens, color providers and client handlers.
 */
@Environment(EnvType.CLIENT)
public final class DalveVexClient implements ClientModInitializer {
    @Override
    public void onInitializeClient() {
        BlockEntityRendererRegistry.register(
            DalveVex.DALVEVEX_SPEAKER_BLOCK_ENTITY,
            DalveVexSpeakerBlockEntityRenderer::new
        );
        BlockEntityRendererRegistry.register(
            DalveVex.STAGE_LIGHT_BLOCK_ENTITY,
            StageLightBlockEntityRenderer::new
        );
        BlockEntityRendererRegistry.register(
            DalveVex.STAGE_LED_SCREEN_BLOCK_ENTITY,
            StageLedScreenBlockEntityRenderer::new
        );
        // Binds each menu type to the screen constructor that opens for it.
        class_3929.method_17542(DalveVex.DALVEVEX_SPEAKER_MENU, DalveVexSpeakerScreen::new);
        class_3929.method_17542(DalveVex.STAGE_LED_SCREEN_MENU, StageLedScreenScreen::new);
        // Tint index 1 is the fixed copper core colour for every wire. Index 0 takes the wire's own
        // color from SpeakerWireColors.
        ColorProviderRegistry.BLOCK.register((state, level, pos, tintIndex) -> {
            if (tintIndex == 1) {
                return SpeakerWireColors.COPPER_CORE_RGB;
            }
            if (tintIndex == 0) {
                class_2248 block = state.method_26204();
                if (block instanceof SpeakerWireBlock speakerWireBlock) {
                    return SpeakerWireColors.getRgb(speakerWireBlock.getColor());
                }
            }
            // Any other tint index, or a block that is not a SpeakerWireBlock, gets 0xFFFFFF.
            return 0xFFFFFF;
        }, DalveVex.SPEAKER_WIRES.values().toArray(class_2248[]::new));
        // The item provider mirrors the block one: it takes the block of a class_1747 item through
        // method_7711 and uses that wire's color, with the same copper and white fallbacks.
        ColorProviderRegistry.ITEM.register((stack, tintIndex) -> {
            if (tintIndex == 1) {
                return SpeakerWireColors.COPPER_CORE_RGB;
            }
            if (tintIndex == 0) {
                class_1792 item = stack.method_7909();
                if (item instanceof class_1747 blockItem) {
                    class_2248 block = blockItem.method_7711();
                    if (block instanceof SpeakerWireBlock speakerWireBlock) {
                        return SpeakerWireColors.getRgb(speakerWireBlock.getColor());
                    }
                }
            }
            return 0xFFFFFF;
        }, DalveVex.SPEAKER_WIRE_ITEMS.values().toArray(class_1792[]::new));
        // The sound manager is advanced once at the end of every client tick.
        ClientTickEvents.END_CLIENT_TICK.register(client -> DalveVexSpeakerSoundManager.tick());
        // clearAll runs whenever the client leaves a server connection.
        ClientPlayConnectionEvents.DISCONNECT.register((handler, client) -> DalveVexSpeakerSoundManager.clearAll());
        // context.client().execute schedules the handler on the client's executor instead of
        // running it directly inside the receiver callback.
        ClientPlayNetworking.registerGlobalReceiver(
            SpeakerLedScreenListPacket.TYPE,
            (packet, context) -> context.client().execute(() -> DalveVexClientPacketHandler.handleLedScreenList(packet))
        );
    }
}
