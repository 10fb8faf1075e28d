/*
 * Lists a permission target's custom meta as paper items and edits them: right-click deletes an
 * entry, left-click prompts for a new value, and the book button adds a key=value pair. Each
 * change is written to the target, recorded in the audit log, then persisted through the LuckPerms
 * service. After the save completes, on the server thread, the menu is rebuilt from the target's
 * current meta, so edits appear and the view returns to the first page. The back arrow runs a
 * callback supplied by the caller instead of naming a parent screen.
 */
package com.quanolix.lpgui.gui;

import com.quanolix.lpgui.LPGUIPlugin;
import com.quanolix.lpgui.lp.LuckPermsService;
import com.quanolix.lpgui.util.ContextParser;
import com.quanolix.lpgui.util.PermissionTarget;
import com.quanolix.lpgui.util.Text;

import java.util.ArrayList;
import java.util.Map;
import java.util.Optional;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.inventory.ItemStack;

/**
 * Paginated list of a target's custom meta entries - left-click a row to change its value,
 * right-click to remove it.
 */
public final class MetaListMenu extends PagedMenu<Map.Entry<String, String>> {

    private final LPGUIPlugin plugin;
    private final PermissionTarget target;
    /**
     * Supplied by the screen that opened this list and kept so every reopen passes the same way
     * back.
     */
    private final Runnable onBackToHub;

    private MetaListMenu(LPGUIPlugin plugin, PermissionTarget target, Runnable onBackToHub) {
        super(Component.text(target.displayLabel() + " » Custom Meta", NamedTextColor.AQUA));
        this.plugin = plugin;
        this.target = target;
        this.onBackToHub = onBackToHub;
    }

    public static void open(LPGUIPlugin plugin, Player player, PermissionTarget target,
                             Runnable onBackToHub) {
        MetaListMenu menu = new MetaListMenu(plugin, target, onBackToHub);
        // The entries are read once here; later edits show only because each save ends in a fresh
        // open.
        menu.refresh(new ArrayList<>(target.getMeta().entrySet()));
        player.openInventory(menu.getInventory());
    }

    private void reopen(Player player) {
        open(plugin, player, target, onBackToHub);
    }

    @Override
    protected ItemStack renderItem(Map.Entry<String, String> entry) {
        return ItemBuilder.of(Material.PAPER)
                .name(entry.getKey(), NamedTextColor.AQUA)
                .lore("Value: " + entry.getValue(), NamedTextColor.WHITE)
                .lore("", NamedTextColor.GRAY)
                .lore("Left-click to change the value", NamedTextColor.YELLOW)
                .lore("Right-click to remove", NamedTextColor.YELLOW)
                .build();
    }

    @Override
    protected void onItemClick(Map.Entry<String, String> entry, InventoryClickEvent event) {
        Player player = (Player) event.getWhoClicked();
        // Right-click removes the entry at once, with no confirmation.
        if (event.isRightClick()) {
            target.removeMeta(entry.getKey());
            plugin.audit().log(player, target, "Removed meta '" + entry.getKey() + "'");
            save(player);
        } else {
            // The prompt is prefilled with the current value; submitting blank text removes the
            // key instead of storing an empty value.
            plugin.textInput().request(player, "Value for '" + entry.getKey() + "'",
                    entry.getValue(), text -> {
                        if (text == null || text.isBlank()) {
                            target.removeMeta(entry.getKey());
                            plugin.audit().log(player, target,
                                    "Removed meta '" + entry.getKey() + "'");
                        } else {
                            target.setMeta(entry.getKey(), text);
                            plugin.audit().log(player, target,
                                    "Set meta '" + entry.getKey() + "' to '" + text + "'");
                        }
                        save(player);
                    });
        }
    }

    @Override
    protected void onBack(Player player) {
        onBackToHub.run();
    }

    @Override
    protected void decorate() {
        setItem(SLOT_EXTRA_1, ItemBuilder.of(Material.WRITABLE_BOOK)
                .name("+ Add Meta", NamedTextColor.GREEN)
                .lore("Type key=value, e.g.", NamedTextColor.GRAY)
                .lore("faction=Reds", NamedTextColor.GRAY)
                .build(), event -> {
            Player player = (Player) event.getWhoClicked();
            plugin.textInput().request(player, "Meta (key=value)", "", text -> addMeta(player, text));
        });
    }

    private void addMeta(Player player, String raw) {
        // An empty result means the text did not parse into a key and value, as in the button's
        // faction=Reds example; the player is told and the list reopens unchanged.
        Optional<Map.Entry<String, String>> parsed = ContextParser.parse(raw);
        if (parsed.isEmpty()) {
            Text.send(player, Component.text("Invalid format - expected key=value.", NamedTextColor.RED));
            reopen(player);
            return;
        }
        target.setMeta(parsed.get().getKey(), parsed.get().getValue());
        plugin.audit().log(player, target, "Set meta '" + parsed.get().getKey() + "' to '"
                + parsed.get().getValue() + "'");
        save(player);
    }

    /**
     * Whether or not the save failed, the list is reopened from the target's meta as it now
     * stands, and the runTask hop keeps chat and inventory calls on the server thread.
     */
    private void save(Player player) {
        plugin.luckPerms().save(target)
                .whenComplete((v, error) -> plugin.getServer().getScheduler().runTask(plugin, () -> {
                    if (error != null) {
                        Text.send(player, Component.text("Failed to save: "
                                + LuckPermsService.describeError(error), NamedTextColor.RED));
                    }
                    reopen(player);
                }));
    }
}
