/*
 * Serves text-input requests by passing each call to one chat-based input, which it creates and
 * which registers its own chat and quit listeners when constructed.
 */
package com.quanolix.lpgui.gui.input;

import java.util.function.Consumer;

import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

public final class TextInputManager implements TextInputService {

    private final ChatTextInput chatInput;

    public TextInputManager(JavaPlugin plugin) {
        this.chatInput = new ChatTextInput(plugin);
    }

    @Override
    public boolean isSupported() {
        return chatInput.isSupported();
    }

    @Override
    public void request(Player player, String title, String initialValue, Consumer<String> onSubmit) {
        chatInput.request(player, title, initialValue, onSubmit);
    }
}
