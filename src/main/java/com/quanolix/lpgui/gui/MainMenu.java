/*
 * Builds the fixed 27-slot root screen once in its constructor: gray filler panes with five
 * buttons that lead to the group, player, track and settings screens or close the inventory.
 * openFor only displays the inventory already built, so an instance can be shown without
 * rebuilding it.
 */
package com.quanolix.lpgui.gui;

import com.quanolix.lpgui.LPGUIPlugin;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;

import org.bukkit.Material;
import org.bukkit.entity.Player;

/** Root menu - entry point of LPGUI. */
public final class MainMenu extends AbstractMenu {

    public MainMenu(LPGUIPlugin plugin) {
        super(27, Component.text("LethiumPermissions", NamedTextColor.DARK_PURPLE));

        // Every slot gets a pane first; the buttons set afterwards take slots 10, 12, 14, 16 and
        // 22, and the remaining panes have no click handler.
        for (int i = 0; i < 27; i++) {
            setItem(i, ItemBuilder.of(Material.GRAY_STAINED_GLASS_PANE)
                    .name("", NamedTextColor.GRAY)
                    .build());
        }

        // Groups and Players go through static open methods that load their data before showing a
        // menu, while Settings is constructed and shown at once.
        setItem(10, ItemBuilder.of(Material.WRITABLE_BOOK)
                        .name("Groups", NamedTextColor.GOLD)
                        .lore("Edit LuckPerms groups: their", NamedTextColor.GRAY)
                        .lore("permissions, parent groups,", NamedTextColor.GRAY)
                        .lore("chat meta and weight.", NamedTextColor.GRAY)
                        .build(),
                event -> GroupsMenu.open(plugin, (Player) event.getWhoClicked()));

        setItem(12, ItemBuilder.of(Material.PLAYER_HEAD)
                        .name("Players", NamedTextColor.AQUA)
                        .lore("Edit a player's groups,", NamedTextColor.GRAY)
                        .lore("permission overrides and chat", NamedTextColor.GRAY)
                        .lore("meta, online or offline.", NamedTextColor.GRAY)
                        .build(),
                event -> PlayersMenu.open(plugin, (Player) event.getWhoClicked()));

        setItem(14, ItemBuilder.of(Material.RAIL)
                        .name("Tracks", NamedTextColor.GOLD)
                        .lore("Manage promotion ladders", NamedTextColor.GRAY)
                        .lore("(e.g. member → vip → mvp).", NamedTextColor.GRAY)
                        .build(),
                event -> TracksMenu.open(plugin, (Player) event.getWhoClicked()));

        setItem(16, ItemBuilder.of(Material.COMPARATOR)
                        .name("Settings", NamedTextColor.YELLOW)
                        .lore("Choose which plugins show up", NamedTextColor.GRAY)
                        .lore("in the permission browser.", NamedTextColor.GRAY)
                        .build(),
                event -> new SettingsMenu(plugin).openFor((Player) event.getWhoClicked()));

        // Slot 22 is the middle of the bottom row.
        setItem(22, ItemBuilder.of(Material.BARRIER)
                        .name("Close", NamedTextColor.RED)
                        .build(),
                event -> event.getWhoClicked().closeInventory());
    }

    /**
     * Shows the inventory filled in by the constructor; nothing is re-rendered here.
     */
    public void openFor(Player player) {
        player.openInventory(getInventory());
    }
}
