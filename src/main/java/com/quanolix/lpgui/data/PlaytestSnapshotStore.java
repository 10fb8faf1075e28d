/*
 * Stores one snapshot per player, made of a was-op flag and a list of permission nodes, in two
 * tables keyed by the player's uuid string: a header row in playtest_snapshots and any number of
 * rows in playtest_snapshot_nodes. hasSnapshot and listPendingUuids read only the header table,
 * save writes both tables in one transaction, load reads the header and then the nodes, and clear
 * deletes from both. Every method catches SQLException, logs it, and returns an empty or false
 * result, so callers cannot tell a database failure from "no snapshot". Node contexts are
 * flattened to a single URL-encoded text column by encodeContext and rebuilt by decodeContext.
 */
package com.quanolix.lpgui.data;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Per-player snapshot of a player's permission nodes (and op status),
 * stored in the database so it can be restored later.
 */
public final class PlaytestSnapshotStore {

    /** One permission node as it existed when the snapshot was taken. */
    public record NodeRecord(String key, boolean value, Map<String, Set<String>> context, Long expiryEpochMillis) {}

    /**
     * wasOp and the node list together are all that load rebuilds for a player.
     */
    public record Snapshot(boolean wasOp, List<NodeRecord> nodes) {}

    private final Database database;
    private final Logger logger;

    public PlaytestSnapshotStore(Database database, Logger logger) {
        this.database = database;
        this.logger = logger;
    }

    /**
     * Checks the header table only, so a player with a header but no node rows still counts as
     * having a snapshot.
     */
    public boolean hasSnapshot(UUID uuid) {
        String sql = "SELECT 1 FROM playtest_snapshots WHERE uuid = ?";
        try (PreparedStatement ps = database.connection().prepareStatement(sql)) {
            ps.setString(1, uuid.toString());
            try (ResultSet rs = ps.executeQuery()) {
                return rs.next();
            }
        } catch (SQLException e) {
            logger.log(Level.WARNING, "Failed to check for a playtest snapshot for " + uuid, e);
            // A query failure reports false, the same answer as a missing row.
            return false;
        }
    }

    /**
     * On a query failure the list holds whatever rows were read before the error, possibly none.
     */
    public List<UUID> listPendingUuids() {
        List<UUID> uuids = new ArrayList<>();
        String sql = "SELECT uuid FROM playtest_snapshots";
        try (PreparedStatement ps = database.connection().prepareStatement(sql); ResultSet rs = ps.executeQuery()) {
            while (rs.next()) {
                uuids.add(UUID.fromString(rs.getString("uuid")));
            }
        } catch (SQLException e) {
            logger.log(Level.WARNING, "Failed to list pending playtest snapshots", e);
        }
        return uuids;
    }

    /**
     * Saves a snapshot in one transaction, replacing any already present for
     * this player.
     */
    public void save(UUID uuid, boolean wasOp, List<NodeRecord> nodes) {
        // Depends on database.connection() handing back the connection whose auto-commit is
        // switched off here; the header, delete and insert statements must all run on it to share
        // the transaction.
        try {
            database.connection().setAutoCommit(false);
            try (PreparedStatement header = database.connection().prepareStatement(
                    "INSERT OR REPLACE INTO playtest_snapshots (uuid, was_op, created_at) VALUES (?, ?, ?)")) {
                header.setString(1, uuid.toString());
                header.setInt(2, wasOp ? 1 : 0);
                header.setLong(3, System.currentTimeMillis());
                // Because of INSERT OR REPLACE, saving twice for one uuid keeps a single header
                // row and refreshes created_at.
                header.executeUpdate();
            }
            // The old node rows are deleted before the new ones go in, so a second save replaces
            // the earlier node list rather than adding to it.
            try (PreparedStatement clear = database.connection().prepareStatement(
                    "DELETE FROM playtest_snapshot_nodes WHERE uuid = ?")) {
                clear.setString(1, uuid.toString());
                clear.executeUpdate();
            }
            try (PreparedStatement insert = database.connection().prepareStatement(
                    "INSERT INTO playtest_snapshot_nodes (uuid, node_key, node_value, context, expiry) VALUES (?, ?, ?, ?, ?)")) {
                for (NodeRecord node : nodes) {
                    insert.setString(1, uuid.toString());
                    insert.setString(2, node.key());
                    insert.setInt(3, node.value() ? 1 : 0);
                    insert.setString(4, encodeContext(node.context()));
                    // A null expiry is stored as SQL NULL rather than 0, which lets load tell
                    // "never expires" apart from a real timestamp.
                    if (node.expiryEpochMillis() != null) {
                        insert.setLong(5, node.expiryEpochMillis());
                    } else {
                        insert.setNull(5, Types.INTEGER);
                    }
                    insert.addBatch();
                }
                // All node rows go in as one batch; an empty list adds no rows and leaves only the
                // header.
                insert.executeBatch();
            }
            database.connection().commit();
        } catch (SQLException e) {
            logger.log(Level.SEVERE, "Failed to save playtest snapshot for " + uuid, e);
            // Rolling back discards the header and the delete too, so a failed save leaves the
            // previous snapshot as it was.
            try {
                database.connection().rollback();
            } catch (SQLException ignored) {}
        } finally {
            // Auto-commit is switched back on whether the save succeeded or failed, since other
            // methods here run their statements without starting a transaction.
            try {
                database.connection().setAutoCommit(true);
            } catch (SQLException ignored) {}
        }
    }

    /**
     * Runs two queries one after the other; if the header row is missing, or either query fails,
     * the result is empty even when node rows exist.
     */
    public Optional<Snapshot> load(UUID uuid) {
        boolean wasOp;
        String headerSql = "SELECT was_op FROM playtest_snapshots WHERE uuid = ?";
        try (PreparedStatement ps = database.connection().prepareStatement(headerSql)) {
            ps.setString(1, uuid.toString());
            try (ResultSet rs = ps.executeQuery()) {
                if (!rs.next()) {
                    return Optional.empty();
                }
                wasOp = rs.getInt("was_op") != 0;
            }
        } catch (SQLException e) {
            logger.log(Level.WARNING, "Failed to load playtest snapshot header for " + uuid, e);
            return Optional.empty();
        }

        List<NodeRecord> nodes = new ArrayList<>();
        // There is no ORDER BY, so nodes come back in whatever order the database returns them.
        String nodesSql = "SELECT node_key, node_value, context, expiry FROM playtest_snapshot_nodes WHERE uuid = ?";
        try (PreparedStatement ps = database.connection().prepareStatement(nodesSql)) {
            ps.setString(1, uuid.toString());
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    // getLong gives 0 for a NULL column, so wasNull is what tells a stored NULL,
                    // which becomes a null expiry, apart from a real value.
                    long expiry = rs.getLong("expiry");
                    Long expiryBoxed = rs.wasNull() ? null : expiry;
                    nodes.add(new NodeRecord(
                            rs.getString("node_key"),
                            rs.getInt("node_value") != 0,
                            decodeContext(rs.getString("context")),
                            expiryBoxed));
                }
            }
        } catch (SQLException e) {
            logger.log(Level.WARNING, "Failed to load playtest snapshot nodes for " + uuid, e);
            return Optional.empty();
        }
        return Optional.of(new Snapshot(wasOp, nodes));
    }

    public void clear(UUID uuid) {
        // Both deletes run under auto-commit, and each one commits on its own, header first.
        try (PreparedStatement header = database.connection().prepareStatement(
                "DELETE FROM playtest_snapshots WHERE uuid = ?");
             PreparedStatement nodes = database.connection().prepareStatement(
                     "DELETE FROM playtest_snapshot_nodes WHERE uuid = ?")) {
            header.setString(1, uuid.toString());
            header.executeUpdate();
            nodes.setString(1, uuid.toString());
            nodes.executeUpdate();
        } catch (SQLException e) {
            logger.log(Level.WARNING, "Failed to clear playtest snapshot for " + uuid, e);
        }
    }

    /** URL-encoded key=value pairs joined by '&'. */
    private static String encodeContext(Map<String, Set<String>> context) {
        // An empty map is stored as "", which decodeContext turns back into an empty map.
        if (context.isEmpty()) return "";
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, Set<String>> entry : context.entrySet()) {
            // Each value becomes its own pair, so {server=[lobby, hub]} is stored as
            // "server=lobby&server=hub". A key whose set is empty writes nothing and is lost on a
            // round trip.
            for (String value : entry.getValue()) {
                if (sb.length() > 0) sb.append('&');
                sb.append(urlEncode(entry.getKey())).append('=').append(urlEncode(value));
            }
        }
        return sb.toString();
    }

    private static Map<String, Set<String>> decodeContext(String raw) {
        Map<String, Set<String>> map = new LinkedHashMap<>();
        if (raw == null || raw.isEmpty()) return map;
        // Splitting on '&' is sound because URL encoding turns any '&' or '=' inside a key or
        // value into %26 or %3D.
        for (String pair : raw.split("&")) {
            int idx = pair.indexOf('=');
            // Pairs with no '=' (idx -1) or an empty key (idx 0) are skipped. A pair such as "k="
            // still yields the key k with an empty value.
            if (idx <= 0) continue;
            String key = urlDecode(pair.substring(0, idx));
            String value = urlDecode(pair.substring(idx + 1));
            // Repeated keys gather into one insertion-ordered set, so "server=lobby&server=hub"
            // becomes {server=[lobby, hub]}.
            map.computeIfAbsent(key, k -> new LinkedHashSet<>()).add(value);
        }
        return map;
    }

    private static String urlEncode(String value) {
        try {
            // UTF-8 is a standard charset that every Java runtime must support, so the checked
            // exception cannot occur and is only rethrown unchecked. Spaces encode as '+'.
            return URLEncoder.encode(value, StandardCharsets.UTF_8.name());
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String urlDecode(String value) {
        try {
            // '+' decodes back to a space, which matches how urlEncode writes spaces.
            return URLDecoder.decode(value, StandardCharsets.UTF_8.name());
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }
}
