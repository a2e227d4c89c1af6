/*
 * Client-side screen for editing one stage LED screen block. It first copies the block's settings
 * into local fields, taking them from the block entity in the client world when one is at the
 * menu's position and otherwise from the menu with clamping. It then builds a text field, three
 * buttons and three sliders that edit those fields. updateMessages pushes the fields back into
 * button labels and slider positions. The whole set of settings goes to the server in one packet
 * from sendApply, which runs on Apply and on each power toggle. LedButton and LedSlider draw flat
 * panels through the shared drawPanel helper.
 */
package com.dalvevex.screen;

import com.dalvevex.block.entity.StageLedScreenBlockEntity;
import com.dalvevex.client.ClientPacketSender;
import com.dalvevex.menu.StageLedScreenMenu;
import com.dalvevex.network.StageLedScreenSettingsPacket;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1661;
import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_342;
import net.minecraft.class_3532;
import net.minecraft.class_357;
import net.minecraft.class_4185;
import net.minecraft.class_465;

@Environment(EnvType.CLIENT)
public class StageLedScreenScreen extends class_465<StageLedScreenMenu> {
    /**
     * ARGB colors; the F0 and EE alpha bytes leave the panels slightly see-through, while the FF
     * accents are opaque.
     */
    private static final int COLOR_PANEL = 0xF00B1018;
    private static final int COLOR_PANEL_SOFT = 0xEE17202E;
    private static final int COLOR_BORDER = 0xFF314258;
    private static final int COLOR_CYAN = 0xFF32F6FF;
    private static final int COLOR_PINK = 0xFFFF4FA3;
    private static final int COLOR_GREEN = 0xFF62FF9A;
    private static final int COLOR_MUTED = 0xFF9DADBF;
    // The last entry is outside the RGB range and marks the rainbow color.
    private static final int[] TEXT_COLORS = new int[] {
            0xFFFFFF,
            0xFF4141,
            0xFFD966,
            0x62FF9A,
            0x42D9FF,
            0xB077FF,
            0x32F6FF,
            StageLedScreenBlockEntity.RAINBOW_COLOR
    };

    /**
     * Assigned in the init override; updateMessages null-checks each one so it still works if it
     * runs before they exist.
     */
    private class_342 textBox;
    private class_4185 powerButton;
    private class_4185 colorButton;
    private class_4185 modeButton;
    private LedSlider speedSlider;
    private LedSlider brightnessSlider;
    private LedSlider textScaleSlider;
    /**
     * Local working copies that the widgets edit. The block only changes when sendApply runs, so
     * Done on its own just closes the screen and leaves the edits unsent.
     */
    private int colorRgb = StageLedScreenBlockEntity.DEFAULT_COLOR;
    private int mode = StageLedScreenBlockEntity.MODE_STILL;
    private int speedPercent = StageLedScreenBlockEntity.DEFAULT_SPEED;
    private int brightnessPercent = StageLedScreenBlockEntity.DEFAULT_BRIGHTNESS;
    private int textScalePercent = StageLedScreenBlockEntity.DEFAULT_TEXT_SCALE;
    private boolean screenOn = true;
    /**
     * Never put into the packet; it only decides whether the power button is active.
     */
    private boolean syncWithSpeaker;

    public StageLedScreenScreen(StageLedScreenMenu menu, class_1661 inventory, class_2561 title) {
        super(menu, inventory, title);
        // Layout size; the background and panel below are drawn from these two values (320 by
        // 206).
        this.field_2792 = 320;
        this.field_2779 = 206;
        this.field_25270 = 1000;
    }

    @Override
    protected void method_25426() {
        super.method_25426();
        // Has to come before any widget is built, because the LedSlider constructors call
        // syncValue and read the percent fields.
        syncFromBlockEntity();

        int x = this.field_2776;
        int y = this.field_2800;

        // Spans x+16 to x+304, which leaves a 16-pixel margin on each side of the 320-pixel panel.
        textBox = new class_342(this.field_22793, x + 16, y + 42, 288, 20, class_2561.method_43471("gui.dalvevex.led_text"));
        textBox.method_1880(StageLedScreenBlockEntity.MAX_TEXT_LENGTH);
        textBox.method_1852(getBlockEntityText());
        method_37063(textBox);

        // Buttons start with empty messages; the updateMessages call at the end of init fills in
        // their labels.
        powerButton = addLedButton(class_2561.method_43473(), x + 16, y + 72, 92, 20, button -> toggleScreenPower(), COLOR_GREEN);
        colorButton = addLedButton(class_2561.method_43473(), x + 112, y + 72, 92, 20, button -> {
            colorRgb = nextColor(colorRgb);
            updateMessages();
        }, COLOR_CYAN);
        modeButton = addLedButton(class_2561.method_43473(), x + 208, y + 72, 96, 20, button -> {
            // Wraps around, so the last mode (MODE_COUNT - 1) goes back to 0.
            mode = (mode + 1) % StageLedScreenBlockEntity.MODE_COUNT;
            updateMessages();
        }, COLOR_PINK);

        // method_37063 returns the widget it is given, so these fields hold the same slider
        // instances that the screen draws and updates.
        speedSlider = method_37063(new LedSlider(x + 16, y + 104, 288, 20, SliderKind.SPEED));
        brightnessSlider = method_37063(new LedSlider(x + 16, y + 130, 288, 20, SliderKind.BRIGHTNESS));
        textScaleSlider = method_37063(new LedSlider(x + 16, y + 156, 288, 20, SliderKind.TEXT_SCALE));

        addLedButton(class_2561.method_43471("gui.dalvevex.led_apply"), x + 164, y + 180, 68, 20, button -> sendApply(), COLOR_GREEN);
        addLedButton(class_2561.method_43471("gui.dalvevex.led_done"), x + 236, y + 180, 68, 20, button -> method_25419(), COLOR_PINK);
        updateMessages();
        // Gives the text box focus at once, so typing goes into it without a click first.
        method_48265(textBox);
    }

    @Override
    public void method_37432() {
        super.method_37432();
    }

    @Override
    public void method_25394(class_332 guiGraphics, int mouseX, int mouseY, float partialTick) {
        super.method_25394(guiGraphics, mouseX, mouseY, partialTick);
        this.method_2380(guiGraphics, mouseX, mouseY);
    }

    @Override
    public boolean method_25404(int keyCode, int scanCode, int modifiers) {
        // A text field that takes input keeps every key but Escape (256), so a letter bound to the
        // inventory key is typed into it instead of closing the screen.
        if (keyCode != 256 && this.method_25399() instanceof class_342 textField && textField.method_20315()) {
            // The field's own return value is ignored and true is returned, so the screen's own
            // key handling never runs for these keys.
            textField.method_25404(keyCode, scanCode, modifiers);
            return true;
        }
        return super.method_25404(keyCode, scanCode, modifiers);
    }

    @Override
    protected void method_2389(class_332 guiGraphics, float partialTick, int mouseX, int mouseY) {
        int x = this.field_2776;
        int y = this.field_2800;
        // A one-pixel near-black frame, then COLOR_PANEL filled one pixel inside it.
        guiGraphics.method_25294(x, y, x + this.field_2792, y + this.field_2779, 0xF004060A);
        guiGraphics.method_25294(x + 1, y + 1, x + this.field_2792 - 1, y + this.field_2779 - 1, COLOR_PANEL);

        // The inner panel covers y+28 to y+196 (28 + 168). The cyan bar two pixels high at y+34
        // sits above the text field at y+42.
        drawPanel(guiGraphics, x + 8, y + 28, this.field_2792 - 16, 168, COLOR_PANEL_SOFT, COLOR_BORDER);
        guiGraphics.method_25294(x + 12, y + 34, x + this.field_2792 - 12, y + 36, COLOR_CYAN);
    }

    @Override
    protected void method_2388(class_332 guiGraphics, int mouseX, int mouseY) {
        // These positions leave out field_2776 and field_2800, unlike the background, so they are
        // measured from the panel's corner; 16 matches the text box's x+16.
        guiGraphics.method_51439(this.field_22793, this.field_22785, 12, 10, 0xFFFFFFFF, false);
        guiGraphics.method_51439(this.field_22793, class_2561.method_43471("gui.dalvevex.led_text"), 16, 29, COLOR_MUTED, false);

        // Live preview of the box's current text, cut down by method_27523 to 276 pixels wide. It
        // is empty while the box does not exist yet.
        String preview = textBox == null ? "" : textBox.method_1882();
        guiGraphics.method_51433(this.field_22793, this.field_22793.method_27523(preview, 276), 16, 194, COLOR_MUTED, false);
    }

    private void syncFromBlockEntity() {
        // Fallback when there is no client, no world or no matching block entity. Menu values pass
        // through the clamp helpers, but values read from a block entity are taken as they are.
        if (this.field_22787 == null
                || this.field_22787.field_1687 == null
                || !(this.field_22787.field_1687.method_8321(this.field_2797.getBlockPos()) instanceof StageLedScreenBlockEntity screen)) {
            colorRgb = StageLedScreenBlockEntity.clampColor(this.field_2797.getColorRgb());
            mode = StageLedScreenBlockEntity.clampMode(this.field_2797.getMode());
            speedPercent = StageLedScreenBlockEntity.clampSpeed(this.field_2797.getSpeedPercent());
            brightnessPercent = StageLedScreenBlockEntity.clampBrightness(this.field_2797.getBrightnessPercent());
            textScalePercent = StageLedScreenBlockEntity.clampTextScale(this.field_2797.getTextScalePercent());
            screenOn = this.field_2797.isScreenOn();
            syncWithSpeaker = this.field_2797.isSyncWithSpeaker();
            return;
        }

        colorRgb = screen.getColorRgb();
        mode = screen.getMode();
        speedPercent = screen.getSpeedPercent();
        brightnessPercent = screen.getBrightnessPercent();
        textScalePercent = screen.getTextScalePercent();
        screenOn = screen.isScreenOn();
        syncWithSpeaker = screen.isSyncWithSpeaker();
    }

    /**
     * Gives the empty string in the same no-block-entity cases, so the text box then starts out
     * blank.
     */
    private String getBlockEntityText() {
        if (this.field_22787 == null
                || this.field_22787.field_1687 == null
                || !(this.field_22787.field_1687.method_8321(this.field_2797.getBlockPos()) instanceof StageLedScreenBlockEntity screen)) {
            return "";
        }

        return screen.getDisplayText();
    }

    /**
     * Every setting is packed at once, with the text read from the box at the moment of sending.
     * syncWithSpeaker is not part of the packet.
     */
    private void sendApply() {
        String text = textBox == null ? "" : textBox.method_1882();
        ClientPacketSender.sendToServer(new StageLedScreenSettingsPacket(
                this.field_2797.getBlockPos(),
                text,
                colorRgb,
                mode,
                speedPercent,
                brightnessPercent,
                textScalePercent,
                screenOn
        ));
    }

    /**
     * Sends at once; because sendApply reads every field, any text, color, mode or slider edits
     * not yet applied go out with the power change.
     */
    private void toggleScreenPower() {
        screenOn = !screenOn;
        updateMessages();
        sendApply();
    }

    /**
     * Makes the widgets match the fields after any change. While syncWithSpeaker is set, the power
     * button is inactive and ignores presses.
     */
    private void updateMessages() {
        if (powerButton != null) {
            powerButton.method_25355(class_2561.method_43471(screenOn ? "gui.dalvevex.led_screen_on" : "gui.dalvevex.led_screen_off"));
            powerButton.field_22763 = !syncWithSpeaker;
        }
        if (colorButton != null) {
            colorButton.method_25355(class_2561.method_43469("gui.dalvevex.led_color", colorName(colorRgb)));
        }
        if (modeButton != null) {
            modeButton.method_25355(class_2561.method_43469("gui.dalvevex.led_mode", modeName(mode)));
        }
        if (speedSlider != null) {
            speedSlider.syncValue();
        }
        if (brightnessSlider != null) {
            brightnessSlider.syncValue();
        }
        if (textScaleSlider != null) {
            textScaleSlider.syncValue();
        }
    }

    /**
     * Steps to the next entry in TEXT_COLORS. For example, 0xFFD966 (index 2) gives 0x62FF9A. The
     * rainbow entry wraps back to white. A color that is not in the list also restarts at white.
     */
    private static int nextColor(int current) {
        for (int i = 0; i < TEXT_COLORS.length; i++) {
            if (TEXT_COLORS[i] == current) {
                return TEXT_COLORS[(i + 1) % TEXT_COLORS.length];
            }
        }
        return TEXT_COLORS[0];
    }

    /**
     * Any value not matched here, white included, is labelled as white.
     */
    private static class_2561 colorName(int colorRgb) {
        return class_2561.method_43471(switch (colorRgb) {
            case 0xFF4141 -> "gui.dalvevex.led_color_red";
            case 0xFFD966 -> "gui.dalvevex.led_color_yellow";
            case 0x62FF9A -> "gui.dalvevex.led_color_green";
            case 0x42D9FF -> "gui.dalvevex.led_color_blue";
            case 0xB077FF -> "gui.dalvevex.led_color_purple";
            case 0x32F6FF -> "gui.dalvevex.led_color_cyan";
            case StageLedScreenBlockEntity.RAINBOW_COLOR -> "gui.dalvevex.led_color_rainbow";
            default -> "gui.dalvevex.led_color_white";
        });
    }

    /**
     * Any mode not matched, out-of-range values included, is labelled right-to-left.
     */
    private static class_2561 modeName(int mode) {
        return class_2561.method_43471(switch (mode) {
            case StageLedScreenBlockEntity.MODE_LEFT_TO_RIGHT -> "gui.dalvevex.led_mode_left_to_right";
            case StageLedScreenBlockEntity.MODE_STILL -> "gui.dalvevex.led_mode_still";
            case StageLedScreenBlockEntity.MODE_BLINK -> "gui.dalvevex.led_mode_blink";
            case StageLedScreenBlockEntity.MODE_BOUNCE -> "gui.dalvevex.led_mode_bounce";
            case StageLedScreenBlockEntity.MODE_RAINBOW -> "gui.dalvevex.led_mode_rainbow";
            case StageLedScreenBlockEntity.MODE_UP -> "gui.dalvevex.led_mode_up";
            case StageLedScreenBlockEntity.MODE_DOWN -> "gui.dalvevex.led_mode_down";
            case StageLedScreenBlockEntity.MODE_VERTICAL_BOUNCE -> "gui.dalvevex.led_mode_vertical_bounce";
            case StageLedScreenBlockEntity.MODE_DIAGONAL_BOUNCE -> "gui.dalvevex.led_mode_diagonal_bounce";
            case StageLedScreenBlockEntity.MODE_TYPEWRITER -> "gui.dalvevex.led_mode_typewriter";
            case StageLedScreenBlockEntity.MODE_WAVE -> "gui.dalvevex.led_mode_wave";
            default -> "gui.dalvevex.led_mode_right_to_left";
        });
    }

    /**
     * Every button made here is an LedButton registered with the screen, drawn with the given
     * accent for its bottom strip.
     */
    private class_4185 addLedButton(class_2561 message, int x, int y, int width, int height, class_4185.class_4241 onPress, int accent) {
        return method_37063(new LedButton(x, y, width, height, message, onPress, accent));
    }

    /**
     * Draws the border color over the full rectangle, then the fill one pixel inside it, then a
     * faint white highlight one pixel high, two pixels down from the top edge.
     */
    private void drawPanel(class_332 guiGraphics, int x, int y, int width, int height, int fillColor, int borderColor) {
        guiGraphics.method_25294(x, y, x + width, y + height, borderColor);
        guiGraphics.method_25294(x + 1, y + 1, x + width - 1, y + height - 1, fillColor);
        guiGraphics.method_25294(x + 2, y + 2, x + width - 2, y + 3, 0x28FFFFFF);
    }

    @Environment(EnvType.CLIENT)
    private class LedButton extends class_4185 {
        private final int accent;

        LedButton(int x, int y, int width, int height, class_2561 message, class_4185.class_4241 onPress, int accent) {
            super(x, y, width, height, message, onPress, field_40754);
            this.accent = accent;
        }

        @Override
        protected void method_48579(class_332 guiGraphics, int mouseX, int mouseY, float partialTick) {
            // The hover fill only shows on active buttons. Inactive ones get a darker border, a
            // grey accent strip and grey text.
            int fill = this.method_25367() && this.field_22763 ? 0xF0212C3D : 0xEE111722;
            drawPanel(guiGraphics, this.method_46426(), this.method_46427(), this.method_25368(), this.method_25364(), fill, this.field_22763 ? COLOR_BORDER : 0xFF1A2230);
            guiGraphics.method_25294(this.method_46426() + 2, this.method_46427() + this.method_25364() - 3, this.method_46426() + this.method_25368() - 2, this.method_46427() + this.method_25364() - 2, this.field_22763 ? accent : 0xFF2D3642);
            // Text is centered across the width; the +6 offset centers the font vertically in the
            // 20-pixel buttons used here.
            guiGraphics.method_27534(StageLedScreenScreen.this.field_22793, this.method_25369(), this.method_46426() + this.method_25368() / 2, this.method_46427() + 6, this.field_22763 ? 0xFFFFFFFF : 0xFF677384);
        }
    }

    @Environment(EnvType.CLIENT)
    private class LedSlider extends class_357 {
        private final SliderKind kind;

        LedSlider(int x, int y, int width, int height, SliderKind kind) {
            // The 0.0 starting value is replaced at once by syncValue in the next lines.
            super(x, y, width, height, class_2561.method_43473(), 0.0D);
            this.kind = kind;
            syncValue();
        }

        /**
         * Maps the percent field onto the slider's 0-1 range. Speed and brightness are divided by
         * 100. Text scale is measured from MIN_TEXT_SCALE over a span of 1950, so MIN_TEXT_SCALE +
         * 975 gives 0.5.
         */
        void syncValue() {
            this.field_22753 = switch (kind) {
                case SPEED -> speedPercent / 100.0D;
                case BRIGHTNESS -> brightnessPercent / 100.0D;
                case TEXT_SCALE -> (textScalePercent - StageLedScreenBlockEntity.MIN_TEXT_SCALE) / 1950.0D;
            };
            // Rebuilds the label so it shows the newly synced value.
            method_25346();
        }

        @Override
        protected void method_25346() {
            switch (kind) {
                case SPEED -> method_25355(class_2561.method_43469("gui.dalvevex.led_speed", speedPercent));
                case BRIGHTNESS -> method_25355(class_2561.method_43469("gui.dalvevex.led_brightness", brightnessPercent));
                case TEXT_SCALE -> method_25355(class_2561.method_43469("gui.dalvevex.led_text_scale", textScalePercent));
            }
        }

        /**
         * The reverse of syncValue, run when the slider moves. For example, a position of 0.42
         * gives speed 42 before clamping, and 0.5 gives text scale MIN_TEXT_SCALE + 975.
         */
        @Override
        protected void method_25344() {
            switch (kind) {
                case SPEED -> speedPercent = StageLedScreenBlockEntity.clampSpeed((int) Math.round(this.field_22753 * 100.0D));
                case BRIGHTNESS -> brightnessPercent = StageLedScreenBlockEntity.clampBrightness((int) Math.round(this.field_22753 * 100.0D));
                // Only text scale clamps the position to 0-1 before scaling. Speed and brightness
                // rely on clampSpeed and clampBrightness to bound the rounded result.
                case TEXT_SCALE -> textScalePercent = StageLedScreenBlockEntity.clampTextScale(StageLedScreenBlockEntity.MIN_TEXT_SCALE + (int) Math.round(class_3532.method_15350(this.field_22753, 0.0D, 1.0D) * 1950.0D));
            }
            // Refreshes the label so it shows the value just stored.
            method_25346();
        }

        @Override
        public void method_48579(class_332 guiGraphics, int mouseX, int mouseY, float partialTick) {
            int accent = switch (kind) {
                case SPEED -> COLOR_CYAN;
                case BRIGHTNESS -> COLOR_GREEN;
                case TEXT_SCALE -> COLOR_PINK;
            };
            int x = this.method_46426();
            int y = this.method_46427();
            drawPanel(guiGraphics, x, y, this.method_25368(), this.method_25364(), 0xEE111722, COLOR_BORDER);
            // The track is inset 6 pixels on each side and is 3 pixels high, starting 6 pixels
            // above the bottom edge.
            int trackX = x + 6;
            int trackY = y + this.method_25364() - 6;
            int trackWidth = this.method_25368() - 12;
            guiGraphics.method_25294(trackX, trackY, trackX + trackWidth, trackY + 3, 0xFF253246);
            // Fill length is the track width times the clamped value. With a 288-pixel slider the
            // track is 276, so a value of 0.5 fills 138 pixels.
            int filled = (int) Math.round(trackWidth * class_3532.method_15350(this.field_22753, 0.0D, 1.0D));
            guiGraphics.method_25294(trackX, trackY, trackX + filled, trackY + 3, accent);
            int knobX = trackX + filled;
            // A white knob 5 pixels wide and 7 high, centered on the end of the fill.
            guiGraphics.method_25294(knobX - 2, trackY - 2, knobX + 3, trackY + 5, 0xFFFFFFFF);
            guiGraphics.method_27534(StageLedScreenScreen.this.field_22793, this.method_25369(), x + this.method_25368() / 2, y + 4, 0xFFFFFFFF);
        }
    }

    @Environment(EnvType.CLIENT)
    private enum SliderKind {
        SPEED,
        BRIGHTNESS,
        TEXT_SCALE
    }
}
