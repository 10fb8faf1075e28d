/*
 * Shows, read-only, how each permission of one plugin resolves for the target's holder under a
 * fixed context. Limit nodes instead show the highest numeric suffix among granted inherited
 * nodes. The query options are built once from the context in the constructor, and rendering,
 * limit lookup and click handling all reuse them, so the displayed state and the click agree on
 * scope. Non-limit items take the Tristate from cached permission data together with the node that
 * decided it. describeOrigin and onItemClick read that node's inheritance-origin metadata to label
 * the source and, for group origins, open the group's edit menu. Back reopens PreviewMenu with the
 * same target and context.
 */
package com.quanolix.lpgui.gui;

import com.quanolix.lpgui.LPGUIPlugin;
import com.quanolix.lpgui.perm.DiscoveredPermission;
import com.quanolix.lpgui.util.ContextParser;
import com.quanolix.lpgui.util.PermissionTarget;
import com.quanolix.lpgui.util.Text;

import java.util.List;
import java.util.Locale;
import java.util.Optional;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;
import net.luckperms.api.cacheddata.CachedPermissionData;
import net.luckperms.api.cacheddata.Result;
import net.luckperms.api.context.ImmutableContextSet;
import net.luckperms.api.model.PermissionHolder;
import net.luckperms.api.model.group.Group;
import net.luckperms.api.node.Node;
import net.luckperms.api.node.NodeType;
import net.luckperms.api.node.metadata.types.InheritanceOriginMetadata;
import net.luckperms.api.node.types.PermissionNode;
import net.luckperms.api.query.QueryOptions;
import net.luckperms.api.util.Tristate;

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.inventory.ItemStack;

/**
 * Read-only view of a plugin's permissions as they effectively resolve for
 * the target in the given context, including inherited values.
 *
 * <p>Each permission is shown as a {@link Tristate}: granted (green), denied
 * (red) or not set (gray), along with the holder it was inherited from.
 * Clicking a resolved permission that comes from a group opens that group's
 * edit menu.
 */
public final class PreviewPermissionListMenu extends PagedMenu<DiscoveredPermission> {

    private final LPGUIPlugin plugin;
    private final PermissionTarget target;
    private final String pluginName;
    private final ImmutableContextSet context;
    /**
     * Built once from context so every query in this menu uses identical options.
     */
    private final QueryOptions queryOptions;

    private PreviewPermissionListMenu(LPGUIPlugin plugin, PermissionTarget target, String pluginName,
            ImmutableContextSet context) {
        super(Component.text(target.displayLabel() + " » Preview » " + pluginName
                + (context.isEmpty() ? "" : " [" + ContextParser.format(context) + "]"), NamedTextColor.DARK_GREEN));
        this.plugin = plugin;
        this.target = target;
        this.pluginName = pluginName;
        this.context = context;
        this.queryOptions = QueryOptions.contextual(context);
    }

    public static void open(LPGUIPlugin plugin, Player player, PermissionTarget target, String pluginName,
            List<DiscoveredPermission> perms, ImmutableContextSet context) {
        // The caller's permission list is handed to refresh as given; this menu does no discovery
        // of its own.
        PreviewPermissionListMenu menu = new PreviewPermissionListMenu(plugin, target, pluginName, context);
        menu.refresh(perms);
        player.openInventory(menu.getInventory());
    }

    @Override
    protected ItemStack renderItem(DiscoveredPermission perm) {
        // Limit permissions skip the Tristate query entirely and show a number, or "(not set)"
        // when no granted numeric node exists.
        if (plugin.config().isLimitPermission(perm.node())) {
            Optional<Integer> value = effectiveLimitValue(perm.node());
            return ItemBuilder.of(Material.SPYGLASS)
                    .name(perm.node(), NamedTextColor.YELLOW)
                    .lore("Type: numeric limit", NamedTextColor.DARK_GRAY)
                    .lore("Effective value: " + value.map(String::valueOf).orElse("(not set)"),
                            value.isPresent() ? NamedTextColor.GREEN : NamedTextColor.GRAY)
                    .build();
        }
        CachedPermissionData cached = target.holder().getCachedData().getPermissionData(queryOptions);
        // The Result carries both the resolved Tristate and the node that produced it. The node
        // can be null, which describeOrigin and onItemClick both check for.
        Result<Tristate, Node> result = cached.queryPermission(perm.node());
        Tristate state = result.result();
        // All three switches cover every Tristate value, so each state gets a matching material,
        // color and label.
        Material mat = switch (state) {
            case TRUE -> Material.LIME_DYE;
            case FALSE -> Material.RED_DYE;
            case UNDEFINED -> Material.GRAY_DYE;
        };
        NamedTextColor color = switch (state) {
            case TRUE -> NamedTextColor.GREEN;
            case FALSE -> NamedTextColor.RED;
            case UNDEFINED -> NamedTextColor.GRAY;
        };
        String status = switch (state) {
            case TRUE -> "GRANTED";
            case FALSE -> "DENIED";
            case UNDEFINED -> "not set";
        };
        ItemBuilder builder = ItemBuilder.of(mat)
                .name(perm.node(), color)
                .lore("Effective: " + status, color);
        // A source line appears only when the deciding node carries inheritance-origin metadata.
        describeOrigin(result.node()).ifPresent(origin -> builder.lore("Source: " + origin, NamedTextColor.GOLD));
        if (!perm.description().isEmpty()) {
            builder.lore(perm.description(), NamedTextColor.DARK_GRAY);
        }
        // The click hint is shown only for resolved states, matching onItemClick, which returns
        // immediately for UNDEFINED.
        if (state != Tristate.UNDEFINED) {
            builder.lore("", NamedTextColor.GRAY)
                    .lore("Click to jump to the source", NamedTextColor.YELLOW);
        }
        return builder.build();
    }

    /**
     * The effective limit is the highest numeric suffix among all granted
     * nodes under {@code base.}, checked against the resolved inherited node
     * set, so a limit granted via a group membership is visible here too.
     */
    private Optional<Integer> effectiveLimitValue(String base) {
        // Both the prefix and each node key are lower-cased, so matching ignores case. Example:
        // base "homes.limit" with granted nodes homes.limit.3 and homes.limit.10 gives 10. A
        // negated homes.limit.20 is skipped by the value check below.
        String prefix = base.toLowerCase(Locale.ROOT) + ".";
        // MIN_VALUE marks "nothing found". No real match can equal it, because a digits-only
        // suffix always parses to zero or more.
        int max = Integer.MIN_VALUE;
        for (Node node : target.holder().resolveDistinctInheritedNodes(queryOptions)) {
            // Non-permission nodes, such as inheritance entries, and nodes set to false are
            // skipped, so only positive grants set the limit.
            if (node.getType() != NodeType.PERMISSION || !node.getValue()) {
                continue;
            }
            PermissionNode permNode = (PermissionNode) node;
            String key = permNode.getPermission().toLowerCase(Locale.ROOT);
            if (!key.startsWith(prefix)) {
                continue;
            }
            String suffix = key.substring(prefix.length());
            // Only a purely numeric suffix counts. "homes.limit.5.extra" and "homes.limit.abc" are
            // ignored. A suffix past the int range counts as the largest int.
            if (suffix.matches("\\d+")) {
                try {
                    max = Math.max(max, Integer.parseInt(suffix));
                } catch (NumberFormatException tooLarge) {
                    max = Integer.MAX_VALUE;
                }
            }
        }
        // With no qualifying node the sentinel remains, giving empty and the "(not set)" label.
        return max == Integer.MIN_VALUE ? Optional.empty() : Optional.of(max);
    }

    private Optional<String> describeOrigin(Node node) {
        if (node == null) {
            return Optional.empty();
        }
        // Nodes without origin metadata produce no source line. A user origin is labelled a direct
        // grant, and any other origin shows its name; for example, a node inherited from group
        // "vip" reads "group 'vip'".
        return node.getMetadata(InheritanceOriginMetadata.KEY).map(meta -> {
            PermissionHolder.Identifier origin = meta.getOrigin();
            return origin.getType().equals(PermissionHolder.Identifier.USER_TYPE)
                    ? "direct grant"
                    : "group '" + origin.getName() + "'";
        });
    }

    @Override
    protected void onItemClick(DiscoveredPermission perm, InventoryClickEvent event) {
        if (plugin.config().isLimitPermission(perm.node())) {
            return; // nothing to jump to - limit values aren't source-linked here
        }
        Player player = (Player) event.getWhoClicked();
        CachedPermissionData cached = target.holder().getCachedData().getPermissionData(queryOptions);
        Result<Tristate, Node> result = cached.queryPermission(perm.node());
        // Unresolved permissions and results without a deciding node have no source to jump to, so
        // the click is ignored.
        if (result.result() == Tristate.UNDEFINED || result.node() == null) {
            return;
        }
        Optional<InheritanceOriginMetadata> metaOpt = result.node().getMetadata(InheritanceOriginMetadata.KEY);
        if (metaOpt.isEmpty()) {
            return;
        }
        PermissionHolder.Identifier origin = metaOpt.get().getOrigin();
        // Any non-group origin gets a chat note instead of navigation, because only groups have an
        // edit menu to open.
        if (!origin.getType().equals(PermissionHolder.Identifier.GROUP_TYPE)) {
            Text.send(player, Component.text("'" + perm.node() + "' is granted directly on " + target.displayLabel() + ".", NamedTextColor.GRAY));
            return;
        }
        // The lookup uses the origin's name against the group manager's currently loaded groups; a
        // null result is reported to the player instead of opening a menu.
        Group group = plugin.luckPerms().api().getGroupManager().getGroup(origin.getName());
        if (group == null) {
            Text.send(player, Component.text("Source group '" + origin.getName() + "' isn't loaded.", NamedTextColor.RED));
            return;
        }
        GroupEditMenu.open(plugin, player, group);
    }

    @Override
    protected void onBack(Player player) {
        // Returning passes the same context so the preview overview stays in the scope the player
        // chose.
        PreviewMenu.open(plugin, player, target, context);
    }
}
