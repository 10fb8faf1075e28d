/* Stand-in for Paper's API (paper-api can't be had here): only the members this project calls. */
package org.bukkit.inventory;

import net.kyori.adventure.text.Component;

import org.bukkit.entity.HumanEntity;

/** What a player sees while an inventory is open. */
public interface InventoryView {

    Inventory getTopInventory();

    HumanEntity getPlayer();

    Component title();
}
