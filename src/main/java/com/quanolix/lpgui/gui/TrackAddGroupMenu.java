/*
 * Offers a paged picker of the groups not yet on a given track and appends the clicked one. open
 * fetches all groups asynchronously, switches back to the server thread, drops groups the track
 * already contains, and builds the menu from what is left. A click changes the shared Track
 * object, saves it, and then on the main thread logs and reports the result before returning to
 * the track editor. Back returns to the editor without changing anything.
 */
package com.quanolix.lpgui.gui;

import com.quanolix.lpgui.LPGUIPlugin;
import com.quanolix.lpgui.lp.LuckPermsService;
import com.quanolix.lpgui.util.Text;

import java.util.List;
import java.util.stream.Collectors;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;
import net.luckperms.api.model.group.Group;
import net.luckperms.api.track.Track;

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.inventory.ItemStack;

/** Lists every group, except those already on the track, so one can be appended. */
public final class TrackAddGroupMenu extends PagedMenu<Group> {

    private final LPGUIPlugin plugin;
    private final Track track;

    private TrackAddGroupMenu(LPGUIPlugin plugin, Track track) {
        super(Component.text("Track: " + track.getName() + " » Add Group", NamedTextColor.DARK_PURPLE));
        this.plugin = plugin;
        this.track = track;
    }

    public static void open(LPGUIPlugin plugin, Player player, Track track) {
        plugin.luckPerms().listGroups()
                .whenComplete((groups, error) -> plugin.getServer().getScheduler().runTask(plugin, () -> {
                    if (error != null) {
                        Text.send(player, Component.text(
                                "Failed to load groups: " + LuckPermsService.describeError(error), NamedTextColor.RED));
                        return;
                    }
                    // Groups already on the track are left out, so if every group is on it the
                    // list is empty.
                    List<Group> candidates = groups.stream()
                            .filter(g -> !track.containsGroup(g)).collect(Collectors.toList());
                    TrackAddGroupMenu menu = new TrackAddGroupMenu(plugin, track);
                    menu.refresh(candidates);
                    player.openInventory(menu.getInventory());
                }));
    }

    @Override
    protected ItemStack renderItem(Group group) {
        return ItemBuilder.of(Material.LEATHER_HELMET)
                .name(group.getFriendlyName(), NamedTextColor.AQUA)
                .lore("Click to append to the track", NamedTextColor.YELLOW)
                .build();
    }

    @Override
    protected void onItemClick(Group group, InventoryClickEvent event) {
        Player player = (Player) event.getWhoClicked();
        // The group is appended to the in-memory Track before saving; the save result only decides
        // which message is shown.
        track.appendGroup(group);
        plugin.luckPerms().saveTrack(track).whenComplete((v, error) ->
                plugin.getServer().getScheduler().runTask(plugin, () -> {
                    if (error != null) {
                        Text.send(player, Component.text(
                                "Failed to save: " + LuckPermsService.describeError(error), NamedTextColor.RED));
                    } else {
                        plugin.audit().logTrack(player, track, "Added group '" + group.getName() + "'");
                        Text.send(player, Component.text(
                                "Added '" + group.getName() + "' to track '" + track.getName() + "'.",
                                NamedTextColor.GREEN));
                    }
                    // Runs on both success and failure, so the player always lands back in the
                    // editor, which reads the track's current group list again.
                    TrackEditMenu.open(plugin, player, track);
                }));
    }

    @Override
    protected void onBack(Player player) {
        TrackEditMenu.open(plugin, player, track);
    }
}
