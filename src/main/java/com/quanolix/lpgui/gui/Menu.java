package com.quanolix.lpgui.gui;

import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.inventory.InventoryHolder;

/**
 * A menu screen: an {@link InventoryHolder} that can handle click and close events.
 */
public interface Menu extends InventoryHolder {

    /** Handles a click inside this menu's inventory. */
    void onClick(InventoryClickEvent event);

    /** Called when the menu inventory is closed. */
    default void onClose(InventoryCloseEvent event) {
    }
}
