package com.quanolix.lpgui.data;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

/** Every player who has joined, kept in the database with when they were first and last seen. */
public final class PlayerRegistry {

    private final Database database;
    private final Logger logger;

    public PlayerRegistry(Database database, Logger logger) {
        this.database = database;
        this.logger = logger;
    }

    /** Records the player as seen now, keeping their first-seen time and updating their name. */
    public void record(UUID uuid, String name) {
        long now = System.currentTimeMillis();
        try (PreparedStatement ps = database.connection().prepareStatement(
                "INSERT INTO players (uuid, name, first_seen, last_seen) VALUES (?, ?, ?, ?) "
                        + "ON CONFLICT(uuid) DO UPDATE SET name = excluded.name, last_seen = excluded.last_seen")) {
            ps.setString(1, uuid.toString());
            ps.setString(2, name);
            ps.setLong(3, now);
            ps.setLong(4, now);
            ps.executeUpdate();
        } catch (SQLException e) {
            logger.log(Level.WARNING, "Failed to record player " + name, e);
        }
    }

    /** All known players by name; empty on a database error (logged). */
    public List<PlayerRecord> getAll() {
        List<PlayerRecord> records = new ArrayList<>();
        try (PreparedStatement ps = database.connection().prepareStatement(
                "SELECT uuid, name, first_seen, last_seen FROM players ORDER BY name COLLATE NOCASE");
             ResultSet rs = ps.executeQuery()) {
            while (rs.next()) {
                records.add(new PlayerRecord(UUID.fromString(rs.getString("uuid")), rs.getString("name"),
                        rs.getLong("first_seen"), rs.getLong("last_seen")));
            }
        } catch (SQLException e) {
            logger.log(Level.WARNING, "Failed to list players", e);
        }
        return records;
    }
}
