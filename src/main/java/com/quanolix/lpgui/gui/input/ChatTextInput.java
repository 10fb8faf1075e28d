/*
 * Collects one line of text from a player through chat. request closes the inventory, stores a
 * pending callback keyed by the player's UUID, and sends the prompt. That player's next chat
 * message is cancelled, consumes the entry, and is passed to the callback on the main thread
 * unless it is "cancel". Quitting discards the pending entry.
 */
package com.quanolix.lpgui.gui.input;

import com.quanolix.lpgui.util.Text;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitRunnable;

/**
 * Chat-based prompt that works without any extra plugin dependency. The player's next chat message
 * becomes the answer; typing "cancel" aborts.
 */
public final class ChatTextInput implements TextInputService, Listener {

    private final JavaPlugin plugin;
    /**
     * A concurrent map is used because the chat event reads and removes entries off the main
     * thread.
     */
    private final Map<UUID, Session> sessions = new ConcurrentHashMap<>();

    public ChatTextInput(JavaPlugin plugin) {
        this.plugin = plugin;
        plugin.getServer().getPluginManager().registerEvents(this, plugin);
    }

    @Override
    public boolean isSupported() {
        return true; // chat input is always available
    }

    @Override
    public void request(Player player, String title, String initialValue, Consumer<String> onSubmit) {
        player.closeInventory();
        // put replaces any pending session, so only the latest callback receives the answer.
        sessions.put(player.getUniqueId(), new Session(onSubmit));
        Text.send(player, Component.text(title, NamedTextColor.YELLOW));
        if (initialValue != null && !initialValue.isEmpty()) {
            Text.send(player, Component.text("Current value: " + initialValue, NamedTextColor.GRAY));
        }
        Text.send(player, Component.text("Type your value in chat, or type 'cancel'.", NamedTextColor.GRAY));
    }

    @EventHandler(priority = EventPriority.LOWEST)
    public void onChat(AsyncPlayerChatEvent event) {
        Session session = sessions.get(event.getPlayer().getUniqueId());
        if (session == null) return;

        // Cancelling keeps the answer out of normal chat.
        event.setCancelled(true);
        // The session is removed before the callback runs, so the player's following messages are
        // ordinary chat again.
        sessions.remove(event.getPlayer().getUniqueId());

        // The message is trimmed, so " cancel " also aborts and the callback receives trimmed
        // text.
        String message = event.getMessage().trim();
        Consumer<String> onSubmit = session.onSubmit;
        Player player = event.getPlayer();

        // Chat event fires off the main thread; hop back before touching the menu/LuckPerms GUI.
        new BukkitRunnable() {
            @Override
            public void run() {
                // The check ignores case, so "CANCEL" also aborts; the callback is skipped and no
                // menu is reopened.
                if (message.equalsIgnoreCase("cancel")) {
                    Text.send(player, Component.text("Cancelled.", NamedTextColor.YELLOW));
                    return;
                }
                onSubmit.accept(message);
            }
        }.runTask(plugin);
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onQuit(PlayerQuitEvent event) {
        // Don't leave a dangling pending input for a player who left.
        sessions.remove(event.getPlayer().getUniqueId());
    }

    private static final class Session {
        final Consumer<String> onSubmit;
        Session(Consumer<String> onSubmit) { this.onSubmit = onSubmit; }
    }
}
