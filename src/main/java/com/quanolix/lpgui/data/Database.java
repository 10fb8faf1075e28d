package com.quanolix.lpgui.data;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;

/** The plug-in's SQLite database file, with its tables created on open. One shared connection. */
public final class Database {

    private final Connection connection;

    public Database(File file) throws SQLException {
        file.getAbsoluteFile().getParentFile().mkdirs();
        this.connection = DriverManager.getConnection("jdbc:sqlite:" + file.getAbsolutePath());
        try (Statement statement = connection.createStatement()) {
            statement.executeUpdate("CREATE TABLE IF NOT EXISTS playtest_snapshots ("
                    + "uuid TEXT PRIMARY KEY, was_op INTEGER NOT NULL, created_at INTEGER NOT NULL)");
            statement.executeUpdate("CREATE TABLE IF NOT EXISTS playtest_snapshot_nodes ("
                    + "uuid TEXT NOT NULL, node_key TEXT NOT NULL, node_value INTEGER NOT NULL, "
                    + "context TEXT NOT NULL, expiry INTEGER)");
            statement.executeUpdate("CREATE TABLE IF NOT EXISTS players ("
                    + "uuid TEXT PRIMARY KEY, name TEXT NOT NULL, first_seen INTEGER NOT NULL, last_seen INTEGER NOT NULL)");
            statement.executeUpdate("CREATE TABLE IF NOT EXISTS trusted_players (uuid TEXT PRIMARY KEY)");
        }
    }

    public Connection connection() {
        return connection;
    }

    public void close() throws SQLException {
        connection.close();
    }
}
