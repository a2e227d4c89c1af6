/*
 * Exercises stage LED screen walls through the test host's text commands. Modules with the same
 * facing that touch side by side or above each other form one wall. The root module draws the
 * text, and settings applied at any module reach every module. The tests also cover handing the
 * wall to the next module when the root breaks, closing the menu on walking away or on a root
 * change, accepting settings only for the wall whose menu is open, and the power button.
 */
package com.dalvevex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import com.dalvevex.block.StageLedScreenBlock;
import com.dalvevex.block.entity.StageLedScreenBlockEntity;
import com.dalvevex.client.ClientPacketSender;
import com.dalvevex.menu.StageLedScreenMenu;
import com.dalvevex.network.StageLedScreenSettingsPacket;

import org.junit.jupiter.api.Test;

import net.minecraft.class_2338;
import net.minecraft.class_2350;
import standin.Game;

class LedScreenTest {
    @Test
    void wallTakesTheSettingsAppliedAtAnyModuleAndDrawsTheRootsText() {
        TestHost.freshGame();
        // Each module placed with "north" ends up with facing=south, so all four form one
        // south-facing two-by-two wall.
        String placed = TestHost.run("place stage_led_screen 0 64 5 north", "place stage_led_screen 1 64 5 north",
                "place stage_led_screen 0 65 5 north", "place stage_led_screen 1 65 5 north", "render");
        assertTrue(placed.contains("block 1 65 5 is now dalvevex:stage_led_screen{facing=south}"), placed);
        // With no text the root (lowest row, first along the side axis) shows the prompt.
        assertTrue(placed.endsWith("> render\ndalvevex:stage_led_screen at 1 64 5\n  text \"Lòng Nhập\" #FFFFFF\n"), placed);

        // The test expects that pressing the white colour button once gives red (0xFF4141), and
        // that the modes Still then Blink lead to bounce. Speed 0.8 and brightness 0.5 give 80 and
        // 50 per cent. A text scale slider at 0 gives 50 per cent.
        String out = TestHost.run("use 0 65 5", "type Hello", "press Colour: White", "press Mode: Still", "press Mode: Blink",
                "slider Speed 0.8", "slider Brightness 0.5", "slider Text scale 0", "press Apply", "close", "render");
        // Only the root at 1 64 5 draws, even though the menu was opened at 0 65 5.
        assertTrue(out.endsWith("> render\ndalvevex:stage_led_screen at 1 64 5\n  text \"Hello\" #FF4141\n"), out);
        // Every module, including the one the menu was used on, must hold the same six settings.
        for (StageLedScreenBlockEntity module : List.of(TestHost.screen(0, 64, 5), TestHost.screen(1, 64, 5), TestHost.screen(0, 65, 5), TestHost.screen(1, 65, 5))) {
            assertEquals(List.of("Hello", 0xFF4141, StageLedScreenBlockEntity.MODE_BOUNCE, 80, 50, 50),
                    List.of(module.getDisplayText(), module.getColorRgb(), module.getMode(), module.getSpeedPercent(),
                            module.getBrightnessPercent(), module.getTextScalePercent()), module.method_11016().toString());
        }

        // Reopened, the screen shows the wall's settings, and the menu carries the whole colour in its 16-bit properties.
        String reopened = TestHost.run("use 1 64 5", "tick", "screen");
        assertTrue(reopened.contains("field \"Text\" visible active text=\"Hello\"") && reopened.contains("button \"Colour: Red\"")
                && reopened.contains("button \"Mode: Bounce\""), reopened);
        assertEquals(0xFF4141, ((StageLedScreenMenu) Game.get().clientPlayer().field_7512).getColorRgb());
        assertEquals(1, TestHost.darkenings());
    }

    @Test
    void modulesJoinSideBySideAndAboveWithTheSameFacingOnly() {
        TestHost.freshGame();
        // For a south-facing wall the root is the lowest module with the largest x. That was 1 64
        // 5 in the first test, and it is 0 64 5 here.
        TestHost.run("place stage_led_screen 0 64 5 north",
                "place stage_led_screen -1 64 5 north",  // beside, along the side axis
                "place stage_led_screen -1 65 5 north",  // above that one
                "place stage_led_screen 1 64 5 west",    // beside, but facing east
                "place stage_led_screen 0 64 6 north",   // behind, same facing
                "place stage_led_screen 1 65 5 north");  // only diagonal to the wall
        var world = Game.get().serverWorld();
        class_2338 root = new class_2338(0, 64, 5);
        // The east-facing module, the one behind at z 6 and the diagonal one at 1 65 5 are all
        // left out of the group.
        assertEquals(List.of(root, new class_2338(-1, 64, 5), new class_2338(-1, 65, 5)),
                StageLedScreenBlock.collectGroup(world, root, class_2350.field_11035));
        assertEquals(root, StageLedScreenBlock.findGroupRoot(world, new class_2338(-1, 65, 5), class_2350.field_11035));
        // A module that touches the wall only diagonally forms its own wall and is its own root.
        assertEquals(new class_2338(1, 65, 5), StageLedScreenBlock.findGroupRoot(world, new class_2338(1, 65, 5), class_2350.field_11035));
    }

    @Test
    void breakingTheRootHandsTheWallToTheNextModuleOnServerAndClient() {
        TestHost.freshGame();
        TestHost.run("place stage_led_screen 0 64 5 north", "place stage_led_screen 1 64 5 north",
                "place stage_led_screen 2 64 5 north", "render", "break 2 64 5");
        // Breaking the root at 2 64 5 leaves 1 64 5 as the largest x in the row, so it becomes the
        // root for every remaining module.
        assertEquals(new class_2338(1, 64, 5),
                StageLedScreenBlock.findGroupRoot(Game.get().serverWorld(), new class_2338(0, 64, 5), class_2350.field_11035));
        String out = TestHost.run("render");
        // The client's render must also show the new root drawing, not the broken one.
        assertTrue(out.startsWith("> render\ndalvevex:stage_led_screen at 1 64 5\n  text "), out);
    }

    @Test
    void menuClosesWhenThePlayerWalksAwayOrTheWallsRootChanges() {
        TestHost.freshGame();
        TestHost.run("place stage_led_screen 0 64 5 north", "place stage_led_screen 1 64 5 north", "use 0 64 5");
        assertTrue(TestHost.run("tick", "screen").contains("StageLedScreenScreen"));
        // Standing far away closes the open menu within one tick.
        assertTrue(TestHost.run("stand 20 64 20", "tick", "screen").endsWith("no screen open\n"));

        // Breaking 1 64 5 removes the root of the wall whose menu is open, and that alone closes
        // the menu.
        String out = TestHost.run("stand 0.5 64 0.5", "use 0 64 5", "break 1 64 5", "tick", "screen");
        assertTrue(out.endsWith("no screen open\n"), out);
    }

    @Test
    void settingsReachOnlyTheWallWhoseMenuIsOpen() {
        TestHost.freshGame();
        TestHost.run("place stage_led_screen 0 64 5 north", "place stage_led_screen 3 64 5 north", "use 0 64 5");
        // This packet names the unopened wall at 3 64 5 and must be dropped, while the next one
        // names the open wall and is applied.
        ClientPacketSender.sendToServer(new StageLedScreenSettingsPacket(new class_2338(3, 64, 5), "Other", 0xFF4141, 2, 45, 100, 100, true));
        ClientPacketSender.sendToServer(new StageLedScreenSettingsPacket(new class_2338(0, 64, 5), "Open", 0xFF4141, 2, 45, 100, 100, true));
        TestHost.run("tick");
        assertEquals("", TestHost.screen(3, 64, 5).getDisplayText());
        assertEquals("Open", TestHost.screen(0, 64, 5).getDisplayText());
    }

    @Test
    void powerButtonSwitchesTheWallOffAtOnceAndAnOffWallDrawsNothing() {
        TestHost.freshGame();
        // The button's label shows the current state, so pressing "Screen: on" switches the wall
        // off.
        String out = TestHost.run("place stage_led_screen 0 64 5 north", "use 0 64 5", "press Screen: on", "render");
        assertFalse(TestHost.screen(0, 64, 5).isScreenOn());
        assertTrue(out.endsWith("> render\ndalvevex:stage_led_screen at 0 64 5\n  nothing drawn\n"), out);
    }
}
