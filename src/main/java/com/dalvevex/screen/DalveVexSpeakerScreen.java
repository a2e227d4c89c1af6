/*
 * Client-side container screen for a speaker block, split into three tabs: music browsing and
 * playback, stage-light control, and editing of linked LED screens. method_25426 builds every
 * widget once and files each into a per-tab list, so updateButtonState and updateTabVisibility can
 * show, hide, relabel and enable them from current state instead of rebuilding them. Each
 * method_37432 call pulls fresh state from the menu and the speaker block entity, advances a local
 * playback counter and refreshes the widgets. User actions become SpeakerActionPacket,
 * StageLightControlPacket and SpeakerLedScreenControlPacket messages sent with
 * ClientPacketSender.sendToServer, while the LED screen list arrives later in handleLedScreenList
 * after requestLedScreenList asks for it. Music and light values shown here are read back from the
 * menu and block entity, but LED editor values are a local draft that only leaves the screen when
 * Apply is pressed.
 */
package com.dalvevex.screen;

import com.dalvevex.block.entity.DalveVexSpeakerBlockEntity;
import com.dalvevex.block.entity.StageLedScreenBlockEntity;
import com.dalvevex.block.entity.StageLightBlockEntity;
import com.dalvevex.client.ClientPacketSender;
import com.dalvevex.client.sound.DalveVexOggAudioCache;
import com.dalvevex.client.sound.DalveVexSpeakerSoundManager;
import com.dalvevex.light.StageLightType;
import com.dalvevex.menu.DalveVexSpeakerMenu;
import com.dalvevex.network.SpeakerActionPacket;
import com.dalvevex.network.SpeakerLedScreenControlPacket;
import com.dalvevex.network.SpeakerLedScreenListPacket;
import com.dalvevex.network.SpeakerLedScreenListRequestPacket;
import com.dalvevex.network.StageLightControlPacket;
import com.dalvevex.speaker.DalveVexMusicLibrary;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1661;
import net.minecraft.class_2338;
import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_339;
import net.minecraft.class_342;
import net.minecraft.class_3532;
import net.minecraft.class_357;
import net.minecraft.class_4185;
import net.minecraft.class_465;
import net.minecraft.class_5819;

/**
 * The menu (field_2797) supplies the speaker position, the activity flag, volume and all
 * stage-light state, while song selection, playback position and duration come from the
 * DalveVexSpeakerBlockEntity found at that position in field_22787.field_1687. Switching tabs does
 * not rebuild widgets; it only flips field_22764 and field_22763 on widgets created up front. A
 * new widget must therefore go through one of the addMusic, addLight or addLed helpers, or no tab
 * switch will show or hide it.
 */
@Environment(EnvType.CLIENT)
public class DalveVexSpeakerScreen extends class_465<DalveVexSpeakerMenu> {
    /**
     * Row counts double as page sizes for the scroll clamps: with 9 visible playlists the playlist
     * scroll stops at 9 - 5 = 4, so the last page shows entries 4 to 8. LED_SCREEN_ROWS is also
     * the step used by the LED page buttons and the mouse wheel on the LED tab.
     */
    private static final int PLAYLIST_ROWS = 5;
    private static final int SONG_ROWS = 6;
    private static final int LED_SCREEN_ROWS = 6;

    /**
     * Panel and accent colours are ARGB ints passed straight to the drawing calls; they are
     * written as signed decimals, so a colour whose alpha byte has its top bit set appears as a
     * negative number.
     */
    private static final int COLOR_PANEL = -300869854;
    private static final int COLOR_PANEL_DARK = -268039923;
    private static final int COLOR_PANEL_SOFT = -300408787;
    private static final int COLOR_NEON_CYAN = -13437185;
    private static final int COLOR_NEON_PINK = -45149;
    private static final int COLOR_NEON_GREEN = -10289254;
    private static final int COLOR_TEXT_MUTED = -6443585;
    /**
     * The order here is the colour button's cycle order. Only the first six entries take part in
     * the cycle display mode. The last entry, RAINBOW_COLOR, is the rainbow value and lies above
     * 24 bits.
     */
    private static final int[] STAGE_LIGHT_COLORS = new int[] {
            16777215,
            16728385,
            16767334,
            6487962,
            4381183,
            11565055,
            3340031,
            StageLightBlockEntity.RAINBOW_COLOR
    };
    /**
     * Cycle order for the LED colour button. The last entry, RAINBOW_COLOR, is the rainbow value
     * and must not be masked to 24 bits.
     */
    private static final int[] LED_TEXT_COLORS = new int[] {
            16777215,
            16728385,
            16767334,
            6487962,
            4381183,
            11565055,
            3340031,
            StageLedScreenBlockEntity.RAINBOW_COLOR
    };

    /**
     * Fixed row buttons in display order: index i of playlistButtons or songButtons shows the
     * entry at scroll + i of visiblePlaylists or visibleSongs. The row buttons are also in
     * musicWidgets, but updateTabVisibility skips them so the per-row visibility set in
     * updateButtonState is kept.
     */
    private final List<class_4185> playlistButtons = new ArrayList<>();
    private final List<class_4185> songButtons = new ArrayList<>();
    private final List<class_4185> ledScreenButtons = new ArrayList<>();
    /**
     * Per-tab registries filled by the add helpers; updateTabVisibility walks them to show the
     * widgets of the current tab and hide the others.
     */
    private final List<class_339> musicWidgets = new ArrayList<>();
    private final List<class_339> lightWidgets = new ArrayList<>();
    private final List<class_339> ledWidgets = new ArrayList<>();
    /**
     * Shared source for the shuffle in rebuildSongList and the pick in playRandomSong.
     */
    private final class_5819 random = class_5819.method_43047();

    /**
     * Starts as an empty snapshot so the list code can run before reloadLibrary has scanned
     * anything; replaced on each method_25426 call.
     */
    private DalveVexMusicLibrary.MusicLibrarySnapshot musicLibrary = DalveVexMusicLibrary.MusicLibrarySnapshot.empty();
    /**
     * Immutable filtered views rebuilt by rebuildPlaylistList and rebuildSongList; row presses
     * index into these, not into musicLibrary, so a row number means different songs under
     * different filters.
     */
    private List<DalveVexMusicLibrary.MusicPlaylist> visiblePlaylists = List.of();
    private List<DalveVexMusicLibrary.MusicSong> visibleSongs = List.of();
    /**
     * Null until method_25426 creates it; getSearchFilter treats a null box as an empty filter.
     */
    private class_342 searchBox;

    /**
     * Kept as fields so updateButtonState and the light and LED update methods can relabel and
     * enable them after creation; each is null until method_25426 runs, which is why those methods
     * null-check every one.
     */
    private class_4185 playButton;
    private class_4185 stopButton;
    private class_4185 nextButton;
    private class_4185 randomButton;
    private class_4185 sortAzButton;
    private class_4185 shuffleButton;
    private class_4185 musicTabButton;
    private class_4185 lightsTabButton;
    private class_4185 ledScreensTabButton;
    private class_4185 ledRefreshButton;
    private class_4185 ledPrevPageButton;
    private class_4185 ledNextPageButton;
    private class_4185 ledPowerButton;
    private class_4185 ledColorButton;
    private class_4185 ledModeButton;
    private class_4185 ledSyncButton;
    private class_4185 ledApplyButton;
    private class_4185 laserPowerButton;
    private class_4185 laserSyncButton;
    private class_4185 laserColorButton;
    private class_4185 laserEffectButton;
    private class_4185 discoPowerButton;
    private class_4185 discoSyncButton;
    private class_4185 discoColorButton;
    private class_4185 discoEffectButton;
    private class_4185 discoSpreadButton;
    /**
     * Slider values are pushed from synced state on each update unless method_25370 reports true
     * for that slider, so a slider the user is working with is not pulled back.
     */
    private VolumeSlider volumeSlider;
    private ProgressSlider progressSlider;
    private StageLightSpeedSlider laserSpeedSlider;
    private StageLightBrightnessSlider laserBrightnessSlider;
    private StageLightBeamSizeSlider laserBeamSizeSlider;
    private StageLightBeamRangeSlider laserBeamRangeSlider;
    private StageLightSpeedSlider discoSpeedSlider;
    private StageLightBrightnessSlider discoBrightnessSlider;
    private StageLightBeamSizeSlider discoBeamSizeSlider;
    private StageLightBeamRangeSlider discoBeamRangeSlider;
    private class_342 ledTextBox;
    private LedScreenSlider ledSpeedSlider;
    private LedScreenSlider ledBrightnessSlider;
    private LedScreenSlider ledTextScaleSlider;

    /**
     * The playlist whose songs are listed. It is separate from selectedPlaylistName, which mirrors
     * the block entity: browsing another playlist does not touch the speaker's selection until a
     * song is picked.
     */
    private String browsePlaylistName = "";
    /**
     * Mirrors of the block entity refreshed by syncStateFromBlockEntity; applyLocalSongSelection
     * and playSong also set them directly so highlights move at once instead of waiting for the
     * next sync.
     */
    private String selectedPlaylistName = "";
    private String selectedSongPath = "";
    private String playingPlaylistName = "";
    private String playingSongPath = "";
    /**
     * Latest list received in handleLedScreenList; it stays empty until the first reply, which
     * keeps the LED tab hidden until then.
     */
    private List<SpeakerLedScreenListPacket.LedScreenSnapshot> ledScreens = List.of();
    private int playlistScroll;
    private int songScroll;
    private int ledScreenScroll;
    /**
     * Index into ledScreens, or -1 for no selection; handleLedScreenList re-resolves it by root
     * position whenever a new list arrives.
     */
    private int selectedLedScreenIndex = -1;
    /**
     * Editor draft for the selected LED screen: loaded by syncLedEditorFromSelected, changed by
     * the editor buttons and sliders, and sent as one message only by sendLedScreenControl.
     */
    private int ledColorRgb = StageLedScreenBlockEntity.DEFAULT_COLOR;
    private int ledMode = StageLedScreenBlockEntity.MODE_STILL;
    private int ledSpeedPercent = StageLedScreenBlockEntity.DEFAULT_SPEED;
    private int ledBrightnessPercent = StageLedScreenBlockEntity.DEFAULT_BRIGHTNESS;
    private int ledTextScalePercent = StageLedScreenBlockEntity.DEFAULT_TEXT_SCALE;
    private boolean ledScreenOn = true;
    private boolean ledSyncWithSpeaker;
    /**
     * Kept in 0 to 100 by sendVolumeUpdate; first filled from the menu, then from the block entity
     * when one is found.
     */
    private int volumePercent = 100;
    /**
     * Playback position shown on the progress slider. It is advanced locally by
     * tickDisplayProgress and replaced from the block entity only when the synced value changes.
     */
    private int displayPlaybackTicks;
    private int durationTicks;
    /**
     * Last playback value read from the block entity; resetting it to -1 makes any synced value
     * other than -1 count as a change, which playSong and stopPlaying rely on so the next sync
     * overwrites their local zero.
     */
    private int lastSyncedPlaybackTicks = -1;
    private boolean wantsPlayback;
    private boolean autoPaused;
    /**
     * While true, every rebuildSongList call reshuffles, so typing in the search box or picking a
     * playlist also produces a new order.
     */
    private boolean shuffleSongs;
    /**
     * The requested tab. isLightTabVisible and isLedScreensTabVisible also require matching
     * content, and method_37432, updateButtonState and handleLedScreenList fall back to MUSIC when
     * that content is gone.
     */
    private ScreenTab selectedTab = ScreenTab.MUSIC;

    /**
     * field_2792 and field_2779 are read as the panel width and height by the drawing code, giving
     * a 420 by 236 area anchored at field_2776, field_2800.
     */
    public DalveVexSpeakerScreen(DalveVexSpeakerMenu menu, class_1661 inventory, class_2561 title) {
        super(menu, inventory, title);
        this.field_2792 = 420;
        this.field_2779 = 236;
        this.field_25270 = 1000;
    }

    /**
     * Builds the widgets for all three tabs in one pass and leaves visibility to
     * updateButtonState. The bookkeeping lists are cleared first so a repeated call does not keep
     * widgets from an earlier call next to the new ones. reloadLibrary, syncStateFromBlockEntity
     * and ensureBrowsePlaylist must run in that order, because the browse choice falls back to the
     * selected playlist read from the block entity and checks it against the freshly scanned
     * library.
     */
    @Override
    protected void method_25426() {
        super.method_25426();
        this.playlistButtons.clear();
        this.songButtons.clear();
        this.ledScreenButtons.clear();
        this.musicWidgets.clear();
        this.lightWidgets.clear();
        this.ledWidgets.clear();
        this.reloadLibrary();
        this.syncStateFromBlockEntity();
        this.ensureBrowsePlaylist();

        // Every position is an offset from the panel origin field_2776, field_2800, so the whole
        // layout moves with the panel.
        int leftX = this.field_2776 + 12;
        int centerX = this.field_2776 + 136;
        int rightX = this.field_2776 + 314;
        int listTop = this.field_2800 + 42;
        int songsTop = this.field_2800 + 66;
        int lightLeftX = this.field_2776 + 24;
        int lightRightX = this.field_2776 + 216;
        int lightsTop = this.field_2800 + 62;
        int ledListX = this.field_2776 + 28;
        int ledListY = this.field_2800 + 64;
        int ledListButtonWidth = 96;
        int ledListButtonHeight = 18;
        int ledListRowStep = 20;
        int ledEditorX = this.field_2776 + 166;
        int ledEditorY = this.field_2800 + 60;
        int ledEditorWidth = 206;

        // The tab buttons share the bottom strip at y + 204 with Shuffle and Sort A-Z;
        // updateTabVisibility shows the Music tab button only when a lights or LED tab also
        // exists.
        this.musicTabButton = this.addDalveVexButton(class_2561.method_43471("gui.dalvevex.tab_music"), this.field_2776 + 12, this.field_2800 + 204, 52, 20, button -> this.selectTab(ScreenTab.MUSIC), ButtonStyle.SMALL);
        this.lightsTabButton = this.addDalveVexButton(class_2561.method_43471("gui.dalvevex.tab_lights"), this.field_2776 + 68, this.field_2800 + 204, 62, 20, button -> this.selectTab(ScreenTab.LIGHTS), ButtonStyle.SECONDARY);
        this.ledScreensTabButton = this.addDalveVexButton(class_2561.method_43471("gui.dalvevex.tab_led_screens"), this.field_2776 + 134, this.field_2800 + 204, 76, 20, button -> this.selectTab(ScreenTab.LED_SCREENS), ButtonStyle.SECONDARY);

        this.searchBox = new class_342(this.field_22793, centerX, this.field_2800 + 40, 154, 18, class_2561.method_43471("gui.dalvevex.search"));
        this.searchBox.method_1880(60);
        // Each edit resets the song page and rebuilds both lists, since rebuildSongList also
        // refilters playlists; with shuffle on, every keystroke also reorders the songs.
        this.searchBox.method_1863(value -> {
            this.songScroll = 0;
            this.rebuildSongList();
            this.updateButtonState();
        });
        this.addMusicWidget(this.searchBox);

        // Rows are fixed buttons that capture only their row number; the entry is resolved as
        // scroll + row when pressed, so scrolling needs no new buttons.
        for (int i = 0; i < PLAYLIST_ROWS; i++) {
            final int row = i;
            class_4185 button = this.addMusicDalveVexButton(class_2561.method_43473(), leftX, listTop + i * 22, 96, 20, pressed -> this.selectVisiblePlaylist(row), ButtonStyle.LIST);
            this.playlistButtons.add(button);
        }

        for (int i = 0; i < SONG_ROWS; i++) {
            final int row = i;
            class_4185 button = this.addMusicDalveVexButton(class_2561.method_43473(), centerX, songsTop + i * 22, 154, 20, pressed -> this.selectVisibleSong(row), ButtonStyle.LIST);
            this.songButtons.add(button);
        }

        // Arrow buttons move one row at a time; the clamps in scrollPlaylists and scrollSongs stop
        // at the last full page.
        this.addMusicDalveVexButton(class_2561.method_43470("^"), leftX + 98, listTop, 20, 20, pressed -> this.scrollPlaylists(-1), ButtonStyle.SMALL);
        this.addMusicDalveVexButton(class_2561.method_43470("v"), leftX + 98, listTop + 22, 20, 20, pressed -> this.scrollPlaylists(1), ButtonStyle.SMALL);
        this.addMusicDalveVexButton(class_2561.method_43470("^"), centerX + 156, songsTop, 20, 20, pressed -> this.scrollSongs(-1), ButtonStyle.SMALL);
        this.addMusicDalveVexButton(class_2561.method_43470("v"), centerX + 156, songsTop + 22, 20, 20, pressed -> this.scrollSongs(1), ButtonStyle.SMALL);
        // Sort A-Z sits right of Shuffle: its old place under the song list now holds the LED tab.
        this.sortAzButton = this.addMusicDalveVexButton(
                class_2561.method_43471("gui.dalvevex.sort_az"),
                rightX,
                this.field_2800 + 204,
                74,
                20,
                pressed -> {
                    // With the flag off, the rebuild leaves the case-insensitive name order that
                    // rebuildSongList always applies before any shuffle.
                    this.shuffleSongs = false;
                    this.rebuildSongList();
                    this.updateButtonState();
                },
                ButtonStyle.SECONDARY
        );
        this.shuffleButton = this.addMusicDalveVexButton(
                class_2561.method_43471("gui.dalvevex.sort_random"),
                centerX + 80,
                this.field_2800 + 204,
                96,
                20,
                pressed -> {
                    // Setting the flag and rebuilding shuffles again, so each press gives a fresh
                    // order even when shuffle is already on.
                    this.shuffleSongs = true;
                    this.rebuildSongList();
                    this.updateButtonState();
                },
                ButtonStyle.SECONDARY
        );

        // Play, Stop, Next and Random form a column 24 pixels apart; their field_22763 flags are
        // set in updateButtonState from library and playback state.
        this.playButton = this.addMusicDalveVexButton(class_2561.method_43471("gui.dalvevex.play"), rightX, this.field_2800 + 42, 92, 20, pressed -> this.playSelectedSong(), ButtonStyle.PRIMARY);
        this.stopButton = this.addMusicDalveVexButton(class_2561.method_43471("gui.dalvevex.stop"), rightX, this.field_2800 + 66, 92, 20, pressed -> this.stopPlaying(), ButtonStyle.DANGER);
        this.nextButton = this.addMusicDalveVexButton(class_2561.method_43471("gui.dalvevex.next"), rightX, this.field_2800 + 90, 92, 20, pressed -> this.playNextSong(), ButtonStyle.SECONDARY);
        this.randomButton = this.addMusicDalveVexButton(class_2561.method_43471("gui.dalvevex.random"), rightX, this.field_2800 + 114, 92, 20, pressed -> this.playRandomSong(), ButtonStyle.SECONDARY);
        // The volume slider starts from volumePercent, which syncStateFromBlockEntity has already
        // filled earlier in this method.
        this.volumeSlider = this.addMusicWidget(new VolumeSlider(rightX, this.field_2800 + 140, 92, 20, this.volumePercent));
        this.progressSlider = this.addMusicWidget(new ProgressSlider(rightX, this.field_2800 + 164, 92, 20));

        // Toggle buttons send the inverse of the menu's current state as 0 or 1; label and
        // field_22763 catch up when updateLightButtonState next reads the menu.
        this.laserPowerButton = this.addLightDalveVexButton(class_2561.method_43473(), lightLeftX, lightsTop, 78, 20, pressed -> this.sendLightControl(StageLightType.LASER, StageLightControlPacket.Action.ACTIVE, this.field_2797.isLaserActive() ? 0 : 1), ButtonStyle.PRIMARY);
        this.laserSyncButton = this.addLightDalveVexButton(class_2561.method_43473(), lightLeftX + 84, lightsTop, 78, 20, pressed -> this.sendLightControl(StageLightType.LASER, StageLightControlPacket.Action.SYNC, this.field_2797.isLaserSynced() ? 0 : 1), ButtonStyle.SECONDARY);
        this.laserSpeedSlider = this.addLightWidget(new StageLightSpeedSlider(StageLightType.LASER, lightLeftX, lightsTop + 22, 162, 20));
        this.laserBrightnessSlider = this.addLightWidget(new StageLightBrightnessSlider(StageLightType.LASER, lightLeftX, lightsTop + 44, 162, 20));
        this.laserBeamSizeSlider = this.addLightWidget(new StageLightBeamSizeSlider(StageLightType.LASER, lightLeftX, lightsTop + 66, 162, 20));
        this.laserBeamRangeSlider = this.addLightWidget(new StageLightBeamRangeSlider(StageLightType.LASER, lightLeftX, lightsTop + 88, 162, 20));
        // Colour and effect buttons step from the value the menu currently reports, e.g. a white
        // light moves to the second entry of STAGE_LIGHT_COLORS.
        this.laserColorButton = this.addLightDalveVexButton(class_2561.method_43473(), lightLeftX, lightsTop + 112, 78, 20, pressed -> this.sendLightControl(StageLightType.LASER, StageLightControlPacket.Action.COLOR, nextStageLightColor(this.field_2797.getLaserColorRgb())), ButtonStyle.SECONDARY);
        this.laserEffectButton = this.addLightDalveVexButton(class_2561.method_43473(), lightLeftX + 84, lightsTop + 112, 78, 20, pressed -> this.sendLightControl(StageLightType.LASER, StageLightControlPacket.Action.EFFECT, nextEffectMode(this.field_2797.getLaserEffectMode())), ButtonStyle.SECONDARY);

        // The disco-ball group mirrors the laser group 192 pixels further right, with an extra
        // spread toggle below it.
        this.discoPowerButton = this.addLightDalveVexButton(class_2561.method_43473(), lightRightX, lightsTop, 78, 20, pressed -> this.sendLightControl(StageLightType.DISCO_BALL, StageLightControlPacket.Action.ACTIVE, this.field_2797.isDiscoBallActive() ? 0 : 1), ButtonStyle.PRIMARY);
        this.discoSyncButton = this.addLightDalveVexButton(class_2561.method_43473(), lightRightX + 84, lightsTop, 78, 20, pressed -> this.sendLightControl(StageLightType.DISCO_BALL, StageLightControlPacket.Action.SYNC, this.field_2797.isDiscoBallSynced() ? 0 : 1), ButtonStyle.SECONDARY);
        this.discoSpeedSlider = this.addLightWidget(new StageLightSpeedSlider(StageLightType.DISCO_BALL, lightRightX, lightsTop + 22, 162, 20));
        this.discoBrightnessSlider = this.addLightWidget(new StageLightBrightnessSlider(StageLightType.DISCO_BALL, lightRightX, lightsTop + 44, 162, 20));
        this.discoBeamSizeSlider = this.addLightWidget(new StageLightBeamSizeSlider(StageLightType.DISCO_BALL, lightRightX, lightsTop + 66, 162, 20));
        this.discoBeamRangeSlider = this.addLightWidget(new StageLightBeamRangeSlider(StageLightType.DISCO_BALL, lightRightX, lightsTop + 88, 162, 20));
        this.discoColorButton = this.addLightDalveVexButton(class_2561.method_43473(), lightRightX, lightsTop + 112, 78, 20, pressed -> this.sendLightControl(StageLightType.DISCO_BALL, StageLightControlPacket.Action.COLOR, nextStageLightColor(this.field_2797.getDiscoBallColorRgb())), ButtonStyle.SECONDARY);
        this.discoEffectButton = this.addLightDalveVexButton(class_2561.method_43473(), lightRightX + 84, lightsTop + 112, 78, 20, pressed -> this.sendLightControl(StageLightType.DISCO_BALL, StageLightControlPacket.Action.EFFECT, nextEffectMode(this.field_2797.getDiscoBallEffectMode())), ButtonStyle.SECONDARY);
        this.discoSpreadButton = this.addLightDalveVexButton(class_2561.method_43473(), lightRightX, lightsTop + 136, 162, 20, pressed -> this.sendLightControl(StageLightType.DISCO_BALL, StageLightControlPacket.Action.DISCO_SPREAD, this.field_2797.isDiscoBallWideSpread() ? 0 : 1), ButtonStyle.SECONDARY);

        // LED list rows are 18 pixels high on a 20-pixel step, tighter than the 20-on-22 music
        // rows.
        for (int i = 0; i < LED_SCREEN_ROWS; i++) {
            final int row = i;
            class_4185 button = this.addLedDalveVexButton(
                    class_2561.method_43473(),
                    ledListX,
                    ledListY + i * ledListRowStep,
                    ledListButtonWidth,
                    ledListButtonHeight,
                    pressed -> this.selectVisibleLedScreen(row),
                    ButtonStyle.LIST
            );
            this.ledScreenButtons.add(button);
        }

        // Page buttons move by a whole page of LED_SCREEN_ROWS; scrollLedScreens clamps the
        // result.
        this.ledPrevPageButton = this.addLedDalveVexButton(class_2561.method_43470("^"), ledListX + ledListButtonWidth + 4, ledListY, 18, 18, pressed -> this.scrollLedScreens(-LED_SCREEN_ROWS), ButtonStyle.SMALL);
        this.ledNextPageButton = this.addLedDalveVexButton(class_2561.method_43470("v"), ledListX + ledListButtonWidth + 4, ledListY + ledListRowStep, 18, 18, pressed -> this.scrollLedScreens(LED_SCREEN_ROWS), ButtonStyle.SMALL);
        // Refresh only sends a request; the list changes later when handleLedScreenList receives
        // the reply.
        this.ledRefreshButton = this.addLedDalveVexButton(class_2561.method_43471("gui.dalvevex.led_screens_refresh"), ledListX, this.field_2800 + 184, ledListButtonWidth, 18, pressed -> this.requestLedScreenList(), ButtonStyle.SECONDARY);

        this.ledTextBox = new class_342(this.field_22793, ledEditorX, ledEditorY, ledEditorWidth, 18, class_2561.method_43471("gui.dalvevex.led_text"));
        this.ledTextBox.method_1880(StageLedScreenBlockEntity.MAX_TEXT_LENGTH);
        this.addLedWidget(this.ledTextBox);

        this.ledPowerButton = this.addLedDalveVexButton(class_2561.method_43473(), ledEditorX, ledEditorY + 22, 104, 18, pressed -> this.toggleSelectedLedScreenPower(), ButtonStyle.PRIMARY);
        this.ledApplyButton = this.addLedDalveVexButton(class_2561.method_43471("gui.dalvevex.led_apply"), ledEditorX + 110, ledEditorY + 22, 96, 18, pressed -> this.sendLedScreenControl(), ButtonStyle.PRIMARY);
        this.ledSyncButton = this.addLedDalveVexButton(class_2561.method_43473(), ledEditorX, ledEditorY + 44, ledEditorWidth, 18, pressed -> this.toggleSelectedLedScreenSync(), ButtonStyle.SECONDARY);
        // Colour and mode presses change only the draft and the labels; nothing is sent until
        // Apply.
        this.ledColorButton = this.addLedDalveVexButton(class_2561.method_43473(), ledEditorX, ledEditorY + 66, ledEditorWidth, 18, pressed -> {
            this.ledColorRgb = nextLedTextColor(this.ledColorRgb);
            this.updateLedEditorMessages();
        }, ButtonStyle.SECONDARY);
        this.ledModeButton = this.addLedDalveVexButton(class_2561.method_43473(), ledEditorX, ledEditorY + 88, ledEditorWidth, 18, pressed -> {
            // The mode wraps at MODE_COUNT, so the last mode index steps back to 0.
            this.ledMode = (this.ledMode + 1) % StageLedScreenBlockEntity.MODE_COUNT;
            this.updateLedEditorMessages();
        }, ButtonStyle.SECONDARY);
        // The three LED sliders share one class and are told apart by LedSliderKind.
        this.ledSpeedSlider = this.addLedWidget(new LedScreenSlider(ledEditorX, ledEditorY + 110, ledEditorWidth, 16, LedSliderKind.SPEED));
        this.ledBrightnessSlider = this.addLedWidget(new LedScreenSlider(ledEditorX, ledEditorY + 128, ledEditorWidth, 16, LedSliderKind.BRIGHTNESS));
        this.ledTextScaleSlider = this.addLedWidget(new LedScreenSlider(ledEditorX, ledEditorY + 146, ledEditorWidth, 16, LedSliderKind.TEXT_SCALE));

        // Final fill: songs and playlists from the library, a request for the LED list, then state
        // for every widget; the search box is passed to method_48265 last.
        this.rebuildSongList();
        this.requestLedScreenList();
        this.updateButtonState();
        this.method_48265(this.searchBox);
    }

    /**
     * Draws the panel frame, then only the current tab's backdrop. The lights and LED branches
     * return early, so the music panels, vinyl, equalizer and aura are drawn only on the music
     * tab. The neon border takes the green accent while the menu reports active.
     */
    @Override
    protected void method_2389(class_332 guiGraphics, float partialTick, int mouseX, int mouseY) {
        int x = this.field_2776;
        int y = this.field_2800;
        // time is world time plus partialTick (see getVisualTime) and drives every animation drawn
        // below.
        float time = this.getVisualTime(partialTick);

        guiGraphics.method_25294(x, y, x + this.field_2792, y + this.field_2779, -268171766);
        guiGraphics.method_25294(x + 1, y + 1, x + this.field_2792 - 1, y + this.field_2779 - 1, -267710440);
        this.drawNeonBorder(guiGraphics, x + 3, y + 3, this.field_2792 - 6, this.field_2779 - 6, this.field_2797.isActive() ? COLOR_NEON_GREEN : -14142394);

        guiGraphics.method_25294(x + 5, y + 5, x + this.field_2792 - 5, y + 27, -267117526);
        guiGraphics.method_25294(x + 5, y + 27, x + this.field_2792 - 5, y + this.field_2779 - 5, -368440044);

        if (this.isLightTabVisible()) {
            this.drawStageLightsBackground(guiGraphics, x, y, time);
            this.drawHeaderLights(guiGraphics, x, y, time);
            return;
        }

        if (this.isLedScreensTabVisible()) {
            this.drawLedScreensBackground(guiGraphics, x, y, time);
            this.drawHeaderLights(guiGraphics, x, y, time);
            return;
        }

        // These rectangles match the wheel hit areas in method_25401: playlists at 8,28 sized 122
        // by 168 and songs at 132,28 sized 174 by 168.
        this.drawPanel(guiGraphics, x + 8, y + 28, 122, 168, COLOR_PANEL_DARK, -14405308);
        this.drawPanel(guiGraphics, x + 132, y + 28, 174, 168, COLOR_PANEL, -14339514);
        this.drawPanel(guiGraphics, x + 308, y + 28, this.field_2792 - 316, 196, COLOR_PANEL_SOFT, -13548968);
        this.drawPanel(guiGraphics, x + 132, y + 200, 174, 28, -300869856, -14339514);

        this.drawHeaderLights(guiGraphics, x, y, time);
        this.drawVinyl(guiGraphics, x + 360, y + 72, 29, time);
        this.drawEqualizer(guiGraphics, x + 320, y + 108, 80, 28, time);
        this.drawPlaybackAura(guiGraphics, x + 312, y + 188, 100, 32, time);
    }

    /**
     * Labels use coordinates relative to the panel origin, unlike method_2389, which adds x and y
     * itself; the playlist heading at 12,22 lines up with the panel drawn at x + 8, y + 28.
     */
    @Override
    protected void method_2388(class_332 guiGraphics, int mouseX, int mouseY) {
        guiGraphics.method_51439(this.field_22793, this.field_22785, 12, 10, 0xFFFFFFFF, false);
        guiGraphics.method_51439(
                this.field_22793,
                this.field_2797.isActive() ? class_2561.method_43471("gui.dalvevex.state_on") : class_2561.method_43471("gui.dalvevex.state_off"),
                326,
                10,
                this.field_2797.isActive() ? COLOR_NEON_GREEN : COLOR_TEXT_MUTED,
                false
        );

        // Tab labels replace the music labels, following the same early returns as method_2389.
        if (this.isLightTabVisible()) {
            this.renderStageLightLabels(guiGraphics);
            return;
        }

        if (this.isLedScreensTabVisible()) {
            this.renderLedScreenLabels(guiGraphics);
            return;
        }

        guiGraphics.method_51439(this.field_22793, class_2561.method_43471("gui.dalvevex.playlists"), 12, 22, COLOR_NEON_CYAN, false);
        guiGraphics.method_51439(this.field_22793, class_2561.method_43471("gui.dalvevex.songs"), 132, 22, COLOR_NEON_PINK, false);
        guiGraphics.method_51439(this.field_22793, class_2561.method_43471("gui.dalvevex.search"), 132, 31, COLOR_TEXT_MUTED, false);
        guiGraphics.method_51439(this.field_22793, class_2561.method_43471("gui.dalvevex.selected_song"), 314, 190, COLOR_TEXT_MUTED, false);
        guiGraphics.method_51433(this.field_22793, this.getSelectedSongLabel(), 314, 202, 0xFFFFFFFF, false);
        guiGraphics.method_51433(this.field_22793, this.getPlayingSongLabel(), 314, 216, this.getPlayingTextColor(), false);

        // The empty-library hint appears only when the scanned library has no songs at all, not
        // when a search merely hides them.
        if (!this.musicLibrary.hasSongs()) {
            guiGraphics.method_51440(this.field_22793, class_2561.method_43471("gui.dalvevex.music_empty"), 140, 72, 146, 16756912);
        }
    }

    /**
     * Each group's heading and count appear only when the menu reports lights of that kind,
     * matching the panels drawn in drawStageLightsBackground.
     */
    private void renderStageLightLabels(class_332 guiGraphics) {
        guiGraphics.method_51439(this.field_22793, class_2561.method_43471("gui.dalvevex.stage_lights"), 12, 22, COLOR_NEON_CYAN, false);
        if (this.field_2797.hasLaserLights()) {
            guiGraphics.method_51439(this.field_22793, class_2561.method_43471("gui.dalvevex.laser_light"), 24, 42, COLOR_NEON_CYAN, false);
            guiGraphics.method_51439(this.field_22793, class_2561.method_43469("gui.dalvevex.light_count", this.field_2797.getLaserCount()), 24, 54, COLOR_TEXT_MUTED, false);
        }

        if (this.field_2797.hasDiscoBallLights()) {
            guiGraphics.method_51439(this.field_22793, class_2561.method_43471("gui.dalvevex.disco_ball_light"), 216, 42, COLOR_NEON_PINK, false);
            guiGraphics.method_51439(this.field_22793, class_2561.method_43469("gui.dalvevex.light_count", this.field_2797.getDiscoBallCount()), 216, 54, COLOR_TEXT_MUTED, false);
        }
    }

    /**
     * The editor heading appears only with a valid selection, and entries are numbered from 1, so
     * index 0 reads as entry 1.
     */
    private void renderLedScreenLabels(class_332 guiGraphics) {
        guiGraphics.method_51439(this.field_22793, class_2561.method_43471("gui.dalvevex.led_screens"), 28, 42, COLOR_NEON_CYAN, false);
        guiGraphics.method_51439(this.field_22793, class_2561.method_43469("gui.dalvevex.led_screen_count", this.ledScreens.size()), 28, 54, COLOR_TEXT_MUTED, false);

        if (this.ledScreens.isEmpty()) {
            guiGraphics.method_51440(this.field_22793, class_2561.method_43471("gui.dalvevex.led_screens_empty"), 28, 82, 112, 16756912);
            return;
        }

        SpeakerLedScreenListPacket.LedScreenSnapshot selected = this.getSelectedLedScreen();
        if (selected != null) {
            guiGraphics.method_51439(this.field_22793, class_2561.method_43469("gui.dalvevex.led_screen_entry", this.selectedLedScreenIndex + 1), 166, 42, COLOR_NEON_PINK, false);
            guiGraphics.method_51439(this.field_22793, class_2561.method_43471("gui.dalvevex.led_text"), 166, 54, COLOR_TEXT_MUTED, false);
        }
    }

    /**
     * Refreshes from the menu and block entity, falls back to the music tab if the current tab
     * lost its content, advances the local playback counter by one, then recomputes every widget.
     * updateButtonState repeats the same fallback, so it also holds for refreshes that do not come
     * through here.
     */
    @Override
    public void method_37432() {
        super.method_37432();
        this.syncStateFromBlockEntity();
        if (!this.field_2797.hasStageLights() && this.selectedTab == ScreenTab.LIGHTS) {
            this.selectedTab = ScreenTab.MUSIC;
        }
        if (!this.hasLedScreens() && this.selectedTab == ScreenTab.LED_SCREENS) {
            this.selectedTab = ScreenTab.MUSIC;
        }
        this.tickDisplayProgress();
        this.updateButtonState();
    }

    @Override
    public void method_25394(class_332 guiGraphics, int mouseX, int mouseY, float partialTick) {
        // Later calls draw over earlier ones: super draws the background, the tooltip comes last.
        super.method_25394(guiGraphics, mouseX, mouseY, partialTick);
        this.method_2380(guiGraphics, mouseX, mouseY);
    }

    @Override
    public boolean method_25404(int keyCode, int scanCode, int modifiers) {
        // A text field that takes input keeps every key but Escape (256), so a letter bound to the
        // inventory key is typed into it instead of closing the screen.
        if (keyCode != 256 && this.method_25399() instanceof class_342 textField && textField.method_20315()) {
            textField.method_25404(keyCode, scanCode, modifiers);
            return true;
        }
        return super.method_25404(keyCode, scanCode, modifiers);
    }

    /**
     * On the lights tab the wheel is left to super. On the music tab one notch moves one row in
     * whichever panel the cursor is over, and outside both panels the event passes to super.
     */
    @Override
    public boolean method_25401(double mouseX, double mouseY, double scrollX, double scrollY) {
        if (this.isLightTabVisible()) {
            return super.method_25401(mouseX, mouseY, scrollX, scrollY);
        }

        if (this.isLedScreensTabVisible()) {
            // In the LED tab the wheel pages a whole page at a time over the list panel drawn in
            // drawLedScreensBackground. A positive scrollY moves up.
            if (isInside(mouseX, mouseY, this.field_2776 + 16, this.field_2800 + 34, 136, 188)) {
                this.scrollLedScreens(scrollY > 0 ? -LED_SCREEN_ROWS : LED_SCREEN_ROWS);
                return true;
            }
            return super.method_25401(mouseX, mouseY, scrollX, scrollY);
        }

        // Bounds equal the playlist panel drawn in method_2389; a positive scrollY moves the list
        // up by one row.
        if (isInside(mouseX, mouseY, this.field_2776 + 8, this.field_2800 + 28, 122, 168)) {
            this.scrollPlaylists(scrollY > 0 ? -1 : 1);
            return true;
        }
        if (isInside(mouseX, mouseY, this.field_2776 + 132, this.field_2800 + 28, 174, 168)) {
            this.scrollSongs(scrollY > 0 ? -1 : 1);
            return true;
        }
        return super.method_25401(mouseX, mouseY, scrollX, scrollY);
    }

    /**
     * Rescans on each method_25426 call, so the library is as fresh as the last time the layout
     * was built.
     */
    private void reloadLibrary() {
        this.musicLibrary = DalveVexMusicLibrary.scanLibrary();
    }

    /**
     * Volume is first taken from the menu so it stays current even without a world or block
     * entity; when the block entity is found its value replaces it. Playback position is taken
     * only when the synced value differs from lastSyncedPlaybackTicks, which lets
     * tickDisplayProgress count up smoothly in between. For example, reading 400 twice while the
     * local counter has reached 405 leaves 405 in place on the second read.
     */
    private void syncStateFromBlockEntity() {
        this.volumePercent = this.field_2797.getVolumePercent();
        // Skipped while method_25370 is true for the slider, so a value the user is setting is not
        // pulled back.
        if (this.volumeSlider != null && !this.volumeSlider.method_25370()) {
            this.volumeSlider.setVolumePercent(this.volumePercent);
        }
        if (this.field_22787 == null || this.field_22787.field_1687 == null) {
            return;
        }
        // The block entity at the menu's position is looked up on every call; when it is missing
        // or of another type, only the menu's volume applies.
        net.minecraft.class_2586 blockEntity = this.field_22787.field_1687.method_8321(this.field_2797.getBlockPos());
        if (!(blockEntity instanceof DalveVexSpeakerBlockEntity speakerBlockEntity)) {
            return;
        }
        this.selectedPlaylistName = speakerBlockEntity.getSelectedPlaylistName();
        this.selectedSongPath = speakerBlockEntity.getSelectedSongPath();
        this.playingPlaylistName = speakerBlockEntity.getPlayingPlaylistName();
        this.playingSongPath = speakerBlockEntity.getPlayingSongPath();
        this.volumePercent = speakerBlockEntity.getVolumePercent();
        this.wantsPlayback = speakerBlockEntity.wantsPlayback();
        this.autoPaused = speakerBlockEntity.isAutoPaused();
        // A positive synced duration wins; otherwise DalveVexOggAudioCache supplies it from the
        // song path.
        this.durationTicks = this.resolveDurationTicks(speakerBlockEntity.getPlayingDurationTicks(), this.playingSongPath);
        int syncedPlaybackTicks = speakerBlockEntity.getPlaybackTicks();
        if (syncedPlaybackTicks != this.lastSyncedPlaybackTicks) {
            this.displayPlaybackTicks = this.clampPlaybackTicks(syncedPlaybackTicks);
            this.lastSyncedPlaybackTicks = syncedPlaybackTicks;
        }
        if (this.volumeSlider != null && !this.volumeSlider.method_25370()) {
            this.volumeSlider.setVolumePercent(this.volumePercent);
        }
        // The progress slider is pushed only while isSeeking returns false.
        if (this.progressSlider != null && !this.progressSlider.isSeeking()) {
            this.progressSlider.setProgressTicks(this.displayPlaybackTicks, this.durationTicks);
        }
    }

    /**
     * Advances the shown position by one per call while the speaker is active, not auto-paused and
     * has a known duration. The clamp holds it at durationTicks - 1, e.g. 199 for a 200-tick song,
     * so it stops rather than wraps. A changed synced value in syncStateFromBlockEntity replaces
     * this estimate.
     */
    private void tickDisplayProgress() {
        if (!this.field_2797.isActive() || this.autoPaused || this.durationTicks <= 0) {
            return;
        }
        if (this.progressSlider != null && this.progressSlider.isSeeking()) {
            return;
        }
        this.displayPlaybackTicks = this.clampPlaybackTicks(this.displayPlaybackTicks + 1);
        if (this.progressSlider != null) {
            this.progressSlider.setProgressTicks(this.displayPlaybackTicks, this.durationTicks);
        }
    }

    /**
     * Keeps the browsed playlist if findPlaylist still finds it, else falls back to the block
     * entity's selected playlist, else to the first playlist, and to the empty string when there
     * are none. A playlist gone since the last scan is therefore dropped here.
     */
    private void ensureBrowsePlaylist() {
        if (!this.browsePlaylistName.isBlank() && this.musicLibrary.findPlaylist(this.browsePlaylistName) != null) {
            return;
        }
        if (!this.selectedPlaylistName.isBlank() && this.musicLibrary.findPlaylist(this.selectedPlaylistName) != null) {
            this.browsePlaylistName = this.selectedPlaylistName;
            return;
        }
        this.browsePlaylistName = this.musicLibrary.playlists().isEmpty() ? "" : this.musicLibrary.playlists().get(0).name();
    }

    /**
     * Songs come only from the browsed playlist and must match the filter; they are sorted by
     * lower-cased display name with Locale.ROOT and then shuffled if requested. Sorting first is
     * what makes Sort A-Z a plain rebuild with the flag off. The closing clamp keeps songScroll on
     * the last full page: 10 songs allow at most 4, and 3 songs force 0.
     */
    private void rebuildSongList() {
        // Also refilters the playlist rows, so both lists follow the same search text.
        this.ensureBrowsePlaylist();
        this.rebuildPlaylistList();
        List<DalveVexMusicLibrary.MusicSong> rebuiltSongs = new ArrayList<>();
        String filter = this.getSearchFilter();
        for (DalveVexMusicLibrary.MusicSong song : this.musicLibrary.songsForPlaylist(this.browsePlaylistName)) {
            if (matchesSearch(song, filter)) {
                rebuiltSongs.add(song);
            }
        }

        rebuiltSongs.sort(Comparator.comparing(song -> song.displayName().toLowerCase(Locale.ROOT)));
        if (this.shuffleSongs) {
            // Walks from the last position down, swapping each with an index drawn by
            // method_43048(i + 1), the Fisher-Yates pattern; a list of 0 or 1 songs skips the
            // loop.
            for (int i = rebuiltSongs.size() - 1; i > 0; i--) {
                int swapIndex = this.random.method_43048(i + 1);
                DalveVexMusicLibrary.MusicSong current = rebuiltSongs.get(i);
                rebuiltSongs.set(i, rebuiltSongs.get(swapIndex));
                rebuiltSongs.set(swapIndex, current);
            }
        }

        this.visibleSongs = List.copyOf(rebuiltSongs);
        this.songScroll = class_3532.method_15340(this.songScroll, 0, Math.max(0, this.visibleSongs.size() - SONG_ROWS));
    }

    /**
     * A playlist stays when its name matches or when any of its songs matches, so searching for a
     * song title keeps its playlist in the list.
     */
    private void rebuildPlaylistList() {
        String filter = this.getSearchFilter();
        List<DalveVexMusicLibrary.MusicPlaylist> rebuiltPlaylists = new ArrayList<>();
        for (DalveVexMusicLibrary.MusicPlaylist playlist : this.musicLibrary.playlists()) {
            if (matchesSearch(playlist, filter)) {
                rebuiltPlaylists.add(playlist);
            }
        }
        this.visiblePlaylists = List.copyOf(rebuiltPlaylists);
        this.playlistScroll = class_3532.method_15340(this.playlistScroll, 0, Math.max(0, this.visiblePlaylists.size() - PLAYLIST_ROWS));
    }

    /**
     * Trimmed and lower-cased with Locale.ROOT, so "  Rock " and "rock" filter alike;
     * containsSearchText lower-cases the other side the same way.
     */
    private String getSearchFilter() {
        return this.searchBox == null ? "" : this.searchBox.method_1882().trim().toLowerCase(Locale.ROOT);
    }

    private static boolean matchesSearch(DalveVexMusicLibrary.MusicPlaylist playlist, String filter) {
        if (filter.isEmpty() || containsSearchText(playlist.name(), filter)) {
            return true;
        }

        for (DalveVexMusicLibrary.MusicSong song : playlist.songs()) {
            if (matchesSearch(song, filter)) {
                return true;
            }
        }
        return false;
    }

    /**
     * A song matches on its display name, its playlist name or its relative path; an empty filter
     * matches every song.
     */
    private static boolean matchesSearch(DalveVexMusicLibrary.MusicSong song, String filter) {
        return filter.isEmpty()
                || containsSearchText(song.displayName(), filter)
                || containsSearchText(song.playlistName(), filter)
                || containsSearchText(song.relativePath(), filter);
    }

    /**
     * Null text simply does not match, so song and playlist fields may be null without failing the
     * search.
     */
    private static boolean containsSearchText(String text, String filter) {
        return text != null && text.toLowerCase(Locale.ROOT).contains(filter);
    }

    /**
     * Central refresh called after most state changes. It settles the tab first, fills the row
     * buttons from the current scroll and lists, sets the music action buttons, then hands over to
     * the tab, light and LED updates. Rows past the end of a list are hidden, disabled and
     * blanked, so no press can reach an index that does not exist.
     */
    private void updateButtonState() {
        if (!this.field_2797.hasStageLights() && this.selectedTab == ScreenTab.LIGHTS) {
            this.selectedTab = ScreenTab.MUSIC;
        }
        if (!this.hasLedScreens() && this.selectedTab == ScreenTab.LED_SCREENS) {
            this.selectedTab = ScreenTab.MUSIC;
        }
        boolean showMusicTab = !this.isLightTabVisible() && !this.isLedScreensTabVisible();

        // Reclamped here because a search can shrink visiblePlaylists while the scroll value stays
        // where it was.
        this.playlistScroll = class_3532.method_15340(this.playlistScroll, 0, Math.max(0, this.visiblePlaylists.size() - PLAYLIST_ROWS));
        for (int i = 0; i < this.playlistButtons.size(); i++) {
            int index = this.playlistScroll + i;
            class_4185 button = this.playlistButtons.get(i);
            if (showMusicTab && index < this.visiblePlaylists.size()) {
                DalveVexMusicLibrary.MusicPlaylist playlist = this.visiblePlaylists.get(index);
                // The browsed playlist's row gets a "> " prefix and a false field_22763; names are
                // cut to 12 characters, e.g. "Summer Hits Collection" becomes "Summer Hi...".
                boolean highlighted = playlist.name().equalsIgnoreCase(this.browsePlaylistName);
                button.field_22764 = true;
                button.field_22763 = !highlighted;
                button.method_25355(class_2561.method_43470((highlighted ? "> " : "  ") + trimText(playlist.name(), 12)));
            } else {
                button.field_22764 = false;
                button.field_22763 = false;
                button.method_25355(class_2561.method_43473());
            }
        }

        for (int i = 0; i < this.songButtons.size(); i++) {
            int index = this.songScroll + i;
            class_4185 button = this.songButtons.get(i);
            if (showMusicTab && index < this.visibleSongs.size()) {
                DalveVexMusicLibrary.MusicSong song = this.visibleSongs.get(index);
                // The highlight follows selectedSongPath, the block entity's selection, compared
                // ignoring case; the playing song is not marked here.
                boolean highlighted = song.relativePath().equalsIgnoreCase(this.selectedSongPath);
                button.field_22764 = true;
                button.field_22763 = !highlighted;
                button.method_25355(class_2561.method_43470((highlighted ? "> " : "  ") + trimText(song.displayName(), 20)));
            } else {
                button.field_22764 = false;
                button.field_22763 = false;
                button.method_25355(class_2561.method_43473());
            }
        }

        boolean hasSongs = this.musicLibrary.hasSongs();
        boolean hasVisibleSongs = !this.visibleSongs.isEmpty();
        boolean hasSelectedSong = !this.selectedSongPath.isBlank();

        if (this.playButton != null) {
            // Play needs songs and a selected path; the path need not be visible, because
            // getSelectedSong searches the whole library.
            this.playButton.field_22763 = hasSongs && hasSelectedSong;
        }
        if (this.stopButton != null) {
            this.stopButton.field_22763 = this.field_2797.isActive();
        }
        if (this.nextButton != null) {
            // Next steps from the playing song while active and from the selection otherwise, so
            // it needs one of those plus at least one visible song.
            this.nextButton.field_22763 = hasVisibleSongs && (this.field_2797.isActive() || !this.selectedSongPath.isBlank());
        }
        if (this.randomButton != null) {
            this.randomButton.field_22763 = hasVisibleSongs || hasSongs;
        }
        if (this.sortAzButton != null) {
            this.sortAzButton.field_22763 = hasSongs;
        }
        if (this.shuffleButton != null) {
            this.shuffleButton.field_22763 = hasSongs;
        }

        this.updateTabVisibility();
        this.updateLightButtonState();
        this.updateLedScreenButtonState();
    }

    /**
     * A request for a tab without content is ignored, so the tab buttons cannot open an empty tab.
     */
    private void selectTab(ScreenTab tab) {
        if (tab == ScreenTab.LIGHTS && !this.field_2797.hasStageLights()) {
            return;
        }
        if (tab == ScreenTab.LED_SCREENS && !this.hasLedScreens()) {
            return;
        }
        this.selectedTab = tab;
        this.updateButtonState();
    }

    /**
     * Selection alone is not enough: the content must exist too, so drawing and input fall back to
     * the music layout as soon as the lights or LED screens disappear.
     */
    private boolean isLightTabVisible() {
        return this.selectedTab == ScreenTab.LIGHTS && this.field_2797.hasStageLights();
    }

    private boolean isLedScreensTabVisible() {
        return this.selectedTab == ScreenTab.LED_SCREENS && this.hasLedScreens();
    }

    private boolean hasLedScreens() {
        return !this.ledScreens.isEmpty();
    }

    /**
     * Each tab button shows when its content exists and is disabled while its tab is selected.
     * Each registry is then shown only on its own tab, except the music row buttons, whose per-row
     * visibility from updateButtonState has to survive; including them would reveal empty rows
     * past the end of a list.
     */
    private void updateTabVisibility() {
        boolean hasLights = this.field_2797.hasStageLights();
        boolean hasLedScreens = this.hasLedScreens();
        boolean hasSecondaryTabs = hasLights || hasLedScreens;
        boolean showLightTab = this.isLightTabVisible();
        boolean showLedScreensTab = this.isLedScreensTabVisible();

        if (this.musicTabButton != null) {
            this.musicTabButton.field_22764 = hasSecondaryTabs;
            this.musicTabButton.field_22763 = hasSecondaryTabs && this.selectedTab != ScreenTab.MUSIC;
        }
        if (this.lightsTabButton != null) {
            this.lightsTabButton.field_22764 = hasLights;
            this.lightsTabButton.field_22763 = hasLights && this.selectedTab != ScreenTab.LIGHTS;
        }
        if (this.ledScreensTabButton != null) {
            this.ledScreensTabButton.field_22764 = hasLedScreens;
            this.ledScreensTabButton.field_22763 = hasLedScreens && this.selectedTab != ScreenTab.LED_SCREENS;
        }

        for (class_339 widget : this.musicWidgets) {
            if (!this.playlistButtons.contains(widget) && !this.songButtons.contains(widget)) {
                widget.field_22764 = !showLightTab && !showLedScreensTab;
            }
        }
        for (class_339 widget : this.lightWidgets) {
            widget.field_22764 = showLightTab;
        }
        for (class_339 widget : this.ledWidgets) {
            widget.field_22764 = showLedScreensTab;
        }
    }

    /**
     * Reads every laser and disco value fresh from the menu and pushes it into the two groups; a
     * group is hidden when the lights tab is not shown or when the menu reports no lights of that
     * kind.
     */
    private void updateLightButtonState() {
        boolean showLightTab = this.isLightTabVisible();
        boolean showLaser = showLightTab && this.field_2797.hasLaserLights();
        boolean showDisco = showLightTab && this.field_2797.hasDiscoBallLights();

        this.updateLightGroup(
                showLaser,
                this.field_2797.isLaserActive(),
                this.field_2797.isLaserSynced(),
                this.field_2797.getLaserSpeedPercent(),
                this.field_2797.getLaserColorRgb(),
                this.field_2797.getLaserEffectMode(),
                this.field_2797.getLaserBrightnessPercent(),
                this.field_2797.getLaserBeamSizePercent(),
                this.field_2797.getLaserBeamRangeBlocks(),
                StageLightType.LASER,
                this.laserPowerButton,
                this.laserSyncButton,
                this.laserColorButton,
                this.laserEffectButton,
                this.laserSpeedSlider,
                this.laserBrightnessSlider,
                this.laserBeamSizeSlider,
                this.laserBeamRangeSlider
        );
        this.updateLightGroup(
                showDisco,
                this.field_2797.isDiscoBallActive(),
                this.field_2797.isDiscoBallSynced(),
                this.field_2797.getDiscoBallSpeedPercent(),
                this.field_2797.getDiscoBallColorRgb(),
                this.field_2797.getDiscoBallEffectMode(),
                this.field_2797.getDiscoBallBrightnessPercent(),
                this.field_2797.getDiscoBallBeamSizePercent(),
                this.field_2797.getDiscoBallBeamRangeBlocks(),
                StageLightType.DISCO_BALL,
                this.discoPowerButton,
                this.discoSyncButton,
                this.discoColorButton,
                this.discoEffectButton,
                this.discoSpeedSlider,
                this.discoBrightnessSlider,
                this.discoBeamSizeSlider,
                this.discoBeamRangeSlider
        );

        // The spread toggle belongs to the disco group only, and its label names the current
        // spread, 360 or directional.
        if (this.discoSpreadButton != null) {
            this.discoSpreadButton.field_22764 = showDisco;
            this.discoSpreadButton.field_22763 = showDisco;
            this.discoSpreadButton.method_25355(class_2561.method_43469(
                    "gui.dalvevex.light_spread",
                    this.field_2797.isDiscoBallWideSpread()
                            ? class_2561.method_43471("gui.dalvevex.light_spread_360")
                            : class_2561.method_43471("gui.dalvevex.light_spread_directional")
            ));
        }
    }

    /**
     * Pages the LED list and shows the editor only when a valid screen is selected. The selected
     * row is disabled and prefixed with "> ", which DalveVexButton detects to draw it highlighted
     * instead of dimmed. Prev is enabled above scroll 0 and Next while another page exists: with 8
     * screens at scroll 0, 0 + 6 < 8 enables Next, and after paging the clamp gives scroll 2,
     * where 2 + 6 < 8 fails.
     */
    private void updateLedScreenButtonState() {
        boolean showLedTab = this.isLedScreensTabVisible();
        this.ledScreenScroll = class_3532.method_15340(this.ledScreenScroll, 0, Math.max(0, this.ledScreens.size() - LED_SCREEN_ROWS));
        boolean showEditor = showLedTab && this.getSelectedLedScreen() != null;

        for (int i = 0; i < this.ledScreenButtons.size(); i++) {
            class_4185 button = this.ledScreenButtons.get(i);
            int index = this.ledScreenScroll + i;
            if (showLedTab && index < this.ledScreens.size()) {
                boolean selected = index == this.selectedLedScreenIndex;
                button.field_22764 = true;
                button.field_22763 = !selected;
                button.method_25355(class_2561.method_43470(selected ? "> " : "  ").method_10852(class_2561.method_43469("gui.dalvevex.led_screen_entry", index + 1)));
            } else {
                button.field_22764 = false;
                button.field_22763 = false;
                button.method_25355(class_2561.method_43473());
            }
        }

        if (this.ledPrevPageButton != null) {
            this.ledPrevPageButton.field_22764 = showLedTab;
            this.ledPrevPageButton.field_22763 = showLedTab && this.ledScreenScroll > 0;
        }
        if (this.ledNextPageButton != null) {
            this.ledNextPageButton.field_22764 = showLedTab;
            this.ledNextPageButton.field_22763 = showLedTab && this.ledScreenScroll + LED_SCREEN_ROWS < this.ledScreens.size();
        }
        if (this.ledRefreshButton != null) {
            this.ledRefreshButton.field_22764 = showLedTab;
            this.ledRefreshButton.field_22763 = showLedTab;
        }

        // Labels are refreshed only while the editor is shown; a hidden editor keeps its old
        // labels until it reappears.
        this.setLedEditorVisible(showEditor);
        if (showEditor) {
            this.updateLedEditorMessages();
        }
    }

    /**
     * Power stays disabled while syncWithSpeaker is on, matching toggleSelectedLedScreenPower,
     * which also ignores presses then; the text box additionally gets the flag through
     * method_1888.
     */
    private void setLedEditorVisible(boolean visible) {
        if (this.ledTextBox != null) {
            this.ledTextBox.field_22764 = visible;
            this.ledTextBox.method_1888(visible);
        }
        if (this.ledPowerButton != null) {
            this.ledPowerButton.field_22764 = visible;
            this.ledPowerButton.field_22763 = visible && !this.ledSyncWithSpeaker;
        }
        if (this.ledSyncButton != null) {
            this.ledSyncButton.field_22764 = visible;
            this.ledSyncButton.field_22763 = visible;
        }
        if (this.ledColorButton != null) {
            this.ledColorButton.field_22764 = visible;
            this.ledColorButton.field_22763 = visible;
        }
        if (this.ledModeButton != null) {
            this.ledModeButton.field_22764 = visible;
            this.ledModeButton.field_22763 = visible;
        }
        if (this.ledApplyButton != null) {
            this.ledApplyButton.field_22764 = visible;
            this.ledApplyButton.field_22763 = visible;
        }
        if (this.ledSpeedSlider != null) {
            this.ledSpeedSlider.field_22764 = visible;
            this.ledSpeedSlider.field_22763 = visible;
        }
        if (this.ledBrightnessSlider != null) {
            this.ledBrightnessSlider.field_22764 = visible;
            this.ledBrightnessSlider.field_22763 = visible;
        }
        if (this.ledTextScaleSlider != null) {
            this.ledTextScaleSlider.field_22764 = visible;
            this.ledTextScaleSlider.field_22763 = visible;
        }
    }

    /**
     * Relabels the editor from the draft fields and pushes them into sliders for which
     * method_25370 is false. It also recomputes the power button's field_22763, because toggling
     * sync changes whether power may be pressed without any call to setLedEditorVisible.
     */
    private void updateLedEditorMessages() {
        if (this.ledPowerButton != null) {
            this.ledPowerButton.method_25355(class_2561.method_43471(this.ledScreenOn ? "gui.dalvevex.led_screen_on" : "gui.dalvevex.led_screen_off"));
            this.ledPowerButton.field_22763 = this.ledPowerButton.field_22764 && !this.ledSyncWithSpeaker;
        }
        if (this.ledSyncButton != null) {
            this.ledSyncButton.method_25355(class_2561.method_43471(this.ledSyncWithSpeaker ? "gui.dalvevex.led_sync_on" : "gui.dalvevex.led_sync_off"));
        }
        if (this.ledColorButton != null) {
            // Unknown colours are shown as a hex code by getLedTextColorName rather than left
            // blank.
            this.ledColorButton.method_25355(class_2561.method_43469("gui.dalvevex.led_color", getLedTextColorName(this.ledColorRgb)));
        }
        if (this.ledModeButton != null) {
            this.ledModeButton.method_25355(class_2561.method_43469("gui.dalvevex.led_mode", getLedModeName(this.ledMode)));
        }
        if (this.ledSpeedSlider != null && !this.ledSpeedSlider.method_25370()) {
            this.ledSpeedSlider.syncValue();
        }
        if (this.ledBrightnessSlider != null && !this.ledBrightnessSlider.method_25370()) {
            this.ledBrightnessSlider.syncValue();
        }
        if (this.ledTextScaleSlider != null && !this.ledTextScaleSlider.method_25370()) {
            this.ledTextScaleSlider.syncValue();
        }
    }

    /**
     * Applies one light's menu state to its widgets. The power button cannot be pressed while the
     * light is synced, while sync, colour, effect and the sliders stay usable. Each slider is
     * updated only when method_25370 is false for it, keeping the user's value while it is being
     * adjusted.
     */
    private void updateLightGroup(
            boolean visible,
            boolean active,
            boolean synced,
            int speedPercent,
            int colorRgb,
            int effectMode,
            int brightnessPercent,
            int beamSizePercent,
            int beamRangeBlocks,
            StageLightType lightType,
            class_4185 powerButton,
            class_4185 syncButton,
            class_4185 colorButton,
            class_4185 effectButton,
            StageLightSpeedSlider speedSlider,
            StageLightBrightnessSlider brightnessSlider,
            StageLightBeamSizeSlider beamSizeSlider,
            StageLightBeamRangeSlider beamRangeSlider
    ) {
        if (powerButton != null) {
            powerButton.field_22764 = visible;
            powerButton.field_22763 = visible && !synced;
            powerButton.method_25355(class_2561.method_43471(active ? "gui.dalvevex.light_turn_off" : "gui.dalvevex.light_turn_on"));
        }
        if (syncButton != null) {
            syncButton.field_22764 = visible;
            syncButton.field_22763 = visible;
            syncButton.method_25355(class_2561.method_43471(synced ? "gui.dalvevex.light_sync_on" : "gui.dalvevex.light_sync_off"));
        }
        if (colorButton != null) {
            colorButton.field_22764 = visible;
            colorButton.field_22763 = visible;
            colorButton.method_25355(class_2561.method_43469("gui.dalvevex.light_color", getStageLightColorName(colorRgb)));
        }
        if (effectButton != null) {
            effectButton.field_22764 = visible;
            effectButton.field_22763 = visible;
            effectButton.method_25355(class_2561.method_43469("gui.dalvevex.light_effect", getStageLightEffectName(lightType, effectMode)));
        }
        if (speedSlider != null) {
            speedSlider.field_22764 = visible;
            speedSlider.field_22763 = visible;
            if (!speedSlider.method_25370()) {
                speedSlider.setSpeedPercent(speedPercent);
            }
        }
        if (brightnessSlider != null) {
            brightnessSlider.field_22764 = visible;
            brightnessSlider.field_22763 = visible;
            if (!brightnessSlider.method_25370()) {
                brightnessSlider.setBrightnessPercent(brightnessPercent);
            }
        }
        if (beamSizeSlider != null) {
            beamSizeSlider.field_22764 = visible;
            beamSizeSlider.field_22763 = visible;
            if (!beamSizeSlider.method_25370()) {
                beamSizeSlider.setBeamSizePercent(beamSizePercent);
            }
        }
        if (beamRangeSlider != null) {
            beamRangeSlider.field_22764 = visible;
            beamRangeSlider.field_22763 = visible;
            if (!beamRangeSlider.method_25370()) {
                beamRangeSlider.setBeamRangeBlocks(beamRangeBlocks);
            }
        }
    }

    /**
     * Row presses map through playlistScroll and out-of-range rows are ignored. Browsing only
     * changes the listed songs; no packet is sent, so the speaker's selection is unchanged.
     */
    private void selectVisiblePlaylist(int row) {
        int index = this.playlistScroll + row;
        if (index < 0 || index >= this.visiblePlaylists.size()) {
            return;
        }
        this.browsePlaylistName = this.visiblePlaylists.get(index).name();
        this.songScroll = 0;
        this.rebuildSongList();
        this.updateButtonState();
    }

    /**
     * While the speaker is active or wants playback, picking a song starts it at once. Otherwise
     * it is only selected: the local mirror updates immediately and a SELECT action goes out with
     * playback 0.
     */
    private void selectVisibleSong(int row) {
        int index = this.songScroll + row;
        if (index < 0 || index >= this.visibleSongs.size()) {
            return;
        }
        DalveVexMusicLibrary.MusicSong song = this.visibleSongs.get(index);
        if (this.field_2797.isActive() || this.wantsPlayback) {
            this.playSong(song);
            return;
        }

        this.applyLocalSongSelection(song);
        this.sendSpeakerAction(SpeakerActionPacket.Action.SELECT, song, this.volumePercent);
    }

    /**
     * Falls back to the first visible song when nothing is selected; playSong ignores null, so an
     * empty library sends nothing.
     */
    private void playSelectedSong() {
        DalveVexMusicLibrary.MusicSong song = this.getSelectedSong();
        if (song == null && !this.visibleSongs.isEmpty()) {
            song = this.visibleSongs.get(0);
        }
        this.playSong(song);
    }

    /**
     * Steps to the song after the anchor in the visible order, wrapping at the end: with 4 songs
     * and the anchor at index 3 the next is (3 + 1) % 4 = 0. An anchor that is not visible, for
     * example filtered out, starts at index 0. In shuffle mode the step follows the shuffled
     * order.
     */
    private void playNextSong() {
        if (this.visibleSongs.isEmpty()) {
            return;
        }
        String anchorPath = this.field_2797.isActive() && !this.playingSongPath.isBlank() ? this.playingSongPath : this.selectedSongPath;
        int currentIndex = findSongIndex(this.visibleSongs, anchorPath);
        int nextIndex = currentIndex < 0 ? 0 : (currentIndex + 1) % this.visibleSongs.size();
        this.playSong(this.visibleSongs.get(nextIndex));
    }

    /**
     * Draws from the visible list, or from the whole library when the filter leaves nothing, and
     * does nothing when the library is empty.
     */
    private void playRandomSong() {
        List<DalveVexMusicLibrary.MusicSong> candidates = !this.visibleSongs.isEmpty() ? this.visibleSongs : this.musicLibrary.allSongs();
        if (candidates.isEmpty()) {
            return;
        }
        this.playSong(candidates.get(this.random.method_43048(candidates.size())));
    }

    /**
     * Updates local state first so the screen shows the new song without waiting for the next
     * sync: it browses the song's playlist, marks the song selected and playing, stops the local
     * sound for this speaker and resets progress. lastSyncedPlaybackTicks becomes -1 so the next
     * synced position replaces the local zero. The PLAY action carries the duration from
     * DalveVexOggAudioCache, since resolveDurationTicks is given no synced value here.
     */
    private void playSong(DalveVexMusicLibrary.MusicSong song) {
        if (song == null) {
            return;
        }
        this.browsePlaylistName = song.playlistName();
        this.rebuildSongList();
        this.applyLocalSongSelection(song);
        DalveVexSpeakerSoundManager.stopSpeaker(this.field_2797.getBlockPos());
        this.playingPlaylistName = song.playlistName();
        this.playingSongPath = song.relativePath();
        this.displayPlaybackTicks = 0;
        this.durationTicks = this.resolveDurationTicks(0, song.relativePath());
        this.lastSyncedPlaybackTicks = -1;
        if (this.progressSlider != null) {
            this.progressSlider.setProgressTicks(this.displayPlaybackTicks, this.durationTicks);
        }
        this.sendSpeakerAction(SpeakerActionPacket.Action.PLAY, song, this.volumePercent, this.displayPlaybackTicks, this.durationTicks);
    }

    /**
     * Stops the local sound and resets progress, sending STOP with empty names; the playing song
     * path is left as is and follows the block entity on the next sync.
     */
    private void stopPlaying() {
        this.displayPlaybackTicks = 0;
        this.lastSyncedPlaybackTicks = -1;
        if (this.progressSlider != null) {
            this.progressSlider.setProgressTicks(0, this.durationTicks);
        }
        DalveVexSpeakerSoundManager.stopSpeaker(this.field_2797.getBlockPos());
        ClientPacketSender.sendToServer(new SpeakerActionPacket(
                this.field_2797.getBlockPos(),
                SpeakerActionPacket.Action.STOP,
                "",
                "",
                this.volumePercent,
                0,
                this.durationTicks
        ));
    }

    /**
     * Clamps to 0 to 100, stores the result, and sends a VOLUME action carrying the current
     * position and duration with an empty playlist and path.
     */
    private void sendVolumeUpdate(int volumePercent) {
        this.volumePercent = class_3532.method_15340(volumePercent, 0, 100);
        ClientPacketSender.sendToServer(new SpeakerActionPacket(
                this.field_2797.getBlockPos(),
                SpeakerActionPacket.Action.VOLUME,
                "",
                "",
                this.volumePercent,
                this.displayPlaybackTicks,
                this.durationTicks
        ));
    }

    /**
     * Nothing happens without a playing song. The target is clamped to the current duration, e.g.
     * 1300 on a 1200-tick song becomes 1199, and sent with the playing song's playlist and path.
     */
    private void sendSeekUpdate(int playbackTicks) {
        if (this.playingSongPath.isBlank()) {
            return;
        }
        this.displayPlaybackTicks = this.clampPlaybackTicks(playbackTicks);
        ClientPacketSender.sendToServer(new SpeakerActionPacket(
                this.field_2797.getBlockPos(),
                SpeakerActionPacket.Action.SEEK,
                this.playingPlaylistName,
                this.playingSongPath,
                this.volumePercent,
                this.displayPlaybackTicks,
                this.durationTicks
        ));
    }

    /**
     * Short form for actions that start from the beginning: playback 0 and a duration from
     * resolveDurationTicks with no synced value, which means the cache lookup.
     */
    private void sendSpeakerAction(SpeakerActionPacket.Action action, DalveVexMusicLibrary.MusicSong song, int volumePercent) {
        this.sendSpeakerAction(action, song, volumePercent, 0, this.resolveDurationTicks(0, song.relativePath()));
    }

    private void sendSpeakerAction(SpeakerActionPacket.Action action, DalveVexMusicLibrary.MusicSong song, int volumePercent, int playbackTicks, int durationTicks) {
        ClientPacketSender.sendToServer(new SpeakerActionPacket(
                this.field_2797.getBlockPos(),
                action,
                song.playlistName(),
                song.relativePath(),
                volumePercent,
                playbackTicks,
                durationTicks
        ));
    }

    /**
     * Every light widget funnels through here; value is 0 or 1 for toggles, a colour or sentinel
     * for COLOR, a mode index for EFFECT, and a percent or block count for the sliders.
     */
    private void sendLightControl(StageLightType lightType, StageLightControlPacket.Action action, int value) {
        ClientPacketSender.sendToServer(new StageLightControlPacket(this.field_2797.getBlockPos(), lightType, action, value));
    }

    /**
     * Receives the LED list together with the speaker position it belongs to, and drops lists for
     * any other speaker. The old selection is found again by root position, so a reordered list
     * keeps it. The editor draft is then reloaded from the selection, which discards any unsent
     * edits.
     */
    public void handleLedScreenList(class_2338 speakerPos, List<SpeakerLedScreenListPacket.LedScreenSnapshot> screens) {
        if (!this.field_2797.getBlockPos().equals(speakerPos)) {
            return;
        }
        class_2338 previousRoot = this.getSelectedLedScreenRoot();
        this.ledScreens = List.copyOf(screens);
        this.selectedLedScreenIndex = this.resolveSelectedLedScreenIndex(previousRoot);
        this.ledScreenScroll = class_3532.method_15340(this.ledScreenScroll, 0, Math.max(0, this.ledScreens.size() - LED_SCREEN_ROWS));
        this.syncLedEditorFromSelected();
        if (this.ledScreens.isEmpty() && this.selectedTab == ScreenTab.LED_SCREENS) {
            this.selectedTab = ScreenTab.MUSIC;
        }
        this.updateButtonState();
    }

    /**
     * Asks for the LED screens linked to this speaker; nothing changes locally until
     * handleLedScreenList receives the reply.
     */
    private void requestLedScreenList() {
        ClientPacketSender.sendToServer(new SpeakerLedScreenListRequestPacket(this.field_2797.getBlockPos()));
    }

    /**
     * Loading the picked screen into the draft replaces any unsent edits made for the previous
     * one.
     */
    private void selectVisibleLedScreen(int row) {
        int index = this.ledScreenScroll + row;
        if (index < 0 || index >= this.ledScreens.size()) {
            return;
        }
        this.selectedLedScreenIndex = index;
        this.syncLedEditorFromSelected();
        this.updateButtonState();
    }

    /**
     * Without a selection only the sync flag and the text are reset, and the other draft fields
     * keep their last values. With one, every draft field comes from the snapshot, then labels and
     * sliders follow.
     */
    private void syncLedEditorFromSelected() {
        SpeakerLedScreenListPacket.LedScreenSnapshot selected = this.getSelectedLedScreen();
        if (selected == null) {
            this.ledSyncWithSpeaker = false;
            if (this.ledTextBox != null) {
                this.ledTextBox.method_1852("");
            }
            return;
        }

        this.ledColorRgb = selected.colorRgb();
        this.ledMode = selected.mode();
        this.ledSpeedPercent = selected.speedPercent();
        this.ledBrightnessPercent = selected.brightnessPercent();
        this.ledTextScalePercent = selected.textScalePercent();
        this.ledScreenOn = selected.screenOn();
        this.ledSyncWithSpeaker = selected.syncWithSpeaker();
        if (this.ledTextBox != null) {
            this.ledTextBox.method_1852(selected.text());
        }
        this.updateLedEditorMessages();
    }

    /**
     * Sends the whole draft for the selected screen, addressed by the speaker position and the
     * screen's rootPos. The text is read from the box at send time, so typing needs no separate
     * bookkeeping.
     */
    private void sendLedScreenControl() {
        SpeakerLedScreenListPacket.LedScreenSnapshot selected = this.getSelectedLedScreen();
        if (selected == null) {
            return;
        }

        String text = this.ledTextBox == null ? "" : this.ledTextBox.method_1882();
        ClientPacketSender.sendToServer(new SpeakerLedScreenControlPacket(
                this.field_2797.getBlockPos(),
                selected.rootPos(),
                text,
                this.ledColorRgb,
                this.ledMode,
                this.ledSpeedPercent,
                this.ledBrightnessPercent,
                this.ledTextScalePercent,
                this.ledScreenOn,
                this.ledSyncWithSpeaker
        ));
    }

    /**
     * Ignored while synced with the speaker; otherwise it flips only the draft until Apply.
     */
    private void toggleSelectedLedScreenPower() {
        if (this.ledSyncWithSpeaker) {
            return;
        }

        this.ledScreenOn = !this.ledScreenOn;
        this.updateLedEditorMessages();
    }

    /**
     * Turning sync on also disables the power button through updateLedEditorMessages.
     */
    private void toggleSelectedLedScreenSync() {
        this.ledSyncWithSpeaker = !this.ledSyncWithSpeaker;
        this.updateLedEditorMessages();
    }

    /**
     * Returns null for -1 and for an index left beyond the end of a shorter list.
     */
    private SpeakerLedScreenListPacket.LedScreenSnapshot getSelectedLedScreen() {
        if (this.selectedLedScreenIndex < 0 || this.selectedLedScreenIndex >= this.ledScreens.size()) {
            return null;
        }
        return this.ledScreens.get(this.selectedLedScreenIndex);
    }

    private class_2338 getSelectedLedScreenRoot() {
        SpeakerLedScreenListPacket.LedScreenSnapshot selected = this.getSelectedLedScreen();
        return selected == null ? null : selected.rootPos();
    }

    /**
     * Fallbacks in order: no selection for an empty list, the screen with the same root position,
     * then the old index clamped into range. An old index of 7 with 3 screens gives 2, and -1 with
     * any screens gives 0, so the first list received selects its first entry.
     */
    private int resolveSelectedLedScreenIndex(class_2338 previousRoot) {
        if (this.ledScreens.isEmpty()) {
            return -1;
        }
        if (previousRoot != null) {
            for (int i = 0; i < this.ledScreens.size(); i++) {
                if (this.ledScreens.get(i).rootPos().equals(previousRoot)) {
                    return i;
                }
            }
        }
        return class_3532.method_15340(this.selectedLedScreenIndex, 0, this.ledScreens.size() - 1);
    }

    /**
     * Only updates the local mirror; callers send the matching packet themselves.
     */
    private void applyLocalSongSelection(DalveVexMusicLibrary.MusicSong song) {
        this.selectedPlaylistName = song.playlistName();
        this.selectedSongPath = song.relativePath();
    }

    /**
     * Looks the path up in the whole library, so a selection hidden by the search still plays;
     * otherwise the first visible song is used, or null when none is visible.
     */
    private DalveVexMusicLibrary.MusicSong getSelectedSong() {
        DalveVexMusicLibrary.MusicSong currentSong = this.musicLibrary.findSong(this.selectedSongPath);
        if (currentSong != null) {
            return currentSong;
        }
        return this.visibleSongs.isEmpty() ? null : this.visibleSongs.get(0);
    }

    /**
     * Case-insensitive path match returning -1 when absent, which playNextSong turns into index 0.
     */
    private static int findSongIndex(List<DalveVexMusicLibrary.MusicSong> songs, String songPath) {
        for (int i = 0; i < songs.size(); i++) {
            if (songs.get(i).relativePath().equalsIgnoreCase(songPath)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * The clamp keeps a full last page: with 7 playlists the scroll stays between 0 and 2, and
     * with 3 it stays at 0.
     */
    private void scrollPlaylists(int delta) {
        this.playlistScroll = class_3532.method_15340(this.playlistScroll + delta, 0, Math.max(0, this.visiblePlaylists.size() - PLAYLIST_ROWS));
        this.updateButtonState();
    }

    private void scrollSongs(int delta) {
        this.songScroll = class_3532.method_15340(this.songScroll + delta, 0, Math.max(0, this.visibleSongs.size() - SONG_ROWS));
        this.updateButtonState();
    }

    private void scrollLedScreens(int delta) {
        this.ledScreenScroll = class_3532.method_15340(this.ledScreenScroll + delta, 0, Math.max(0, this.ledScreens.size() - LED_SCREEN_ROWS));
        this.updateButtonState();
    }

    /**
     * The right-hand column uses shorter cut-offs than the list rows, 15 characters here and 12
     * for the playing song, whose label adds "|| " while auto-paused and "> " otherwise.
     */
    private String getSelectedSongLabel() {
        return this.selectedSongPath.isBlank() ? "-" : trimText(DalveVexMusicLibrary.getSongDisplayName(this.selectedSongPath), 15);
    }

    private String getPlayingSongLabel() {
        if (this.playingSongPath.isBlank()) {
            return "-";
        }
        String prefix = this.autoPaused ? "|| " : "> ";
        return prefix + trimText(DalveVexMusicLibrary.getSongDisplayName(this.playingSongPath), 12);
    }

    /**
     * Auto-pause is checked before the active flag, giving three text colours: paused, playing and
     * idle.
     */
    private int getPlayingTextColor() {
        return this.autoPaused ? 16767334 : (this.field_2797.isActive() ? 5898127 : 12303291);
    }

    /**
     * A positive synced duration wins; otherwise the client-side cache is asked for the song path.
     */
    private int resolveDurationTicks(int syncedDurationTicks, String songPath) {
        return syncedDurationTicks > 0 ? syncedDurationTicks : DalveVexOggAudioCache.getDurationTicks(songPath);
    }

    /**
     * With a known duration the result lies in 0 to durationTicks - 1; without one, only negatives
     * are lifted to 0. With duration 200, 250 gives 199 and -5 gives 0.
     */
    private int clampPlaybackTicks(int playbackTicks) {
        if (this.durationTicks > 0) {
            return class_3532.method_15340(playbackTicks, 0, Math.max(0, this.durationTicks - 1));
        }
        return Math.max(0, playbackTicks);
    }

    /**
     * Cuts to maxLength - 3 characters plus "...", so for maxLength of 3 or more the result is at
     * most maxLength long: "Midnight Drive" at 12 becomes "Midnight ...".
     */
    private static String trimText(String text, int maxLength) {
        return text.length() > maxLength ? text.substring(0, Math.max(0, maxLength - 3)) + "..." : text;
    }

    /**
     * Normalises first, so the cycle value, 0 and the rainbow value all land on the last slot and
     * wrap to the first entry; a colour that is not in the list also restarts at the first entry.
     */
    private static int nextStageLightColor(int currentColor) {
        int normalizedColor = normalizeStageLightColor(currentColor);
        for (int i = 0; i < STAGE_LIGHT_COLORS.length; i++) {
            if (STAGE_LIGHT_COLORS[i] == normalizedColor) {
                return STAGE_LIGHT_COLORS[(i + 1) % STAGE_LIGHT_COLORS.length];
            }
        }
        return STAGE_LIGHT_COLORS[0];
    }

    /**
     * The same lookup pattern as nextStageLightColor, but without the red-channel mapping: only
     * the low 24 bits are compared, so a colour outside the list restarts at white.
     */
    private static int nextLedTextColor(int currentColor) {
        // RAINBOW_COLOR is the rainbow entry in LED_TEXT_COLORS, and it lies above 24 bits. Masking
        // it would give 0x1000000 & 0xFFFFFF = 0, which matches no entry, so it is kept unmasked.
        // That way it finds the last slot and wraps to the first.
        int normalizedColor = currentColor == StageLedScreenBlockEntity.RAINBOW_COLOR
                ? currentColor
                : currentColor & 0xFFFFFF;
        for (int i = 0; i < LED_TEXT_COLORS.length; i++) {
            if (LED_TEXT_COLORS[i] == normalizedColor) {
                return LED_TEXT_COLORS[(i + 1) % LED_TEXT_COLORS.length];
            }
        }
        return LED_TEXT_COLORS[0];
    }

    /**
     * Rainbow is tested before masking, for the reason given in nextLedTextColor. Known palette
     * colours get named keys and anything else shows "#" plus six hex digits, e.g. 0x12AB34 reads
     * "#12AB34".
     */
    private static class_2561 getLedTextColorName(int colorRgb) {
        if (colorRgb == StageLedScreenBlockEntity.RAINBOW_COLOR) {
            return class_2561.method_43471("gui.dalvevex.led_color_rainbow");
        }
        return switch (colorRgb & 0xFFFFFF) {
            case 3340031 -> class_2561.method_43471("gui.dalvevex.led_color_cyan");
            case 4381183 -> class_2561.method_43471("gui.dalvevex.led_color_blue");
            case 6487962 -> class_2561.method_43471("gui.dalvevex.led_color_green");
            case 11565055 -> class_2561.method_43471("gui.dalvevex.led_color_purple");
            case 16728385 -> class_2561.method_43471("gui.dalvevex.led_color_red");
            case 16767334 -> class_2561.method_43471("gui.dalvevex.led_color_yellow");
            case 16777215 -> class_2561.method_43471("gui.dalvevex.led_color_white");
            default -> class_2561.method_43470("#" + String.format(Locale.ROOT, "%06X", colorRgb & 0xFFFFFF));
        };
    }

    /**
     * The mode goes through StageLedScreenBlockEntity.clampMode before matching, and the default
     * branch names right-to-left for any value without its own case.
     */
    private static class_2561 getLedModeName(int mode) {
        return switch (StageLedScreenBlockEntity.clampMode(mode)) {
            case StageLedScreenBlockEntity.MODE_LEFT_TO_RIGHT -> class_2561.method_43471("gui.dalvevex.led_mode_left_to_right");
            case StageLedScreenBlockEntity.MODE_STILL -> class_2561.method_43471("gui.dalvevex.led_mode_still");
            case StageLedScreenBlockEntity.MODE_BLINK -> class_2561.method_43471("gui.dalvevex.led_mode_blink");
            case StageLedScreenBlockEntity.MODE_BOUNCE -> class_2561.method_43471("gui.dalvevex.led_mode_bounce");
            case StageLedScreenBlockEntity.MODE_RAINBOW -> class_2561.method_43471("gui.dalvevex.led_mode_rainbow");
            case StageLedScreenBlockEntity.MODE_UP -> class_2561.method_43471("gui.dalvevex.led_mode_up");
            case StageLedScreenBlockEntity.MODE_DOWN -> class_2561.method_43471("gui.dalvevex.led_mode_down");
            case StageLedScreenBlockEntity.MODE_VERTICAL_BOUNCE -> class_2561.method_43471("gui.dalvevex.led_mode_vertical_bounce");
            case StageLedScreenBlockEntity.MODE_DIAGONAL_BOUNCE -> class_2561.method_43471("gui.dalvevex.led_mode_diagonal_bounce");
            case StageLedScreenBlockEntity.MODE_TYPEWRITER -> class_2561.method_43471("gui.dalvevex.led_mode_typewriter");
            case StageLedScreenBlockEntity.MODE_WAVE -> class_2561.method_43471("gui.dalvevex.led_mode_wave");
            default -> class_2561.method_43471("gui.dalvevex.led_mode_right_to_left");
        };
    }

    /**
     * A stray value is clamped into range before stepping, and the result wraps at
     * EFFECT_MODE_COUNT; with a count of 3, mode 2 goes to 0, and an out-of-range 9 is clamped to
     * 2 and also goes to 0.
     */
    private static int nextEffectMode(int currentMode) {
        return (class_3532.method_15340(currentMode, 0, StageLightBlockEntity.EFFECT_MODE_COUNT - 1) + 1) % StageLightBlockEntity.EFFECT_MODE_COUNT;
    }

    /**
     * Uses the same normalisation as nextStageLightColor, so a stored colour with its red channel
     * cleared still gets its palette name and 0 shows as rainbow.
     */
    private static class_2561 getStageLightColorName(int colorRgb) {
        int normalizedColor = normalizeStageLightColor(colorRgb);
        if (normalizedColor == StageLightBlockEntity.RAINBOW_COLOR) {
            return class_2561.method_43471("gui.dalvevex.light_color_rainbow");
        }
        if (normalizedColor == StageLightBlockEntity.CYCLE_COLOR) {
            return class_2561.method_43471("gui.dalvevex.light_color_cycle");
        }
        return switch (normalizedColor) {
            case 3340031 -> class_2561.method_43471("gui.dalvevex.light_color_cyan");
            case 4381183 -> class_2561.method_43471("gui.dalvevex.light_color_blue");
            case 6487962 -> class_2561.method_43471("gui.dalvevex.light_color_green");
            case 11565055 -> class_2561.method_43471("gui.dalvevex.light_color_purple");
            case 16728385 -> class_2561.method_43471("gui.dalvevex.light_color_red");
            case 16732067 -> class_2561.method_43471("gui.dalvevex.light_color_pink");
            case 16767334 -> class_2561.method_43471("gui.dalvevex.light_color_yellow");
            case 16777215 -> class_2561.method_43471("gui.dalvevex.light_color_white");
            default -> class_2561.method_43470("#" + String.format(Locale.ROOT, "%06X", normalizedColor & 0xFFFFFF));
        };
    }

    private static int normalizeStageLightColor(int colorRgb) {
        // The two sentinel values and 0 all come back as RAINBOW_COLOR. Black therefore reads as
        // rainbow, and the cycle value collapses into rainbow before any lookup.
        if (colorRgb == StageLightBlockEntity.RAINBOW_COLOR || colorRgb == StageLightBlockEntity.CYCLE_COLOR || colorRgb == 0) {
            return StageLightBlockEntity.RAINBOW_COLOR;
        }

        int rgb = colorRgb & 0xFFFFFF;
        // Palette colors with the red channel cleared map back to their full palette value
        return switch (rgb) {
            case 16705 -> 16728385;
            case 20387 -> 16732067;
            case 30719 -> 11565055;
            case 55654 -> 16767334;
            case 55807 -> 4381183;
            case 63231 -> 3340031;
            case 65434 -> 6487962;
            case 65535 -> 16777215;
            default -> rgb;
        };
    }

    /**
     * Laser and disco ball share mode numbers but name them differently; mode 0 and any clamped
     * value without its own case use the default names.
     */
    private static class_2561 getStageLightEffectName(StageLightType lightType, int effectMode) {
        int clampedMode = class_3532.method_15340(effectMode, 0, StageLightBlockEntity.EFFECT_MODE_COUNT - 1);
        if (lightType == StageLightType.DISCO_BALL) {
            return switch (clampedMode) {
                case 1 -> class_2561.method_43471("gui.dalvevex.light_effect_sparkle");
                case 2 -> class_2561.method_43471("gui.dalvevex.light_effect_orbit");
                default -> class_2561.method_43471("gui.dalvevex.light_effect_spin");
            };
        }

        return switch (clampedMode) {
            case 1 -> class_2561.method_43471("gui.dalvevex.light_effect_pulse");
            case 2 -> class_2561.method_43471("gui.dalvevex.light_effect_fan");
            default -> class_2561.method_43471("gui.dalvevex.light_effect_sweep");
        };
    }

    /**
     * Only the fractional part of phase is used, so 2.25 and 0.25 give the same colour; the result
     * is masked to 24 bits so callers can add their own alpha.
     */
    private static int rainbowColor(float phase) {
        return class_3532.method_15369(phase - class_3532.method_15375(phase), 0.85F, 1.0F) & 0xFFFFFF;
    }

    /**
     * Half-open test: the left and top edges count as inside, the right and bottom edges do not.
     */
    private static boolean isInside(double mouseX, double mouseY, int x, int y, int width, int height) {
        return mouseX >= x && mouseX < x + width && mouseY >= y && mouseY < y + height;
    }

    /**
     * Maps the clamped range linearly onto the slider over a span of 224 blocks starting at
     * MIN_BEAM_RANGE_BLOCKS, e.g. MIN + 112 gives 0.5.
     */
    private static double beamRangeToSliderValue(int beamRangeBlocks) {
        int clampedRange = class_3532.method_15340(beamRangeBlocks, StageLightBlockEntity.MIN_BEAM_RANGE_BLOCKS, StageLightBlockEntity.MAX_BEAM_RANGE_BLOCKS);
        return (clampedRange - StageLightBlockEntity.MIN_BEAM_RANGE_BLOCKS) / 224.0;
    }

    /**
     * Inverse of beamRangeToSliderValue: the value is clamped to 0 to 1, scaled by 224, rounded
     * and offset by MIN_BEAM_RANGE_BLOCKS, then clamped to the allowed range; 0.5 gives MIN + 112.
     */
    private static int sliderValueToBeamRange(double value) {
        int range = StageLightBlockEntity.MIN_BEAM_RANGE_BLOCKS + (int) Math.round(class_3532.method_15350(value, 0.0, 1.0) * 224.0);
        return class_3532.method_15340(range, StageLightBlockEntity.MIN_BEAM_RANGE_BLOCKS, StageLightBlockEntity.MAX_BEAM_RANGE_BLOCKS);
    }

    /**
     * Registers through method_37063 and records the returned widget for the music tab; the light
     * and LED variants below do the same for their tabs.
     */
    private <T extends class_339> T addMusicWidget(T widget) {
        T added = this.method_37063(widget);
        this.musicWidgets.add(added);
        return added;
    }

    private <T extends class_339> T addLightWidget(T widget) {
        T added = this.method_37063(widget);
        this.lightWidgets.add(added);
        return added;
    }

    private <T extends class_339> T addLedWidget(T widget) {
        T added = this.method_37063(widget);
        this.ledWidgets.add(added);
        return added;
    }

    /**
     * Each button made by these three helpers lands in one tab registry; the three tab buttons use
     * addDalveVexButton directly and stay in none, so updateTabVisibility handles them separately.
     */
    private class_4185 addMusicDalveVexButton(class_2561 message, int x, int y, int width, int height, class_4185.class_4241 onPress, ButtonStyle style) {
        class_4185 button = this.addDalveVexButton(message, x, y, width, height, onPress, style);
        this.musicWidgets.add(button);
        return button;
    }

    private class_4185 addLightDalveVexButton(class_2561 message, int x, int y, int width, int height, class_4185.class_4241 onPress, ButtonStyle style) {
        class_4185 button = this.addDalveVexButton(message, x, y, width, height, onPress, style);
        this.lightWidgets.add(button);
        return button;
    }

    private class_4185 addLedDalveVexButton(class_2561 message, int x, int y, int width, int height, class_4185.class_4241 onPress, ButtonStyle style) {
        class_4185 button = this.addDalveVexButton(message, x, y, width, height, onPress, style);
        this.ledWidgets.add(button);
        return button;
    }

    /**
     * Every button is a DalveVexButton, so all share its drawing; the style only chooses the
     * accent.
     */
    private class_4185 addDalveVexButton(class_2561 message, int x, int y, int width, int height, class_4185.class_4241 onPress, ButtonStyle style) {
        return this.method_37063(new DalveVexButton(x, y, width, height, message, onPress, style));
    }

    /**
     * World time plus partialTick gives a steadily increasing value for the animations; without a
     * world only partialTick is returned, which keeps the shapes almost still.
     */
    private float getVisualTime(float partialTick) {
        if (this.field_22787 != null && this.field_22787.field_1687 != null) {
            return this.field_22787.field_1687.method_8510() + partialTick;
        }
        return partialTick;
    }

    /**
     * Draws each light group's panel and preview only when the menu reports lights of that kind.
     * The laser preview fans two lines from one base point, with tips swinging by up to 28 pixels;
     * the swing rate grows with speed, e.g. 50 percent gives a factor of 50 / 25 = 2, while 25 or
     * less keeps factor 1.
     */
    private void drawStageLightsBackground(class_332 guiGraphics, int x, int y, float time) {
        if (this.field_2797.hasLaserLights()) {
            this.drawPanel(guiGraphics, x + 16, y + 34, 178, 188, COLOR_PANEL, -14339514);
            // Alpha is forced opaque here; the active laser circle reuses the RGB with alpha 0x55,
            // and the inactive one uses a fixed colour.
            int color = 0xFF000000 | resolveGuiStageLightColor(this.field_2797.getLaserColorRgb(), time, true);
            this.drawCircle(guiGraphics, x + 105, y + 159, 16, this.field_2797.isLaserActive() ? (0x55000000 | (color & 0x00FFFFFF)) : 858403908);
            if (this.field_2797.isLaserActive()) {
                int sweep = (int) (Math.sin(time * 0.08F * Math.max(1.0F, this.field_2797.getLaserSpeedPercent() / 25.0F)) * 28.0);
                this.drawLine(guiGraphics, x + 105, y + 159, x + 50 + sweep, y + 103, color);
                this.drawLine(guiGraphics, x + 105, y + 159, x + 160 - sweep, y + 103, color);
            }
            this.drawEqualizer(guiGraphics, x + 34, y + 184, 142, 18, this.field_2797.isLaserActive() ? time : 0.0F);
        }

        if (this.field_2797.hasDiscoBallLights()) {
            this.drawPanel(guiGraphics, x + 208, y + 34, 178, 188, COLOR_PANEL_SOFT, -13548968);
            int color = 0xFF000000 | resolveGuiStageLightColor(this.field_2797.getDiscoBallColorRgb(), time, false);
            this.drawCircle(guiGraphics, x + 297, y + 140, 24, this.field_2797.isDiscoBallActive() ? color : -13090222);
            this.drawCircle(guiGraphics, x + 297, y + 140, 13, -1711276033);
            if (this.field_2797.isDiscoBallActive()) {
                // Five beams 1.256 radians apart trace an ellipse 60 pixels wide and 42 high
                // around the ball; speed above 30 percent quickens the spin, e.g. 60 gives a
                // factor of 2.
                float spin = time * 0.04F * Math.max(1.0F, this.field_2797.getDiscoBallSpeedPercent() / 30.0F);
                for (int i = 0; i < 5; i++) {
                    double angle = spin + i * 1.256D;
                    int beamX = x + 297 + (int) Math.round(Math.cos(angle) * 60.0);
                    int beamY = y + 140 + (int) Math.round(Math.sin(angle) * 42.0);
                    this.drawLine(guiGraphics, x + 297, y + 140, beamX, beamY, color);
                }
            }
        }
    }

    /**
     * Backdrop only: the left panel matches the wheel area in method_25401 (16,34 sized 136 by
     * 188), the right frames the editor, and the glow lines along its top and bottom change colour
     * depending on whether the list is empty.
     */
    private void drawLedScreensBackground(class_332 guiGraphics, int x, int y, float time) {
        this.drawPanel(guiGraphics, x + 16, y + 34, 136, 188, COLOR_PANEL, -14339514);
        this.drawPanel(guiGraphics, x + 158, y + 34, 226, 188, COLOR_PANEL_SOFT, -13548968);
        guiGraphics.method_25294(x + 164, y + 58, x + 378, y + 204, 1141180170);
        int glow = this.ledScreens.isEmpty() ? 573765375 : 1714616063;
        guiGraphics.method_25294(x + 164, y + 58, x + 378, y + 60, glow);
        guiGraphics.method_25294(x + 164, y + 202, x + 378, y + 204, glow);
    }

    /**
     * Rainbow turns time into a hue phase, a little faster for the laser than for the disco ball.
     * Cycle steps through the first six palette entries, one every 18 time units for the laser and
     * 24 for the disco ball: at time 100 the laser uses index 100 / 18 = 5. Other values are taken
     * as plain RGB.
     */
    private static int resolveGuiStageLightColor(int colorValue, float time, boolean laser) {
        if (colorValue == StageLightBlockEntity.RAINBOW_COLOR) {
            return rainbowColor(time * (laser ? 0.018F : 0.014F));
        }
        if (colorValue == StageLightBlockEntity.CYCLE_COLOR) {
            int index = Math.floorMod((int) (time / (laser ? 18.0F : 24.0F)), 6);
            return STAGE_LIGHT_COLORS[index] & 0xFFFFFF;
        }
        return colorValue & 0xFFFFFF;
    }

    /**
     * The border rectangle goes first and the fill is inset one pixel on each side, so the border
     * shows as a one-pixel frame; a one-pixel highlight line then sits just inside the top edge.
     */
    private void drawPanel(class_332 guiGraphics, int x, int y, int width, int height, int fillColor, int borderColor) {
        guiGraphics.method_25294(x, y, x + width, y + height, borderColor);
        guiGraphics.method_25294(x + 1, y + 1, x + width - 1, y + height - 1, fillColor);
        guiGraphics.method_25294(x + 2, y + 2, x + width - 2, y + 3, 687865855);
    }

    /**
     * Four one-pixel edges drawn separately, leaving the inside untouched.
     */
    private void drawNeonBorder(class_332 guiGraphics, int x, int y, int width, int height, int color) {
        guiGraphics.method_25294(x, y, x + width, y + 1, color);
        guiGraphics.method_25294(x, y + height - 1, x + width, y + height, color);
        guiGraphics.method_25294(x, y, x + 1, y + height, color);
        guiGraphics.method_25294(x + width - 1, y, x + width, y + height, color);
    }

    /**
     * Eighteen 3-pixel dots every 6 pixels starting 180 pixels in, ending at x + 285; each dot's
     * colour follows a sine wave shifted per dot, with a neutral band between -0.35 and 0.35.
     */
    private void drawHeaderLights(class_332 guiGraphics, int x, int y, float time) {
        int startX = x + 180;
        for (int i = 0; i < 18; i++) {
            float wave = (float) Math.sin(time * 0.18F + i * 0.65F);
            int color = wave > 0.35F ? COLOR_NEON_CYAN : wave < -0.35F ? COLOR_NEON_PINK : -13286828;
            guiGraphics.method_25294(startX + i * 6, y + 13, startX + i * 6 + 3, y + 16, color);
        }
    }

    /**
     * Circles are painted over one another in decreasing size for the radius 29 used here. Three
     * spokes 2.094 radians apart run from radius 12 to 23; while active they rotate with time,
     * otherwise they rest at a fixed angle of 0.8.
     */
    private void drawVinyl(class_332 guiGraphics, int centerX, int centerY, int radius, float time) {
        this.drawCircle(guiGraphics, centerX, centerY, radius + 4, this.field_2797.isActive() ? 573765375 : 405419076);
        this.drawCircle(guiGraphics, centerX, centerY, radius, -16447734);
        this.drawCircle(guiGraphics, centerX, centerY, radius - 5, -15656924);
        this.drawCircle(guiGraphics, centerX, centerY, 8, this.field_2797.isActive() ? -13962497 : -11444111);
        this.drawCircle(guiGraphics, centerX, centerY, 3, -16250354);
        float spin = this.field_2797.isActive() ? time * 0.18F : 0.8F;
        for (int i = 0; i < 3; i++) {
            double angle = spin + i * 2.094D;
            int x1 = centerX + (int) Math.round(Math.cos(angle) * 12.0);
            int y1 = centerY + (int) Math.round(Math.sin(angle) * 12.0);
            int x2 = centerX + (int) Math.round(Math.cos(angle) * 23.0);
            int y2 = centerY + (int) Math.round(Math.sin(angle) * 23.0);
            this.drawLine(guiGraphics, x1, y1, x2, y2, -13351850);
        }
    }

    /**
     * Bar width comes from the space left after the gaps: width 80 gives (80 - 2 * 11) / 12 = 4
     * pixels. Heights run from 5 to height - 1 as the sine goes from -1 to 1; while the speaker is
     * off the wave is fixed at -0.55, which for height 28 gives 5 + (int) (0.45 * 0.5 * 22) = 9.
     */
    private void drawEqualizer(class_332 guiGraphics, int x, int y, int width, int height, float time) {
        int bars = 12;
        int gap = 2;
        int barWidth = Math.max(2, (width - gap * (bars - 1)) / bars);
        for (int i = 0; i < bars; i++) {
            float wave = this.field_2797.isActive() ? (float) Math.sin(time * 0.32F + i * 0.9F) : -0.55F;
            int barHeight = 5 + (int) ((wave + 1.0F) * 0.5F * (height - 6));
            int barX = x + i * (barWidth + gap);
            int color = i % 3 == 0 ? COLOR_NEON_CYAN : i % 3 == 1 ? COLOR_NEON_PINK : COLOR_NEON_GREEN;
            guiGraphics.method_25294(barX, y + height - barHeight, barX + barWidth, y + height, color);
            guiGraphics.method_25294(barX, y + height - barHeight - 1, barX + barWidth, y + height - barHeight, 0x66FFFFFF);
        }
    }

    /**
     * Drawn only while active: two horizontal lines whose alpha pulses from 0x22 to 0x42 as (sin +
     * 1) * 0x10 runs from 0 to 0x20.
     */
    private void drawPlaybackAura(class_332 guiGraphics, int x, int y, int width, int height, float time) {
        if (!this.field_2797.isActive()) {
            return;
        }

        int alpha = 0x22 + (int) ((Math.sin(time * 0.22F) + 1.0D) * 0x10);
        int color = (alpha << 24) | 0x32F6FF;
        guiGraphics.method_25294(x, y, x + width, y + 1, color);
        guiGraphics.method_25294(x, y + height - 1, x + width, y + height, color);
    }

    /**
     * Fills row by row; each row spans 2 * halfWidth + 1 pixels around the centre, with halfWidth
     * the integer part of sqrt(r * r - dy * dy). For radius 3 the middle row is 7 pixels wide and
     * the top and bottom rows 1 pixel.
     */
    private void drawCircle(class_332 guiGraphics, int centerX, int centerY, int radius, int color) {
        for (int dy = -radius; dy <= radius; dy++) {
            int halfWidth = (int) Math.sqrt(radius * radius - dy * dy);
            guiGraphics.method_25294(centerX - halfWidth, centerY + dy, centerX + halfWidth + 1, centerY + dy + 1, color);
        }
    }

    /**
     * Plots one pixel per step along the longer axis, steps + 1 pixels including both ends; from
     * (0,0) to (4,2) that is 5 pixels with y at 0, 1, 1, 2, 2 after rounding. A zero-length line
     * draws one pixel.
     */
    private void drawLine(class_332 guiGraphics, int x1, int y1, int x2, int y2, int color) {
        int steps = Math.max(Math.abs(x2 - x1), Math.abs(y2 - y1));
        if (steps == 0) {
            guiGraphics.method_25294(x1, y1, x1 + 1, y1 + 1, color);
            return;
        }

        for (int i = 0; i <= steps; i++) {
            int x = x1 + Math.round((x2 - x1) * (i / (float) steps));
            int y = y1 + Math.round((y2 - y1) * (i / (float) steps));
            guiGraphics.method_25294(x, y, x + 1, y + 1, color);
        }
    }

    /**
     * Inner class so it can reach ledScreenButtons and drawPanel. Disabled buttons get the dim
     * fill, but a selected LED list row is disabled and still drawn highlighted; it is recognised
     * by the LIST style, membership in ledScreenButtons and the "> " label prefix set in
     * updateLedScreenButtonState. Highlighted music rows are disabled too but fail the membership
     * test, so they keep the dim fill.
     */
    @Environment(EnvType.CLIENT)
    private class DalveVexButton extends class_4185 {
        private final ButtonStyle style;

        DalveVexButton(int x, int y, int width, int height, class_2561 message, class_4185.class_4241 onPress, ButtonStyle style) {
            super(x, y, width, height, message, onPress, field_40754);
            this.style = style;
        }

        @Override
        protected void method_48579(class_332 guiGraphics, int mouseX, int mouseY, float partialTick) {
            boolean selectedLedListButton = this.style == ButtonStyle.LIST
                    && DalveVexSpeakerScreen.this.ledScreenButtons.contains(this)
                    && this.method_25369().getString().startsWith("> ");
            int accent = switch (this.style) {
                case PRIMARY -> COLOR_NEON_GREEN;
                case SECONDARY -> COLOR_NEON_PINK;
                case DANGER -> -42406;
                case LIST -> COLOR_NEON_CYAN;
                case SMALL -> -8745819;
            };
            int fill = selectedLedListButton
                    ? -266062776
                    : this.field_22763 ? -300474322 : -1442116077;
            // The hover fill and the one-pixel glow around the button apply only to enabled
            // buttons.
            if (this.method_25367() && this.field_22763) {
                fill = -266261443;
                guiGraphics.method_25294(this.method_46426() - 1, this.method_46427() - 1, this.method_46426() + this.method_25368() + 1, this.method_46427() + this.method_25364() + 1, 1429403391);
            }

            DalveVexSpeakerScreen.this.drawPanel(guiGraphics, this.method_46426(), this.method_46427(), this.method_25368(), this.method_25364(), fill, this.field_22763 ? -13548968 : -15064528);
            guiGraphics.method_25294(this.method_46426() + 2, this.method_46427() + this.method_25364() - 3, this.method_46426() + this.method_25368() - 2, this.method_46427() + this.method_25364() - 2, this.field_22763 || selectedLedListButton ? accent : -13814206);

            int textColor = this.field_22763 || selectedLedListButton ? 0xFFFFFFFF : -9997436;
            // Text is centred horizontally and placed (height - 8) / 2 from the top, e.g. 6 pixels
            // for a 20-pixel button.
            guiGraphics.method_27534(DalveVexSpeakerScreen.this.field_22793, this.method_25369(), this.method_46426() + this.method_25368() / 2, this.method_46427() + (this.method_25364() - 8) / 2, textColor);
        }
    }

    /**
     * Holds volume as field_22753 = percent / 100, and both the label and the sent value round
     * back, e.g. 0.456 gives 46. setVolumePercent only relabels and sends nothing, so sync can
     * push values without sending them back out.
     */
    @Environment(EnvType.CLIENT)
    private class VolumeSlider extends class_357 {
        VolumeSlider(int x, int y, int width, int height, int volumePercent) {
            super(x, y, width, height, class_2561.method_43473(), class_3532.method_15340(volumePercent, 0, 100) / 100.0D);
            this.method_25346();
        }

        void setVolumePercent(int volumePercent) {
            this.field_22753 = class_3532.method_15340(volumePercent, 0, 100) / 100.0D;
            this.method_25346();
        }

        @Override
        protected void method_25346() {
            int percent = class_3532.method_15340((int) Math.round(this.field_22753 * 100.0D), 0, 100);
            this.method_25355(class_2561.method_43469("gui.dalvevex.volume", percent));
        }

        /**
         * Sends through sendVolumeUpdate, which clamps again and stores volumePercent.
         */
        @Override
        protected void method_25344() {
            int percent = class_3532.method_15340((int) Math.round(this.field_22753 * 100.0D), 0, 100);
            DalveVexSpeakerScreen.this.sendVolumeUpdate(percent);
        }

        @Override
        public void method_48579(class_332 guiGraphics, int mouseX, int mouseY, float partialTick) {
            DalveVexSpeakerScreen.this.renderDalveVexSlider(guiGraphics, this, this.field_22753, COLOR_NEON_CYAN);
        }
    }

    /**
     * Holds playbackTicks / durationTicks clamped to 0 to 1, or 0 when the duration is unknown. A
     * press sends a seek from method_25348, reading field_22753 after the super call; the two
     * empty overrides send nothing.
     */
    @Environment(EnvType.CLIENT)
    private class ProgressSlider extends class_357 {
        ProgressSlider(int x, int y, int width, int height) {
            super(x, y, width, height, class_2561.method_43473(), 0.0D);
            this.method_25346();
        }

        boolean isSeeking() {
            return false;
        }

        void setProgressTicks(int playbackTicks, int durationTicks) {
            if (durationTicks > 0) {
                this.field_22753 = class_3532.method_15350((double) playbackTicks / durationTicks, 0.0D, 1.0D);
            } else {
                this.field_22753 = 0.0D;
            }
            this.method_25346();
        }

        @Override
        public void method_25348(double mouseX, double mouseY) {
            super.method_25348(mouseX, mouseY);
            DalveVexSpeakerScreen.this.sendSeekUpdate(this.ticksFromValue());
        }

        @Override
        protected void method_25349(double mouseX, double mouseY, double dragX, double dragY) {
        }

        @Override
        public void method_25357(double mouseX, double mouseY) {
        }

        /**
         * The label reads elapsed / total, both formatted by DalveVexOggAudioCache.formatTicks.
         */
        @Override
        protected void method_25346() {
            this.method_25355(class_2561.method_43470(DalveVexOggAudioCache.formatTicks(this.ticksFromValue()) + " / " + DalveVexOggAudioCache.formatTicks(DalveVexSpeakerScreen.this.durationTicks)));
        }

        /**
         * Moves only the local counter; a position packet goes out through sendSeekUpdate.
         */
        @Override
        protected void method_25344() {
            DalveVexSpeakerScreen.this.displayPlaybackTicks = this.ticksFromValue();
            this.method_25346();
        }

        /**
         * Rounds value times duration and keeps it below the duration: 0.5 of 1200 gives 600, and
         * 1.0 of 1200 is clamped to 1199.
         */
        private int ticksFromValue() {
            if (DalveVexSpeakerScreen.this.durationTicks <= 0) {
                return 0;
            }
            return class_3532.method_15340((int) Math.round(this.field_22753 * DalveVexSpeakerScreen.this.durationTicks), 0, Math.max(0, DalveVexSpeakerScreen.this.durationTicks - 1));
        }

        @Override
        public void method_48579(class_332 guiGraphics, int mouseX, int mouseY, float partialTick) {
            DalveVexSpeakerScreen.this.renderDalveVexSlider(guiGraphics, this, this.field_22753, COLOR_NEON_PINK);
        }
    }

    /**
     * Speed maps to value / 100 and is clamped to MIN_SPEED and MAX_SPEED both for the label and
     * for the value sent; it starts at 0.50 until updateLightGroup pushes the menu value.
     */
    @Environment(EnvType.CLIENT)
    private class StageLightSpeedSlider extends class_357 {
        private final StageLightType lightType;

        StageLightSpeedSlider(StageLightType lightType, int x, int y, int width, int height) {
            super(x, y, width, height, class_2561.method_43473(), 0.50D);
            this.lightType = lightType;
            this.method_25346();
        }

        void setSpeedPercent(int speedPercent) {
            this.field_22753 = class_3532.method_15340(speedPercent, StageLightBlockEntity.MIN_SPEED, StageLightBlockEntity.MAX_SPEED) / 100.0D;
            this.method_25346();
        }

        @Override
        protected void method_25346() {
            int percent = class_3532.method_15340((int) Math.round(this.field_22753 * 100.0D), StageLightBlockEntity.MIN_SPEED, StageLightBlockEntity.MAX_SPEED);
            this.method_25355(class_2561.method_43469("gui.dalvevex.light_speed", percent));
        }

        @Override
        protected void method_25344() {
            int percent = class_3532.method_15340((int) Math.round(this.field_22753 * 100.0D), StageLightBlockEntity.MIN_SPEED, StageLightBlockEntity.MAX_SPEED);
            DalveVexSpeakerScreen.this.sendLightControl(this.lightType, StageLightControlPacket.Action.SPEED, percent);
        }

        @Override
        public void method_48579(class_332 guiGraphics, int mouseX, int mouseY, float partialTick) {
            DalveVexSpeakerScreen.this.renderDalveVexSlider(guiGraphics, this, this.field_22753, this.lightType == StageLightType.DISCO_BALL ? COLOR_NEON_PINK : COLOR_NEON_CYAN);
        }
    }

    /**
     * Same pattern as the speed slider over 0 to 100, starting full at 1.0.
     */
    @Environment(EnvType.CLIENT)
    private class StageLightBrightnessSlider extends class_357 {
        private final StageLightType lightType;

        StageLightBrightnessSlider(StageLightType lightType, int x, int y, int width, int height) {
            super(x, y, width, height, class_2561.method_43473(), 1.0D);
            this.lightType = lightType;
            this.method_25346();
        }

        void setBrightnessPercent(int brightnessPercent) {
            this.field_22753 = class_3532.method_15340(brightnessPercent, 0, 100) / 100.0D;
            this.method_25346();
        }

        @Override
        protected void method_25346() {
            int percent = class_3532.method_15340((int) Math.round(this.field_22753 * 100.0D), 0, 100);
            this.method_25355(class_2561.method_43469("gui.dalvevex.light_brightness", percent));
        }

        @Override
        protected void method_25344() {
            int percent = class_3532.method_15340((int) Math.round(this.field_22753 * 100.0D), 0, 100);
            DalveVexSpeakerScreen.this.sendLightControl(this.lightType, StageLightControlPacket.Action.BRIGHTNESS, percent);
        }

        @Override
        public void method_48579(class_332 guiGraphics, int mouseX, int mouseY, float partialTick) {
            DalveVexSpeakerScreen.this.renderDalveVexSlider(guiGraphics, this, this.field_22753, COLOR_NEON_GREEN);
        }
    }

    /**
     * Percent slider over 0 to 100, starting at 0.65 before the first update from the menu.
     */
    @Environment(EnvType.CLIENT)
    private class StageLightBeamSizeSlider extends class_357 {
        private final StageLightType lightType;

        StageLightBeamSizeSlider(StageLightType lightType, int x, int y, int width, int height) {
            super(x, y, width, height, class_2561.method_43473(), 0.65D);
            this.lightType = lightType;
            this.method_25346();
        }

        void setBeamSizePercent(int beamSizePercent) {
            this.field_22753 = class_3532.method_15340(beamSizePercent, 0, 100) / 100.0D;
            this.method_25346();
        }

        @Override
        protected void method_25346() {
            int percent = class_3532.method_15340((int) Math.round(this.field_22753 * 100.0D), 0, 100);
            this.method_25355(class_2561.method_43469("gui.dalvevex.light_beam_size", percent));
        }

        @Override
        protected void method_25344() {
            int percent = class_3532.method_15340((int) Math.round(this.field_22753 * 100.0D), 0, 100);
            DalveVexSpeakerScreen.this.sendLightControl(this.lightType, StageLightControlPacket.Action.BEAM_SIZE, percent);
        }

        @Override
        public void method_48579(class_332 guiGraphics, int mouseX, int mouseY, float partialTick) {
            DalveVexSpeakerScreen.this.renderDalveVexSlider(guiGraphics, this, this.field_22753, -22963);
        }
    }

    /**
     * Works in blocks rather than percent, converting with beamRangeToSliderValue and
     * sliderValueToBeamRange; it starts at DEFAULT_BEAM_RANGE_BLOCKS.
     */
    @Environment(EnvType.CLIENT)
    private class StageLightBeamRangeSlider extends class_357 {
        private final StageLightType lightType;

        StageLightBeamRangeSlider(StageLightType lightType, int x, int y, int width, int height) {
            super(x, y, width, height, class_2561.method_43473(), beamRangeToSliderValue(StageLightBlockEntity.DEFAULT_BEAM_RANGE_BLOCKS));
            this.lightType = lightType;
            this.method_25346();
        }

        void setBeamRangeBlocks(int beamRangeBlocks) {
            this.field_22753 = beamRangeToSliderValue(beamRangeBlocks);
            this.method_25346();
        }

        @Override
        protected void method_25346() {
            this.method_25355(class_2561.method_43469("gui.dalvevex.light_beam_range", sliderValueToBeamRange(this.field_22753)));
        }

        @Override
        protected void method_25344() {
            DalveVexSpeakerScreen.this.sendLightControl(
                    this.lightType,
                    StageLightControlPacket.Action.BEAM_RANGE,
                    sliderValueToBeamRange(this.field_22753)
            );
        }

        @Override
        public void method_48579(class_332 guiGraphics, int mouseX, int mouseY, float partialTick) {
            DalveVexSpeakerScreen.this.renderDalveVexSlider(guiGraphics, this, this.field_22753, -9647105);
        }
    }

    /**
     * Reads and writes the screen's LED draft fields directly, chosen by kind. Changes update only
     * the draft and the label; they reach the LED screen through sendLedScreenControl when Apply
     * is pressed.
     */
    @Environment(EnvType.CLIENT)
    private class LedScreenSlider extends class_357 {
        private final LedSliderKind kind;

        LedScreenSlider(int x, int y, int width, int height, LedSliderKind kind) {
            super(x, y, width, height, class_2561.method_43473(), 0.0D);
            this.kind = kind;
            this.syncValue();
        }

        /**
         * Speed and brightness map percent / 100; text scale spans 1950 units above
         * MIN_TEXT_SCALE, so MIN_TEXT_SCALE + 975 sits at 0.5.
         */
        void syncValue() {
            this.field_22753 = switch (this.kind) {
                case SPEED -> DalveVexSpeakerScreen.this.ledSpeedPercent / 100.0D;
                case BRIGHTNESS -> DalveVexSpeakerScreen.this.ledBrightnessPercent / 100.0D;
                case TEXT_SCALE -> (DalveVexSpeakerScreen.this.ledTextScalePercent - StageLedScreenBlockEntity.MIN_TEXT_SCALE) / 1950.0D;
            };
            this.method_25346();
        }

        @Override
        protected void method_25346() {
            switch (this.kind) {
                case SPEED -> this.method_25355(class_2561.method_43469("gui.dalvevex.led_speed", DalveVexSpeakerScreen.this.ledSpeedPercent));
                case BRIGHTNESS -> this.method_25355(class_2561.method_43469("gui.dalvevex.led_brightness", DalveVexSpeakerScreen.this.ledBrightnessPercent));
                case TEXT_SCALE -> this.method_25355(class_2561.method_43469("gui.dalvevex.led_text_scale", DalveVexSpeakerScreen.this.ledTextScalePercent));
            }
        }

        /**
         * Values pass through the block entity's clamp helpers; text scale also clamps the slider
         * value to 0 to 1 before scaling by 1950 and adding MIN_TEXT_SCALE.
         */
        @Override
        protected void method_25344() {
            switch (this.kind) {
                case SPEED -> DalveVexSpeakerScreen.this.ledSpeedPercent = StageLedScreenBlockEntity.clampSpeed((int) Math.round(this.field_22753 * 100.0D));
                case BRIGHTNESS -> DalveVexSpeakerScreen.this.ledBrightnessPercent = StageLedScreenBlockEntity.clampBrightness((int) Math.round(this.field_22753 * 100.0D));
                case TEXT_SCALE -> DalveVexSpeakerScreen.this.ledTextScalePercent = StageLedScreenBlockEntity.clampTextScale(
                        StageLedScreenBlockEntity.MIN_TEXT_SCALE + (int) Math.round(class_3532.method_15350(this.field_22753, 0.0D, 1.0D) * 1950.0D)
                );
            }
            this.method_25346();
        }

        @Override
        public void method_48579(class_332 guiGraphics, int mouseX, int mouseY, float partialTick) {
            int accent = switch (this.kind) {
                case SPEED -> COLOR_NEON_CYAN;
                case BRIGHTNESS -> COLOR_NEON_GREEN;
                case TEXT_SCALE -> COLOR_NEON_PINK;
            };
            DalveVexSpeakerScreen.this.renderDalveVexSlider(guiGraphics, this, this.field_22753, accent);
        }
    }

    /**
     * Shared slider look: a panel, a 3-pixel track inset 6 pixels from each side near the bottom,
     * an accent fill in proportion to value, a 5-pixel knob at the end of the fill, and the label
     * centred near the top. For width 92 the track is 80 pixels, so a value of 0.5 fills 40.
     */
    private void renderDalveVexSlider(class_332 guiGraphics, class_357 slider, double value, int accentColor) {
        int x = slider.method_46426();
        int y = slider.method_46427();
        int width = slider.method_25368();
        int height = slider.method_25364();
        this.drawPanel(guiGraphics, x, y, width, height, COLOR_PANEL, slider.field_22763 ? -13548968 : -15064528);

        int trackX = x + 6;
        int trackY = y + height - 6;
        int trackWidth = width - 12;
        guiGraphics.method_25294(trackX, trackY, trackX + trackWidth, trackY + 3, -14339514);
        int filled = (int) Math.round(trackWidth * class_3532.method_15350(value, 0.0D, 1.0D));
        guiGraphics.method_25294(trackX, trackY, trackX + filled, trackY + 3, accentColor);

        int knobX = trackX + filled;
        guiGraphics.method_25294(knobX - 2, trackY - 2, knobX + 3, trackY + 5, 0xFFFFFFFF);
        guiGraphics.method_27534(this.field_22793, slider.method_25369(), x + width / 2, y + 4, slider.field_22763 ? 0xFFFFFFFF : -9997436);
    }

    /**
     * Picks which draft field a LedScreenSlider reads, writes and labels, and its accent colour.
     */
    @Environment(EnvType.CLIENT)
    private enum LedSliderKind {
        SPEED,
        BRIGHTNESS,
        TEXT_SCALE
    }

    /**
     * Tabs in the order of their buttons; MUSIC is the fallback whenever another tab loses its
     * content.
     */
    @Environment(EnvType.CLIENT)
    private enum ScreenTab {
        MUSIC,
        LIGHTS,
        LED_SCREENS
    }

    /**
     * Selects the accent colour in DalveVexButton; LIST also enables the selected-row check for
     * LED entries.
     */
    @Environment(EnvType.CLIENT)
    private enum ButtonStyle {
        PRIMARY,
        SECONDARY,
        DANGER,
        LIST,
        SMALL
    }

}
