/*
 * Builds a paged inventory with one player head per stored player record. Each head is colored by
 * whether that player is connected right now and labelled with a coarse last-seen age. open reads
 * the records on an async task, then schedules a main-thread task that builds the menu, fills it
 * through refresh and shows it to the viewer. Clicking a head passes the record's UUID and name to
 * PlayerEditMenu, and the back action returns to MainMenu.
 */
package com.quanolix.lpgui.gui;

import com.quanolix.lpgui.LPGUIPlugin;
import com.quanolix.lpgui.data.PlayerRecord;

import java.time.Duration;
import java.time.Instant;
import java.util.List;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.inventory.ItemStack;

/**
 * Lists every player record held by the plugin's player registry.
 *
 * <p>Records are loaded once per open, off the main thread, and the menu is
 * then built and shown back on the main thread.
 */
public final class PlayersMenu extends PagedMenu<PlayerRecord> {

    private final LPGUIPlugin plugin;

    private PlayersMenu(LPGUIPlugin plugin) {
        super(Component.text("Players", NamedTextColor.DARK_PURPLE));
        this.plugin = plugin;
    }

    public static void open(LPGUIPlugin plugin, Player viewer) {
        // The registry read runs on an async scheduler thread. The nested runTask moves menu
        // construction and openInventory back onto the main server thread, where Bukkit expects
        // inventory and player calls to happen.
        plugin.getServer().getScheduler().runTaskAsynchronously(plugin, () -> {
            List<PlayerRecord> records = plugin.playerRegistry().getAll();
            plugin.getServer().getScheduler().runTask(plugin, () -> {
                PlayersMenu menu = new PlayersMenu(plugin);
                menu.refresh(records);
                viewer.openInventory(menu.getInventory());
            });
        });
    }

    @Override
    protected ItemStack renderItem(PlayerRecord record) {
        // The offline-player handle only supplies the skull owner. Online status comes separately
        // from getPlayer, which finds only players who are currently connected.
        OfflinePlayer skullOwner = Bukkit.getOfflinePlayer(record.uuid());
        boolean online = Bukkit.getPlayer(record.uuid()) != null;
        return ItemBuilder.of(Material.PLAYER_HEAD)
                .skullOwner(skullOwner)
                .name(record.name(), online ? NamedTextColor.GREEN : NamedTextColor.GRAY)
                .lore(online ? "● Online" : "○ Offline", online ? NamedTextColor.GREEN : NamedTextColor.DARK_GRAY)
                .lore("Last seen: " + relative(record.lastSeenEpochMillis()), NamedTextColor.GRAY)
                .lore("", NamedTextColor.GRAY)
                .lore("Click to edit", NamedTextColor.YELLOW)
                .build();
    }

    private String relative(long epochMillis) {
        // Each threshold uses truncated whole units, so a 90-minute gap gives toMinutes 90 and
        // toHours 1, producing "1h ago". A last-seen time in the future gives a negative duration
        // whose toMinutes is below 1, so it also reads "just now".
        Duration d = Duration.between(Instant.ofEpochMilli(epochMillis), Instant.now());
        if (d.toMinutes() < 1) return "just now";
        if (d.toHours() < 1) return d.toMinutes() + "m ago";
        if (d.toDays() < 1) return d.toHours() + "h ago";
        return d.toDays() + "d ago";
    }

    @Override
    protected void onItemClick(PlayerRecord record, InventoryClickEvent event) {
        // getWhoClicked returns a HumanEntity, and the cast relies on the clicker being a Player.
        PlayerEditMenu.openByUuid(plugin, (Player) event.getWhoClicked(), record.uuid(), record.name());
    }

    @Override
    protected void onBack(Player player) {
        new MainMenu(plugin).openFor(player);
    }
}
