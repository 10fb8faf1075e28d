/*
 * Lists every group as wool coloured by one loaded user's membership, and lets staff toggle
 * membership or set the primary group. Changes are made on the in-memory User, rerendered at once
 * and saved asynchronously, with only failures reported. Opening takes two asynchronous steps:
 * openByUuid loads the user, then open fetches the group list. Each step continues on the main
 * thread through the scheduler, and the menu is built only once both are done. The bottom-row
 * buttons pass the same User to the permission, chat meta, tracks, preview and playtest flows, and
 * several of them come back here through open.
 */
package com.quanolix.lpgui.gui;

import com.quanolix.lpgui.LPGUIPlugin;
import com.quanolix.lpgui.lp.LuckPermsService;
import com.quanolix.lpgui.util.PermissionTarget;
import com.quanolix.lpgui.util.Text;

import java.util.UUID;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;
import net.luckperms.api.model.group.Group;
import net.luckperms.api.model.user.User;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.inventory.ItemStack;

/**
 * The selected player's group memberships.
 *
 * <p>Left-clicking a group toggles membership; shift-clicking a group sets it as the primary group.
 * The bottom row links to this player's permission overrides, chat meta, tracks, preview and playtest mode.
 */
public final class PlayerEditMenu extends PagedMenu<Group> {

    private final LPGUIPlugin plugin;
    /**
     * Clicks here mutate this instance, and every sub-menu opened from the bottom row receives it.
     */
    private final User user;

    private PlayerEditMenu(LPGUIPlugin plugin, User user) {
        super(Component.text("Player: " + user.getUsername() + " \u00bb Groups", NamedTextColor.DARK_PURPLE));
        this.plugin = plugin;
        this.user = user;
    }

    /**
     * An exception and a null user both stop with a message. The reason is appended only for an
     * exception, so a null user produces just "Failed to load player data.".
     */
    public static void openByUuid(LPGUIPlugin plugin, Player viewer, UUID uuid, String nameHint) {
        plugin.luckPerms().loadUser(uuid, nameHint).whenComplete((user, error) ->
                plugin.getServer().getScheduler().runTask(plugin, () -> {
                    if (error != null || user == null) {
                        String reason = error != null ? ": " + LuckPermsService.describeError(error) : "";
                        Text.send(viewer, Component.text("Failed to load player data" + reason + ".", NamedTextColor.RED));
                        return;
                    }
                    open(plugin, viewer, user);
                }));
    }

    /**
     * The group list is fetched again on every open, so returning from a sub-menu shows the
     * current groups.
     */
    public static void open(LPGUIPlugin plugin, Player viewer, User user) {
        plugin.luckPerms().listGroups().whenComplete((groups, error) ->
                plugin.getServer().getScheduler().runTask(plugin, () -> {
                    if (error != null) {
                        Text.send(viewer, Component.text("Failed to load groups: "
                                + LuckPermsService.describeError(error), NamedTextColor.RED));
                        return;
                    }
                    PlayerEditMenu menu = new PlayerEditMenu(plugin, user);
                    menu.refresh(groups);
                    viewer.openInventory(menu.getInventory());
                }));
    }

    @Override
    protected ItemStack renderItem(Group group) {
        boolean member = plugin.luckPerms().isInGroup(user, group);
        // The primary group is matched case-insensitively against the group name and marked with a
        // star before the friendly name.
        boolean primary = group.getName().equalsIgnoreCase(user.getPrimaryGroup());
        ItemBuilder builder = ItemBuilder.of(member ? Material.LIME_WOOL : Material.GRAY_WOOL)
                .name((primary ? "\u2605 " : "") + group.getFriendlyName(),
                        member ? NamedTextColor.GREEN : NamedTextColor.GRAY)
                .lore("Member: " + (member ? "YES" : "no"), member ? NamedTextColor.GREEN : NamedTextColor.GRAY);
        if (primary) {
            builder.lore("Primary group", NamedTextColor.GOLD);
        }
        builder.lore("", NamedTextColor.GRAY)
                .lore("Left-click to toggle membership", NamedTextColor.YELLOW)
                .lore("Shift-click to set as primary", NamedTextColor.YELLOW);
        return builder.build();
    }

    @Override
    protected void onItemClick(Group group, InventoryClickEvent event) {
        Player player = (Player) event.getWhoClicked();
        PermissionTarget target = new PermissionTarget.OfUser(user);

        // Shift-click first joins the group if needed, so the primary set here is always a group
        // the user belongs to. It never removes a membership.
        if (event.isShiftClick()) {
            if (!plugin.luckPerms().isInGroup(user, group)) {
                plugin.luckPerms().addToGroup(user, group);
            }
            user.setPrimaryGroup(group.getName());
            plugin.audit().log(player, target, "Set primary group to '" + group.getName() + "'");
            rerender();
            saveUser(player);
            return;
        }

        // A plain click reads membership fresh at click time and flips it.
        boolean member = plugin.luckPerms().isInGroup(user, group);
        if (member) {
            plugin.luckPerms().removeFromGroup(user, group);
            plugin.audit().log(player, target, "Removed from group '" + group.getName() + "'");
        } else {
            plugin.luckPerms().addToGroup(user, group);
            plugin.audit().log(player, target, "Added to group '" + group.getName() + "'");
        }
        rerender();
        saveUser(player);
    }

    /**
     * A successful save is silent; a failure is posted back to the main thread through the
     * scheduler.
     */
    private void saveUser(Player player) {
        plugin.luckPerms().saveUser(user).whenComplete((v, error) -> {
            if (error != null) {
                plugin.getServer().getScheduler().runTask(plugin, () ->
                        Text.send(player, Component.text("Failed to save: "
                                + LuckPermsService.describeError(error), NamedTextColor.RED)));
            }
        });
    }

    @Override
    protected void onBack(Player player) {
        PlayersMenu.open(plugin, player);
    }

    @Override
    protected void decorate() {
        // Each button wraps the user in a new PermissionTarget.OfUser rather than sharing one.
        setItem(SLOT_EXTRA_1, ItemBuilder.of(Material.CHEST)
                .name("Permission Overrides", NamedTextColor.AQUA)
                .lore("Browse plugins and grant or", NamedTextColor.GRAY)
                .lore("deny individual permissions", NamedTextColor.GRAY)
                .lore("directly on this player.", NamedTextColor.GRAY)
                .build(), event -> PluginListMenu.open(plugin, (Player) event.getWhoClicked(),
                new PermissionTarget.OfUser(user)));
        setItem(SLOT_EXTRA_2, ItemBuilder.of(Material.NAME_TAG)
                .name("Chat Meta", NamedTextColor.LIGHT_PURPLE)
                .lore("Set this player's personal", NamedTextColor.GRAY)
                .lore("prefix, suffix and meta -", NamedTextColor.GRAY)
                .lore("overrides whatever their", NamedTextColor.GRAY)
                .lore("groups provide.", NamedTextColor.GRAY)
                .build(), event -> {
            Player player = (Player) event.getWhoClicked();
            // Chat meta receives a callback that reopens this menu, which also refetches groups;
            // tracks and preview take no callback here.
            ChatMetaMenu.open(plugin, player, new PermissionTarget.OfUser(user), () -> open(plugin, player, user));
        });
        setItem(SLOT_EXTRA_3, ItemBuilder.of(Material.RAIL)
                .name("Tracks", NamedTextColor.GOLD)
                .lore("Promote or demote this player", NamedTextColor.GRAY)
                .lore("along a track.", NamedTextColor.GRAY)
                .build(), event -> PlayerTracksMenu.open(plugin, (Player) event.getWhoClicked(), user));
        setItem(SLOT_EXTRA_4, ItemBuilder.of(Material.SPYGLASS)
                .name("Preview", NamedTextColor.DARK_GREEN)
                .lore("See this player's real, fully-", NamedTextColor.GRAY)
                .lore("resolved effective permissions -", NamedTextColor.GRAY)
                .lore("what they actually have once all", NamedTextColor.GRAY)
                .lore("their groups are accounted for.", NamedTextColor.GRAY)
                .build(), event -> PreviewMenu.open(plugin, (Player) event.getWhoClicked(),
                new PermissionTarget.OfUser(user)));

        // Online status and playtest state are captured when decorate runs. The click handler uses
        // these captured values, so it acts on the state at the time of rendering.
        Player onlineTarget = Bukkit.getPlayer(user.getUniqueId());
        boolean inPlaytest = plugin.playtest().isActive(user.getUniqueId());
        if (onlineTarget != null) {
            setItem(SLOT_EXTRA_5, inPlaytest
                    ? ItemBuilder.of(Material.BARRIER)
                            .name("Exit Playtest", NamedTextColor.RED)
                            .lore("This player is in a live playtest", NamedTextColor.GRAY)
                            .lore("session right now - click to", NamedTextColor.GRAY)
                            .lore("restore their real permissions.", NamedTextColor.GRAY)
                            .build()
                    : ItemBuilder.of(Material.TARGET)
                            .name("Enter Playtest", NamedTextColor.GOLD)
                            .lore("Strips every group, permission,", NamedTextColor.GRAY)
                            .lore("and op status from this player so", NamedTextColor.GRAY)
                            .lore("they can test as a blank slate.", NamedTextColor.GRAY)
                            .lore("Restored automatically when they", NamedTextColor.GRAY)
                            .lore("leave - even after a crash.", NamedTextColor.GRAY)
                            .build(), event -> {
                Player staff = (Player) event.getWhoClicked();
                if (inPlaytest) {
                    // Restore and enter both get a callback that reopens this menu, so the button
                    // label reflects the new playtest state.
                    plugin.playtest().restore(onlineTarget, () -> open(plugin, staff, user));
                } else {
                    plugin.playtest().enter(staff, onlineTarget, () -> open(plugin, staff, user));
                }
            });
        } else {
            // When the player is offline, the slot is a placeholder with no click handler.
            setItem(SLOT_EXTRA_5, ItemBuilder.of(Material.BARRIER)
                    .name("Playtest (offline)", NamedTextColor.DARK_GRAY)
                    .lore("This player must be online to", NamedTextColor.GRAY)
                    .lore("use live Playtest mode.", NamedTextColor.GRAY)
                    .build());
        }
    }
}
