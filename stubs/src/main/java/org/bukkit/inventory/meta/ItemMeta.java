/* Stand-in for Paper's API (paper-api can't be had here): only the members this project calls. */
package org.bukkit.inventory.meta;

import java.util.List;

import net.kyori.adventure.text.Component;

public interface ItemMeta extends Cloneable {

    /** The custom name, or null. */
    Component displayName();

    void displayName(Component displayName);

    /** The lore lines, or null when there are none. */
    List<Component> lore();

    void lore(List<? extends Component> lore);

    ItemMeta clone();
}
