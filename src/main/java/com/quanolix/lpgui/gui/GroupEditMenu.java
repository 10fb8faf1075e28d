/*
 * Main menu for editing one LuckPerms group. It offers buttons that lead to the group's
 * permissions, parent groups, chat meta and an effective-permission preview, along with an
 * editable weight, a delete button guarded by typing the group's name and a way back to the groups
 * list. Weight changes and deletion take text through plugin.textInput(), validate it, and call
 * the LuckPerms service asynchronously. The result is then handled on the server's main thread,
 * which reports errors and either reopens a fresh edit menu or, after a deletion, returns to the
 * groups list.
 */
package com.quanolix.lpgui.gui;

import com.quanolix.lpgui.LPGUIPlugin;
import com.quanolix.lpgui.lp.LuckPermsService;
import com.quanolix.lpgui.util.PermissionTarget;
import com.quanolix.lpgui.util.Text;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;
import net.luckperms.api.model.group.Group;

import org.bukkit.Material;
import org.bukkit.entity.Player;

public final class GroupEditMenu extends AbstractMenu {

    private final LPGUIPlugin plugin;
    private final Group group;

    private GroupEditMenu(LPGUIPlugin plugin, Group group) {
        super(27, Component.text("Group: " + group.getName(), NamedTextColor.DARK_PURPLE));
        this.plugin = plugin;
        this.group = group;

        // Every slot gets a filler pane first, so any slot without a button, including 16 for the
        // default group, shows gray glass.
        for (int i = 0; i < 27; i++) {
            setItem(i, ItemBuilder.of(Material.GRAY_STAINED_GLASS_PANE).name("", NamedTextColor.GRAY).build());
        }

        setItem(10, ItemBuilder.of(Material.CHEST)
                .name("Permissions", NamedTextColor.AQUA)
                .lore("Browse plugins and grant or", NamedTextColor.GRAY)
                .lore("deny individual permissions.", NamedTextColor.GRAY)
                .build(),
                event -> PluginListMenu.open(plugin, (Player) event.getWhoClicked(), new PermissionTarget.OfGroup(group)));

        setItem(11, ItemBuilder.of(Material.LEAD)
                .name("Parent Groups", NamedTextColor.GOLD)
                .lore("Choose which other groups", NamedTextColor.GRAY)
                .lore("this group inherits from.", NamedTextColor.GRAY)
                .build(),
                event -> GroupParentsMenu.open(plugin, (Player) event.getWhoClicked(), group));

        setItem(12, ItemBuilder.of(Material.NAME_TAG)
                .name("Chat Meta", NamedTextColor.LIGHT_PURPLE)
                .lore("Set this group's prefix, suffix", NamedTextColor.GRAY)
                .lore("and other chat meta values.", NamedTextColor.GRAY)
                .build(),
                event -> ChatMetaMenu.open(plugin, (Player) event.getWhoClicked(), new PermissionTarget.OfGroup(group),
                        () -> open(plugin, (Player) event.getWhoClicked(), group)));

        setItem(13, ItemBuilder.of(Material.SPYGLASS)
                .name("Preview", NamedTextColor.DARK_GREEN)
                .lore("See the fully-resolved effective", NamedTextColor.GRAY)
                .lore("permissions a player who is ONLY", NamedTextColor.GRAY)
                .lore("in this group would end up with,", NamedTextColor.GRAY)
                .lore("including everything inherited", NamedTextColor.GRAY)
                .lore("from parent groups.", NamedTextColor.GRAY)
                .build(),
                event -> PreviewMenu.open(plugin, (Player) event.getWhoClicked(), new PermissionTarget.OfGroup(group)));

        // A group with no weight is shown, and offered for editing, as 0.
        setItem(14, ItemBuilder.of(Material.ANVIL)
                .name("Weight: " + group.getWeight().orElse(0), NamedTextColor.YELLOW)
                .lore("Higher weight groups take", NamedTextColor.GRAY)
                .lore("priority for inherited chat", NamedTextColor.GRAY)
                .lore("meta and are considered", NamedTextColor.GRAY)
                .lore("\"higher rank\" by other plugins.", NamedTextColor.GRAY)
                .lore("", NamedTextColor.GRAY)
                .lore("Click to change", NamedTextColor.YELLOW)
                .build(),
                event -> {
                    Player player = (Player) event.getWhoClicked();
                    plugin.textInput().request(player, "Group weight", String.valueOf(group.getWeight().orElse(0)),
                            text -> setWeight(player, text));
                });

        // The default group gets no delete button, and its name is compared without regard to
        // case.
        boolean isDefault = group.getName().equalsIgnoreCase(LuckPermsService.DEFAULT_GROUP_NAME);
        if (!isDefault) {
            setItem(16, ItemBuilder.of(Material.BARRIER)
                    .name("Delete Group", NamedTextColor.RED)
                    .lore("Type the group's name to", NamedTextColor.GRAY)
                    .lore("confirm - this cannot be undone.", NamedTextColor.GRAY)
                    .build(),
                    event -> {
                        Player player = (Player) event.getWhoClicked();
                        plugin.textInput().request(player, "Type '" + group.getName() + "' to delete", "",
                                text -> confirmDelete(player, text));
                    });
        }

        setItem(22, ItemBuilder.of(Material.ARROW).name("← Back", NamedTextColor.YELLOW).build(),
                event -> GroupsMenu.open(plugin, (Player) event.getWhoClicked()));
    }

    public static void open(LPGUIPlugin plugin, Player player, Group group) {
        player.openInventory(new GroupEditMenu(plugin, group).getInventory());
    }

    private void setWeight(Player player, String raw) {
        String trimmed = raw == null ? "" : raw.trim();
        // Accepts 1 to 9 digits only. This rules out signs, decimals and negative numbers, and it
        // keeps the value at most 999,999,999, below Integer.MAX_VALUE, so parseInt cannot
        // overflow. For example, " 25 " trims to "25" and is accepted, while "-5" and "1e3" are
        // rejected.
        if (!trimmed.matches("\\d{1,9}")) {
            Text.send(player, Component.text("Weight must be a whole number.", NamedTextColor.RED));
            // On invalid input the menu reopens without any change, so the player is not left with
            // the inventory closed.
            open(plugin, player, group);
            return;
        }
        plugin.luckPerms().setWeight(group, Integer.parseInt(trimmed));
        // The weight change is audited before the save completes, whether or not the save later
        // fails.
        plugin.audit().log(player, new PermissionTarget.OfGroup(group), "Set weight to " + trimmed);
        plugin.luckPerms().saveGroup(group).whenComplete((v, error) ->
                plugin.getServer().getScheduler().runTask(plugin, () -> {
                    if (error != null) {
                        Text.send(player, Component.text("Failed to save: " + LuckPermsService.describeError(error), NamedTextColor.RED));
                    }
                    open(plugin, player, group);
                }));
    }

    private void confirmDelete(Player player, String typed) {
        // The confirmation must equal the group name, ignoring case. A null or mismatching entry
        // leaves the group in place and reopens this menu.
        if (typed == null || !typed.equalsIgnoreCase(group.getName())) {
            Text.send(player, Component.text("Name didn't match - group not deleted.", NamedTextColor.YELLOW));
            open(plugin, player, group);
            return;
        }
        plugin.luckPerms().deleteGroup(group).whenComplete((v, error) ->
                plugin.getServer().getScheduler().runTask(plugin, () -> {
                    if (error != null) {
                        Text.send(player, Component.text("Failed to delete: " + LuckPermsService.describeError(error), NamedTextColor.RED));
                        open(plugin, player, group);
                    } else {
                        // Unlike the weight change, a deletion is audited only after the delete
                        // call completes without error.
                        plugin.audit().log(player, new PermissionTarget.OfGroup(group), "Deleted group '" + group.getName() + "'");
                        Text.send(player, Component.text("Deleted group '" + group.getName() + "'.", NamedTextColor.GREEN));
                        // After a deletion the player goes back to the groups list, since this
                        // menu's group no longer exists.
                        GroupsMenu.open(plugin, player);
                    }
                }));
    }
}
