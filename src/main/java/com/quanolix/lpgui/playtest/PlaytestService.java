package com.quanolix.lpgui.playtest;

import com.quanolix.lpgui.LPGUIPlugin;
import com.quanolix.lpgui.data.PlaytestSnapshotStore;
import com.quanolix.lpgui.lp.LuckPermsService;
import com.quanolix.lpgui.util.PermissionTarget;
import com.quanolix.lpgui.util.Text;

import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;
import net.luckperms.api.context.ImmutableContextSet;
import net.luckperms.api.model.user.User;
import net.luckperms.api.node.Node;
import net.luckperms.api.node.NodeBuilder;

import org.bukkit.entity.Player;

/**
 * Owns the lifecycle of live playtest sessions: capturing a snapshot of a
 * player's direct user nodes and OP status, wiping everything, and
 * restoring the snapshot afterwards.
 */
public final class PlaytestService {

    private final LPGUIPlugin plugin;
    private final PlaytestSnapshotStore store;

    /**
     * UUIDs currently in playtest mode on this server instance. Populated on
     * entry, cleared on restore. Purely in-memory for fast lookups - the
     * authoritative persisted record lives in {@link PlaytestSnapshotStore}.
     */
    private final Set<UUID> active = ConcurrentHashMap.newKeySet();

    public PlaytestService(LPGUIPlugin plugin, PlaytestSnapshotStore store) {
        this.plugin = plugin;
        this.store = store;
    }

    /**
     * Seeds the in-memory active set from any snapshots still pending in the
     * store (e.g. left over from a crash or restart).
     */
    public void loadPendingSessions() {
        active.addAll(store.listPendingUuids());
    }

    public boolean isActive(UUID uuid) {
        return active.contains(uuid);
    }

    /**
     * Begin playtest mode for {@code target}: snapshots every direct user
     * node + op status, then removes them all. {@code onComplete} runs once
     * the attempt has finished, whether or not it succeeded.
     */
    public void enter(Player staffActor, Player target, Runnable onComplete) {
        // getUser returns only users already loaded in memory, which is normally the case for
        // online players.
        User user = plugin.luckPerms().api().getUserManager().getUser(target.getUniqueId());
        if (user == null) {
            Text.send(staffActor, Component.text("Couldn't load " + target.getName() + "'s permission data.", NamedTextColor.RED));
            onComplete.run();
            return;
        }

        List<PlaytestSnapshotStore.NodeRecord> records = new ArrayList<>();
        // Nodes and op status are captured on the calling thread, before any async hop, so the
        // snapshot reflects the state at the moment of the request.
        for (Node node : user.getNodes()) {
            records.add(toRecord(node));
        }
        boolean wasOp = target.isOp();

        // Persist the snapshot before stripping anything, so it can still be
        // recovered if the server dies partway through the rest of this method.
        plugin.getServer().getScheduler().runTaskAsynchronously(plugin, () -> {
            store.save(target.getUniqueId(), wasOp, records);

            // LuckPerms data and op status are changed back on the main thread, only after the
            // snapshot write has returned.
            plugin.getServer().getScheduler().runTask(plugin, () -> {
                // Bulk-removal - mutate the live object in-memory, then one
                // save at the end, not a save-per-node.
                for (Node node : List.copyOf(user.getNodes())) {
                    user.data().remove(node);
                }
                target.setOp(false);
                // The player is marked active before the save result is known. A failed save still
                // leaves them active, with the snapshot on disk for restore.
                active.add(target.getUniqueId());

                // Each result is handed back to the main thread, so messages, audit logging and
                // onComplete all run there.
                plugin.luckPerms().saveUser(user).whenComplete((v, error) -> plugin.getServer().getScheduler().runTask(plugin, () -> {
                    if (error != null) {
                        Text.send(staffActor, Component.text("Failed to save: " + LuckPermsService.describeError(error), NamedTextColor.RED));
                    } else {
                        Text.send(target, Component.text("You've been put into Playtest mode - every permission, group and your op status have been temporarily removed. Everything is restored automatically when you leave.", NamedTextColor.YELLOW));
                        plugin.audit().log(staffActor, new PermissionTarget.OfUser(user), "Entered Playtest mode for " + target.getName());
                    }
                    onComplete.run();
                }));
            });
        });
    }

    /**
     * End playtest mode for {@code target}: loads their snapshot back, re-adds
     * every stored node, restores op status, and clears the persisted
     * snapshot once the restore is saved. {@code onComplete} runs once the
     * attempt has finished, whether or not it succeeded.
     */
    public void restore(Player target, Runnable onComplete) {
        UUID uuid = target.getUniqueId();

        plugin.getServer().getScheduler().runTaskAsynchronously(plugin, () -> {
            Optional<PlaytestSnapshotStore.Snapshot> snapshot = store.load(uuid);

            plugin.getServer().getScheduler().runTask(plugin, () -> {
                if (snapshot.isEmpty()) {
                    // With no stored snapshot, the player is simply dropped from the active set
                    // and their current nodes are left untouched.
                    active.remove(uuid);
                    onComplete.run();
                    return;
                }

                User user = plugin.luckPerms().api().getUserManager().getUser(uuid);
                if (user == null) {
                    // Shouldn't normally happen for an online player, but
                    // don't leave the active set pointing at a dead entry.
                    active.remove(uuid);
                    onComplete.run();
                    return;
                }

                // Snapshot nodes are added on top of whatever the user holds now. Adding a node
                // that is already present does not create a duplicate.
                for (PlaytestSnapshotStore.NodeRecord record : snapshot.get().nodes()) {
                    user.data().add(fromRecord(record));
                }
                target.setOp(snapshot.get().wasOp());

                plugin.luckPerms().saveUser(user).whenComplete((v, error) -> plugin.getServer().getScheduler().runTask(plugin, () -> {
                    // The player leaves the active set even if the save fails. Only the persisted
                    // snapshot survives a failure.
                    active.remove(uuid);
                    if (error != null) {
                        Text.send(target, Component.text("Failed to fully restore your permissions: " + LuckPermsService.describeError(error) + " - contact staff.", NamedTextColor.RED));
                    } else {
                        // Only throw the snapshot away once the restore itself is
                        // confirmed saved - a failed save deliberately leaves the
                        // snapshot intact as a recovery path.
                        plugin.getServer().getScheduler().runTaskAsynchronously(plugin, () -> store.clear(uuid));
                        Text.send(target, Component.text("Your original permissions have been restored.", NamedTextColor.GREEN));
                        plugin.audit().log(target, new PermissionTarget.OfUser(user), "Exited Playtest mode (permissions restored)");
                    }
                    onComplete.run();
                }));
            });
        });
    }

    // --- Serialization ------------------------------------------------------

    private PlaytestSnapshotStore.NodeRecord toRecord(Node node) {
        // A null expiry marks a permanent node. Temporary nodes keep their absolute end time, not
        // the time remaining.
        Long expiry = node.hasExpiry() ? node.getExpiry().toEpochMilli() : null;
        return new PlaytestSnapshotStore.NodeRecord(
                node.getKey(),
                node.getValue(),
                node.getContexts().toMap(),
                expiry);
    }

    private Node fromRecord(PlaytestSnapshotStore.NodeRecord record) {
        ImmutableContextSet.Builder contextBuilder = ImmutableContextSet.builder();
        // The context map is flattened back into key/value pairs. For example, {server: [lobby,
        // hub]} becomes two entries, server=lobby and server=hub.
        for (Map.Entry<String, Set<String>> entry : record.context().entrySet()) {
            for (String value : entry.getValue()) {
                contextBuilder.add(entry.getKey(), value);
            }
        }
        // Node.builder picks the node type from the key, so an inheritance key comes back as an
        // inheritance node.
        NodeBuilder<?, ?> builder = Node.builder(record.key())
                .value(record.value())
                .context(contextBuilder.build());
        if (record.expiryEpochMillis() != null) {
            builder = builder.expiry(Instant.ofEpochMilli(record.expiryEpochMillis()));
        }
        return builder.build();
    }
}
