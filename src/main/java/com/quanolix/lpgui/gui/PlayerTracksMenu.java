/*
 * Lists the server's tracks for one loaded user, showing each track's group ladder and the user's
 * position on it. Left-click promotes and right-click demotes. The track list is fetched
 * asynchronously and the menu is built on the main thread. Each move runs through
 * LuckPermsService, is reported and audited by message, then the menu is rerendered and the user
 * saved asynchronously, with only failures reported.
 */
package com.quanolix.lpgui.gui;

import com.quanolix.lpgui.LPGUIPlugin;
import com.quanolix.lpgui.lp.LuckPermsService;
import com.quanolix.lpgui.util.PermissionTarget;
import com.quanolix.lpgui.util.Text;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;
import net.luckperms.api.model.group.Group;
import net.luckperms.api.model.user.User;
import net.luckperms.api.track.DemotionResult;
import net.luckperms.api.track.PromotionResult;
import net.luckperms.api.track.Track;

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.inventory.ItemStack;

/**
 * Promotes or demotes a player along one of the server's {@link Track}s.
 */
public final class PlayerTracksMenu extends PagedMenu<Track> {

    private final LPGUIPlugin plugin;
    private final User user;

    private PlayerTracksMenu(LPGUIPlugin plugin, User user) {
        super(Component.text("Player: " + user.getUsername() + " \u00bb Tracks", NamedTextColor.DARK_PURPLE));
        this.plugin = plugin;
        this.user = user;
    }

    public static void open(LPGUIPlugin plugin, Player viewer, User user) {
        plugin.luckPerms().listTracks().whenComplete((tracks, error) ->
                plugin.getServer().getScheduler().runTask(plugin, () -> {
                    if (error != null) {
                        Text.send(viewer, Component.text("Failed to load tracks: "
                                + LuckPermsService.describeError(error), NamedTextColor.RED));
                        return;
                    }
                    PlayerTracksMenu menu = new PlayerTracksMenu(plugin, user);
                    menu.refresh(tracks);
                    viewer.openInventory(menu.getInventory());
                }));
    }

    /** The highest group on the track that the player belongs to, or null if none. */
    private String currentPosition(Track track) {
        // The loop keeps overwriting, so the last matching group in ladder order wins, and names
        // the group manager doesn't know are skipped. For example, on default → helper → mod, a
        // user in default and mod gets "mod".
        String position = null;
        for (String groupName : track.getGroups()) {
            Group group = plugin.luckPerms().api().getGroupManager().getGroup(groupName);
            if (group != null && plugin.luckPerms().isInGroup(user, group)) {
                position = groupName;
            }
        }
        return position;
    }

    @Override
    protected ItemStack renderItem(Track track) {
        String position = currentPosition(track);
        return ItemBuilder.of(Material.RAIL)
                .name(track.getName(), NamedTextColor.GOLD)
                .lore("Ladder: " + String.join(" \u2192 ", track.getGroups()), NamedTextColor.GRAY)
                .lore("Current position: " + (position == null ? "(not on this track)" : position),
                        position == null ? NamedTextColor.GRAY : NamedTextColor.GREEN)
                .lore("", NamedTextColor.GRAY)
                .lore("Left-click to promote", NamedTextColor.YELLOW)
                .lore("Right-click to demote", NamedTextColor.YELLOW)
                .build();
    }

    @Override
    protected void onItemClick(Track track, InventoryClickEvent event) {
        Player player = (Player) event.getWhoClicked();
        // Any right-click, including shift-right, demotes; every other click, including
        // shift-left, promotes.
        if (event.isRightClick()) {
            DemotionResult result = plugin.luckPerms().demote(track, user);
            message(player, track, "Demoted", result.wasSuccessful(), result.getGroupFrom().orElse(null),
                    result.getGroupTo().orElse(null), result.getStatus().name());
        } else {
            PromotionResult result = plugin.luckPerms().promote(track, user);
            message(player, track, "Promoted", result.wasSuccessful(), result.getGroupFrom().orElse(null),
                    result.getGroupTo().orElse(null), result.getStatus().name());
        }
        rerender();
        plugin.luckPerms().saveUser(user).whenComplete((v, error) -> {
            if (error != null) {
                plugin.getServer().getScheduler().runTask(plugin, () ->
                        Text.send(player, Component.text("Failed to save: "
                                + LuckPermsService.describeError(error), NamedTextColor.RED)));
            }
        });
    }

    private void message(Player player, Track track, String direction, boolean success,
                         String from, String to, String status) {
        // The text depends on the result. A missing "to" means "Removed from X", a missing "from"
        // means "Added to Y", and both present gives "Moved from X to Y". Only successes are
        // audited, and a failure shows the result's status constant name.
        if (success) {
            plugin.audit().log(player, new PermissionTarget.OfUser(user), direction + " on track '" + track.getName()
                    + "': " + (to == null ? "removed from " + from
                    : (from == null ? "added to" : "moved from " + from + " to") + " " + to));
            Text.send(player, Component.text((to == null ? "Removed from " + from
                    : (from == null ? "Added to" : "Moved from " + from + " to") + " " + to) + ".",
                    NamedTextColor.GREEN));
        } else {
            Text.send(player, Component.text("Couldn't move on that track (" + status + ").", NamedTextColor.YELLOW));
        }
    }

    @Override
    protected void onBack(Player player) {
        // Going back reopens the group menu, which refetches groups so a promotion or demotion
        // shows there.
        PlayerEditMenu.open(plugin, player, user);
    }
}
