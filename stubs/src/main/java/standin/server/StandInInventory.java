/* Stand-in for the Paper server (the host), which can't be had here. */
package standin.server;

import net.kyori.adventure.text.Component;

import org.bukkit.entity.HumanEntity;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;

/** A chest inventory with its holder and title. */
final class StandInInventory implements Inventory {

    private final InventoryHolder holder;
    private final Component title;
    private final ItemStack[] items;

    StandInInventory(InventoryHolder holder, int size, Component title) {
        this.holder = holder;
        this.title = title;
        this.items = new ItemStack[size];
    }

    @Override
    public int getSize() {
        return items.length;
    }

    @Override
    public ItemStack getItem(int index) {
        return items[index];
    }

    @Override
    public void setItem(int index, ItemStack item) {
        items[index] = item;
    }

    @Override
    public InventoryHolder getHolder() {
        return holder;
    }

    /** A player looking at an inventory. */
    record View(HumanEntity getPlayer, StandInInventory getTopInventory) implements InventoryView {
        @Override
        public Component title() {
            return getTopInventory.title;
        }
    }
}
