/*
 * Shows a 27-slot inventory for one permission target in which clicking the prefix or suffix sign
 * asks for text, a book opens the custom-meta list and an arrow runs the caller's back action.
 * Text entered through plugin.textInput() is applied to the target, with a blank entry clearing
 * the value, and is written to the audit log. The target is then saved through the LuckPerms
 * service. When the save completes, the work moves back to the server's main thread, which reports
 * any error and opens a freshly built copy of this menu so that the displayed values are current
 * again.
 */
package com.quanolix.lpgui.gui;

import com.quanolix.lpgui.LPGUIPlugin;
import com.quanolix.lpgui.lp.LuckPermsService;
import com.quanolix.lpgui.util.PermissionTarget;
import com.quanolix.lpgui.util.Text;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;

import org.bukkit.Material;
import org.bukkit.entity.Player;

/**
 * Menu for per-target chat formatting values: the prefix/suffix at priority
 * {@value #PRIORITY} and a shortcut into {@link MetaListMenu} for custom meta.
 */
public final class ChatMetaMenu extends AbstractMenu {

    /** Priority used for the prefix/suffix set from this menu. */
    private static final int PRIORITY = 100;

    private final LPGUIPlugin plugin;
    private final PermissionTarget target;
    private final Runnable onBack;

    /**
     * Each slot is first filled with a blank gray pane, then slots 11, 13, 15 and 22 are
     * overwritten with the working buttons.
     */
    private ChatMetaMenu(LPGUIPlugin plugin, PermissionTarget target, Runnable onBack) {
        super(27, Component.text(target.displayLabel() + " » Chat Meta", NamedTextColor.LIGHT_PURPLE));
        this.plugin = plugin;
        this.target = target;
        this.onBack = onBack;

        for (int i = 0; i < 27; i++) {
            setItem(i, ItemBuilder.of(Material.GRAY_STAINED_GLASS_PANE).name("", NamedTextColor.GRAY).build());
        }

        // The prefix is read once here, so both the lore and the default text offered on click
        // show its value from when this menu was built.
        String prefix = target.getPrefix().orElse(null);
        setItem(11, ItemBuilder.of(Material.OAK_SIGN)
                .name("Prefix", NamedTextColor.GOLD)
                .lore("Current: " + (prefix == null ? "(none)" : prefix),
                        prefix == null ? NamedTextColor.GRAY : NamedTextColor.WHITE)
                .lore("", NamedTextColor.GRAY)
                .lore("Click to change, leave blank", NamedTextColor.YELLOW)
                .lore("to clear.", NamedTextColor.YELLOW)
                .build(),
                event -> {
                    Player player = (Player) event.getWhoClicked();
                    plugin.textInput().request(player, "Prefix", prefix == null ? "" : prefix,
                            text -> setPrefix(player, text));
                });

        String suffix = target.getSuffix().orElse(null);
        setItem(13, ItemBuilder.of(Material.OAK_SIGN)
                .name("Suffix", NamedTextColor.GOLD)
                .lore("Current: " + (suffix == null ? "(none)" : suffix),
                        suffix == null ? NamedTextColor.GRAY : NamedTextColor.WHITE)
                .lore("", NamedTextColor.GRAY)
                .lore("Click to change, leave blank", NamedTextColor.YELLOW)
                .lore("to clear.", NamedTextColor.YELLOW)
                .build(),
                event -> {
                    Player player = (Player) event.getWhoClicked();
                    plugin.textInput().request(player, "Suffix", suffix == null ? "" : suffix,
                            text -> setSuffix(player, text));
                });

        setItem(15, ItemBuilder.of(Material.BOOK)
                .name("Custom Meta", NamedTextColor.AQUA)
                .lore(target.getMeta().size() + " key/value pair" + (target.getMeta().size() == 1 ? "" : "s") + " set",
                        NamedTextColor.GRAY)
                .lore("", NamedTextColor.GRAY)
                .lore("Click to manage", NamedTextColor.YELLOW)
                .build(),
                event -> {
                    Player player = (Player) event.getWhoClicked();
                    // The back action opens a new ChatMetaMenu instead of returning to this
                    // instance, so the meta count and lore are built again from the target's
                    // current state.
                    MetaListMenu.open(plugin, player, target, () -> open(plugin, player, target, onBack));
                });

        setItem(22, ItemBuilder.of(Material.ARROW).name("← Back", NamedTextColor.YELLOW).build(),
                event -> onBack.run());
    }

    public static void open(LPGUIPlugin plugin, Player player, PermissionTarget target, Runnable onBack) {
        player.openInventory(new ChatMetaMenu(plugin, target, onBack).getInventory());
    }

    private void setPrefix(Player player, String raw) {
        // A null, empty or whitespace-only entry clears the prefix rather than setting a blank
        // one.
        if (raw == null || raw.isBlank()) {
            target.clearPrefix();
            plugin.audit().log(player, target, "Cleared prefix");
        } else {
            // A non-blank prefix is set at priority 100, and the text is used as typed,
            // surrounding spaces included.
            target.setPrefix(raw, PRIORITY);
            // The audit entry is written before the save finishes, so it is recorded whether the
            // save succeeds or fails.
            plugin.audit().log(player, target, "Set prefix to '" + raw + "'");
        }
        save(player);
    }

    private void setSuffix(Player player, String raw) {
        if (raw == null || raw.isBlank()) {
            target.clearSuffix();
            plugin.audit().log(player, target, "Cleared suffix");
        } else {
            target.setSuffix(raw, PRIORITY);
            plugin.audit().log(player, target, "Set suffix to '" + raw + "'");
        }
        save(player);
    }

    /**
     * The save completes asynchronously. runTask moves the follow-up onto the server's main
     * thread, where inventories must be opened, and the menu reopens on both the success and the
     * failure path.
     */
    private void save(Player player) {
        plugin.luckPerms().save(target).whenComplete((v, error) ->
                plugin.getServer().getScheduler().runTask(plugin, () -> {
                    if (error != null) {
                        Text.send(player, Component.text("Failed to save: " + LuckPermsService.describeError(error), NamedTextColor.RED));
                    }
                    open(plugin, player, target, onBack);
                }));
    }
}
