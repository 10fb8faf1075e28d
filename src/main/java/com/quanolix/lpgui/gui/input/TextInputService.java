package com.quanolix.lpgui.gui.input;

import java.util.function.Consumer;

import org.bukkit.entity.Player;

/**
 * Abstraction over "ask the player to type a string". Menus only depend on this interface.
 */
public interface TextInputService {

    /** @return true if this input method is available. */
    boolean isSupported();

    /**
     * Ask the player for a value. The callback receives the typed string; it is not called if the
     * player cancels. The menu is closed for the duration of the prompt by the implementation.
     */
    void request(Player player, String title, String initialValue, Consumer<String> onSubmit);
}
