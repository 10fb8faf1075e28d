package com.quanolix.lpgui.util;

import net.kyori.adventure.text.Component;

import org.bukkit.command.CommandSender;

/** Sends chat messages to players and the console. */
public final class Text {

    private Text() {
    }

    public static void send(CommandSender recipient, Component message) {
        recipient.sendMessage(message);
    }
}
