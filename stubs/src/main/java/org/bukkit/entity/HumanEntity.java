/* Stand-in for Paper's API (paper-api can't be had here): only the members this project calls. */
package org.bukkit.entity;

import java.util.UUID;

import org.bukkit.command.CommandSender;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;

public interface HumanEntity extends CommandSender {

    UUID getUniqueId();

    /** Opens the inventory, closing the one open before; returns the new view. */
    InventoryView openInventory(Inventory inventory);

    /** The open view, or null when none is open (Paper returns the crafting view then). */
    InventoryView getOpenInventory();

    void closeInventory();
}
