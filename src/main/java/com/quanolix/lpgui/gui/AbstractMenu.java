package com.quanolix.lpgui.gui;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Consumer;

import net.kyori.adventure.text.Component;

import org.bukkit.Bukkit;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;

/** A menu over its own chest inventory, with a click handler per slot. */
public abstract class AbstractMenu implements Menu {

    private final Inventory inventory;
    private final Map<Integer, Consumer<InventoryClickEvent>> handlers = new HashMap<>();

    protected AbstractMenu(int size, Component title) {
        this.inventory = Bukkit.createInventory(this, size, title);
    }

    /** Places the item; a click on the slot runs the handler. */
    protected void setItem(int slot, ItemStack item, Consumer<InventoryClickEvent> handler) {
        inventory.setItem(slot, item);
        handlers.put(slot, handler);
    }

    /** Places an item that does nothing when clicked. */
    protected void setItem(int slot, ItemStack item) {
        inventory.setItem(slot, item);
        handlers.remove(slot);
    }

    protected void clearSlot(int slot) {
        inventory.setItem(slot, null);
        handlers.remove(slot);
    }

    @Override
    public Inventory getInventory() {
        return inventory;
    }

    @Override
    public void onClick(InventoryClickEvent event) {
        Consumer<InventoryClickEvent> handler = handlers.get(event.getSlot());
        if (handler != null) {
            handler.accept(event);
        }
    }
}
