/*
 * Shows one chest per discovered plugin for a permission target. Each chest summarizes how many of
 * the plugin's non-limit permissions are directly set to true in the menu's context, and how many
 * limit nodes the plugin has. open takes a discovery map, builds the menu around it and passes the
 * plugin names to refresh. renderItem and onItemClick read that same map, so a click hands on
 * exactly the list that was counted. The context button requests typed input, and applyContext
 * builds a fresh menu with the chosen context. The back action goes to the group or player edit
 * menu, depending on the target's kind.
 */
package com.quanolix.lpgui.gui;

import com.quanolix.lpgui.LPGUIPlugin;
import com.quanolix.lpgui.perm.DiscoveredPermission;
import com.quanolix.lpgui.util.ContextParser;
import com.quanolix.lpgui.util.PermissionTarget;
import com.quanolix.lpgui.util.Text;

import java.util.ArrayList;
import java.util.List;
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
 * Lists every plugin with discovered permissions; clicking one opens
 * {@link PermissionListMenu} for that subject/plugin/context. Also has a
 * context bar - changing it re-opens this menu with the new context.
 */
public final class PluginListMenu extends PagedMenu<String> {

    private final LPGUIPlugin plugin;
    private final PermissionTarget target;
    /**
     * This context scopes both the direct-value lookups in renderItem and the bracketed suffix in
     * the title. It is also forwarded unchanged to PermissionListMenu.
     */
    private final ImmutableContextSet context;
    /**
     * Snapshot taken when open runs, shared by rendering and click handling for the life of this
     * menu.
     */
    private final Map<String, List<DiscoveredPermission>> permsByPlugin;

    private PluginListMenu(LPGUIPlugin plugin, PermissionTarget target, ImmutableContextSet context,
            Map<String, List<DiscoveredPermission>> permsByPlugin) {
        super(Component.text(target.displayLabel() + " » Plugins" + contextSuffix(context), NamedTextColor.DARK_AQUA));
        this.plugin = plugin;
        this.target = target;
        this.context = context;
        this.permsByPlugin = permsByPlugin;
    }

    private static String contextSuffix(ImmutableContextSet context) {
        // An empty, global context adds nothing to the title. A set context adds a space and the
        // formatted context in square brackets.
        return context.isEmpty() ? "" : " [" + ContextParser.format(context) + "]";
    }

    public static void open(LPGUIPlugin plugin, Player player, PermissionTarget target) {
        open(plugin, player, target, ImmutableContextSet.empty());
    }

    public static void open(LPGUIPlugin plugin, Player player, PermissionTarget target, ImmutableContextSet context) {
        // Every call takes a new map from discoverAll, including the reopen that follows a context
        // change, so counts are recomputed against the current discovery result.
        Map<String, List<DiscoveredPermission>> permsByPlugin = plugin.discovery().discoverAll();
        PluginListMenu menu = new PluginListMenu(plugin, target, context, permsByPlugin);
        // The keys are copied into a list for paging, so the page order follows the map's
        // iteration order.
        menu.refresh(new ArrayList<>(permsByPlugin.keySet()));
        player.openInventory(menu.getInventory());
    }

    @Override
    protected ItemStack renderItem(String pluginName) {
        // A name missing from the map yields an empty list, so the item shows "0/0" instead of
        // failing.
        List<DiscoveredPermission> perms = permsByPlugin.getOrDefault(pluginName, List.of());
        // Limit nodes are left out of both the count and the total. A permission counts as enabled
        // only when its direct value here is true; an explicit false and an unset value (empty
        // Optional) both count as not enabled. Example: 10 permissions, 2 of them limits, 3
        // directly true gives "3/8 permissions enabled" plus "2 limit settings".
        long enabled = perms.stream()
                .filter(p -> !plugin.config().isLimitPermission(p.node()))
                .filter(p -> target.getDirectValue(p.node(), context).orElse(false))
                .count();
        long limits = perms.stream().filter(p -> plugin.config().isLimitPermission(p.node())).count();
        ItemBuilder builder = ItemBuilder.of(Material.CHEST)
                .name(pluginName, NamedTextColor.AQUA)
                .lore(enabled + "/" + (perms.size() - limits) + " permissions enabled", NamedTextColor.GRAY);
        if (limits > 0) {
            // Singular only for exactly one limit, so 1 gives "1 limit setting" and 3 gives "3
            // limit settings".
            builder.lore(limits + " limit setting" + (limits == 1 ? "" : "s"), NamedTextColor.GRAY);
        }
        builder.lore("", NamedTextColor.GRAY)
                .lore("Click to browse permissions", NamedTextColor.YELLOW);
        return builder.build();
    }

    @Override
    protected void onItemClick(String pluginName, InventoryClickEvent event) {
        PermissionListMenu.open(plugin, (Player) event.getWhoClicked(), target, pluginName,
                permsByPlugin.getOrDefault(pluginName, List.of()), context);
    }

    @Override
    protected void onBack(Player player) {
        // Only group and user targets are routed here; a target of any other kind makes the back
        // action open nothing.
        if (target instanceof PermissionTarget.OfGroup ofGroup) {
            GroupEditMenu.open(plugin, player, ofGroup.group());
        } else if (target instanceof PermissionTarget.OfUser ofUser) {
            PlayerEditMenu.open(plugin, player, ofUser.user());
        }
    }

    @Override
    protected void decorate() {
        // SLOT_EXTRA_2 holds the context button. The empty (global) context and a set context get
        // different labels.
        setItem(SLOT_EXTRA_2, context.isEmpty()
                ? ItemBuilder.of(Material.COMPASS)
                        .name("Set Context", NamedTextColor.LIGHT_PURPLE)
                        .lore("Currently: global (all contexts)", NamedTextColor.GRAY)
                        .lore("", NamedTextColor.GRAY)
                        .lore("Type key=value, e.g. world=nether,", NamedTextColor.GRAY)
                        .lore("to scope everything below to it.", NamedTextColor.GRAY)
                        .build()
                : ItemBuilder.of(Material.COMPASS)
                        .name("Context: " + ContextParser.format(context), NamedTextColor.LIGHT_PURPLE)
                        .lore("Click to change, or leave blank", NamedTextColor.GRAY)
                        .lore("to clear back to global.", NamedTextColor.GRAY)
                        .build(), event -> {
                    Player player = (Player) event.getWhoClicked();
                    // The prompt is prefilled with the current context, so submitting it unchanged
                    // keeps the same scope.
                    String current = context.isEmpty() ? "" : ContextParser.format(context);
                    plugin.textInput().request(player, "Context (key=value)", current,
                            text -> applyContext(player, text));
                });
    }

    /**
     * Each outcome reopens a new menu instead of mutating this one, because context is final.
     * Blank or null input clears to global. Unparsable input shows an error and reopens with the
     * old context. Otherwise the single parsed pair replaces the old context entirely; for example
     * "world=nether" becomes ImmutableContextSet.of("world", "nether").
     */
    private void applyContext(Player player, String raw) {
        if (raw == null || raw.isBlank()) {
            open(plugin, player, target, ImmutableContextSet.empty());
            return;
        }
        Optional<Map.Entry<String, String>> parsed = ContextParser.parse(raw);
        if (parsed.isEmpty()) {
            Text.send(player, Component.text("Invalid context - expected key=value, e.g. world=nether.", NamedTextColor.RED));
            open(plugin, player, target, context);
            return;
        }
        open(plugin, player, target, ImmutableContextSet.of(parsed.get().getKey(), parsed.get().getValue()));
    }
}
