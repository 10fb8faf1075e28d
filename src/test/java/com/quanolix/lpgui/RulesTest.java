/*
 * Checks the rules under the plug-in's features by calling them directly and comparing results. It
 * covers parsing and formatting of a context pair, summing of duration strings, saving and
 * clearing per-player snapshots in a database file, merging declared and manually added permission
 * nodes, one-answer chat prompts, and per-context edits on a LuckPerms user. Tests that need the
 * plug-in, LuckPerms or a player call TestServer.start on the temporary folder, which starts a
 * server there and brings op Steve online; the parser and store tests run without it.
 */
package com.quanolix.lpgui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.quanolix.lpgui.data.Database;
import com.quanolix.lpgui.data.PlaytestSnapshotStore;
import com.quanolix.lpgui.data.PlaytestSnapshotStore.NodeRecord;
import com.quanolix.lpgui.perm.DiscoveredPermission;
import com.quanolix.lpgui.perm.PermissionDiscoveryService;
import com.quanolix.lpgui.util.ContextParser;
import com.quanolix.lpgui.util.DurationParser;
import com.quanolix.lpgui.util.PermissionTarget;

import java.io.File;
import java.nio.file.Path;
import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.logging.Logger;

import net.luckperms.api.context.ImmutableContextSet;
import net.luckperms.api.node.Node;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The rules the features rest on: parsers, the snapshot store, discovery, prompts and targets. */
class RulesTest {

    /**
     * JUnit fills this with a fresh temporary directory for each test method, so server data and
     * database files never carry over between tests.
     */
    @TempDir
    Path folder;

    @Test
    void contextParserReadsOneKeyValuePairAndFormatsWhatItReadsBack() throws Exception {
        // Spaces around key and value are trimmed.
        assertEquals(Optional.of(Map.entry("world", "nether")), ContextParser.parse("  world = nether "));
        // Only the first '=' splits, so "a=b=c" gives key "a" and value "b=c".
        assertEquals(Optional.of(Map.entry("a", "b=c")), ContextParser.parse("a=b=c"));
        // Each refused input lacks a key, a value or the '=', or is null, and yields empty rather
        // than throwing; the input is the failure message so the failing case is named.
        for (String refused : new String[] {"nether", "=nether", "world=", " = ", "", null}) {
            assertEquals(Optional.empty(), ContextParser.parse(refused), String.valueOf(refused));
        }
        // The server is started here, before any context set is built; the parse checks above run
        // without it.
        TestServer.start(folder);
        // Pairs come out ordered by key and joined with ", ", so server precedes world though it
        // was added second.
        assertEquals("server=lobby, world=nether", ContextParser.format(ImmutableContextSet.builder()
                .add("world", "nether").add("server", "lobby").build()));
        ImmutableContextSet one = ImmutableContextSet.of("world", "nether");
        // A one-pair set formats as "world=nether", which parse reads back to the same pair.
        assertEquals(Optional.of(Map.entry("world", "nether")), ContextParser.parse(ContextParser.format(one)));
    }

    @Test
    void durationParserAddsUpUnitPartsAndRefusesAnythingElse() {
        assertEquals(Optional.of(Duration.ofDays(7)), DurationParser.parse("7d"));
        // Units ignore case and outer spaces are trimmed: 3h is 180 minutes, plus 30m gives 210.
        assertEquals(Optional.of(Duration.ofMinutes(210)), DurationParser.parse(" 3H30m "));
        // Parts add up: 86400 + 3600 + 60 + 1 = 90061 seconds.
        assertEquals(Optional.of(Duration.ofSeconds(86400 + 3600 + 60 + 1)), DurationParser.parse("1d1h1m1s"));
        // Refused: no number, a number without unit, an unknown unit, a unit without number, an
        // inner space, a zero total and a sign.
        for (String refused : new String[] {"soon", "", "10", "5x", "h", "1h 30m", "0s", "-1h", null}) {
            assertEquals(Optional.empty(), DurationParser.parse(refused), String.valueOf(refused));
        }
    }

    @Test
    void snapshotStoreRoundTripsReplacesAndClears() throws Exception {
        PlaytestSnapshotStore store = new PlaytestSnapshotStore(
                new Database(new File(folder.toFile(), "test.db")), Logger.getAnonymousLogger());
        UUID uuid = UUID.randomUUID();
        // The records cover no context and no expiry, a context value containing '&' and '=', an
        // expiry of 0, and a large expiry, so each survives storage intact.
        List<NodeRecord> nodes = List.of(
                new NodeRecord("group.default", true, Map.of(), null),
                new NodeRecord("homes.use", false, Map.of("world", Set.of("a&b=c", "nether")), 0L),
                new NodeRecord("homes.set", true, Map.of(), 1_900_000_000_000L));
        store.save(uuid, true, nodes);
        PlaytestSnapshotStore.Snapshot loaded = store.load(uuid).orElseThrow();
        assertTrue(loaded.wasOp());
        // Compared as sets, so the order load returns does not matter.
        assertEquals(Set.copyOf(nodes), Set.copyOf(loaded.nodes()));
        assertEquals(List.of(uuid), store.listPendingUuids());

        // A second save for the same id replaces the whole snapshot, op flag included, rather than
        // adding nodes.
        store.save(uuid, false, List.of(nodes.get(0)));
        assertEquals(new PlaytestSnapshotStore.Snapshot(false, List.of(nodes.get(0))), store.load(uuid).orElseThrow());

        store.clear(uuid);
        assertFalse(store.hasSnapshot(uuid));
        assertEquals(Optional.empty(), store.load(uuid));
        assertEquals(List.of(), store.listPendingUuids());
    }

    @Test
    void discoveryMergesManualNodesUnderDeclaredOnesAndAppliesTheHiddenList() throws Exception {
        LPGUIPlugin plugin = TestServer.start(folder).plugin();
        // HOMES.USE matches the declared homes.use ignoring case and is merged into it; Homes.Back
        // is new and keeps its own case.
        plugin.config().addManualPermission("Homes", "HOMES.USE");
        plugin.config().addManualPermission("Homes", "Homes.Back");
        PermissionDiscoveryService discovery = plugin.discovery();

        List<DiscoveredPermission> homes = discovery.discoverForPlugin("Homes");
        // Five entries, ordered ignoring case.
        assertEquals(List.of("homes.admin", "Homes.Back", "homes.limit", "homes.set", "homes.use"),
                homes.stream().map(DiscoveredPermission::node).toList());
        // The merged entry keeps the declared default and description and is not marked manual.
        assertEquals(new DiscoveredPermission("homes.use", org.bukkit.permissions.PermissionDefault.TRUE,
                "Teleport to your homes", false), homes.get(4));
        assertTrue(homes.get(1).manual());
        assertEquals(List.of("Homes", "LPGUI", "Warps"), List.copyOf(discovery.discoverAll().keySet()));

        // Ignoring the plug-in, named here in lower case, hides it from discoverAll only;
        // discoverForPlugin and getAllPluginNames still include it.
        plugin.config().setPluginIgnored("homes", true);
        assertEquals(List.of("LPGUI", "Warps"), List.copyOf(discovery.discoverAll().keySet()));
        assertEquals(5, discovery.discoverForPlugin("Homes").size());
        assertEquals(List.of("Homes", "LPGUI", "LuckPerms", "Warps"), discovery.getAllPluginNames());
        // An unknown plug-in gives an empty list.
        assertEquals(List.of(), discovery.discoverForPlugin("Missing"));
    }

    @Test
    void chatPromptTakesOneAnswerFromTheLatestPromptOnly() throws Exception {
        TestServer server = TestServer.start(folder);
        List<String> answers = new java.util.ArrayList<>();
        org.bukkit.entity.Player steve = org.bukkit.Bukkit.getPlayer(TestServer.uuid("Steve"));
        server.plugin().textInput().request(steve, "First", "", text -> answers.add("first:" + text));
        // A new request for the same player replaces the first, so only the second callback ever
        // runs.
        server.plugin().textInput().request(steve, "Second", "", text -> answers.add("second:" + text));
        // The answer is trimmed to "hello" and kept out of chat; the prompt is then spent, so
        // "again" reaches no callback.
        assertFalse(server.run("chat Steve  hello ", "chat Steve again").contains("[broadcast] Steve: hello"));
        assertEquals(List.of("second:hello"), answers);

        server.plugin().textInput().request(steve, "Third", "", answers::add);
        // Typing cancel in any case ends the prompt without calling back.
        assertTrue(server.run("chat Steve CANCEL").contains("[to Steve] Cancelled."));
        server.plugin().textInput().request(steve, "Fourth", "", answers::add);
        // Quitting drops the pending prompt, so chat after rejoining is broadcast and the callback
        // never runs.
        assertTrue(server.run("quit Steve", "join Steve", "chat Steve hi").contains("[broadcast] Steve: hi"));
        assertEquals(List.of("second:hello"), answers);
    }

    @Test
    void targetsChangeOnlyTheirOwnNodeForThatContextPriorityOrKey() throws Exception {
        TestServer server = TestServer.start(folder);
        PermissionTarget target = new PermissionTarget.OfUser(server.user("Steve"));
        ImmutableContextSet nether = ImmutableContextSet.of("world", "nether");
        target.setPermission("homes.use", false, nether);
        target.setPermission("homes.use", true, ImmutableContextSet.empty());
        // Setting the same key and context again changes that node's value instead of adding
        // another.
        target.setPermission("homes.use", true, nether);
        // The lookup ignores the key's case.
        assertEquals(Optional.of(true), target.getDirectValue("HOMES.USE", nether));
        assertEquals(3, target.holder().getNodes().size());
        // Only the context-free node goes; the nether node stays.
        target.unsetPermission("homes.use", ImmutableContextSet.empty());
        assertEquals(Optional.empty(), target.getDirectValue("homes.use", ImmutableContextSet.empty()));

        target.holder().data().add(Node.builder("homes.limit.9").withContext("world", "nether").build());
        target.holder().data().add(Node.builder("homes.limit.abc").build());
        target.holder().data().add(Node.builder("homes.limit.12").build());
        target.holder().data().add(Node.builder("homes.limit.4").build());
        // The highest numeric suffix among context-free nodes wins: 9 is in nether and abc is not
        // a number, so 12 beats 4.
        assertEquals(Optional.of(12), target.getLimitValue("homes.limit"));
        // Setting replaces the old limit nodes, so 2 holds though 12 was higher.
        target.setLimitValue("homes.limit", 2);
        assertEquals(Optional.of(2), target.getLimitValue("homes.limit"));

        target.setPrefix("[A]", 100);
        target.setPrefix("[B]", 200);
        // [C] replaces [A] at priority 100, while [B] at 200 stays highest.
        target.setPrefix("[C]", 100);
        assertEquals(Optional.of("[B]"), target.getPrefix());
        target.clearPrefix();
        assertEquals(Optional.empty(), target.getPrefix());
        target.setMeta("faction", "Reds");
        target.setMeta("FACTION", "Blues");
        // Meta keys match ignoring case; the later set replaces the entry and keeps its own key's
        // case.
        assertEquals(Map.of("FACTION", "Blues"), target.getMeta());
    }
}
