/*
 * Registers the mod's content while the class initializes: each block, item, block entity type,
 * menu type and the item group is built and passed to class_2378.method_10230 as its static field
 * initializes, top to bottom. Speaker wires go through registerSpeakerWire, which fills
 * SPEAKER_WIRES and SPEAKER_WIRE_ITEMS keyed by class_1767 value. The item group and onInitialize
 * both read those maps in SPEAKER_WIRE_COLOR_ORDER. onInitialize runs only after every field
 * exists, so it sets up networking, the music directory and a second item listing, then logs.
 */
package com.dalvevex;

import com.mojang.logging.LogUtils;
import com.dalvevex.block.SpeakerWireBlock;
import com.dalvevex.block.DalveVexSpeakerBlock;
import com.dalvevex.block.DalveVexSpeakerPartBlock;
import com.dalvevex.block.StageLedScreenBlock;
import com.dalvevex.block.StageLedScreenPartBlock;
import com.dalvevex.block.StageLightBlock;
import com.dalvevex.block.entity.DalveVexSpeakerBlockEntity;
import com.dalvevex.block.entity.StageLedScreenBlockEntity;
import com.dalvevex.block.entity.StageLightBlockEntity;
import com.dalvevex.light.StageLightType;
import com.dalvevex.menu.DalveVexSpeakerMenu;
import com.dalvevex.menu.StageLedScreenMenu;
import com.dalvevex.network.DalveVexNetwork;
import com.dalvevex.speaker.DalveVexMusicLibrary;

import java.util.EnumMap;
import java.util.Map;

import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.itemgroup.v1.FabricItemGroup;
import net.fabricmc.fabric.api.itemgroup.v1.ItemGroupEvents;
import net.fabricmc.fabric.api.screenhandler.v1.ExtendedScreenHandlerType;
import net.minecraft.class_1747;
import net.minecraft.class_1761;
import net.minecraft.class_1767;
import net.minecraft.class_1792;
import net.minecraft.class_2248;
import net.minecraft.class_2378;
import net.minecraft.class_2498;
import net.minecraft.class_2561;
import net.minecraft.class_2591;
import net.minecraft.class_2960;
import net.minecraft.class_3620;
import net.minecraft.class_3917;
import net.minecraft.class_4970;
import net.minecraft.class_7706;
import net.minecraft.class_7923;

import org.slf4j.Logger;

public class DalveVex implements ModInitializer {
    public static final String MODID = "dalvevex";
    private static final Logger LOGGER = LogUtils.getLogger();
    /**
     * Lists 16 wire colors in the order both item listings show them; it matches the
     * registerSpeakerWire calls below entry for entry, so SPEAKER_WIRE_ITEMS.get returns an item
     * for each of these keys.
     */
    public static final class_1767[] SPEAKER_WIRE_COLOR_ORDER = new class_1767[]{
            class_1767.field_7963,
            class_1767.field_7964,
            class_1767.field_7966,
            class_1767.field_7942,
            class_1767.field_7947,
            class_1767.field_7952,
            class_1767.field_7946,
            class_1767.field_7954,
            class_1767.field_7945,
            class_1767.field_7955,
            class_1767.field_7961,
            class_1767.field_7951,
            class_1767.field_7958,
            class_1767.field_7944,
            class_1767.field_7967,
            class_1767.field_7957
    };
    /**
     * These maps must be declared above the wire fields, because static initializers run in
     * textual order and registerSpeakerWire would otherwise call put on a map that is still null
     * during class initialization.
     */
    public static final Map<class_1767, class_2248> SPEAKER_WIRES = new EnumMap<>(class_1767.class);
    public static final Map<class_1767, class_1792> SPEAKER_WIRE_ITEMS = new EnumMap<>(class_1767.class);

    /**
     * The function given to method_9631 maps a state to 8 when its ACTIVE property is true and to
     * 0 otherwise.
     */
    public static final class_2248 DALVEVEX_SPEAKER = registerBlock(
            "dalvevex_speaker",
            new DalveVexSpeakerBlock(class_4970.class_2251.method_9637()
                    .method_31710(class_3620.field_16009)
                    .method_9629(2.0F, 6.0F)
                    .method_22488()
                    .method_9631(state -> state.method_11654(DalveVexSpeakerBlock.ACTIVE) ? 8 : 0)
                    .method_9626(class_2498.field_11547))
    );

    /**
     * No item is registered for this part block, so it appears in neither item listing.
     */
    public static final class_2248 DALVEVEX_SPEAKER_PART = registerBlock(
            "dalvevex_speaker_part",
            new DalveVexSpeakerPartBlock(class_4970.class_2251.method_9637()
                    .method_31710(class_3620.field_16009)
                    .method_9629(2.0F, 6.0F)
                    .method_22488()
                    .method_9626(class_2498.field_11547))
    );

    /**
     * Both light blocks use StageLightBlock and share one block entity type; only the
     * StageLightType argument, the class_3620 value and the ACTIVE-based number (10 here, 8 for
     * the disco ball) differ.
     */
    public static final class_2248 STAGE_LASER_LIGHT = registerBlock(
            "stage_laser_light",
            new StageLightBlock(class_4970.class_2251.method_9637()
                    .method_31710(class_3620.field_16009)
                    .method_9629(1.5F, 4.0F)
                    .method_22488()
                    .method_9631(state -> state.method_11654(StageLightBlock.ACTIVE) ? 10 : 0)
                    .method_9626(class_2498.field_11533), StageLightType.LASER)
    );

    public static final class_2248 DISCO_BALL_LIGHT = registerBlock(
            "disco_ball_light",
            new StageLightBlock(class_4970.class_2251.method_9637()
                    .method_31710(class_3620.field_16005)
                    .method_9629(1.5F, 4.0F)
                    .method_22488()
                    .method_9631(state -> state.method_11654(StageLightBlock.ACTIVE) ? 8 : 0)
                    .method_9626(class_2498.field_11533), StageLightType.DISCO_BALL)
    );

    /**
     * method_9631 returns 2 for every state here, unlike the ACTIVE-based blocks above.
     */
    public static final class_2248 STAGE_LED_SCREEN = registerBlock(
            "stage_led_screen",
            new StageLedScreenBlock(class_4970.class_2251.method_9637()
                    .method_31710(class_3620.field_16009)
                    .method_9629(1.8F, 6.0F)
                    .method_22488()
                    .method_9631(state -> 2)
                    .method_9626(class_2498.field_11533))
    );

    /**
     * Like the speaker part block, this block gets no item below.
     */
    public static final class_2248 STAGE_LED_SCREEN_PART = registerBlock(
            "stage_led_screen_part",
            new StageLedScreenPartBlock(class_4970.class_2251.method_9637()
                    .method_31710(class_3620.field_16009)
                    .method_9629(1.8F, 6.0F)
                    .method_22488()
                    .method_9626(class_2498.field_11533))
    );

    /**
     * Each call registers a block and its item and records both in the maps; these calls list the
     * colors in the same order as SPEAKER_WIRE_COLOR_ORDER.
     */
    public static final class_2248 BLACK_SPEAKER_WIRE = registerSpeakerWire(class_1767.field_7963);
    public static final class_2248 RED_SPEAKER_WIRE = registerSpeakerWire(class_1767.field_7964);
    public static final class_2248 BLUE_SPEAKER_WIRE = registerSpeakerWire(class_1767.field_7966);
    public static final class_2248 GREEN_SPEAKER_WIRE = registerSpeakerWire(class_1767.field_7942);
    public static final class_2248 YELLOW_SPEAKER_WIRE = registerSpeakerWire(class_1767.field_7947);
    public static final class_2248 WHITE_SPEAKER_WIRE = registerSpeakerWire(class_1767.field_7952);
    public static final class_2248 ORANGE_SPEAKER_WIRE = registerSpeakerWire(class_1767.field_7946);
    public static final class_2248 PINK_SPEAKER_WIRE = registerSpeakerWire(class_1767.field_7954);
    public static final class_2248 PURPLE_SPEAKER_WIRE = registerSpeakerWire(class_1767.field_7945);
    public static final class_2248 CYAN_SPEAKER_WIRE = registerSpeakerWire(class_1767.field_7955);
    public static final class_2248 LIME_SPEAKER_WIRE = registerSpeakerWire(class_1767.field_7961);
    public static final class_2248 LIGHT_BLUE_SPEAKER_WIRE = registerSpeakerWire(class_1767.field_7951);
    public static final class_2248 MAGENTA_SPEAKER_WIRE = registerSpeakerWire(class_1767.field_7958);
    public static final class_2248 GRAY_SPEAKER_WIRE = registerSpeakerWire(class_1767.field_7944);
    public static final class_2248 LIGHT_GRAY_SPEAKER_WIRE = registerSpeakerWire(class_1767.field_7967);
    public static final class_2248 BROWN_SPEAKER_WIRE = registerSpeakerWire(class_1767.field_7957);

    /**
     * Each item wraps a block field declared above, which is already set because fields initialize
     * in declaration order; moving an item above its block would pass null to class_1747.
     */
    public static final class_1792 DALVEVEX_SPEAKER_ITEM = registerItem("dalvevex_speaker",
            new class_1747(DALVEVEX_SPEAKER, new class_1792.class_1793()));

    public static final class_1792 STAGE_LASER_LIGHT_ITEM = registerItem("stage_laser_light",
            new class_1747(STAGE_LASER_LIGHT, new class_1792.class_1793()));

    public static final class_1792 DISCO_BALL_LIGHT_ITEM = registerItem("disco_ball_light",
            new class_1747(DISCO_BALL_LIGHT, new class_1792.class_1793()));

    public static final class_1792 STAGE_LED_SCREEN_ITEM = registerItem("stage_led_screen",
            new class_1747(STAGE_LED_SCREEN, new class_1792.class_1793()));

    /**
     * The blocks given to method_20528 tie the type to those blocks; STAGE_LIGHT_BLOCK_ENTITY
     * below lists both light blocks so one type serves both.
     */
    public static final class_2591<DalveVexSpeakerBlockEntity> DALVEVEX_SPEAKER_BLOCK_ENTITY = class_2378.method_10230(
            class_7923.field_41181,
            id("dalvevex_speaker"),
            class_2591.class_2592.method_20528(DalveVexSpeakerBlockEntity::new, DALVEVEX_SPEAKER).method_11034(null)
    );

    public static final class_2591<StageLightBlockEntity> STAGE_LIGHT_BLOCK_ENTITY = class_2378.method_10230(
            class_7923.field_41181,
            id("stage_light"),
            class_2591.class_2592.method_20528(StageLightBlockEntity::new, STAGE_LASER_LIGHT, DISCO_BALL_LIGHT).method_11034(null)
    );

    public static final class_2591<StageLedScreenBlockEntity> STAGE_LED_SCREEN_BLOCK_ENTITY = class_2378.method_10230(
            class_7923.field_41181,
            id("stage_led_screen"),
            class_2591.class_2592.method_20528(StageLedScreenBlockEntity::new, STAGE_LED_SCREEN).method_11034(null)
    );

    /**
     * ExtendedScreenHandlerType decodes the opening data with the menu's STREAM_CODEC, and the
     * lambda builds the menu from the sync id, the player inventory and that decoded data.
     */
    public static final class_3917<DalveVexSpeakerMenu> DALVEVEX_SPEAKER_MENU = class_2378.method_10230(
            class_7923.field_41187,
            id("dalvevex_speaker"),
            new ExtendedScreenHandlerType<>((syncId, playerInventory, openingData) -> new DalveVexSpeakerMenu(syncId, playerInventory, openingData), DalveVexSpeakerMenu.OpeningData.STREAM_CODEC)
    );

    public static final class_3917<StageLedScreenMenu> STAGE_LED_SCREEN_MENU = class_2378.method_10230(
            class_7923.field_41187,
            id("stage_led_screen"),
            new ExtendedScreenHandlerType<>((syncId, playerInventory, openingData) -> new StageLedScreenMenu(syncId, playerInventory, openingData), StageLedScreenMenu.OpeningData.STREAM_CODEC)
    );

    /**
     * The entries function is a lambda, so it reads SPEAKER_WIRE_ITEMS when it is invoked rather
     * than while this field initializes; the icon supplier calls method_7854 on the speaker item.
     */
    public static final class_1761 DALVEVEX_TAB = class_2378.method_10230(
            class_7923.field_44687,
            id("dalvevex_tab"),
            FabricItemGroup.builder()
                    .method_47321(class_2561.method_43471("itemGroup.dalvevex.dalvevex_tab"))
                    .method_47320(() -> DALVEVEX_SPEAKER_ITEM.method_7854())
                    .method_47317((parameters, output) -> {
                        output.method_45421(DALVEVEX_SPEAKER_ITEM);
                        output.method_45421(STAGE_LASER_LIGHT_ITEM);
                        output.method_45421(DISCO_BALL_LIGHT_ITEM);
                        output.method_45421(STAGE_LED_SCREEN_ITEM);
                        // Iterates the fixed order array rather than the EnumMap, so this array
                        // alone sets the listing order of the wires.
                        for (class_1767 color : SPEAKER_WIRE_COLOR_ORDER) {
                            output.method_45421(SPEAKER_WIRE_ITEMS.get(color));
                        }
                    })
                    .method_47324()
    );

    @Override
    public void onInitialize() {
        // Every static field above is already initialized when this runs, because an instance of
        // this class exists; the body registers no blocks or items itself.
        DalveVexNetwork.register();
        DalveVexMusicLibrary.ensureMusicDirectory();
        // Adds the same four items and 16 wires, in the same order as DALVEVEX_TAB, to
        // class_7706.field_40195; a new item has to be added to both lists to show up in both
        // places.
        ItemGroupEvents.modifyEntriesEvent(class_7706.field_40195).register(entries -> {
            entries.method_45421(DALVEVEX_SPEAKER_ITEM);
            entries.method_45421(STAGE_LASER_LIGHT_ITEM);
            entries.method_45421(DISCO_BALL_LIGHT_ITEM);
            entries.method_45421(STAGE_LED_SCREEN_ITEM);
            for (class_1767 color : SPEAKER_WIRE_COLOR_ORDER) {
                entries.method_45421(SPEAKER_WIRE_ITEMS.get(color));
            }
        });
        LOGGER.info("DalveVex Mod da khoi dong!");
    }

    /**
     * Every id is placed in the MODID namespace. For example, id("stage_light") gives path
     * "stage_light" under "dalvevex".
     */
    public static class_2960 id(String path) {
        return class_2960.method_60655(MODID, path);
    }

    /**
     * Returns the result of method_10230, so each static field can be assigned with the block in a
     * single expression.
     */
    private static class_2248 registerBlock(String name, class_2248 block) {
        return class_2378.method_10230(class_7923.field_41175, id(name), block);
    }

    /**
     * Works the same way as registerBlock, but with class_7923.field_41178 as the target.
     */
    private static class_1792 registerItem(String name, class_1792 item) {
        return class_2378.method_10230(class_7923.field_41178, id(name), item);
    }

    /**
     * The block and its item share one id: the color's method_7792() string followed by
     * "_speaker_wire". The color is also passed to SpeakerWireBlock, so each wire block receives
     * its own color.
     */
    private static class_2248 registerSpeakerWire(class_1767 color) {
        String name = color.method_7792() + "_speaker_wire";
        class_2248 block = registerBlock(
                name,
                new SpeakerWireBlock(class_4970.class_2251.method_9637()
                        .method_31710(class_3620.field_16009)
                        .method_9629(0.2F, 0.2F)
                        .method_22488()
                        .method_9626(class_2498.field_11543), color)
        );
        // Both map entries are written while each wire field initializes, so the maps are complete
        // once BROWN_SPEAKER_WIRE is set; a second call with the same color would overwrite that
        // color's entries.
        SPEAKER_WIRES.put(color, block);
        SPEAKER_WIRE_ITEMS.put(color, registerItem(name, new class_1747(block, new class_1792.class_1793())));
        return block;
    }
}
