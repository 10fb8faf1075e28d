package com.quanolix.lpgui.gui;

import java.util.ArrayList;
import java.util.List;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;

import org.bukkit.Material;
import org.bukkit.OfflinePlayer;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.inventory.meta.SkullMeta;

/** Builds a menu icon: a coloured name and lore lines, set on the item's meta. */
public final class ItemBuilder {

    private final ItemStack item;
    private final ItemMeta meta;
    private final List<Component> lore = new ArrayList<>();

    private ItemBuilder(Material material) {
        this.item = new ItemStack(material);
        this.meta = item.getItemMeta();
    }

    public static ItemBuilder of(Material material) {
        return new ItemBuilder(material);
    }

    public ItemBuilder name(String name, NamedTextColor color) {
        meta.displayName(Component.text(name, color));
        return this;
    }

    /** Appends one lore line. */
    public ItemBuilder lore(String line, NamedTextColor color) {
        lore.add(Component.text(line, color));
        return this;
    }

    /** Shows the player's head; ignored for items that aren't heads. */
    public ItemBuilder skullOwner(OfflinePlayer owner) {
        if (meta instanceof SkullMeta skull) {
            skull.setOwningPlayer(owner);
        }
        return this;
    }

    public ItemStack build() {
        meta.lore(lore);
        item.setItemMeta(meta);
        return item;
    }
}
