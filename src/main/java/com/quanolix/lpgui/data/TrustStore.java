package com.quanolix.lpgui.data;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

/** Players the console has trusted to grant the global '*' permission, kept in the database. */
public final class TrustStore {

    private final Database database;
    private final Logger logger;

    public TrustStore(Database database, Logger logger) {
        this.database = database;
        this.logger = logger;
    }

    /** False on a database error (logged). */
    public boolean isTrusted(UUID uuid) {
        try (PreparedStatement ps = database.connection().prepareStatement(
                "SELECT 1 FROM trusted_players WHERE uuid = ?")) {
            ps.setString(1, uuid.toString());
            try (ResultSet rs = ps.executeQuery()) {
                return rs.next();
            }
        } catch (SQLException e) {
            logger.log(Level.WARNING, "Failed to check trust for " + uuid, e);
            return false;
        }
    }

    public void trust(UUID uuid) throws SQLException {
        try (PreparedStatement ps = database.connection().prepareStatement(
                "INSERT OR IGNORE INTO trusted_players (uuid) VALUES (?)")) {
            ps.setString(1, uuid.toString());
            ps.executeUpdate();
        }
    }
}
