/*
 * Lists discovered plugins for a permission target, counting how many non-limit permissions
 * effectively resolve to TRUE. The counts come from the holder's LuckPerms cached permission data
 * for the menu's context, so values inherited through groups count too. open takes a new discovery
 * map, builds the menu and passes the plugin names to refresh. The same map feeds the counts and
 * the list handed to PreviewPermissionListMenu on click. The context button requests text input,
 * and applyContext reopens the menu in one of three ways: with an empty context for blank input,
 * the old context for unparsable input, or the single parsed key=value pair. Back returns to the
 * group or player edit menu according to the target's kind.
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
import net.luckperms.api.cacheddata.CachedPermissionData;
import net.luckperms.api.context.ImmutableContextSet;
import net.luckperms.api.query.QueryOptions;
import net.luckperms.api.util.Tristate;

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.inventory.ItemStack;

/**
 * "Preview" mode entry point - lists plugins the same way {@link PluginListMenu}
 * does (including a context bar), but counts effective permissions from the
 * holder's cached data rather than the target's direct values. Clicking a
 * plugin opens {@link PreviewPermissionListMenu}.
 */
public final class PreviewMenu extends PagedMenu<String> {

    private final LPGUIPlugin plugin;
    private final PermissionTarget target;
    private final ImmutableContextSet context;
    /**
     * Discovery snapshot from open, used both for counts and for the permission list passed on
     * when a plugin is clicked.
     */
    private final Map<String, List<DiscoveredPermission>> permsByPlugin;

    private PreviewMenu(LPGUIPlugin plugin, PermissionTarget target, ImmutableContextSet context,
            Map<String, List<DiscoveredPermission>> permsByPlugin) {
        // The title names the target and, when a context is set, appends it in square brackets.
        super(Component.text(target.displayLabel() + " » Preview"
                + (context.isEmpty() ? "" : " [" + ContextParser.format(context) + "]"), NamedTextColor.DARK_GREEN));
        this.plugin = plugin;
        this.target = target;
        this.context = context;
        this.permsByPlugin = permsByPlugin;
    }

    public static void open(LPGUIPlugin plugin, Player player, PermissionTarget target) {
        open(plugin, player, target, ImmutableContextSet.empty());
    }

    public static void open(LPGUIPlugin plugin, Player player, PermissionTarget target, ImmutableContextSet context) {
        // A new discovery map is taken on every open, including each reopen after the context
        // changes.
        Map<String, List<DiscoveredPermission>> permsByPlugin = plugin.discovery().discoverAll();
        PreviewMenu menu = new PreviewMenu(plugin, target, context, permsByPlugin);
        menu.refresh(new ArrayList<>(permsByPlugin.keySet()));
        player.openInventory(menu.getInventory());
    }

    @Override
    protected ItemStack renderItem(String pluginName) {
        List<DiscoveredPermission> perms = permsByPlugin.getOrDefault(pluginName, List.of());
        // Cached data for this context is fetched once per plugin item and reused for every
        // permission of that plugin.
        CachedPermissionData cached = target.holder().getCachedData().getPermissionData(QueryOptions.contextual(context));
        // Only TRUE counts as granted; FALSE and UNDEFINED both count as not granted. Example: 6
        // permissions with 1 limit and 4 resolving TRUE gives "Effective: 4/5 permissions
        // granted".
        long enabled = perms.stream()
                .filter(p -> !plugin.config().isLimitPermission(p.node()))
                .filter(p -> cached.checkPermission(p.node()) == Tristate.TRUE)
                .count();
        // Limit nodes are counted separately and subtracted from the total, so they never affect
        // the granted ratio.
        long limits = perms.stream().filter(p -> plugin.config().isLimitPermission(p.node())).count();
        ItemBuilder builder = ItemBuilder.of(Material.SPYGLASS)
                .name(pluginName, NamedTextColor.GREEN)
                .lore("Effective: " + enabled + "/" + (perms.size() - limits) + " permissions granted", NamedTextColor.GRAY);
        if (limits > 0) {
            builder.lore(limits + " limit setting" + (limits == 1 ? "" : "s"), NamedTextColor.GRAY);
        }
        builder.lore("", NamedTextColor.GRAY)
                .lore("Click to inspect", NamedTextColor.YELLOW);
        return builder.build();
    }

    @Override
    protected void onItemClick(String pluginName, InventoryClickEvent event) {
        PreviewPermissionListMenu.open(plugin, (Player) event.getWhoClicked(), target, pluginName,
                permsByPlugin.getOrDefault(pluginName, List.of()), context);
    }

    @Override
    protected void onBack(Player player) {
        // Only group and user targets have a back destination; any other kind leaves the back
        // action doing nothing.
        if (target instanceof PermissionTarget.OfGroup ofGroup) {
            GroupEditMenu.open(plugin, player, ofGroup.group());
        } else if (target instanceof PermissionTarget.OfUser ofUser) {
            PlayerEditMenu.open(plugin, player, ofUser.user());
        }
    }

    @Override
    protected void decorate() {
        setItem(SLOT_EXTRA_2, context.isEmpty()
                ? ItemBuilder.of(Material.COMPASS)
                        .name("Context: global", NamedTextColor.LIGHT_PURPLE)
                        .lore("Click to preview as if in a", NamedTextColor.GRAY)
                        .lore("specific context, e.g. world=nether.", NamedTextColor.GRAY)
                        .build()
                : ItemBuilder.of(Material.COMPASS)
                        .name("Context: " + ContextParser.format(context), NamedTextColor.LIGHT_PURPLE)
                        .lore("Click to change, or submit blank", NamedTextColor.GRAY)
                        .lore("to clear back to global.", NamedTextColor.GRAY)
                        .build(), event -> {
                    Player player = (Player) event.getWhoClicked();
                    // The prompt starts empty even when a context is already set, so a blank
                    // submission clears the preview back to global.
                    plugin.textInput().request(player, "Context (key=value)", "",
                            text -> applyContext(player, text));
                });
    }

    /**
     * Reopens instead of mutating, since context is final. Blank clears, unparsable input keeps
     * the old context after an error message, and a parsed pair becomes the whole new context; for
     * example "world=nether" gives ImmutableContextSet.of("world", "nether").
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
