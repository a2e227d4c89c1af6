// Stand-in for the game's launcher: loads the mod like Fabric Loader, starts the game with two
// worlds and one player, then takes a player's actions as commands, one a line on standard input.
package standin;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.client.rendering.v1.BlockEntityRendererRegistry;
import net.fabricmc.fabric.api.client.rendering.v1.ColorProviderRegistry;
import net.fabricmc.fabric.api.itemgroup.v1.FabricItemGroupEntries;
import net.fabricmc.fabric.api.itemgroup.v1.ItemGroupEvents;
import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_1747;
import net.minecraft.class_1761;
import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_2338;
import net.minecraft.class_2350;
import net.minecraft.class_2378;
import net.minecraft.class_243;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_3929;
import net.minecraft.class_7706;
import net.minecraft.class_7923;

public final class Host {
    private static final String HELP = """
            commands (x y z are block positions; facing is where the player looks: north, south, east, west):
              place <item> <x> <y> <z> <facing> [clicked face]   use a block item there (face defaults to up)
              break <x> <y> <z>           use <x> <y> <z>          stand <x> <y> <z>
              press <label> [#n]          type <text>              slider <label> [#n] <0..1>   (#n: the nth widget so labelled)
              scroll <amount> [<x> <y>]   close                    tick [n]
              screen    render    sounds    block <x> <y> <z>    disconnect    help    quit""";

    private Host() {
    }

    public static void main(String[] args) throws Exception {
        System.out.print(startGame());
        System.out.println("type help for the commands");
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line = in.readLine(); line != null; line = in.readLine()) {
            if (line.isBlank() || line.startsWith("#")) {
                continue;
            }
            System.out.println("> " + line.trim());
            if (line.trim().equals("quit")) {
                break;
            }
            System.out.print(run(line));
        }
    }

    /** Runs the entrypoints, starts the game and describes what the mod registered. */
    public static String startGame() {
        StringBuilder text = new StringBuilder();
        for (String entrypoint : Loader.runEntrypoints()) {
            text.append("entrypoint ").append(entrypoint).append('\n');
        }
        Game.start();
        list(text, "blocks", class_7923.field_41175.entries().keySet());
        list(text, "items", class_7923.field_41178.entries().keySet());
        list(text, "block entity types", class_7923.field_41181.entries().keySet());
        list(text, "menu types", class_7923.field_41187.entries().keySet());
        for (Map.Entry<class_2960, class_1761> tab : class_7923.field_44687.entries().entrySet()) {
            text.append("tab ").append(tab.getKey()).append(" \"").append(tab.getValue().displayName().getString())
                    .append("\" icon ").append(tab.getValue().icon()).append(": ").append(tab.getValue().entries()).append('\n');
        }
        List<class_1799> buildingBlocks = new ArrayList<>();
        // The list starts empty, so listeners see none of the tab's own entries, unlike the game,
        // where the building blocks tab already holds its vanilla stacks when they run.
        ItemGroupEvents.modifyEntriesEvent(class_7706.field_40195).listeners()
                .forEach(listener -> listener.modifyEntries(new FabricItemGroupEntries(buildingBlocks)));
        text.append("tab ").append(class_7706.field_40195.id()).append(" gains: ").append(buildingBlocks).append('\n');
        for (class_2960 id : PayloadTypeRegistry.playC2S().codecs().keySet()) {
            text.append("payload client->server ").append(id).append(ServerPlayNetworking.receivers().containsKey(id) ? " with server receiver\n" : " without receiver\n");
        }
        for (class_2960 id : PayloadTypeRegistry.playS2C().codecs().keySet()) {
            text.append("payload server->client ").append(id).append(ClientPlayNetworking.receivers().containsKey(id) ? " with client receiver\n" : " without receiver\n");
        }
        list(text, "block entity renderers", BlockEntityRendererRegistry.renderers().keySet().stream().map(type -> class_7923.field_41181.getId(type)).toList());
        list(text, "screens", class_3929.factories().keySet().stream().map(type -> class_7923.field_41187.getId(type)).toList());
        text.append("tinted blocks ").append(ColorProviderRegistry.BLOCK.providers().size())
                .append(", tinted items ").append(ColorProviderRegistry.ITEM.providers().size()).append('\n');
        Path music = FabricLoader.getInstance().getConfigDir().resolve("dalvevex").resolve("music");
        text.append("music folder ").append(music).append(Files.isDirectory(music) ? " exists\n" : " is missing\n");
        return text.toString();
    }

    private static void list(StringBuilder text, String what, Collection<?> entries) {
        text.append(entries.size()).append(' ').append(what).append(": ").append(entries).append('\n');
    }

    /** Runs one command line and returns what it printed. */
    public static String run(String line) {
        String[] words = line.trim().split("\\s+");
        Game game = Game.get();
        StringBuilder text = new StringBuilder();
        try {
            switch (words[0]) {
                case "place" -> text.append(game.place(item(words[1]), pos(words, 2), class_2350.byName(words[5]),
                        words.length > 6 ? class_2350.byName(words[6]) : class_2350.field_11036)).append('\n');
                case "break" -> text.append(game.breakBlock(pos(words, 1)) ? "broken\n" : "nothing to break\n");
                case "use" -> text.append(game.use(pos(words, 1), words.length > 4 ? class_2350.byName(words[4]) : class_2350.field_11036)).append('\n');
                case "stand" -> game.standAt(new class_243(Double.parseDouble(words[1]), Double.parseDouble(words[2]), Double.parseDouble(words[3])));
                case "press" -> ScreenDriver.press(rest(words, 1));
                case "type" -> ScreenDriver.type(line.trim().substring(4).trim());
                case "slider" -> ScreenDriver.slider(String.join(" ", Arrays.copyOfRange(words, 1, words.length - 1)), Double.parseDouble(words[words.length - 1]));
                case "scroll" -> ScreenDriver.scroll(words.length > 3 ? Double.parseDouble(words[2]) : class_310.GUI_WIDTH / 2.0,
                        words.length > 3 ? Double.parseDouble(words[3]) : class_310.GUI_HEIGHT / 2.0, Double.parseDouble(words[1]));
                case "close" -> ScreenDriver.close();
                case "tick" -> game.tick(words.length > 1 ? Integer.parseInt(words[1]) : 1);
                case "screen" -> text.append(class_310.method_1551().field_1755 == null ? "no screen open\n" : ScreenDriver.describe());
                case "render" -> text.append(RenderDriver.renderAll());
                case "sounds" -> text.append(class_310.method_1551().method_1483().describe());
                case "block" -> text.append(describeBlock(pos(words, 1)));
                case "disconnect" -> game.disconnect();
                case "help" -> text.append(HELP).append('\n');
                default -> text.append("unknown command ").append(words[0]).append(" (type help)\n");
            }
            game.pump();
        } catch (RuntimeException exception) {
            text.append("error: ").append(exception.getMessage() == null ? exception : exception.getMessage()).append('\n');
        }
        for (class_2338 pos : game.takeChanged()) {
            text.append("block ").append(pos).append(" is now ").append(game.serverWorld().method_8320(pos)).append('\n');
        }
        for (String message : game.clientPlayer().messages()) {
            text.append("message: ").append(message).append('\n');
        }
        game.clientPlayer().messages().clear();
        if (!text.isEmpty() && text.charAt(text.length() - 1) != '\n') {
            text.append('\n');
        }
        return text.toString();
    }

    private static String describeBlock(class_2338 pos) {
        Game game = Game.get();
        var blockEntity = game.serverWorld().method_8321(pos);
        var clientBlockEntity = game.clientWorld().method_8321(pos);
        return "server " + game.serverWorld().method_8320(pos) + (blockEntity == null ? "" : " " + blockEntity.method_38244(net.minecraft.class_7225.class_7874.STANDIN))
                + "\nclient " + game.clientWorld().method_8320(pos) + (clientBlockEntity == null ? "" : " " + clientBlockEntity.method_38244(net.minecraft.class_7225.class_7874.STANDIN)) + '\n'
                + describeTints(game.clientWorld().method_8320(pos), pos);
    }

    /** The block's and its item's tints 0 and 1, for blocks with a registered colour provider. */
    private static String describeTints(net.minecraft.class_2680 state, class_2338 pos) {
        var blockColors = ColorProviderRegistry.BLOCK.providers().get(state.method_26204());
        if (blockColors == null) {
            return "";
        }
        String text = String.format(java.util.Locale.ROOT, "tints block #%06X #%06X", blockColors.getColor(state, Game.get().clientWorld(), pos, 0),
                blockColors.getColor(state, Game.get().clientWorld(), pos, 1));
        class_1792 item = class_7923.field_41178.get(class_7923.field_41175.getId(state.method_26204()));
        var itemColors = ColorProviderRegistry.ITEM.providers().get(item);
        if (itemColors != null) {
            class_1799 stack = new class_1799(item);
            text += String.format(java.util.Locale.ROOT, ", item #%06X #%06X", itemColors.getColor(stack, 0), itemColors.getColor(stack, 1));
        }
        return text + '\n';
    }

    private static class_1792 item(String name) {
        // A name without a colon gets the dalvevex namespace here, whereas Identifier.parse alone
        // would give it the minecraft namespace.
        class_1792 item = class_7923.field_41178.get(name.contains(":") ? class_2960.parse(name) : class_2960.method_60655("dalvevex", name));
        if (!(item instanceof class_1747)) {
            throw new IllegalArgumentException("No block item " + name);
        }
        return item;
    }

    private static class_2338 pos(String[] words, int from) {
        return new class_2338(Integer.parseInt(words[from]), Integer.parseInt(words[from + 1]), Integer.parseInt(words[from + 2]));
    }

    private static String rest(String[] words, int from) {
        return String.join(" ", Arrays.copyOfRange(words, from, words.length));
    }
}
