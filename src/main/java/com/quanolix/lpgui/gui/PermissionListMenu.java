/*
 * Shows one plugin's discovered permission nodes for a target subject as a paged inventory. Each
 * node is drawn as a dye coloured by the target's direct value in the current context, or as a
 * comparator if the config marks it as a limit permission. Some clicks change a node at once;
 * others open the plugin's text-input prompt, and its callback applies the change. Each change
 * writes an audit entry, rerenders the menu and saves the target asynchronously. Target and
 * context are fixed per menu, so changing the context or recovering from bad input goes through
 * open and builds a fresh menu from newly rerun discovery.
 */
package com.quanolix.lpgui.gui;

import com.quanolix.lpgui.LPGUIPlugin;
import com.quanolix.lpgui.lp.LuckPermsService;
import com.quanolix.lpgui.perm.DiscoveredPermission;
import com.quanolix.lpgui.util.ContextParser;
import com.quanolix.lpgui.util.DurationParser;
import com.quanolix.lpgui.util.PermissionTarget;
import com.quanolix.lpgui.util.Text;

import java.time.Duration;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;
import net.luckperms.api.context.ImmutableContextSet;

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.inventory.ItemStack;

/**
 * One plugin's permissions as a paged list for the targeted subject, optionally scoped to a context.
 *
 * <p>Ordinary nodes are granted, denied, granted temporarily or cleared; configured "limit" permissions
 * instead take a typed number.
 */
public final class PermissionListMenu extends PagedMenu<DiscoveredPermission> {

    private final LPGUIPlugin plugin;
    private final PermissionTarget target;
    private final String pluginName;
    /**
     * Scopes every direct read and write of ordinary nodes; limit values are read and written
     * without it.
     */
    private final ImmutableContextSet context;

    private PermissionListMenu(LPGUIPlugin plugin, PermissionTarget target, String pluginName,
                               ImmutableContextSet context) {
        // The title joins the target label, the plugin name and the context in brackets, so a
        // scoped list can be told apart from the global one; an empty context adds nothing.
        super(Component.text(target.displayLabel() + " \u00bb " + pluginName + contextSuffix(context),
                NamedTextColor.DARK_AQUA));
        this.plugin = plugin;
        this.target = target;
        this.pluginName = pluginName;
        this.context = context;
    }

    private static String contextSuffix(ImmutableContextSet context) {
        return context.isEmpty() ? "" : " [" + ContextParser.format(context) + "]";
    }

    /**
     * The caller supplies the node list; refresh fills the pages before the inventory is shown.
     */
    public static void open(LPGUIPlugin plugin, Player player, PermissionTarget target, String pluginName,
                            List<DiscoveredPermission> perms,
                            ImmutableContextSet context) {
        PermissionListMenu menu = new PermissionListMenu(plugin, target, pluginName, context);
        menu.refresh(perms);
        player.openInventory(menu.getInventory());
    }

    private void reopen(Player player) {
        // Reruns discovery for the same plugin name and opens a new menu with the same target and
        // context. It is used after a prompt has closed this one and the input was rejected.
        open(plugin, player, target, pluginName, plugin.discovery().discoverForPlugin(pluginName), context);
    }

    @Override
    protected ItemStack renderItem(DiscoveredPermission perm) {
        // Limit permissions skip the context and the grant/deny states entirely; they show an
        // integer or "(not set)".
        if (plugin.config().isLimitPermission(perm.node())) {
            Optional<Integer> value = target.getLimitValue(perm.node());
            return ItemBuilder.of(Material.COMPARATOR)
                    .name(perm.node(), NamedTextColor.YELLOW)
                    .lore("Type: numeric limit", NamedTextColor.DARK_GRAY)
                    .lore("Current: " + value.map(String::valueOf).orElse("(not set)"),
                            value.isPresent() ? NamedTextColor.GREEN : NamedTextColor.GRAY)
                    .lore("", NamedTextColor.GRAY)
                    .lore("Click to set the number", NamedTextColor.YELLOW)
                    .build();
        }

        Optional<Boolean> direct = target.getDirectValue(perm.node(), context);
        // There are three states, read from the target's own node in this context rather than its
        // inherited result. Empty gives gray "unset (inherited)", true gives lime "ENABLED" and
        // false gives red "DENIED".
        Material material = direct.isEmpty() ? Material.GRAY_DYE : (direct.get() ? Material.LIME_DYE : Material.RED_DYE);
        String status = direct.isEmpty() ? "unset (inherited)" : (direct.get() ? "ENABLED" : "DENIED");
        NamedTextColor statusColor = direct.isEmpty() ? NamedTextColor.GRAY : (direct.get() ? NamedTextColor.GREEN : NamedTextColor.RED);

        ItemBuilder builder = ItemBuilder.of(material)
                .name(perm.node(), statusColor)
                .lore("Status: " + status, statusColor);
        // The expiry is shown only for temporary nodes. It uses the server's default time zone at
        // minute precision, in year-month-day hour:minute form.
        target.getExpiry(perm.node(), context).ifPresent(expiry ->
                builder.lore("Expires: " + DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm")
                                .format(expiry.atZone(ZoneId.systemDefault())), NamedTextColor.GOLD));

        if (!perm.description().isEmpty()) {
            builder.lore(perm.description(), NamedTextColor.DARK_GRAY);
        }
        if (perm.manual()) {
            builder.lore("(manually added)", NamedTextColor.DARK_GRAY);
        }
        builder.lore("", NamedTextColor.GRAY)
                .lore("Left-click to grant/deny", NamedTextColor.YELLOW)
                .lore("Shift-click to grant temporarily", NamedTextColor.YELLOW)
                .lore("Right-click to clear", NamedTextColor.YELLOW);
        return builder.build();
    }

    @Override
    protected void onItemClick(DiscoveredPermission perm, InventoryClickEvent event) {
        Player player = (Player) event.getWhoClicked();

        // Checked before the click type, so any click on a limit node opens the numeric prompt.
        // The prompt is prefilled with the current value, or blank if none is set.
        if (plugin.config().isLimitPermission(perm.node())) {
            String current = target.getLimitValue(perm.node()).map(String::valueOf).orElse("");
            plugin.textInput().request(player, "Set " + perm.node(), current,
                    text -> applyLimit(player, perm.node(), text));
            return;
        }

        // Only shift-left starts a temporary grant; shift-right falls through to the clear branch
        // below.
        if (event.isShiftClick() && !event.isRightClick()) {
            plugin.textInput().request(player, "Duration (e.g. 7d, 3h30m)", "",
                    text -> applyTemporary(player, perm.node(), text));
            return;
        }

        if (event.isRightClick()) {
            target.unsetPermission(perm.node(), context);
            plugin.audit().log(player, target, "Unset '" + perm.node() + "'" + contextNote());
        } else {
            // A missing value counts as false, so the first left-click on an unset node grants it.
            // A granted node flips to an explicit deny, not to unset, and a denied node flips back
            // to granted.
            boolean current = target.getDirectValue(perm.node(), context).orElse(false);
            boolean newValue = !current;
            // The wildcard guard applies only when granting, so denying "*" is never blocked. A
            // blocked grant returns before any save.
            if (newValue && isWildcardBlocked(player, perm.node())) {
                return;
            }
            target.setPermission(perm.node(), newValue, context);
            plugin.audit().log(player, target,
                    (newValue ? "Granted" : "Denied") + " '" + perm.node() + "'" + contextNote());
        }
        saveAndRefresh(player);
    }

    private void applyTemporary(Player player, String permission, String rawDuration) {
        // The guard runs before the duration is parsed, so a blocked player sees only the trust
        // message.
        if (isWildcardBlocked(player, permission)) {
            reopen(player);
            return;
        }
        Optional<Duration> duration = DurationParser.parse(rawDuration);
        if (duration.isEmpty()) {
            Text.send(player, Component.text(
                    "Invalid duration - use combinations like 7d, 3h30m, 45s.", NamedTextColor.RED));
            reopen(player);
            return;
        }
        // A temporary entry is always a grant (true), never a timed deny.
        target.setPermissionTemporary(permission, true, context, duration.get());
        plugin.audit().log(player, target,
                "Granted '" + permission + "' temporarily for " + rawDuration.trim() + contextNote());
        saveAndRefresh(player);
        // The prompt closed this menu; it is shown again with the new state.
        player.openInventory(getInventory());
    }

    private void applyLimit(Player player, String base, String rawValue) {
        // Null input is treated as blank, and blank clears the limit.
        String trimmed = rawValue == null ? "" : rawValue.trim();
        if (trimmed.isEmpty()) {
            target.clearLimitValue(base);
            plugin.audit().log(player, target, "Cleared limit '" + base + "'");
        } else if (trimmed.matches("\\d{1,9}")) {
            target.setLimitValue(base, Integer.parseInt(trimmed));
            plugin.audit().log(player, target, "Set limit '" + base + "' to " + trimmed);
        } else {
            Text.send(player, Component.text("'" + trimmed + "' isn't a whole number - leave blank to clear.",
                    NamedTextColor.RED));
        }
        // Reached on all three branches, including the rejected one. The player therefore always
        // returns to this same menu instance, which the prompt had closed.
        saveAndRefresh(player);
        player.openInventory(getInventory());
    }

    private String contextNote() {
        // Audit text uses a "(context: …)" note, unlike the bracketed form in the title; global
        // changes get no note.
        return context.isEmpty() ? "" : " (context: " + ContextParser.format(context) + ")";
    }

    private boolean isWildcardBlocked(Player player, String node) {
        // Only the exact node "*" is checked, and only for players the trust list does not
        // contain.
        if (node.equals("*") && !plugin.trust().isTrusted(player.getUniqueId())) {
            Text.send(player, Component.text(
                    "Only trusted staff can grant the global '*' permission through the GUI. "
                            + "Ask console to run: /lpgui trust add " + player.getName(), NamedTextColor.RED));
            return true;
        }
        return false;
    }

    private void saveAndRefresh(Player player) {
        // Rerenders before the save finishes, so the view shows the in-memory change at once. The
        // completion may run on another thread, so the failure message is posted back through the
        // scheduler; success is silent.
        rerender();
        plugin.luckPerms().save(target).whenComplete((v, error) -> {
            if (error != null) {
                plugin.getServer().getScheduler().runTask(plugin, () ->
                        Text.send(player, Component.text("Failed to save: "
                                + LuckPermsService.describeError(error), NamedTextColor.RED)));
            }
        });
    }

    @Override
    protected void onBack(Player player) {
        // Going back keeps both the target and the current context.
        PluginListMenu.open(plugin, player, target, context);
    }

    @Override
    protected void decorate() {
        setItem(SLOT_EXTRA_1, ItemBuilder.of(Material.WRITABLE_BOOK)
                .name("+ Add Custom Permission", NamedTextColor.GREEN)
                .lore("Type an exact permission node", NamedTextColor.GRAY)
                .lore("to add it here and grant it -", NamedTextColor.GRAY)
                .lore("use this for nodes a plugin", NamedTextColor.GRAY)
                .lore("doesn't declare up front.", NamedTextColor.GRAY)
                .build(), event -> {
            Player player = (Player) event.getWhoClicked();
            plugin.textInput().request(player, "Permission node", "",
                    text -> addCustomPermission(player, text));
        });
        // The compass label depends on whether a context is set; either way, clicking opens the
        // same blank prompt.
        setItem(SLOT_EXTRA_2, context.isEmpty()
                ? ItemBuilder.of(Material.COMPASS)
                        .name("Context: global", NamedTextColor.LIGHT_PURPLE)
                        .lore("Click to scope this list to a", NamedTextColor.GRAY)
                        .lore("context, e.g. world=nether.", NamedTextColor.GRAY)
                        .build()
                : ItemBuilder.of(Material.COMPASS)
                        .name("Context: " + ContextParser.format(context), NamedTextColor.LIGHT_PURPLE)
                        .lore("Click to change, or submit blank", NamedTextColor.GRAY)
                        .lore("to clear back to global.", NamedTextColor.GRAY)
                        .build(), event -> {
            Player player = (Player) event.getWhoClicked();
            plugin.textInput().request(player, "Context (key=value)", "",
                    text -> applyContext(player, text));
        });
    }

    private void applyContext(Player player, String raw) {
        ImmutableContextSet newContext;
        // Null or blank input returns the list to the global context.
        if (raw == null || raw.isBlank()) {
            newContext = ImmutableContextSet.empty();
        } else {
            // The parser yields a single key/value pair, so this prompt can only build one-entry
            // contexts.
            Optional<Map.Entry<String, String>> parsed = ContextParser.parse(raw);
            if (parsed.isEmpty()) {
                Text.send(player, Component.text(
                        "Invalid context - expected key=value, e.g. world=nether.", NamedTextColor.RED));
                reopen(player);
                return;
            }
            newContext = ImmutableContextSet.of(parsed.get().getKey(), parsed.get().getValue());
        }
        // Context is final, so the new scope needs a new menu rather than a rerender of this one.
        open(plugin, player, target, pluginName, plugin.discovery().discoverForPlugin(pluginName), newContext);
    }

    private void addCustomPermission(Player player, String raw) {
        // The node is normalised before checking; for example, " Essentials.Fly " becomes
        // "essentials.fly", while any interior space is rejected.
        String node = raw == null ? "" : raw.trim().toLowerCase(Locale.ROOT);
        if (node.isEmpty() || node.contains(" ")) {
            Text.send(player, Component.text("Invalid permission node.", NamedTextColor.RED));
            reopen(player);
            return;
        }
        if (isWildcardBlocked(player, node)) {
            reopen(player);
            return;
        }

        // The node is recorded in config under this plugin's name, then granted true in the
        // current context.
        plugin.config().addManualPermission(pluginName, node);
        target.setPermission(node, true, context);
        plugin.audit().log(player, target, "Added and granted custom permission '" + node + "'" + contextNote());
        // Unlike saveAndRefresh, this reports both outcomes. It reopens only after the save
        // completes, so the rebuilt list is discovered after the config change.
        plugin.luckPerms().save(target).whenComplete((v, error) ->
                plugin.getServer().getScheduler().runTask(plugin, () -> {
                    if (error != null) {
                        Text.send(player, Component.text("Failed to save: "
                                + LuckPermsService.describeError(error), NamedTextColor.RED));
                    } else {
                        Text.send(player, Component.text("Added and granted '" + node + "'.", NamedTextColor.GREEN));
                    }
                    reopen(player);
                }));
    }
}
