/* Stand-in for Paper's API (paper-api can't be had here): only the members this project calls. */
package org.bukkit.event.inventory;

public enum InventoryAction {
    PICKUP_ALL
}
