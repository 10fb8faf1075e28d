/*
 * Lists plugin names with their hidden or visible state from config, and flips that state on
 * click. openFor fills the pages and opens the inventory. onItemClick reads the current flag,
 * writes its inverse back to config, then calls rerender so the item reflects the change in place.
 * Back returns to MainMenu.
 */
package com.quanolix.lpgui.gui;

import com.quanolix.lpgui.LPGUIPlugin;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.inventory.ItemStack;

/**
 * Settings - toggles, per plugin, whether it is hidden from the permission
 * browser.
 */
public final class SettingsMenu extends PagedMenu<String> {

    private final LPGUIPlugin plugin;

    public SettingsMenu(LPGUIPlugin plugin) {
        super(Component.text("Settings » Plugin Visibility", NamedTextColor.GOLD));
        this.plugin = plugin;
    }

    /**
     * Within this class, openFor is the only place refresh is called, so the menu has no entries
     * until it runs.
     */
    public void openFor(Player player) {
        // Names come from getAllPluginNames, not the discoverAll map that the permission browser
        // menus page over.
        refresh(plugin.discovery().getAllPluginNames());
        player.openInventory(getInventory());
    }

    @Override
    protected ItemStack renderItem(String pluginName) {
        boolean ignored = plugin.config().isPluginIgnored(pluginName);
        return ItemBuilder.of(ignored ? Material.RED_DYE : Material.LIME_DYE)
                .name(pluginName, ignored ? NamedTextColor.RED : NamedTextColor.GREEN)
                .lore("Status: " + (ignored ? "hidden from browser" : "visible"),
                        ignored ? NamedTextColor.RED : NamedTextColor.GREEN)
                .lore("", NamedTextColor.GRAY)
                .lore("Click to toggle", NamedTextColor.YELLOW)
                .build();
    }

    @Override
    protected void onItemClick(String pluginName, InventoryClickEvent event) {
        // The current flag is read fresh from config on each click, and rerender redraws the items
        // without reloading the name list.
        boolean ignored = plugin.config().isPluginIgnored(pluginName);
        plugin.config().setPluginIgnored(pluginName, !ignored);
        rerender();
    }

    @Override
    protected void onBack(Player player) {
        new MainMenu(plugin).openFor(player);
    }
}
