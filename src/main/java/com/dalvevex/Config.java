/*
 * Holds no members; the private constructor prevents creating instances of it.
 */
package com.dalvevex;

public final class Config {
    private Config() {
    }
}
