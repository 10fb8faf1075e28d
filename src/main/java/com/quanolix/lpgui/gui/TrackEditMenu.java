/*
 * Shows one track's groups in order as a 54-slot menu, with one icon per group in the top 45 slots
 * and back, add, info and delete controls in the bottom row. A click on a group removes it or
 * moves it one place, then redraws at once from the same Track object and saves asynchronously;
 * only save failures are reported. Deleting asks for the track's name through the text-input
 * service and deletes only on a case-insensitive match.
 */
package com.quanolix.lpgui.gui;

import com.quanolix.lpgui.LPGUIPlugin;
import com.quanolix.lpgui.lp.LuckPermsService;
import com.quanolix.lpgui.util.Text;

import java.util.List;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;
import net.luckperms.api.model.group.Group;
import net.luckperms.api.track.Track;

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.inventory.ItemStack;

/**
 * One track, showing its group ladder in order. Shift-click removes a group, left/right click
 * nudges it earlier/later.
 */
public final class TrackEditMenu extends AbstractMenu {

    /**
     * Bottom-row slots 45 to 53 lie past the 45 group slots, so they never collide with group
     * icons.
     */
    private static final int SLOT_BACK = 45;
    private static final int SLOT_ADD = 46;
    private static final int SLOT_INFO = 49;
    private static final int SLOT_DELETE = 53;

    private final LPGUIPlugin plugin;
    private final Track track;

    private TrackEditMenu(LPGUIPlugin plugin, Track track) {
        super(54, Component.text("Track: " + track.getName(), NamedTextColor.DARK_PURPLE));
        this.plugin = plugin;
        this.track = track;
        render();
    }

    public static void open(LPGUIPlugin plugin, Player player, Track track) {
        player.openInventory(new TrackEditMenu(plugin, track).getInventory());
    }

    private void render() {
        List<String> names = track.getGroups();
        // Every group slot is cleared first, so a shorter list after a removal leaves no stale
        // icons behind.
        for (int slot = 0; slot < 45; slot++) clearSlot(slot);

        // At most 45 groups are shown; any later groups in a longer track get no icon.
        for (int i = 0; i < names.size() && i < 45; i++) {
            String name = names.get(i);
            // The index is captured per icon so the click handler knows the group's position at
            // render time; for example, the third group gets index 2.
            final int index = i;
            ItemStack icon = ItemBuilder.of(Material.LIME_DYE)
                    .name((i + 1) + ". " + name, NamedTextColor.AQUA)
                    .lore("Left-click: move earlier", NamedTextColor.YELLOW)
                    .lore("Right-click: move later", NamedTextColor.YELLOW)
                    .lore("Shift-click: remove from track", NamedTextColor.YELLOW)
                    .build();
            // The slot number equals the group's position, so slot i shows the (i+1)-th group.
            setItem(i, icon, event -> handleClick(name, index, event));
        }

        setItem(SLOT_BACK, ItemBuilder.of(Material.ARROW)
                .name("← Back", NamedTextColor.YELLOW).build(),
                event -> TracksMenu.open(plugin, (Player) event.getWhoClicked()));

        setItem(SLOT_ADD, ItemBuilder.of(Material.EMERALD)
                .name("+ Add Group", NamedTextColor.GREEN)
                .lore("Appends a group to the end", NamedTextColor.GRAY)
                .lore("of this track.", NamedTextColor.GRAY)
                .build(), event -> TrackAddGroupMenu.open(plugin, (Player) event.getWhoClicked(), track));

        setItem(SLOT_INFO, ItemBuilder.of(Material.PAPER)
                .name(names.size() + " group" + (names.size() == 1 ? "" : "s") + " on this track",
                        NamedTextColor.GRAY).build());

        setItem(SLOT_DELETE, ItemBuilder.of(Material.BARRIER)
                .name("Delete Track", NamedTextColor.RED)
                .lore("Type the track's name to", NamedTextColor.GRAY)
                .lore("confirm - this cannot be undone.", NamedTextColor.GRAY)
                .build(), event -> {
            Player player = (Player) event.getWhoClicked();
            // The typed answer goes to confirmDelete; an empty initial value means the prompt
            // shows no current value.
            plugin.textInput().request(player, "Type '" + track.getName() + "' to delete", "",
                    name -> confirmDelete(player, name));
        });
    }

    private void handleClick(String groupName, int index, InventoryClickEvent event) {
        Player player = (Player) event.getWhoClicked();
        // The list is read again so the bounds checks use its current length rather than the
        // length at render time.
        List<String> names = track.getGroups();
        if (event.isShiftClick()) {
            track.removeGroup(groupName);
            plugin.audit().logTrack(player, track, "Removed group '" + groupName + "'");
            save(player);
            return;
        }
        if (event.isRightClick()) {
            // Right-click on the last group does nothing: with 3 groups, index 2 >= 2 returns
            // early, and nothing is logged or saved.
            if (index >= names.size() - 1) return;
            moveGroup(groupName, index + 1);
        } else {
            // Any click that is neither shift nor right counts as left, and on the first group it
            // is likewise a no-op.
            if (index <= 0) return;
            moveGroup(groupName, index - 1);
        }
        plugin.audit().logTrack(player, track, "Reordered group '" + groupName + "'");
        save(player);
    }

    /** Removes the group and re-inserts it at the target position. */
    private void moveGroup(String groupName, int newIndex) {
        track.removeGroup(groupName);
        // Re-insertion needs the Group object, so look it up via the manager.
        Group group = plugin.luckPerms().api().getGroupManager().getGroup(groupName);
        // When the lookup yields null, no re-insert happens, so the group stays off the track.
        if (group != null) {
            // Example: moving index 1 later removes it, which shrinks the list, then inserts it at
            // 2, right after its former next neighbour.
            track.insertGroup(group, newIndex);
        }
    }

    private void save(Player player) {
        // The menu is redrawn before the save completes, so it shows the in-memory change
        // immediately.
        render();
        plugin.luckPerms().saveTrack(track).whenComplete((v, error) -> {
            if (error != null) {
                // Only failures produce a message, and it is scheduled onto the main thread
                // because the callback may run elsewhere.
                plugin.getServer().getScheduler().runTask(plugin, () ->
                        Text.send(player, Component.text(
                                "Failed to save: " + LuckPermsService.describeError(error), NamedTextColor.RED)));
            }
        });
    }

    private void confirmDelete(Player player, String typed) {
        // A null answer or any other text reopens the editor; case is ignored, so "VIP" confirms a
        // track named "vip".
        if (typed == null || !typed.equalsIgnoreCase(track.getName())) {
            Text.send(player, Component.text("Name didn't match - track not deleted.", NamedTextColor.YELLOW));
            open(plugin, player, track);
            return;
        }
        plugin.luckPerms().deleteTrack(track).whenComplete((v, error) ->
                plugin.getServer().getScheduler().runTask(plugin, () -> {
                    if (error != null) {
                        Text.send(player, Component.text(
                                "Failed to delete: " + LuckPermsService.describeError(error), NamedTextColor.RED));
                        open(plugin, player, track);
                    } else {
                        plugin.audit().logTrack(player, track, "Deleted track '" + track.getName() + "'");
                        Text.send(player, Component.text(
                                "Deleted track '" + track.getName() + "'.", NamedTextColor.GREEN));
                        // On success the player goes to the track list, since this track no longer
                        // exists.
                        TracksMenu.open(plugin, player);
                    }
                }));
    }
}
