// Stand-in for the game's SoundLoader (intermediary class_4237): opens a sound file as a stream.
// The stand-in game ships no sound files, so every lookup fails unless a mixin answers first.
package net.minecraft;

import java.io.FileNotFoundException;
import java.util.concurrent.CompletableFuture;

public class class_4237 {
    public CompletableFuture<class_4234> method_19744(class_2960 location, boolean looping) {
        return CompletableFuture.failedFuture(new FileNotFoundException("No sound file " + location));
    }
}
