package com.quanolix.lpgui.gui;

import java.util.List;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.inventory.ItemStack;

/**
 * Base for menus that show a paginated list of items along with a fixed navigation footer.
 *
 * <p>Opens at 54 slots: items occupy slots 0-43, and the bottom row is reserved as:
 * {@code 45} back, {@code 49} page indicator, {@code 53} close. Slot {@code 48} is the previous-page
 * arrow (shown only when there IS a previous page), and slot {@code 50} is the next-page arrow
 * (shown only when there's a next page) - so the navigation controls always point at a real page.
 *
 * <p>Subclasses implement {@link #renderItem}/{@link #onItemClick} and call {@link #refresh} with the
 * data set whenever it changes (use {@link #rerender()} after toggling something).
 */
public abstract class PagedMenu<T> extends AbstractMenu {

    /**
     * Items fill slots 0-43. Slot 44 is an extra control, and slots 45-53 form the footer row.
     */
    protected static final int PAGE_SIZE = 44;
    /** Reserved bottom-row controls. */
    protected static final int SLOT_EXTRA_5 = 44, SLOT_BACK = 45, SLOT_EXTRA_1 = 46,
            SLOT_EXTRA_2 = 47, SLOT_PREV = 48, SLOT_INFO = 49, SLOT_NEXT = 50, SLOT_EXTRA_3 = 51,
            SLOT_EXTRA_4 = 52, SLOT_CLOSE = 53;

    /**
     * Zero-based page index.
     */
    private int page = 0;
    private List<T> items = List.of();

    protected PagedMenu(Component title) {
        super(54, title);
    }

    /**
     * Replaces the data set and re-renders the page. If the new set is shorter than the current page
     * index, this clamps to the last valid page.
     */
    protected void refresh(List<T> items) {
        // The list is stored by reference, not copied.
        this.items = items;
        int maxPage = maxPage();
        // Clamps when the list shrinks. For example, on page 2 of a list cut to 40 items, the menu
        // moves back to page 0.
        if (page > maxPage) {
            page = maxPage;
        }
        render();
    }

    private int maxPage() {
        // Examples: 44 items give maxPage 0 (one page), 45 give 1, and an empty list gives 0 so
        // the footer reads "Page 1 / 1".
        return items.isEmpty() ? 0 : (items.size() - 1) / PAGE_SIZE;
    }

    private void render() {
        // Every item slot is cleared first, so a shorter last page shows no leftovers from the
        // previous page.
        for (int i = 0; i < PAGE_SIZE; i++) {
            clearSlot(i);
        }

        int start = page * PAGE_SIZE;
        for (int i = 0; i < PAGE_SIZE && start + i < items.size(); i++) {
            T item = items.get(start + i);
            // The handler captures the item itself, not its slot or index.
            setItem(i, renderItem(item), event -> onItemClick(item, event));
        }

        setItem(SLOT_BACK, ItemBuilder.of(Material.ARROW)
                .name("← Back", NamedTextColor.YELLOW)
                .build(), event -> onBack((Player) event.getWhoClicked()));
        setItem(SLOT_CLOSE, ItemBuilder.of(Material.BARRIER)
                .name("Close", NamedTextColor.RED)
                .build(), event -> event.getWhoClicked().closeInventory());

        int maxPage = maxPage();
        // An arrow that no longer applies is cleared, so it cannot keep an old handler that moves
        // past the valid pages.
        if (page > 0) {
            setItem(SLOT_PREV, ItemBuilder.of(Material.SPECTRAL_ARROW)
                    .name("← Previous Page", NamedTextColor.AQUA)
                    .build(), event -> { page--; render(); });
        } else {
            clearSlot(SLOT_PREV);
        }
        if (page < maxPage) {
            setItem(SLOT_NEXT, ItemBuilder.of(Material.SPECTRAL_ARROW)
                    .name("Next Page →", NamedTextColor.AQUA)
                    .build(), event -> { page++; render(); });
        } else {
            clearSlot(SLOT_NEXT);
        }
        setItem(SLOT_INFO, ItemBuilder.of(Material.PAPER)
                .name("Page " + (page + 1) + " / " + (maxPage + 1), NamedTextColor.GRAY)
                .lore(items.size() + " item" + (items.size() == 1 ? "" : "s") + " total",
                        NamedTextColor.DARK_GRAY)
                .build());

        // Runs last on every render, so subclass controls are re-added after each page change and
        // may overwrite footer slots.
        decorate();
    }

    /** Re-renders the current page without resetting the page index. Call after a toggle/edit. */
    protected void rerender() {
        render();
    }

    /** Renders a single list entry. Lore should explain what a click does. */
    protected abstract ItemStack renderItem(T item);

    /** Handles a click on a list entry. */
    protected abstract void onItemClick(T item, InventoryClickEvent event);

    /** Called by the back arrow at {@link #SLOT_BACK}. */
    protected abstract void onBack(Player player);

    /** Hook to add controls in the free bottom-row slots after the standard ones. */
    protected void decorate() {
    }
}
