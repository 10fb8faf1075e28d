/* Stand-in for Paper's API (paper-api can't be had here): only the members this project calls. */
package org.bukkit.inventory;

public interface Inventory {

    int getSize();

    /** The item in the slot, or null when it is empty. */
    ItemStack getItem(int index);

    /** A null item empties the slot. */
    void setItem(int index, ItemStack item);

    InventoryHolder getHolder();
}
