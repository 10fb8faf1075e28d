package com.quanolix.lpgui;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.UUID;

import net.luckperms.api.LuckPerms;
import net.luckperms.api.LuckPermsProvider;
import net.luckperms.api.model.user.User;

import org.bukkit.Bukkit;

import standin.server.StandInServer;

/** The stand-in server with the plug-in from target/classes and the sample plug-ins, driven by typed lines. */
final class TestServer {

    private final ByteArrayOutputStream output = new ByteArrayOutputStream();
    private final StandInServer server;
    final Path dataFolder;

    private TestServer(Path folder) throws Exception {
        this.dataFolder = folder.resolve("plugins/LPGUI");
        this.server = new StandInServer(folder.toFile(), new File("target/classes"),
                List.of(new File("stubs/sample-plugins/Homes.yml"), new File("stubs/sample-plugins/Warps.yml")),
                new PrintStream(output, true, StandardCharsets.UTF_8));
        server.start();
    }

    /** Starts a server in the folder with op Steve online. */
    static TestServer start(Path folder) throws Exception {
        TestServer server = new TestServer(folder);
        server.run("join Steve", "op Steve");
        return server;
    }

    /** Runs the lines and returns what they printed. */
    String run(String... lines) throws Exception {
        output.reset();
        for (String line : lines) {
            server.execute(line);
        }
        return output.toString(StandardCharsets.UTF_8);
    }

    /** Steve's /lpgui, then the clicks and answers, then what Steve sees. */
    String steve(String... lines) throws Exception {
        String[] all = new String[lines.length + 2];
        all[0] = "cmd Steve lpgui";
        System.arraycopy(lines, 0, all, 1, lines.length);
        all[all.length - 1] = "show Steve";
        return run(all);
    }

    /** Writes config.yml with the limit base homes.limit and restarts, as after a crash. */
    void limitHomes() throws Exception {
        Files.writeString(dataFolder.resolve("config.yml"), "limit-permissions: [homes.limit]\n");
        run("crash", "join Steve");
    }

    LPGUIPlugin plugin() {
        return (LPGUIPlugin) Bukkit.getPluginManager().getPlugin("LPGUI");
    }

    LuckPerms luckPerms() {
        return LuckPermsProvider.get();
    }

    /** A joined player's LuckPerms user, by the offline-mode id the server gives the name. */
    User user(String name) {
        return luckPerms().getUserManager().getUser(uuid(name));
    }

    static UUID uuid(String name) {
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }

    List<String> audit() throws IOException {
        Path log = dataFolder.resolve("audit.log");
        return Files.exists(log) ? Files.readAllLines(log) : List.of();
    }
}
