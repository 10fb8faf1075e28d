package com.quanolix.lpgui;

import com.quanolix.lpgui.config.PluginConfig;
import com.quanolix.lpgui.data.AuditLog;
import com.quanolix.lpgui.data.Database;
import com.quanolix.lpgui.data.PlayerRegistry;
import com.quanolix.lpgui.data.PlaytestSnapshotStore;
import com.quanolix.lpgui.data.TrustStore;
import com.quanolix.lpgui.gui.MainMenu;
import com.quanolix.lpgui.gui.MenuListener;
import com.quanolix.lpgui.gui.input.TextInputManager;
import com.quanolix.lpgui.gui.input.TextInputService;
import com.quanolix.lpgui.lp.LuckPermsService;
import com.quanolix.lpgui.perm.PermissionDiscoveryService;
import com.quanolix.lpgui.playtest.PlaytestService;
import com.quanolix.lpgui.util.Text;

import java.io.File;
import java.sql.SQLException;
import java.util.logging.Level;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;

import org.bukkit.OfflinePlayer;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * The plug-in: starts the services after LuckPerms has enabled, registers the listeners and
 * answers {@code /lpgui}.
 */
public final class LPGUIPlugin extends JavaPlugin {

    private Database database;
    private LuckPermsService luckPerms;
    private TextInputService textInput;
    private AuditLog audit;
    private PluginConfig config;
    private PermissionDiscoveryService discovery;
    private TrustStore trust;
    private PlaytestService playtest;
    private PlayerRegistry playerRegistry;

    @Override
    public void onEnable() {
        saveDefaultConfig();
        try {
            database = new Database(new File(getDataFolder(), "lpgui.db"));
        } catch (SQLException e) {
            throw new IllegalStateException("Failed to open the database", e);
        }
        luckPerms = new LuckPermsService();
        config = new PluginConfig(this);
        discovery = new PermissionDiscoveryService(config);
        textInput = new TextInputManager(this);
        audit = new AuditLog(new File(getDataFolder(), "audit.log").toPath(), getLogger());
        trust = new TrustStore(database, getLogger());
        playerRegistry = new PlayerRegistry(database, getLogger());
        playtest = new PlaytestService(this, new PlaytestSnapshotStore(database, getLogger()));
        playtest.loadPendingSessions();
        getServer().getPluginManager().registerEvents(new MenuListener(), this);
        getServer().getPluginManager().registerEvents(new PlayerListener(this), this);
    }

    @Override
    public void onDisable() {
        if (database != null) {
            try {
                database.close();
            } catch (SQLException e) {
                getLogger().log(Level.WARNING, "Failed to close the database", e);
            }
        }
    }

    /** Players get the main menu; the console alone can run {@code trust add NAME}. */
    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (args.length == 3 && args[0].equalsIgnoreCase("trust") && args[1].equalsIgnoreCase("add")) {
            if (sender instanceof Player) {
                Text.send(sender, Component.text("Only the console can trust players.", NamedTextColor.RED));
                return true;
            }
            trustPlayer(sender, args[2]);
            return true;
        }
        if (sender instanceof Player player) {
            new MainMenu(this).openFor(player);
        } else {
            Text.send(sender, Component.text("The menu is for players. From the console: /" + label
                    + " trust add NAME", NamedTextColor.YELLOW));
        }
        return true;
    }

    private void trustPlayer(CommandSender sender, String name) {
        OfflinePlayer target = getServer().getOfflinePlayer(name);
        try {
            trust.trust(target.getUniqueId());
        } catch (SQLException e) {
            getLogger().log(Level.WARNING, "Failed to trust " + name, e);
            Text.send(sender, Component.text("Failed to trust " + name + ": " + e.getMessage(), NamedTextColor.RED));
            return;
        }
        Text.send(sender, Component.text(name + " may now grant '*' through the GUI.", NamedTextColor.GREEN));
    }

    public LuckPermsService luckPerms() {
        return luckPerms;
    }

    public TextInputService textInput() {
        return textInput;
    }

    public AuditLog audit() {
        return audit;
    }

    public PluginConfig config() {
        return config;
    }

    public PermissionDiscoveryService discovery() {
        return discovery;
    }

    public TrustStore trust() {
        return trust;
    }

    public PlaytestService playtest() {
        return playtest;
    }

    public PlayerRegistry playerRegistry() {
        return playerRegistry;
    }
}
