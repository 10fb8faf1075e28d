/*
 * Lists all tracks as a paged menu, each showing its groups in order, and opens the editor for a
 * clicked track. open loads tracks asynchronously and builds the menu on the main thread. An extra
 * button asks for a name by chat, checks it, creates the track, logs it, and reopens the list
 * whether creation succeeded or not.
 */
package com.quanolix.lpgui.gui;

import com.quanolix.lpgui.LPGUIPlugin;
import com.quanolix.lpgui.lp.LuckPermsService;
import com.quanolix.lpgui.util.Text;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;
import net.luckperms.api.track.Track;

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.inventory.ItemStack;

/** Browse tracks; each track shows its group ladder and opens the track editor. */
public final class TracksMenu extends PagedMenu<Track> {

    private final LPGUIPlugin plugin;

    private TracksMenu(LPGUIPlugin plugin) {
        super(Component.text("Tracks", NamedTextColor.DARK_PURPLE));
        this.plugin = plugin;
    }

    public static void open(LPGUIPlugin plugin, Player player) {
        // The callback may run off the main thread, so handling is scheduled as a task; on failure
        // only a message is sent and no menu opens.
        plugin.luckPerms().listTracks()
                .whenComplete((tracks, error) -> plugin.getServer().getScheduler().runTask(plugin, () -> {
                    if (error != null) {
                        Text.send(player, Component.text(
                                "Failed to load tracks: " + LuckPermsService.describeError(error), NamedTextColor.RED));
                        return;
                    }
                    TracksMenu menu = new TracksMenu(plugin);
                    menu.refresh(tracks);
                    player.openInventory(menu.getInventory());
                }));
    }

    @Override
    protected ItemStack renderItem(Track track) {
        return ItemBuilder.of(Material.RAIL)
                .name(track.getName(), NamedTextColor.GOLD)
                .lore(track.getGroups().size() + " group" + (track.getGroups().size() == 1 ? "" : "s")
                        + ": " + String.join(" → ", track.getGroups()), NamedTextColor.GRAY)
                .lore("", NamedTextColor.GRAY)
                .lore("Click to edit", NamedTextColor.YELLOW)
                .build();
    }

    @Override
    protected void onItemClick(Track track, InventoryClickEvent event) {
        TrackEditMenu.open(plugin, (Player) event.getWhoClicked(), track);
    }

    @Override
    protected void onBack(Player player) {
        // Back builds a fresh main menu each time.
        new MainMenu(plugin).openFor(player);
    }

    @Override
    protected void decorate() {
        // The create button sits at SLOT_EXTRA_1, alongside the paging controls.
        setItem(SLOT_EXTRA_1, ItemBuilder.of(Material.EMERALD)
                .name("+ Create Track", NamedTextColor.GREEN)
                .lore("A track is a promotion ladder", NamedTextColor.GRAY)
                .lore("of groups, e.g. member → vip → mvp.", NamedTextColor.GRAY)
                .build(), event -> {
            Player player = (Player) event.getWhoClicked();
            // An empty initial value means the chat prompt shows no current-value line.
            plugin.textInput().request(player, "New Track Name", "", name -> createTrack(player, name));
        });
    }

    private void createTrack(Player player, String rawName) {
        // Null input becomes empty and surrounding whitespace is removed before the name is
        // checked.
        String name = rawName == null ? "" : rawName.trim();
        // Allows 1 to 36 ASCII letters, digits, underscores or hyphens; "vip-ladder" passes, while
        // "vip ladder" fails on the space.
        if (name.isEmpty() || !name.matches("[a-zA-Z0-9_-]{1,36}")) {
            Text.send(player, Component.text(
                    "Track names must be 1-36 characters: letters, numbers, _ or -.", NamedTextColor.RED));
            // Invalid names reopen the list so the player is not left without a menu.
            open(plugin, player);
            return;
        }
        plugin.luckPerms().createTrack(name).whenComplete((track, error) ->
                plugin.getServer().getScheduler().runTask(plugin, () -> {
                    if (error != null) {
                        Text.send(player, Component.text(
                                "Failed to create track: " + LuckPermsService.describeError(error), NamedTextColor.RED));
                    } else {
                        plugin.audit().logTrack(player, track, "Created track '" + track.getName() + "'");
                        Text.send(player, Component.text(
                                "Created track '" + track.getName() + "'.", NamedTextColor.GREEN));
                    }
                    // Reopening after either outcome loads the tracks again, so a newly created
                    // track appears.
                    open(plugin, player);
                }));
    }
}
