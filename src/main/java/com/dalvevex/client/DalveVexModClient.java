package com.dalvevex.client;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

/**
 * Fabric client entrypoint.
 */
@Environment(EnvType.CLIENT)
public class DalveVexModClient implements ClientModInitializer {
    /**
     * Does nothing; renderers, screens and handlers are registered in DalveVexClient.
     */
    @Override
    public void onInitializeClient() {
    }
}
