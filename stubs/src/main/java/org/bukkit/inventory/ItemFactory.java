/* Stand-in for Paper's API (paper-api can't be had here): only the members this project calls. */
package org.bukkit.inventory;

import org.bukkit.Material;
import org.bukkit.inventory.meta.ItemMeta;

public interface ItemFactory {

    /** Fresh meta for an item of this material (a SkullMeta for player heads). */
    ItemMeta getItemMeta(Material material);
}
