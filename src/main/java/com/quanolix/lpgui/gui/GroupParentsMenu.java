/*
 * Paged menu that lists every other group and toggles whether the edited group inherits from each
 * one. open fetches all groups asynchronously, then, on the main thread, drops the edited group
 * itself by case-insensitive name and hands the rest to the paged base class through refresh. Each
 * click changes the parent link, rerenders at once and starts an asynchronous save, which reports
 * to the player only when it fails.
 */
package com.quanolix.lpgui.gui;

import com.quanolix.lpgui.LPGUIPlugin;
import com.quanolix.lpgui.lp.LuckPermsService;
import com.quanolix.lpgui.util.PermissionTarget;
import com.quanolix.lpgui.util.Text;

import java.util.List;
import java.util.stream.Collectors;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;
import net.luckperms.api.model.group.Group;

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.inventory.ItemStack;

public final class GroupParentsMenu extends PagedMenu<Group> {

    private final LPGUIPlugin plugin;
    private final Group group;

    private GroupParentsMenu(LPGUIPlugin plugin, Group group) {
        super(Component.text("Group: " + group.getName() + " » Parents", NamedTextColor.DARK_PURPLE));
        this.plugin = plugin;
        this.group = group;
    }

    public static void open(LPGUIPlugin plugin, Player player, Group group) {
        plugin.luckPerms().listGroups().whenComplete((groups, error) ->
                plugin.getServer().getScheduler().runTask(plugin, () -> {
                    // On a load failure only a message is sent, and the player's current inventory
                    // stays open.
                    if (error != null) {
                        Text.send(player, Component.text("Failed to load groups: " + LuckPermsService.describeError(error), NamedTextColor.RED));
                        return;
                    }
                    // The group itself is excluded so that it cannot be offered as its own parent.
                    List<Group> candidates = groups.stream()
                            .filter(g -> !g.getName().equalsIgnoreCase(group.getName()))
                            .collect(Collectors.toList());
                    GroupParentsMenu menu = new GroupParentsMenu(plugin, group);
                    menu.refresh(candidates);
                    player.openInventory(menu.getInventory());
                }));
    }

    @Override
    protected ItemStack renderItem(Group candidate) {
        // isInGroup is asked each time an item is rendered, so after rerender the wool colour and
        // the "Inherits from it" line follow the current parent state.
        boolean isParent = plugin.luckPerms().isInGroup(group, candidate);
        return ItemBuilder.of(isParent ? Material.LIME_WOOL : Material.GRAY_WOOL)
                .name(candidate.getFriendlyName(), isParent ? NamedTextColor.GREEN : NamedTextColor.GRAY)
                .lore("Weight: " + candidate.getWeight().orElse(0), NamedTextColor.GRAY)
                .lore("Inherits from it: " + (isParent ? "YES" : "no"), isParent ? NamedTextColor.GREEN : NamedTextColor.GRAY)
                .lore("", NamedTextColor.GRAY)
                .lore("Click to toggle", NamedTextColor.YELLOW)
                .build();
    }

    @Override
    protected void onItemClick(Group candidate, InventoryClickEvent event) {
        Player player = (Player) event.getWhoClicked();
        boolean isParent = plugin.luckPerms().isInGroup(group, candidate);
        PermissionTarget target = new PermissionTarget.OfGroup(group);

        // A second click undoes the first: clicking a lime (parent) entry removes the link, and
        // clicking a gray one adds it.
        if (isParent) {
            plugin.luckPerms().removeFromGroup(group, candidate);
            plugin.audit().log(player, target, "Removed parent group '" + candidate.getName() + "'");
        } else {
            plugin.luckPerms().addToGroup(group, candidate);
            plugin.audit().log(player, target, "Added parent group '" + candidate.getName() + "'");
        }
        // The menu redraws before the save finishes, so the new state shows even if saving later
        // fails.
        rerender();

        // Unlike the other menus, nothing is reopened after saving, and only a failure message is
        // scheduled onto the main thread.
        plugin.luckPerms().saveGroup(group).whenComplete((v, error) -> {
            if (error != null) {
                plugin.getServer().getScheduler().runTask(plugin, () ->
                        Text.send(player, Component.text("Failed to save: " + LuckPermsService.describeError(error), NamedTextColor.RED)));
            }
        });
    }

    @Override
    protected void onBack(Player player) {
        // Back always leads to the edit menu of the group being edited.
        GroupEditMenu.open(plugin, player, group);
    }
}
