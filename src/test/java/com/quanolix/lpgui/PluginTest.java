package com.quanolix.lpgui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.OptionalInt;
import java.util.Set;

import net.luckperms.api.model.PermissionHolder;
import net.luckperms.api.model.group.Group;
import net.luckperms.api.model.user.User;
import net.luckperms.api.node.Node;
import net.luckperms.api.node.NodeType;
import net.luckperms.api.node.types.InheritanceNode;
import net.luckperms.api.node.types.PermissionNode;
import net.luckperms.api.track.Track;

import org.bukkit.Bukkit;
import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** One test per feature, driven by typed lines through the plug-in as the server enables it. */
class PluginTest {

    /** Main menu > Groups > default (slot 0) > Permissions > Homes. */
    private static final String[] DEFAULT_HOMES = {"click Steve 10", "click Steve 0", "click Steve 10", "click Steve 0"};

    @TempDir
    Path folder;
    TestServer server;

    @BeforeEach
    void start() throws Exception {
        server = TestServer.start(folder);
    }

    private Group group(String name) {
        return server.luckPerms().getGroupManager().getGroup(name);
    }

    private Group createGroup(String name) {
        return server.luckPerms().getGroupManager().createAndLoadGroup(name).join();
    }

    private static Optional<PermissionNode> node(PermissionHolder holder, String permission) {
        return holder.getNodes(NodeType.PERMISSION).stream().filter(n -> n.getPermission().equals(permission)).findFirst();
    }

    private int snapshotRows() throws SQLException {
        try (Connection c = DriverManager.getConnection("jdbc:sqlite:" + server.dataFolder.resolve("lpgui.db"));
             ResultSet rs = c.createStatement().executeQuery("SELECT COUNT(*) FROM playtest_snapshots")) {
            return rs.getInt(1);
        }
    }

    @Test
    void enablesAfterLuckPermsAndOpensTheMainMenuForOpsOnly() throws Exception {
        assertTrue(server.plugin().isEnabled());
        assertTrue(Files.exists(server.dataFolder.resolve("config.yml")));
        List<String> tables = new ArrayList<>();
        try (Connection c = DriverManager.getConnection("jdbc:sqlite:" + server.dataFolder.resolve("lpgui.db"));
             ResultSet rs = c.createStatement().executeQuery("SELECT name FROM sqlite_master WHERE type = 'table' ORDER BY name")) {
            while (rs.next()) {
                tables.add(rs.getString(1));
            }
        }
        assertEquals(List.of("players", "playtest_snapshot_nodes", "playtest_snapshots", "trusted_players"), tables);

        String menu = server.steve();
        assertTrue(menu.contains("== Steve sees \"LethiumPermissions\" (27 slots) =="));
        for (String button : List.of("10 WRITABLE_BOOK \"Groups\"", "12 PLAYER_HEAD \"Players\"", "14 RAIL \"Tracks\"",
                "16 COMPARATOR \"Settings\"", "22 BARRIER \"Close\"")) {
            assertTrue(menu.contains(button), button);
        }
        assertTrue(server.run("console lpgui").contains("[console] The menu is for players."));
        String refused = server.run("join Alex", "cmd Alex lpgui", "show Alex");
        assertTrue(refused.contains("[to Alex] I'm sorry, but you do not have permission"));
        assertTrue(refused.contains("== Alex has no menu open =="));
    }

    @Test
    void listsGroupsWithDefaultFirstOverPages() throws Exception {
        for (int i = 0; i < 45; i++) {
            createGroup(String.format("a%02d", i));
        }
        String first = server.steve("click Steve 10");
        assertTrue(first.contains("  0 GOLDEN_HELMET \"★ default\" | Weight: 0"));
        assertTrue(first.contains("  1 LEATHER_HELMET \"a00\" | Weight: 0"));
        assertTrue(first.contains("49 PAPER \"Page 1 / 2\" | 46 items total"));
        assertTrue(first.contains("50 SPECTRAL_ARROW \"Next Page →\""));
        assertFalse(first.contains("  48 "));

        String second = server.run("click Steve 50", "show Steve");
        assertTrue(second.contains("  0 LEATHER_HELMET \"a43\""));
        assertTrue(second.contains("  1 LEATHER_HELMET \"a44\""));
        assertTrue(second.contains("\"Page 2 / 2\""));
        assertTrue(second.contains("48 SPECTRAL_ARROW \"← Previous Page\""));
        assertFalse(second.contains("  50 "));
        assertFalse(first.contains("null") || second.contains("null"));
        assertTrue(server.run("click Steve 48", "show Steve").contains("\"Page 1 / 2\""));
    }

    @Test
    void createsAGroupFromAValidName() throws Exception {
        String created = server.steve("click Steve 10", "click Steve 46", "chat Steve VIP");
        assertTrue(created.contains("[to Steve] Created group 'vip'."));
        assertTrue(created.contains("  1 LEATHER_HELMET \"vip\""));

        String refused = server.steve("click Steve 10", "click Steve 46", "chat Steve my group");
        assertTrue(refused.contains("[to Steve] Group names must be 1-36 characters: letters, numbers, _ or -."));
        assertTrue(refused.contains("sees \"Groups\""));
        assertTrue(server.run("click Steve 46", "chat Steve  CANCEL ").contains("[to Steve] Cancelled."));
        assertEquals(Set.of("default", "vip"), Set.copyOf(server.luckPerms().getGroupManager().getLoadedGroups()
                .stream().map(Group::getName).toList()));
    }

    @Test
    void setsAndSavesAGroupsWeight() throws Exception {
        createGroup("vip");
        String set = server.steve("click Steve 10", "click Steve 1", "click Steve 14", "chat Steve 20");
        assertTrue(set.contains("14 ANVIL \"Weight: 20\""));
        assertTrue(server.steve("click Steve 10").contains("\"vip\" | Weight: 20"));

        assertTrue(server.run("click Steve 1", "click Steve 14", "chat Steve abc").contains("Weight must be a whole number."));
        server.run("crash");
        assertEquals(OptionalInt.of(20), group("vip").getWeight());
    }

    @Test
    void deletesAGroupOnlyWhenItsNameIsTyped() throws Exception {
        createGroup("vip");
        String kept = server.steve("click Steve 10", "click Steve 1", "click Steve 16", "chat Steve viper");
        assertTrue(kept.contains("Name didn't match - group not deleted."));
        assertNotNull(group("vip"));

        assertTrue(server.steve("click Steve 10", "click Steve 1", "click Steve 16", "chat Steve vip")
                .contains("[to Steve] Deleted group 'vip'."));
        assertNull(group("vip"));
        assertTrue(server.steve("click Steve 10", "click Steve 0").contains("16 GRAY_STAINED_GLASS_PANE"));
    }

    @Test
    void togglesAndSavesParentGroups() throws Exception {
        createGroup("vip");
        String parent = server.steve("click Steve 10", "click Steve 1", "click Steve 11", "click Steve 0");
        assertTrue(parent.contains("  0 LIME_WOOL \"default\""));
        server.run("crash", "join Steve");
        assertTrue(group("vip").getNodes(NodeType.INHERITANCE).stream().anyMatch(n -> n.getGroupName().equals("default")));

        String removed = server.steve("click Steve 10", "click Steve 1", "click Steve 11", "click Steve 0");
        assertTrue(removed.contains("  0 GRAY_WOOL \"default\""));
        assertTrue(group("vip").getNodes(NodeType.INHERITANCE).isEmpty());
    }

    @Test
    void browsesPermissionsByPlugin() throws Exception {
        String plugins = server.steve("click Steve 10", "click Steve 0", "click Steve 10");
        assertTrue(plugins.contains("  0 CHEST \"Homes\" | 0/4 permissions enabled"));
        assertTrue(plugins.contains("  1 CHEST \"LPGUI\" | 0/1 permissions enabled"));
        assertTrue(plugins.contains("  2 CHEST \"Warps\" | 0/2 permissions enabled"));
        assertFalse(plugins.contains("LuckPerms"));

        String homes = server.run("click Steve 0", "show Steve");
        assertTrue(homes.contains("sees \"Group: default » Homes\""));
        assertTrue(homes.contains("  0 GRAY_DYE \"homes.admin\" | Status: unset (inherited) | Visit other players' homes"));
        assertTrue(server.steve("click Steve 12", "click Steve 0", "click Steve 46").contains("sees \"Player: Steve » Plugins\""));
    }

    @Test
    void grantsDeniesAndClearsWithAnAuditLine() throws Exception {
        server.steve(DEFAULT_HOMES);
        assertTrue(server.run("click Steve 3", "show Steve").contains("  3 LIME_DYE \"homes.use\" | Status: ENABLED"));
        assertEquals(Optional.of(true), node(group("default"), "homes.use").map(Node::getValue));
        assertTrue(server.run("click Steve 3", "show Steve").contains("  3 RED_DYE \"homes.use\" | Status: DENIED"));
        assertEquals(Optional.of(false), node(group("default"), "homes.use").map(Node::getValue));
        assertTrue(server.run("click Steve 3 right", "show Steve").contains("  3 GRAY_DYE \"homes.use\" | Status: unset"));
        assertEquals(Optional.empty(), node(group("default"), "homes.use"));

        List<String> audit = server.audit();
        assertEquals(3, audit.size());
        assertTrue(audit.get(0).endsWith("| Group: default | Granted 'homes.use'"));
        assertTrue(audit.get(1).endsWith("| Denied 'homes.use'"));
        assertTrue(audit.get(2).endsWith("| Unset 'homes.use'"));
    }

    @Test
    void grantsTemporarilyForATypedDuration() throws Exception {
        server.steve(DEFAULT_HOMES);
        assertTrue(server.run("click Steve 2 shift", "chat Steve soon")
                .contains("Invalid duration - use combinations like 7d, 3h30m, 45s."));
        assertEquals(Optional.empty(), node(group("default"), "homes.set"));

        String granted = server.run("click Steve 2 shift", "chat Steve 1h30m", "show Steve");
        assertTrue(granted.contains("  2 LIME_DYE \"homes.set\" | Status: ENABLED | Expires: "));
        Duration left = Duration.between(Instant.now(), node(group("default"), "homes.set").orElseThrow().getExpiry());
        assertTrue(left.compareTo(Duration.ofMinutes(89)) > 0 && left.compareTo(Duration.ofMinutes(91)) < 0, left.toString());
    }

    @Test
    void scopesThePermissionListToAContext() throws Exception {
        server.steve("click Steve 10", "click Steve 0", "click Steve 10");
        assertTrue(server.run("click Steve 47", "chat Steve nether").contains("Invalid context - expected key=value"));
        String scoped = server.run("click Steve 47", "chat Steve world=nether", "click Steve 0", "click Steve 3", "show Steve");
        assertTrue(scoped.contains("sees \"Group: default » Homes [world=nether]\""));
        assertTrue(scoped.contains("  3 LIME_DYE \"homes.use\" | Status: ENABLED"));
        assertEquals(Map.of("world", Set.of("nether")), node(group("default"), "homes.use").orElseThrow().getContexts().toMap());

        String global = server.run("click Steve 47", "chat Steve ", "show Steve");
        assertTrue(global.contains("sees \"Group: default » Homes\""));
        assertTrue(global.contains("  3 GRAY_DYE \"homes.use\""));
    }

    @Test
    void setsAndClearsALimitPermission() throws Exception {
        server.limitHomes();
        String plugins = server.steve("click Steve 10", "click Steve 0", "click Steve 10");
        assertTrue(plugins.contains("\"Homes\" | 0/3 permissions enabled | 1 limit setting"));
        String set = server.run("click Steve 0", "click Steve 1", "chat Steve 5", "show Steve");
        assertTrue(set.contains("  1 COMPARATOR \"homes.limit\" | Type: numeric limit | Current: 5"));
        assertTrue(node(group("default"), "homes.limit.5").isPresent());

        assertTrue(server.run("click Steve 1", "chat Steve x").contains("'x' isn't a whole number - leave blank to clear."));
        assertTrue(node(group("default"), "homes.limit.5").isPresent());
        assertTrue(server.run("click Steve 1", "chat Steve ", "show Steve").contains("Current: (not set)"));
        assertTrue(group("default").getNodes(NodeType.PERMISSION).isEmpty());
    }

    @Test
    void addsACustomPermissionToThePlugin() throws Exception {
        server.steve(DEFAULT_HOMES);
        assertTrue(server.run("click Steve 46", "chat Steve two words").contains("[to Steve] Invalid permission node."));
        String added = server.run("click Steve 46", "chat Steve homes.extra", "show Steve");
        assertTrue(added.contains("[to Steve] Added and granted 'homes.extra'."));
        assertTrue(added.contains("  1 LIME_DYE \"homes.extra\" | Status: ENABLED | (manually added)"));
        assertEquals(List.of("homes.extra"), YamlConfiguration.loadConfiguration(
                server.dataFolder.resolve("config.yml").toFile()).getStringList("manual-permissions.Homes"));
    }

    @Test
    void guardsTheWildcardUntilTheConsoleTrustsThePlayer() throws Exception {
        server.steve(DEFAULT_HOMES);
        assertTrue(server.run("click Steve 46", "chat Steve *").contains("Ask console to run: /lpgui trust add Steve"));
        assertEquals(Optional.empty(), node(group("default"), "*"));
        assertTrue(server.run("cmd Steve lpgui trust add Steve").contains("[to Steve] Only the console can trust players."));
        assertTrue(server.run("console lpgui trust add Steve").contains("[console] Steve may now grant '*' through the GUI."));

        server.steve(DEFAULT_HOMES);
        assertTrue(server.run("click Steve 46", "chat Steve *").contains("[to Steve] Added and granted '*'."));
        assertEquals(Optional.of(true), node(group("default"), "*").map(Node::getValue));
    }

    @Test
    void editsPrefixAndCustomMeta() throws Exception {
        String prefix = server.steve("click Steve 10", "click Steve 0", "click Steve 12", "click Steve 11", "chat Steve [Member]");
        assertTrue(prefix.contains("11 OAK_SIGN \"Prefix\" | Current: [Member]"));
        assertEquals(List.of(100), group("default").getNodes(NodeType.PREFIX).stream().map(n -> n.getPriority()).toList());
        assertTrue(server.run("click Steve 11", "chat Steve ", "show Steve").contains("Current: (none)"));
        assertTrue(group("default").getNodes(NodeType.PREFIX).isEmpty());

        assertTrue(server.run("click Steve 15", "click Steve 46", "chat Steve novalue").contains("Invalid format - expected key=value."));
        assertTrue(server.run("click Steve 46", "chat Steve faction=Reds", "show Steve").contains("  0 PAPER \"faction\" | Value: Reds"));
        assertTrue(server.run("click Steve 0", "chat Steve Blues", "show Steve").contains("  0 PAPER \"faction\" | Value: Blues"));
        assertEquals(List.of("Blues"), group("default").getNodes(NodeType.META).stream().map(n -> n.getMetaValue()).toList());
        assertTrue(server.run("click Steve 0 right", "show Steve").contains("\"Page 1 / 1\" | 0 items total"));
        assertTrue(group("default").getNodes(NodeType.META).isEmpty());
    }

    @Test
    void previewsEffectivePermissionsWithTheirSource() throws Exception {
        server.limitHomes();
        Group vip = createGroup("vip");
        vip.data().add(Node.builder("homes.use").build());
        vip.data().add(Node.builder("homes.limit.3").build());
        vip.data().add(Node.builder("warps.use").withContext("world", "nether").build());
        User steve = server.user("Steve");
        steve.data().add(InheritanceNode.builder(vip).build());
        steve.data().add(Node.builder("homes.set").build());
        server.luckPerms().getGroupManager().saveGroup(vip).join();
        server.luckPerms().getUserManager().saveUser(steve).join();

        String plugins = server.steve("click Steve 12", "click Steve 0", "click Steve 52");
        assertTrue(plugins.contains("  0 SPYGLASS \"Homes\" | Effective: 2/3 permissions granted | 1 limit setting"));
        assertTrue(plugins.contains("\"Warps\" | Effective: 0/2 permissions granted"));
        String homes = server.run("click Steve 0", "show Steve");
        assertTrue(homes.contains("  0 GRAY_DYE \"homes.admin\" | Effective: not set"));
        assertTrue(homes.contains("  1 SPYGLASS \"homes.limit\" | Type: numeric limit | Effective value: 3"));
        assertTrue(homes.contains("  2 LIME_DYE \"homes.set\" | Effective: GRANTED | Source: direct grant"));
        assertTrue(homes.contains("  3 LIME_DYE \"homes.use\" | Effective: GRANTED | Source: group 'vip'"));
        assertTrue(server.run("click Steve 3", "show Steve").contains("sees \"Group: vip\""));

        String nether = server.steve("click Steve 12", "click Steve 0", "click Steve 52", "click Steve 47", "chat Steve world=nether");
        assertTrue(nether.contains("sees \"Player: Steve » Preview [world=nether]\""));
        assertTrue(nether.contains("\"Warps\" | Effective: 1/2 permissions granted"));
    }

    @Test
    void listsEveryPlayerWhoHasJoined() throws Exception {
        String players = server.steve(
                "join Alex", "quit Alex", "crash", "join Steve", "cmd Steve lpgui", "click Steve 12");
        assertTrue(players.contains("  0 PLAYER_HEAD \"Alex\" | ○ Offline | Last seen: just now"));
        assertTrue(players.contains("  1 PLAYER_HEAD \"Steve\" | ● Online"));
        assertTrue(server.run("click Steve 0", "show Steve").contains("sees \"Player: Alex » Groups\""));
    }

    @Test
    void togglesMembershipAndSetsThePrimaryGroup() throws Exception {
        createGroup("vip");
        assertTrue(server.steve("click Steve 12", "click Steve 0", "click Steve 1").contains("  1 LIME_WOOL \"vip\" | Member: YES"));
        assertTrue(server.run("click Steve 1", "show Steve").contains("  1 GRAY_WOOL \"vip\" | Member: no"));

        String primary = server.run("click Steve 1 shift", "show Steve");
        assertTrue(primary.contains("  1 LIME_WOOL \"★ vip\" | Member: YES | Primary group"));
        assertEquals("vip", server.user("Steve").getPrimaryGroup());
    }

    @Test
    void promotesAndDemotesAPlayerAlongATrack() throws Exception {
        Group vip = createGroup("vip");
        Track staff = server.luckPerms().getTrackManager().createAndLoadTrack("staff").join();
        staff.appendGroup(group("default"));
        staff.appendGroup(vip);
        server.luckPerms().getTrackManager().saveTrack(staff).join();

        String tracks = server.steve("click Steve 12", "click Steve 0", "click Steve 51");
        assertTrue(tracks.contains("  0 RAIL \"staff\" | Ladder: default → vip | Current position: default"));
        String promoted = server.run("click Steve 0", "show Steve");
        assertTrue(promoted.contains("[to Steve] Moved from default to vip."));
        assertTrue(promoted.contains("Current position: vip"));
        assertTrue(server.run("click Steve 0").contains("Couldn't move on that track (END_OF_TRACK)."));
        String demoted = server.run("click Steve 0 right", "show Steve");
        assertTrue(demoted.contains("[to Steve] Moved from vip to default."));
        assertTrue(demoted.contains("Current position: default"));
        assertTrue(server.run("click Steve 0 right").contains("[to Steve] Removed from default."));
    }

    @Test
    void createsEditsAndDeletesATrack() throws Exception {
        createGroup("vip");
        assertTrue(server.steve("click Steve 14", "click Steve 46", "chat Steve bad name").contains("Track names must be 1-36 characters"));
        assertTrue(server.steve("click Steve 14", "click Steve 46", "chat Steve staff").contains("  0 RAIL \"staff\""));

        server.run("click Steve 0", "click Steve 46", "click Steve 0");
        String offered = server.run("click Steve 46", "show Steve");
        assertTrue(offered.contains("  0 LEATHER_HELMET \"vip\""));
        assertFalse(offered.contains("\"default\""));
        server.run("click Steve 0");
        Track staff = server.luckPerms().getTrackManager().getTrack("staff");
        assertEquals(List.of("default", "vip"), staff.getGroups());
        assertTrue(server.run("click Steve 1", "show Steve").contains("  0 LIME_DYE \"1. vip\""));
        assertEquals(List.of("vip", "default"), staff.getGroups());
        server.run("click Steve 0 right");
        assertEquals(List.of("default", "vip"), staff.getGroups());
        assertTrue(server.run("click Steve 0 shift", "show Steve").contains("\"1 group on this track\""));
        assertEquals(List.of("vip"), staff.getGroups());

        assertTrue(server.run("click Steve 53", "chat Steve other").contains("Name didn't match - track not deleted."));
        assertTrue(server.run("click Steve 53", "chat Steve staff").contains("[to Steve] Deleted track 'staff'."));
        assertTrue(server.luckPerms().getTrackManager().getLoadedTracks().isEmpty());
    }

    @Test
    void playtestStripsAndRestoresOnExitLeaveAndAfterACrash() throws Exception {
        server.run("join Alex", "op Alex");
        User alex = server.user("Alex");
        alex.data().add(Node.builder("homes.use").build());
        server.luckPerms().getUserManager().saveUser(alex).join();
        Set<String> before = Set.of("group.default", "homes.use");

        String entered = server.steve("click Steve 12", "click Steve 0", "click Steve 44");
        assertTrue(entered.contains("[to Alex] You've been put into Playtest mode"));
        assertTrue(entered.contains("44 BARRIER \"Exit Playtest\""));
        assertTrue(server.user("Alex").getNodes().isEmpty());
        assertFalse(Bukkit.getPlayer(TestServer.uuid("Alex")).isOp());
        assertEquals(1, snapshotRows());

        String exited = server.run("click Steve 44", "show Steve");
        assertTrue(exited.contains("[to Alex] Your original permissions have been restored."));
        assertTrue(exited.contains("44 TARGET \"Enter Playtest\""));
        assertEquals(before, Set.copyOf(server.user("Alex").getNodes().stream().map(Node::getKey).toList()));
        assertTrue(Bukkit.getPlayer(TestServer.uuid("Alex")).isOp());
        assertEquals(0, snapshotRows());

        server.run("click Steve 44", "quit Alex");
        assertEquals(before, Set.copyOf(server.user("Alex").getNodes().stream().map(Node::getKey).toList()));
        assertEquals(0, snapshotRows());

        server.steve("join Alex", "cmd Steve lpgui", "click Steve 12", "click Steve 0", "click Steve 44");
        server.run("crash", "join Alex");
        assertTrue(server.user("Alex").getNodes().isEmpty());
        server.run("quit Alex");
        assertEquals(before, Set.copyOf(server.user("Alex").getNodes().stream().map(Node::getKey).toList()));
        assertEquals(0, snapshotRows());
    }

    @Test
    void hidesAPluginFromTheBrowserAcrossRestarts() throws Exception {
        assertTrue(server.steve("click Steve 16", "click Steve 0").contains("  0 RED_DYE \"Homes\" | Status: hidden from browser"));
        server.run("crash", "join Steve");
        String browser = server.steve("click Steve 10", "click Steve 0", "click Steve 10");
        assertTrue(browser.contains("  0 CHEST \"LPGUI\""));
        assertFalse(browser.contains("Homes"));
        assertTrue(server.steve("click Steve 16", "click Steve 0").contains("  0 LIME_DYE \"Homes\" | Status: visible"));
    }

    @Test
    void auditsEachChangeWithTimeActorTargetAndAction() throws Exception {
        server.steve("click Steve 10", "click Steve 46", "chat Steve vip");
        server.steve("click Steve 14", "click Steve 46", "chat Steve staff");
        List<String> audit = server.audit();
        assertEquals(2, audit.size());
        String actor = " \\| Steve \\(" + TestServer.uuid("Steve") + "\\) \\| ";
        assertTrue(audit.get(0).matches("\\d{4}-\\d\\d-\\d\\dT[\\d:.]+Z" + actor + "Group: vip \\| Created group 'vip'"), audit.get(0));
        assertTrue(audit.get(1).matches("\\S+" + actor + "Track: staff \\| Created track 'staff'"), audit.get(1));
    }
}
