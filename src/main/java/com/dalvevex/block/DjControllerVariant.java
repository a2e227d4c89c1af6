/*
 * Lists the DJ controller colour variants, each pairing a registry id with a 24-bit accent colour
 * value.
 */
package com.dalvevex.block;

public enum DjControllerVariant {
    /**
     * ORIGINAL has the same accent value as CYAN; only the registry id differs.
     */
    ORIGINAL("dj_controller", 0x32F6FF),
    BLUE("dj_controller_blue", 0x3C6FFF),
    CYAN("dj_controller_cyan", 0x32F6FF),
    GREEN("dj_controller_green", 0x35E878),
    ORANGE("dj_controller_orange", 0xFF9838),
    PINK("dj_controller_pink", 0xFF62B0),
    PURPLE("dj_controller_purple", 0xA85CFF),
    RED("dj_controller_red", 0xFF4C58),
    WHITE("dj_controller_white", 0xEAF6FF),
    YELLOW("dj_controller_yellow", 0xFFD84A);

    private final String registryId;
    private final int accentRgb;

    DjControllerVariant(String registryId, int accentRgb) {
        this.registryId = registryId;
        this.accentRgb = accentRgb;
    }

    public String getRegistryId() {
        return this.registryId;
    }

    public int getAccentRgb() {
        return this.accentRgb;
    }
}
