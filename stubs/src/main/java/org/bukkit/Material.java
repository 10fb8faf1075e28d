/* Stand-in for Paper's API (paper-api can't be had here): only the members this project calls. */
package org.bukkit;

public enum Material {
    ANVIL, ARROW, BARRIER, BOOK, CHEST, COMPARATOR, COMPASS, EMERALD, GOLDEN_HELMET, GRAY_DYE,
    GRAY_STAINED_GLASS_PANE, GRAY_WOOL, LEAD, LEATHER_HELMET, LIME_DYE, LIME_WOOL, NAME_TAG, OAK_SIGN,
    PAPER, PLAYER_HEAD, RAIL, RED_DYE, SPECTRAL_ARROW, SPYGLASS, TARGET, WRITABLE_BOOK
}
