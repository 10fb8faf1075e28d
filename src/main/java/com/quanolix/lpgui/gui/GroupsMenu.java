/*
 * Shows the groups returned by listGroups as a paged list of helmets, opening the group editor on
 * click and offering a button that creates a new group from typed text. Loading and creation run
 * as CompletableFuture chains whose callbacks are moved back onto the server thread with the
 * Bukkit scheduler before any chat message or inventory is touched. Each open builds a fresh menu,
 * so after a group is created, or a bad name is rejected, the list is reloaded and shown from its
 * first page.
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
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.inventory.ItemStack;

/** Paginated list of LuckPerms groups. */
public final class GroupsMenu extends PagedMenu<Group> {

    private final LPGUIPlugin plugin;

    private GroupsMenu(LPGUIPlugin plugin) {
        super(Component.text("Groups", NamedTextColor.DARK_PURPLE));
        this.plugin = plugin;
    }

    public static void open(LPGUIPlugin plugin, Player player) {
        // The value from ensureDefaultGroup is ignored; it only makes listGroups run after it
        // finishes, and a failure in either stage arrives as error below.
        plugin.luckPerms().ensureDefaultGroup()
                .thenCompose(g -> plugin.luckPerms().listGroups())
                .whenComplete((groups, error) -> plugin.getServer().getScheduler().runTask(plugin, () -> {
                    // On failure no menu opens; the player only gets the red message.
                    if (error != null) {
                        Text.send(player, Component.text("Failed to load groups: "
                                + LuckPermsService.describeError(error), NamedTextColor.RED));
                        return;
                    }
                    GroupsMenu menu = new GroupsMenu(plugin);
                    menu.refresh(groups);
                    player.openInventory(menu.getInventory());
                }));
    }

    @Override
    protected ItemStack renderItem(Group group) {
        // Matched ignoring case, so a group named "Default" still gets the gold helmet and star
        // prefix; a group with no weight shows Weight: 0.
        boolean isDefault = group.getName().equalsIgnoreCase(LuckPermsService.DEFAULT_GROUP_NAME);
        return ItemBuilder.of(isDefault ? Material.GOLDEN_HELMET : Material.LEATHER_HELMET)
                .name((isDefault ? "★ " : "") + group.getFriendlyName(),
                        isDefault ? NamedTextColor.GOLD : NamedTextColor.AQUA)
                .lore("Weight: " + group.getWeight().orElse(0), NamedTextColor.GRAY)
                .lore("", NamedTextColor.GRAY)
                .lore("Click to edit", NamedTextColor.YELLOW)
                .build();
    }

    @Override
    protected void onItemClick(Group group, InventoryClickEvent event) {
        GroupEditMenu.open(plugin, (Player) event.getWhoClicked(), group);
    }

    @Override
    protected void onBack(Player player) {
        // Back builds a new main menu rather than returning to an earlier instance.
        new MainMenu(plugin).openFor(player);
    }

    @Override
    protected void decorate() {
        setItem(SLOT_EXTRA_1, ItemBuilder.of(Material.EMERALD)
                .name("+ Create Group", NamedTextColor.GREEN)
                .lore("Click to name and create a", NamedTextColor.GRAY)
                .lore("new LuckPerms group.", NamedTextColor.GRAY)
                .build(), event -> {
            Player player = (Player) event.getWhoClicked();
            // The prompt starts empty, and the callback gets the raw typed text, which createGroup
            // trims and checks.
            plugin.textInput().request(player, "New Group Name", "",
                    name -> createGroup(player, name));
        });
    }

    private void createGroup(Player player, String rawName) {
        String name = rawName == null ? "" : rawName.trim();
        // Example: " vip-2 " trims to "vip-2" and passes; "my group" fails on the space, and a
        // 37-character name fails the length bound.
        if (name.isEmpty() || !name.matches("[a-zA-Z0-9_-]{1,36}")) {
            Text.send(player, Component.text(
                    "Group names must be 1-36 characters: letters, numbers, _ or -.",
                    NamedTextColor.RED));
            open(plugin, player);
            return;
        }
        plugin.luckPerms().createGroup(name)
                .whenComplete((group, error) -> plugin.getServer().getScheduler().runTask(plugin, () -> {
                    if (error != null) {
                        Text.send(player, Component.text("Failed to create group: "
                                + LuckPermsService.describeError(error), NamedTextColor.RED));
                    } else {
                        plugin.audit().log(player, new PermissionTarget.OfGroup(group),
                                "Created group '" + group.getName() + "'");
                        Text.send(player, Component.text(
                                "Created group '" + group.getName() + "'.", NamedTextColor.GREEN));
                    }
                    // Runs after success and failure alike, so the reloaded list shows the new
                    // group when creation worked.
                    open(plugin, player);
                }));
    }
}
