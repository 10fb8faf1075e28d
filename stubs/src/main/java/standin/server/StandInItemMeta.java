/* Stand-in for the Paper server (the host), which can't be had here. */
package standin.server;

import java.util.List;

import net.kyori.adventure.text.Component;

import org.bukkit.inventory.meta.ItemMeta;

/** An item's name and lore. */
class StandInItemMeta implements ItemMeta {

    private Component displayName;
    private List<Component> lore;

    @Override
    public Component displayName() {
        return displayName;
    }

    @Override
    public void displayName(Component displayName) {
        this.displayName = displayName;
    }

    @Override
    public List<Component> lore() {
        return lore;
    }

    @Override
    public void lore(List<? extends Component> lore) {
        this.lore = lore == null || lore.isEmpty() ? null : List.copyOf(lore);
    }

    @Override
    public StandInItemMeta clone() {
        try {
            return (StandInItemMeta) super.clone();
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }
}
