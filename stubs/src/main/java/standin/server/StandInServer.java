/* Stand-in for the Paper server (the host), which can't be had here. */
package standin.server;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;
import java.util.stream.Collectors;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.OfflinePlayer;
import org.bukkit.Server;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryAction;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemFactory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPluginLoader;
import org.bukkit.scheduler.BukkitScheduler;

import standin.luckperms.Storage;

/**
 * A server that loads the LuckPerms stand-in, one plug-in jar (or class folder) and plugin.yml-style
 * descriptors of other plug-ins, enables them in dependency order, then takes typed lines (see
 * {@link #execute}). After each line it runs every scheduled task.
 */
public final class StandInServer implements Server {

    private final File folder;
    private final File pluginFile;
    private final List<File> descriptorFiles;
    private final PrintStream out;
    private final Logger logger;
    private final StandInScheduler scheduler;
    private final Storage luckPermsData = new Storage();
    private final ConsoleSender console = new ConsoleSender(this);
    private final Map<String, StandInPlayer> players = new LinkedHashMap<>();
    private final Set<UUID> ops = new HashSet<>();
    private StandInPluginManager pluginManager;
    private JavaPluginLoader loader;

    public StandInServer(File folder, File pluginFile, List<File> descriptorFiles, PrintStream out) {
        this.folder = folder;
        this.pluginFile = pluginFile;
        this.descriptorFiles = descriptorFiles;
        this.out = out;
        this.logger = Logger.getAnonymousLogger();
        logger.setUseParentHandlers(false);
        logger.addHandler(new Handler() {
            @Override
            public void publish(LogRecord record) {
                print(new SimpleFormatter().formatMessage(record));
                if (record.getThrown() != null) {
                    record.getThrown().printStackTrace(out);
                }
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        });
        this.scheduler = new StandInScheduler(logger);
    }

    /** Usage: java -jar standin-server.jar SERVER_FOLDER PLUGIN_JAR [DESCRIPTOR.yml ...], then typed lines. */
    public static void main(String[] args) throws Exception {
        if (args.length < 2) {
            System.err.println("usage: java -jar standin-server.jar SERVER_FOLDER PLUGIN_JAR [DESCRIPTOR.yml ...]");
            System.exit(2);
        }
        StandInServer server = new StandInServer(new File(args[0]), new File(args[1]),
                Arrays.stream(args, 2, args.length).map(File::new).toList(), System.out);
        server.start();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line = in.readLine(); line != null; line = in.readLine()) {
            if (!server.execute(line)) {
                return;
            }
        }
        server.stop();
    }

    /** Loads every plug-in afresh and enables them, each after the plug-ins it depends on. */
    public void start() throws Exception {
        Bukkit.setServer(this);
        pluginManager = new StandInPluginManager(logger);
        File pluginsFolder = new File(folder, "plugins");
        loader = new JavaPluginLoader(this, pluginsFolder);
        List<Plugin> pending = new ArrayList<>();
        pending.add(loader.loadPlugin(new PluginDescriptionFile("LuckPerms", "5.4", LuckPermsPlugin.class.getName()),
                getClass().getClassLoader()));
        pending.add(loader.loadPlugin(pluginFile));
        for (File descriptor : descriptorFiles) {
            try (InputStream in = new FileInputStream(descriptor)) {
                pending.add(new DescriptorPlugin(this, new PluginDescriptionFile(in), pluginsFolder));
            }
        }
        pending.forEach(pluginManager::add);
        Set<String> enabled = new HashSet<>();
        boolean progress = true;
        while (progress) {
            progress = false;
            for (Plugin plugin : List.copyOf(pending)) {
                // Only hard dependencies decide the order here, and a plug-in whose dependency
                // never gets enabled stays pending. Paper also orders plug-ins by softdepend and
                // loadbefore.
                if (enabled.containsAll(plugin.getDescription().getDepend())) {
                    if (plugin instanceof DescriptorPlugin descriptorPlugin) {
                        descriptorPlugin.enable();
                    } else {
                        loader.enablePlugin(plugin);
                    }
                    enabled.add(plugin.getName());
                    pending.remove(plugin);
                    progress = true;
                }
            }
        }
        pending.forEach(p -> logger.severe("Could not enable " + p.getName() + ": missing dependency "
                + p.getDescription().getDepend()));
        scheduler.runAll();
    }

    /**
     * Runs one typed line, then every task it scheduled; false after {@code stop}. Lines: join NAME,
     * quit NAME, op NAME, deop NAME, cmd NAME TEXT, console TEXT, chat NAME TEXT,
     * click NAME SLOT [left|right|shift|shift-right], show NAME, crash, stop.
     */
    public boolean execute(String line) throws Exception {
        String[] words = line.trim().split(" ", 3);
        String rest = words.length > 2 ? words[2] : "";
        switch (words[0]) {
            case "" -> { }
            case "join" -> join(words[1]);
            case "quit" -> quit(words[1]);
            case "op", "deop" -> setOp(getOfflinePlayer(words[1]).getUniqueId(), words[0].equals("op"));
            case "cmd" -> online(words[1], player -> dispatch(player, rest));
            case "console" -> dispatch(console, line.trim().substring("console".length()));
            case "chat" -> online(words[1], player -> chat(player, rest));
            case "click" -> online(words[1], player -> click(player, rest));
            case "show" -> online(words[1], this::show);
            case "crash" -> crash();
            case "stop" -> {
                stop();
                return false;
            }
            default -> print("Unknown line: " + line);
        }
        scheduler.runAll();
        return true;
    }

    /** Disables every plug-in, last enabled first. */
    public void stop() {
        List<Plugin> plugins = new ArrayList<>(List.of(pluginManager.getPlugins()));
        Collections.reverse(plugins);
        plugins.stream().filter(p -> !(p instanceof DescriptorPlugin)).forEach(loader::disablePlugin);
    }

    /** Ends every plug-in without quit events or onDisable, as a crash does, and starts them again. */
    private void crash() throws Exception {
        scheduler.clear();
        players.values().forEach(p -> p.setOnline(false));
        start();
    }

    private void join(String name) {
        StandInPlayer player = players.computeIfAbsent(name.toLowerCase(Locale.ROOT), k -> new StandInPlayer(this, offlineId(name), name));
        if (player.isOnline()) {
            print(player.getName() + " is already online");
            return;
        }
        player.setOnline(true);
        // The join message is given to the event but never printed afterwards. Paper broadcasts it
        // after the event unless a listener clears it.
        pluginManager.callEvent(new PlayerJoinEvent(player, player.getName() + " joined the game"));
    }

    private void quit(String name) throws Exception {
        online(name, player -> {
            // As with joining, the quit message is not printed after the event, whereas Paper
            // broadcasts it.
            pluginManager.callEvent(new PlayerQuitEvent(player, player.getName() + " left the game"));
            ((StandInPlayer) player).setOnline(false);
        });
    }

    private interface PlayerAction {
        void run(Player player) throws Exception;
    }

    private void online(String name, PlayerAction action) throws Exception {
        StandInPlayer player = players.get(name.toLowerCase(Locale.ROOT));
        if (player == null || !player.isOnline()) {
            print(name + " is not online");
        } else {
            action.run(player);
        }
    }

    private void dispatch(CommandSender sender, String text) {
        String[] parts = text.trim().replaceFirst("^/", "").split("\\s+");
        String label = parts[0].toLowerCase(Locale.ROOT);
        String[] args = Arrays.copyOfRange(parts, 1, parts.length);
        for (Plugin plugin : pluginManager.getPlugins()) {
            Map<String, Object> properties = plugin.getDescription().getCommands().get(label);
            if (properties == null) {
                continue;
            }
            Object permission = properties.get("permission");
            if (!plugin.isEnabled()) {
                sender.sendMessage(Component.text("Cannot execute command '" + label + "' in plugin "
                        + plugin.getName() + " - plugin is disabled."));
            } else if (permission != null && !sender.hasPermission(permission.toString())) {
                sender.sendMessage(Component.text("I'm sorry, but you do not have permission to perform this command."));
            } else {
                Command command = new Command(label) {
                    @Override
                    public boolean execute(CommandSender who, String commandLabel, String[] arguments) {
                        return plugin.onCommand(who, this, commandLabel, arguments);
                    }
                };
                try {
                    if (!command.execute(sender, label, args)) {
                        // Sends the usage text unchanged, or the word null when the descriptor has
                        // no usage. Bukkit sends nothing for an empty usage and replaces <command>
                        // in it with the label.
                        sender.sendMessage(Component.text(String.valueOf(properties.get("usage"))));
                    }
                } catch (RuntimeException e) {
                    logger.log(Level.SEVERE, "Unhandled exception executing command '" + text.trim()
                            + "' in plugin " + plugin.getName(), e);
                }
            }
            return;
        }
        sender.sendMessage(Component.text("Unknown command. Type \"/help\" for help."));
    }

    private void chat(Player player, String message) {
        Set<Player> recipients = players.values().stream().filter(StandInPlayer::isOnline).collect(Collectors.toSet());
        // The event is flagged async but is called on this thread. The broadcast below ignores the
        // event's format and recipients, which Paper uses to build and deliver the chat line.
        AsyncPlayerChatEvent event = new AsyncPlayerChatEvent(true, player, message, recipients);
        pluginManager.callEvent(event);
        if (!event.isCancelled()) {
            print("[broadcast] " + player.getName() + ": " + event.getMessage());
        }
    }

    private void click(Player player, String arguments) {
        InventoryView view = player.getOpenInventory();
        if (view == null) {
            show(player);
            return;
        }
        String[] words = arguments.trim().split("\\s+");
        ClickType type = switch (words.length > 1 ? words[1] : "left") {
            case "right" -> ClickType.RIGHT;
            case "shift" -> ClickType.SHIFT_LEFT;
            case "shift-right" -> ClickType.SHIFT_RIGHT;
            default -> ClickType.LEFT;
        };
        // Every click is reported as PICKUP_ALL on a CONTAINER slot, and no item moves even when
        // the event is left uncancelled. Paper derives the action and slot type from the actual
        // click and applies the move.
        pluginManager.callEvent(new InventoryClickEvent(view, InventoryType.SlotType.CONTAINER,
                Integer.parseInt(words[0]), type, InventoryAction.PICKUP_ALL));
    }

    private void show(Player player) {
        InventoryView view = player.getOpenInventory();
        if (view == null) {
            print("== " + player.getName() + " has no menu open ==");
            return;
        }
        Inventory top = view.getTopInventory();
        print("== " + player.getName() + " sees \"" + plain(view.title()) + "\" (" + top.getSize() + " slots) ==");
        for (int slot = 0; slot < top.getSize(); slot++) {
            ItemStack item = top.getItem(slot);
            if (item != null) {
                ItemMeta meta = item.getItemMeta();
                StringBuilder row = new StringBuilder("  " + slot + " " + item.getType()
                        + " \"" + plain(meta.displayName()) + "\"");
                if (meta.lore() != null) {
                    meta.lore().forEach(lore -> row.append(" | ").append(plain(lore)));
                }
                print(row.toString());
            }
        }
    }

    void print(String line) {
        out.println(line);
    }

    static String plain(Component component) {
        return component == null ? "" : PlainTextComponentSerializer.plainText().serialize(component);
    }

    boolean isOp(UUID uuid) {
        return ops.contains(uuid);
    }

    void setOp(UUID uuid, boolean op) {
        if (op) {
            ops.add(uuid);
        } else {
            ops.remove(uuid);
        }
    }

    /** LuckPerms' storage, which outlives a crash. */
    Storage luckPermsData() {
        return luckPermsData;
    }

    @Override
    public Logger getLogger() {
        return logger;
    }

    @Override
    public PluginManager getPluginManager() {
        return pluginManager;
    }

    @Override
    public BukkitScheduler getScheduler() {
        return scheduler;
    }

    @Override
    public ItemFactory getItemFactory() {
        // Only player heads get their own meta type, and air gets meta as well. Paper has distinct
        // meta types for many materials and gives no meta for air.
        return material -> material == Material.PLAYER_HEAD ? new StandInSkullMeta() : new StandInItemMeta();
    }

    @Override
    public Player getPlayer(UUID id) {
        return players.values().stream().filter(p -> p.isOnline() && p.getUniqueId().equals(id)).findFirst().orElse(null);
    }

    @Override
    public OfflinePlayer getOfflinePlayer(UUID id) {
        return players.values().stream().filter(p -> p.getUniqueId().equals(id)).findFirst()
                .orElseGet(() -> new StandInPlayer(this, id, null));
    }

    /** A known player by name, else one with the offline-mode id for that name. */
    @Override
    public OfflinePlayer getOfflinePlayer(String name) {
        StandInPlayer known = players.get(name.toLowerCase(Locale.ROOT));
        return known != null ? known : new StandInPlayer(this, offlineId(name), name);
    }

    /** The id an offline-mode server gives a name. */
    private static UUID offlineId(String name) {
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }

    @Override
    public Inventory createInventory(InventoryHolder owner, int size, Component title) {
        return new StandInInventory(owner, size, title);
    }
}
