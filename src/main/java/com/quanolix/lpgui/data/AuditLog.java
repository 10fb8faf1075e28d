package com.quanolix.lpgui.data;

import com.quanolix.lpgui.util.PermissionTarget;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.time.Instant;
import java.util.logging.Level;
import java.util.logging.Logger;

import net.luckperms.api.track.Track;

import org.bukkit.entity.Player;

/** Appends one line per change made through the menus: time | who | which group, player or track | what. */
public final class AuditLog {

    private final Path file;
    private final Logger logger;

    public AuditLog(Path file, Logger logger) {
        this.file = file;
        this.logger = logger;
    }

    public void log(Player actor, PermissionTarget target, String action) {
        write(actor, target.displayLabel(), action);
    }

    public void logTrack(Player actor, Track track, String action) {
        write(actor, "Track: " + track.getName(), action);
    }

    private void write(Player actor, String target, String action) {
        String line = Instant.now() + " | " + actor.getName() + " (" + actor.getUniqueId() + ") | " + target
                + " | " + action + System.lineSeparator();
        try {
            Files.writeString(file, line, StandardCharsets.UTF_8, StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        } catch (IOException e) {
            logger.log(Level.WARNING, "Failed to write the audit log: " + line.trim(), e);
        }
    }
}
