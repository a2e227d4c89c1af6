package com.dalvevex;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

import com.dalvevex.block.entity.StageLedScreenBlockEntity;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_2338;
import net.minecraft.class_332;
import net.minecraft.class_437;
import standin.Game;
import standin.Host;
import standin.ScreenDriver;

/**
 * Starts the stand-in host the way the start command does, once per test run, with the test songs
 * in the music folder: playlists Alpha (first 2 s, second 1.5 s, third 3 s) and Beta (solo 1 s).
 */
final class TestHost {
    static final Path MUSIC = FabricLoader.getInstance().getConfigDir().resolve("dalvevex").resolve("music");
    private static String startOutput;

    private TestHost() {
    }

    static synchronized String start() {
        if (startOutput == null) {
            copySong("Alpha/first.ogg");
            copySong("Alpha/second.ogg");
            copySong("Alpha/third.ogg");
            copySong("Beta/solo.ogg");
            startOutput = Host.startGame();
        }
        return startOutput;
    }

    /** A new game (empty worlds, the player at 0.5 64 0.5) after the client left the last one. */
    static Game freshGame() {
        start();
        Game.get().disconnect();
        return Game.start();
    }

    /** Runs commands as typed at the start command and returns what they printed. */
    static String run(String... lines) {
        StringBuilder out = new StringBuilder();
        for (String line : lines) {
            out.append("> ").append(line).append('\n').append(Host.run(line));
        }
        return out.toString();
    }

    /** The LED screen module at this position in the server world. */
    static StageLedScreenBlockEntity screen(int x, int y, int z) {
        return (StageLedScreenBlockEntity) Game.get().serverWorld().method_8321(new class_2338(x, y, z));
    }

    /** How often one frame of the open screen darkens the world behind it. */
    static int darkenings() {
        class_332 context = new class_332();
        ScreenDriver.screen().method_25394(context, -1, -1, 0.0F);
        return context.fills(class_437.DARKENING);
    }

    private static void copySong(String name) {
        try (InputStream in = TestHost.class.getResourceAsStream("/music/" + name)) {
            Path target = MUSIC.resolve(name);
            Files.createDirectories(target.getParent());
            Files.copy(in, target, StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException exception) {
            throw new IllegalStateException(exception);
        }
    }
}
