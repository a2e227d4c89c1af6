/*
 * Reads the DJ controller mesh JSON and its binary companion during a resource reload and
 * publishes the decoded model, which other code fetches through current(). prepare does all the
 * reading and decoding and turns any missing file, I/O error or runtime error into an empty model.
 * apply then stores the result in a volatile static field. Until the first reload finishes,
 * current() returns an empty model.
 */
package com.dalvevex.client.model;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.logging.LogUtils;
import com.dalvevex.DalveVex;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;

import net.fabricmc.fabric.api.resource.IdentifiableResourceReloadListener;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.packs.resources.SimplePreparableReloadListener;
import net.minecraft.util.profiling.ProfilerFiller;

import org.slf4j.Logger;

/**
 * Loads the animated DJ controller model from its JSON and binary resources on each resource reload and
 * publishes the result; if loading fails, an empty model is published instead.
 */
public final class DjControllerAnimatedModelReloadListener
        extends SimplePreparableReloadListener<DjControllerAnimatedModel>
        implements IdentifiableResourceReloadListener {
    /**
     * Single shared instance, kept unique by the private constructor; it is the object to register
     * as a reload listener.
     */
    public static final DjControllerAnimatedModelReloadListener INSTANCE = new DjControllerAnimatedModelReloadListener();

    private static final Logger LOGGER = LogUtils.getLogger();
    private static final Identifier MODEL_JSON = DalveVex.id("models/dj/dj_controller.mesh.json");
    private static final Identifier MODEL_BINARY = DalveVex.id("models/dj/dj_controller.mesh.bin");
    /**
     * Volatile, so reader threads see a model stored by apply without locking.
     */
    private static volatile DjControllerAnimatedModel current = DjControllerAnimatedModel.empty();

    private DjControllerAnimatedModelReloadListener() {
    }

    /**
     * Returns the model published by the most recent reload.
     */
    public static DjControllerAnimatedModel current() {
        return current;
    }

    @Override
    public Identifier getFabricId() {
        return DalveVex.id("dj_controller_animated_model");
    }

    @Override
    protected DjControllerAnimatedModel prepare(ResourceManager resourceManager,
                                                ProfilerFiller profiler) {
        profiler.push("dalvevex_dj_animated_model");
        try {
            // orElseThrow turns a missing file into an IOException, so it takes the same logged,
            // empty-model path as a read failure. The JSON is checked first, so it is the file
            // named when both are absent.
            Resource jsonResource = resourceManager.getResource(MODEL_JSON).orElseThrow(() -> new IOException("Missing " + MODEL_JSON));
            Resource binaryResource = resourceManager.getResource(MODEL_BINARY).orElseThrow(() -> new IOException("Missing " + MODEL_BINARY));
            JsonObject json;
            try (InputStream stream = jsonResource.open();
                 Reader reader = new InputStreamReader(stream, StandardCharsets.UTF_8)) {
                // getAsJsonObject throws if the top level is not an object; the catch below
                // handles that RuntimeException like a decode error.
                json = JsonParser.parseReader(reader).getAsJsonObject();
            }
            byte[] binary;
            try (InputStream stream = binaryResource.open()) {
                binary = stream.readAllBytes();
            }
            return DjControllerAnimatedModel.decode(json, binary);
        } catch (IOException | RuntimeException exception) {
            LOGGER.error("Failed to load DalveVex animated DJ model", exception);
            return DjControllerAnimatedModel.empty();
        } finally {
            // Popping in finally keeps the push above balanced on both the normal return and the
            // error return.
            profiler.pop();
        }
    }

    @Override
    protected void apply(DjControllerAnimatedModel prepared, ResourceManager resourceManager,
                         ProfilerFiller profiler) {
        // An empty result still replaces any earlier good model, so after a failed reload
        // current() returns an empty model.
        current = prepared;
        if (!prepared.isEmpty()) {
            LOGGER.info("Loaded DalveVex animated DJ platter/EQ model cache");
        }
    }
}
