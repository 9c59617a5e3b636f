/*
 * Each test drives the browser as a user would, through Game's console commands ("click x y",
 * "press label", "type", "key", "wait", "size"), then checks the drawn text, the visible rows, the
 * saved list or the persisted state. Every test gets a new Game on its own temporary folder, and
 * the GameServer instances it starts are closed afterwards. Tests that check persistence build a
 * second Game on the same folder. Game's constructor clears the ClientServices singleton, so the
 * second Game reloads everything from disk instead of reusing memory.
 */
package io.github.bridefen.serverbrowser;

import io.github.bridefen.serverbrowser.client.BrowserScreen;
import io.github.bridefen.serverbrowser.client.Dialogs;
import io.github.bridefen.serverbrowser.client.Text;
import io.github.bridefen.serverbrowser.core.Model;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.stream.Stream;

import javax.imageio.ImageIO;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.ObjectSelectionList;
import net.minecraft.client.gui.screens.ConfirmScreen;
import net.minecraft.client.gui.screens.multiplayer.JoinMultiplayerScreen;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtIo;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.DirectoryServer;
import standin.GameServer;

import static org.junit.jupiter.api.Assertions.*;

/**
 * One test a job of shared/JOBS.md, driven as a user drives the browser on the stand-in game.
 */
class JobsTest {
    /**
     * JUnit makes a fresh folder for each test and uses it as the game folder, so servers.dat,
     * config/server-browser/state-v1.json, exports and drafts all land inside it.
     */
    @TempDir Path dir;
    /**
     * Not final: persistence tests replace it with a new Game on the same folder to prove state
     * survives a reload.
     */
    Game game;
    /**
     * Every GameServer that server() starts is registered here, so stop() closes it even when the
     * test failed.
     */
    final List<AutoCloseable> servers = new ArrayList<>();

    @BeforeEach void start() throws Exception { game = new Game(dir); }
    @AfterEach void stop() throws Exception { game.minecraft.gui.setScreen(null); for (AutoCloseable s : servers) s.close(); }

    String server(String... options) throws Exception {
        GameServer s = GameServer.start(Stream.concat(Stream.of("0"), Stream.of(options)).toArray(String[]::new));
        servers.add(s);
        return "127.0.0.1:" + s.port();
    }
    /**
     * The Entry constructor runs Address.parse, so a bad address fails here before anything is
     * saved. The entry is returned so tests can favorite it afterwards.
     */
    Model.Entry save(String name, String address) throws Exception { Model.Entry e = new Model.Entry(name, address); game.services().save(e, null); return e; }
    /**
     * Reads the rows in display order, after filters and sorting. A row's name is its narration
     * text before the first comma. orElseThrow fails the test when the screen has no selection
     * list.
     */
    List<String> rows() {
        ObjectSelectionList<?> list = (ObjectSelectionList<?>) game.screen().children().stream().filter(w -> w instanceof ObjectSelectionList).findFirst().orElseThrow();
        return list.children().stream().map(r -> r.getNarration().getString().split(",")[0]).toList();
    }
    Model.View view() { return game.services().state.view; }
    /** Replaces the text of the form field at that y. */
    void field(int y, String text) {
        // Clicks three pixels below the given y, at x 250, to focus that field. The field that
        // reports focus is then taken as the box to edit.
        game.run("click 250 " + (y + 3));
        EditBox box = (EditBox) game.screen().children().stream().filter(w -> w.isFocused()).findFirst().orElseThrow();
        while (!box.getValue().isEmpty()) game.run("key backspace");
        game.run("type " + text);
    }
    /**
     * The stored order of the saved list, unaffected by the view's filters or sort, unlike rows().
     */
    List<String> saved() throws Exception { return game.services().saved.list().stream().map(e -> e.name).toList(); }

    /**
     * The first constructor argument is the parent that Back returns to; the second is the
     * multiplayer screen that Classic switches to and marks as classic.
     */
    @Test void opensGoesClassicAndBack() {
        JoinMultiplayerScreen title = new JoinMultiplayerScreen(null), vanilla = new JoinMultiplayerScreen(title);
        game.minecraft.gui.setScreen(new BrowserScreen(title, vanilla));
        assertEquals("Server Atlas", game.screen().getTitle().getString());
        game.run("press Classic");
        assertSame(vanilla, game.screen());
        assertTrue(BrowserScreen.isClassic(vanilla));
        game.minecraft.gui.setScreen(new BrowserScreen(title, vanilla));
        game.run("press Back");
        assertSame(title, game.screen());
    }

    /**
     * Writes servers.dat as NBT with a "servers" list of name/ip compounds, the same data the
     * browser's saved list is read from when it opens. Server b reports protocol 760, and
     * Status.compatible needs an exact protocol match, so b must show as incompatible. The waits
     * cover both pings, since only an answered ping draws the version text and the MOTD.
     */
    @Test void savedServersShowLiveStatus() throws Exception {
        Path icon = dir.resolve("icon.png");
        ImageIO.write(new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB), "png", icon.toFile());
        String a = server("--online", "3", "--max", "20", "--sample", "Alex,Steve", "--favicon", icon.toString(), "--motd", "{\"text\":\"Hello\",\"color\":\"gold\",\"bold\":true}");
        String b = server("--version", "1.19.2", "--protocol", "760");
        CompoundTag root = new CompoundTag();
        ListTag list = new ListTag();
        for (String[] row : new String[][] {{"Alpha", a}, {"Beta", b}}) { CompoundTag c = new CompoundTag(); c.putString("name", row[0]); c.putString("ip", row[1]); list.add(c); }
        root.put("servers", list);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        NbtIo.write(root, new DataOutputStream(bytes));
        Files.write(dir.resolve("servers.dat"), bytes.toByteArray());
        game.open();
        game.until(() -> game.drawn().contains("incompatible") && game.drawn().contains("Hello"));
        String drawn = game.drawn();
        assertTrue(drawn.contains("3/20"), drawn);
        assertTrue(drawn.contains("1.21.10 · compatible · " + a), drawn);
        assertTrue(drawn.contains("1.19.2 · incompatible · " + b), drawn);
        Model.Status status = game.services().statuses.get(a);
        assertEquals(List.of("Alex", "Steve"), status.sampleNames());
        // The MOTD is JSON with gold colour and bold, and both must come through as styles on the
        // parsed component.
        MutableComponent motd = (MutableComponent) Text.motd(status);
        assertTrue(motd.styles.containsAll(List.of(ChatFormatting.GOLD, ChatFormatting.BOLD)));
        // The first image op names the favicon's texture; its width must match the 64-pixel PNG
        // given to the server.
        String texture = game.frame().ops.stream().filter(op -> op.kind().equals("image")).findFirst().orElseThrow().text();
        assertEquals(64, game.minecraft.getTextureManager().getTexture(texture).getWidth());
    }

    /**
     * Clicking at y 120 selects the first row. The first history point comes from the ping on
     * opening and the second from Refresh. Only then is the chart expected, with at least two ops
     * in its colour.
     */
    @Test void detailsDrawPingHistoryOnWideScreens() throws Exception {
        String address = server();
        save("Alpha", address);
        game.open();
        game.run("click 100 120");
        game.until(() -> game.services().history(address).size() == 1);
        game.run("press Refresh");
        game.until(() -> game.services().history(address).size() == 2);
        assertTrue(game.drawn().contains("Ping history"));
        assertTrue(game.frame().ops.stream().filter(op -> op.color() == 0xff55aa55).count() >= 2);
        // After shrinking the window to 700 by 480, the details panel no longer draws the chart.
        game.run("size 700 480");
        assertFalse(game.drawn().contains("Ping history"));
    }

    /**
     * Only one entry is favorited and the played one is never saved, so each tab must show a
     * different subset. Discover lists the four bundled servers, because Settings.onlineDirectory
     * starts false and no page is fetched. LAN is empty since no LAN game is running.
     */
    @Test void tabsListTheirServers() throws Exception {
        Model.Entry fav = save("Fav", "127.0.0.1:1");
        save("Plain", "127.0.0.1:2");
        game.services().favorite(fav);
        game.services().played(new Model.Entry("Played", "127.0.0.1:3"));
        game.open();
        assertEquals(List.of("Fav", "Plain"), rows());
        game.run("press Favorites");
        assertEquals(List.of("Fav"), rows());
        game.run("press Recent");
        assertEquals(List.of("Played"), rows());
        game.run("press Discover");
        assertEquals(List.of("Atlas Hub", "Atlas Creative", "Atlas Skyblock", "Atlas Vanilla"), rows());
        game.run("press LAN");
        assertEquals(List.of(), rows());
        assertEquals(Model.Tab.LAN, view().tab);
    }

    @Test void searchFiltersAndIsKept() throws Exception {
        Model.Entry tagged = new Model.Entry("Castle", "127.0.0.1:1");
        tagged.meta.tags = List.of("pvp");
        tagged.meta.group = "friends";
        game.services().save(tagged, null);
        save("Farm", "127.0.0.1:2");
        game.open();
        game.run("click 100 30", "type #pv");
        assertEquals(List.of("Castle"), rows());
        game.run("press Clear", "click 100 30", "type @friend");
        assertEquals(List.of("Castle"), rows());
        game.run("press Clear", "click 100 30", "type farm");
        assertEquals(List.of("Farm"), rows());
        // Lets 700 ms of game time pass before the reload, so the search text has been written to
        // the state file by then.
        game.run("wait 700");
        game.minecraft.gui.setScreen(null);
        game = new Game(dir);
        game.open();
        // Reads the search box as the sixth child of the reopened screen; the restored search must
        // still filter the list.
        assertEquals("farm", ((EditBox) game.screen().children().get(5)).getValue());
        assertEquals(List.of("Farm"), rows());
    }

    /**
     * The answered player counts are 1, 5 and 3. The first Players press orders them 5, 3, 1 (Ant,
     * Cat, Bee), the second press reverses that, and Name sorts alphabetically.
     */
    @Test void sortsQuicklyAndFromTheMenu() throws Exception {
        save("Bee", server("--online", "1"));
        save("Ant", server("--online", "5"));
        save("Cat", server("--online", "3"));
        game.open();
        game.until(() -> game.services().statuses.values().stream().filter(s -> s.health() == Model.Health.ONLINE).count() == 3);
        game.run("press Players");
        assertEquals(List.of("Ant", "Cat", "Bee"), rows());
        game.run("press Players");
        assertEquals(List.of("Bee", "Cat", "Ant"), rows());
        game.run("press Name");
        assertEquals(List.of("Ant", "Bee", "Cat"), rows());
        // Each Sort value is picked through its menu label, looked up as "sort." plus the
        // lower-case enum name, e.g. FREE_SLOTS gives "sort.free_slots". Switching sorts must
        // never drop a row.
        for (Model.Sort sort : Model.Sort.values()) {
            game.run("press …", "press Sort", "press " + Text.s("sort." + sort.name().toLowerCase(Locale.ROOT)));
            assertEquals(sort, view().sort);
        }
        assertEquals(List.of("Bee", "Ant", "Cat").size(), rows().size());
    }

    /**
     * Waits until both servers have a settled status. Otherwise the online filter would judge a
     * server that is still pinging or unknown.
     */
    @Test void filtersAndReset() throws Exception {
        String online = server();
        Model.Entry tagged = new Model.Entry("Up", online);
        tagged.meta.tags = List.of("pvp");
        game.services().save(tagged, null);
        save("Down", "127.0.0.1:1");
        game.open();
        game.until(() -> game.services().statuses.size() == 2 && game.services().statuses.values().stream().noneMatch(s -> s.health() == Model.Health.PINGING || s.health() == Model.Health.UNKNOWN));
        // One press moves the status choice from Any to online only, which leaves just the
        // reachable server.
        game.run("press Filters", "press Status: Any", "press Save");
        assertEquals(Boolean.TRUE, view().filter.online);
        assertEquals(List.of("Up"), rows());
        game.run("press ↺");
        assertEquals(List.of("Up", "Down"), rows());
        // Sets tag pvp, then puts 5 and 1 into the first two fields of the Values page. Save then
        // keeps the form open; after the first field is cleared, Save goes through with only the
        // tag filter left.
        game.run("press Filters", "press Tags & region");
        field(57, "pvp");
        game.run("press Values");
        field(57, "5");
        field(91, "1");
        game.run("press Save");
        assertInstanceOf(Dialogs.Form.class, game.screen());
        field(57, "");
        game.run("press Save");
        assertEquals(List.of("Up"), rows());
        game.run("press …", "press Reset filters");
        assertEquals(2, rows().size());
    }

    /**
     * The typed tags "pvp, eco, pvp" are stored once each, in order. Example.org is keyed as
     * example.org:25565 by Address.key. One press changes authentication from unknown to online
     * and resource packs from ask to on.
     */
    @Test void addsServersAndRefusesBlankOrDuplicate() throws Exception {
        game.open();
        game.run("press Add");
        field(57, "Home");
        field(91, "Example.org");
        field(125, "pvp, eco, pvp");
        game.run("press Details");
        field(57, "friends");
        game.run("press Authentication: Unknown", "press Resource packs: Ask", "press Save");
        assertEquals(List.of("Home"), saved());
        Model.Meta meta = game.services().state.metadata.get("example.org:25565");
        assertEquals(List.of("pvp", "eco"), meta.tags);
        assertEquals("friends", meta.group);
        assertEquals("online", meta.auth);
        assertEquals("on", game.services().saved.list().get(0).packs);
        // "example.org:25565" has the same key as the saved Example.org. Save with a blank name
        // shows invalid_value, and Save with a name keeps the form open, leaving one saved server.
        game.run("press Add");
        field(91, "example.org:25565");
        game.run("press Save");
        assertTrue(game.drawn().contains(Text.s("invalid_value")));
        field(57, "Again");
        game.run("press Save");
        assertInstanceOf(Dialogs.Form.class, game.screen());
        assertEquals(List.of("Home"), saved());
    }

    /**
     * Changing the address moves the metadata from the old key to the new key, favorite flag
     * included, and leaves nothing under old.example:25565.
     */
    @Test void editsAServerAndMovesItsMetadata() throws Exception {
        Model.Entry e = save("Home", "old.example");
        game.services().favorite(e);
        game.open();
        game.run("click 100 120", "press Tags");
        field(57, "House");
        field(91, "new.example:25570");
        game.run("press Save");
        assertEquals(List.of("House"), saved());
        assertEquals("new.example:25570", game.services().saved.list().get(0).address);
        assertTrue(game.services().state.metadata.get("new.example:25570").favorite);
        assertFalse(game.services().state.metadata.containsKey("old.example:25565"));
    }

    /**
     * No must leave the server in place and reopen the browser, so Delete can be pressed again;
     * only Yes removes it.
     */
    @Test void deletesAfterConfirming() throws Exception {
        save("Home", "127.0.0.1:1");
        game.open();
        game.run("click 100 120", "press Delete");
        assertInstanceOf(ConfirmScreen.class, game.screen());
        game.run("press No", "press Delete", "press Yes");
        assertEquals(List.of(), saved());
        assertInstanceOf(BrowserScreen.class, game.screen());
    }

    @Test void favoritesByButtonAndStar() throws Exception {
        save("Home", "127.0.0.1:1");
        game.open();
        game.run("click 100 120", "press Favorite");
        assertTrue(game.services().state.metadata.get("127.0.0.1:1").favorite);
        // The star drawn on the selected row at x 540 toggles the same favorite flag that the
        // button set.
        game.run("click 540 112");
        assertFalse(game.services().state.metadata.get("127.0.0.1:1").favorite);
    }

    /**
     * Clicking at y 240 selects C, which ↑ moves above B. Manual moves keep the sort CUSTOM, and
     * Undo restores the previous order.
     */
    @Test void movesAndUndoes() throws Exception {
        for (String name : List.of("A", "B", "C")) save(name, name.toLowerCase(Locale.ROOT) + ".example");
        game.open();
        game.run("click 100 240", "press ↑");
        assertEquals(List.of("A", "C", "B"), saved());
        assertEquals(Model.Sort.CUSTOM, view().sort);
        game.run("press Undo");
        assertEquals(List.of("A", "B", "C"), saved());
        // Move down on the first row swaps it with the second, and rows() shows this because the
        // sort is still CUSTOM.
        game.run("click 100 120", "press …", "press Move down");
        assertEquals(List.of("B", "A", "C"), rows());
    }

    @Test void infoAndCopyAddress() throws Exception {
        save("Home", "127.0.0.1:1");
        game.open();
        game.run("click 100 120", "press Info");
        assertInstanceOf(Dialogs.Info.class, game.screen());
        assertTrue(game.drawn().contains("127.0.0.1:1"));
        game.run("press Copy address");
        assertEquals("127.0.0.1:1", game.minecraft.keyboardHandler.getClipboard());
        // The clipboard is emptied first, so the second check proves the menu's Copy address also
        // copies.
        game.minecraft.keyboardHandler.setClipboard("");
        game.run("press Back", "press …", "press Copy address");
        assertEquals("127.0.0.1:1", game.minecraft.keyboardHandler.getClipboard());
    }

    /**
     * Joining leaves the browser, so it is reopened before each way is tried. The title of the
     * connecting screen is enough, so no server has to listen on port 1.
     */
    @Test void joinsByButtonDoubleClickEnterAndDirect() throws Exception {
        save("Home", "127.0.0.1:1");
        for (String[] way : new String[][] {{"click 100 120", "press Join"}, {"click 100 120", "click 100 120"}, {"click 100 120", "key enter"}}) {
            game.open();
            game.run(way);
            assertEquals("Connecting to Home at 127.0.0.1:1", game.screen().getTitle().getString());
        }
        // Each join records the server as most recent and sets its lastPlayed above 0, the value
        // that means never played.
        assertEquals("Home", game.services().state.recent.getFirst().name);
        assertTrue(game.services().state.metadata.get("127.0.0.1:1").lastPlayed > 0);
        game.open();
        game.run("press Direct Connect");
        field(40, "other.example:25570");
        game.run("press Save");
        assertEquals("Connecting to Direct Connect at other.example:25570", game.screen().getTitle().getString());
    }

    @Test void refreshPingsAgain() throws Exception {
        String address = server();
        save("Home", address);
        game.open();
        game.until(() -> game.services().history(address).size() == 1);
        // With refreshSeconds at its default of 60, 200 ms is too short for another automatic
        // ping, so the history stays at one point until Refresh.
        game.run("wait 200");
        assertEquals(1, game.services().history(address).size());
        game.run("press Refresh");
        game.until(() -> game.services().history(address).size() == 2);
    }

    @Test void discoversBundledAndOnlinePages() throws Exception {
        // The serverbrowser.directory property sends Directory's page requests to this local
        // server. Two pages arrive per load, one per Source.
        DirectoryServer directory = DirectoryServer.start("0", "stubs/data/directory.json");
        System.setProperty("serverbrowser.directory", "http://127.0.0.1:" + directory.port());
        game.services().state.settings.onlineDirectory = true;
        game.open();
        game.run("press Discover");
        game.until(() -> game.services().receivedPages == 2 && !game.services().directoryBusy);
        assertTrue(game.drawn().contains("· " + Text.s("sources")));
        int first = game.services().entries(Model.Tab.DISCOVER).size();
        // Refresh fetches more pages, to four in all, and Discover must then list more entries
        // than after the first load.
        game.run("press Refresh");
        game.until(() -> game.services().receivedPages == 4 && !game.services().directoryBusy);
        assertTrue(game.services().entries(Model.Tab.DISCOVER).size() > first);
        // With the directory closed, a reloaded game cannot fetch. Directory.page falls back to
        // the page files it cached in the game folder and marks them stale, which the browser
        // labels partial, while the row count matches the first load.
        directory.close();
        game.minecraft.gui.setScreen(null);
        game = new Game(dir);
        game.services().state.settings.onlineDirectory = true;
        game.open();
        game.until(() -> rows().size() == first);
        assertTrue(game.drawn().contains("· " + Text.s("partial")));
    }

    /**
     * A GameServer started with --lan is listed under its MOTD, and joining uses the address the
     * test server reports.
     */
    @Test void listsLanGamesWhileTheTabIsOpen() throws Exception {
        String address = server("--motd", "Island", "--lan");
        game.open();
        game.run("press LAN");
        game.until(() -> rows().contains("Island"));
        game.run("click 100 120", "press Join");
        assertEquals("Connecting to Island at " + address, game.screen().getTitle().getString());
    }

    /**
     * The server on port 1 is waited into OFFLINE first, so turning offline servers off must empty
     * the list. Each settings press flips one toggle.
     */
    @Test void settingsAreNormalisedAndApplied() throws Exception {
        save("Down", "127.0.0.1:1");
        game.open();
        game.until(() -> game.services().statuses.getOrDefault("127.0.0.1:1", Model.Status.unknown()).health() == Model.Health.OFFLINE);
        game.run("press Settings", "press Open instead of the multiplayer screen: On", "press Online directory: Off", "press Show offline servers: On");
        // 9999 seconds and 40 pings are out of range; Settings.sanitize clamps them to 3600 and 16
        // before the state is saved.
        field(142, "9999");
        field(176, "40");
        game.run("press Save");
        Model.Settings settings = game.services().state.settings;
        assertFalse(settings.enabled);
        assertTrue(settings.onlineDirectory);
        assertEquals(3600, settings.refreshSeconds);
        assertEquals(16, settings.concurrentPings);
        assertEquals(List.of(), rows());
        // JsonStore pretty-prints the state, hence the space after the colon in the expected text.
        assertTrue(Files.readString(dir.resolve("config/server-browser/state-v1.json")).contains("\"concurrentPings\": 16"));
    }

    /**
     * Saves the view with sort NAME as the profile "by name", switches to Ping, then loading must
     * bring NAME back and deleting must empty the presets.
     */
    @Test void profilesSaveLoadAndDelete() throws Exception {
        game.open();
        game.run("press Name", "press …", "press Profiles", "press Save profile");
        field(40, "by name");
        game.run("press Save", "press Ping");
        assertEquals(Model.Sort.PING, view().sort);
        game.run("press …", "press Profiles", "press by name", "press Load profile");
        assertEquals(Model.Sort.NAME, view().sort);
        game.run("press …", "press Profiles", "press by name", "press Delete profile");
        assertTrue(game.services().state.presets.isEmpty());
    }

    @Test void importsAndExportsJsonAndNbt() throws Exception {
        save("Home", "home.example");
        game.open();
        // The second export to the same file asks before overwriting.
        for (String kind : List.of("JSON", "NBT")) {
            Path file = dir.resolve("config/server-browser/exports/out." + kind);
            game.run("press …", "press Export " + kind);
            field(40, file.toString());
            game.run("press Save");
            assertTrue(Files.exists(file));
            game.run("press …", "press Export " + kind);
            field(40, file.toString());
            game.run("press Save");
            assertInstanceOf(ConfirmScreen.class, game.screen());
            game.run("press Yes");
        }
        // servers.dat is picked as an export target, and the browser must refuse it with
        // save_failed.
        game.run("press …", "press Export JSON");
        field(40, dir.resolve("servers.dat").toString());
        game.run("press Save");
        assertTrue(game.drawn().contains(Text.s("save_failed")));
        for (String kind : List.of("JSON", "NBT")) {
            game.minecraft.gui.setScreen(null);
            // Games in the JSON and NBT subfolders start with nothing saved, so Home can only come
            // from the imported file.
            game = new Game(dir.resolve(kind));
            game.open();
            game.run("press …", "press Import " + kind);
            field(40, dir.resolve("config/server-browser/exports/out." + kind).toString());
            game.run("press Save");
            assertEquals(List.of("Home"), saved());
        }
    }

    /**
     * The draft is written as pretty-printed JSON into the drafts folder, and the browser confirms
     * with draft_saved.
     */
    @Test void writesFeedbackDrafts() throws Exception {
        game.open();
        game.run("press ?");
        field(74, "Great browser");
        game.run("press Save");
        try (Stream<Path> drafts = Files.list(dir.resolve("config/server-browser/drafts"))) {
            assertTrue(Files.readString(drafts.findFirst().orElseThrow()).contains("\"message\": \"Great browser\""));
        }
        assertTrue(game.drawn().contains(Text.s("draft_saved")));
    }

    @Test void linksConfirmAndSupportDismisses() throws Exception {
        PrintStream console = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // Opening a link prints an "open link" line on standard output, so the output is captured
        // for the checks below and restored in finally.
        System.setOut(new PrintStream(printed, true));
        try {
            game.open();
            game.run("press Ko-fi", "press Yes", "press …", "press Website", "press Yes");
        } finally { System.setOut(console); }
        assertTrue(printed.toString().contains("open link https://support.example/"));
        assertTrue(printed.toString().contains("open link https://server-browser.example/"));
        // × dismisses the support button and stores that in settings. Afterwards the button is
        // gone, so the console reports that no such button exists.
        game.run("press ×");
        assertTrue(game.services().state.settings.supportDismissed);
        assertTrue(game.run("press Ko-fi").contains("no button"));
    }

    /**
     * The chosen tab must survive a reload. After the file is broken, JsonStore.load throws and
     * the browser keeps the file unchanged instead of overwriting it. The next change reports
     * save_failed, and the file still holds the broken text.
     */
    @Test void keepsStateAndLeavesAnUnreadableFile() throws Exception {
        game.open();
        game.run("press Recent");
        game.minecraft.gui.setScreen(null);
        game = new Game(dir);
        game.open();
        assertEquals(Model.Tab.RECENT, view().tab);
        Path state = dir.resolve("config/server-browser/state-v1.json");
        Files.writeString(state, "{broken");
        game.minecraft.gui.setScreen(null);
        game = new Game(dir);
        game.open();
        game.run("press Saved");
        assertTrue(game.drawn().contains(Text.s("save_failed")));
        assertEquals("{broken", Files.readString(state));
    }
}
