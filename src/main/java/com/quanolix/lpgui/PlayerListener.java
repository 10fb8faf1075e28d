package com.quanolix.lpgui;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;

/** Records players as they join and leave, and restores a player leaving while in playtest. */
public final class PlayerListener implements Listener {

    private final LPGUIPlugin plugin;

    public PlayerListener(LPGUIPlugin plugin) {
        this.plugin = plugin;
    }

    @EventHandler
    public void onJoin(PlayerJoinEvent event) {
        record(event.getPlayer());
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent event) {
        Player player = event.getPlayer();
        record(player);
        if (plugin.playtest().isActive(player.getUniqueId())) {
            plugin.playtest().restore(player, () -> { });
        }
    }

    private void record(Player player) {
        plugin.getServer().getScheduler().runTaskAsynchronously(plugin,
                () -> plugin.playerRegistry().record(player.getUniqueId(), player.getName()));
    }
}
