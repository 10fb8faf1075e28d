package com.quanolix.lpgui.lp;

import com.quanolix.lpgui.util.PermissionTarget;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;

import net.luckperms.api.LuckPerms;
import net.luckperms.api.LuckPermsProvider;
import net.luckperms.api.context.ImmutableContextSet;
import net.luckperms.api.model.PermissionHolder;
import net.luckperms.api.model.data.DataMutateResult;
import net.luckperms.api.model.group.Group;
import net.luckperms.api.model.user.User;
import net.luckperms.api.node.NodeType;
import net.luckperms.api.node.types.InheritanceNode;
import net.luckperms.api.node.types.WeightNode;
import net.luckperms.api.track.DemotionResult;
import net.luckperms.api.track.PromotionResult;
import net.luckperms.api.track.Track;

/**
 * Thin wrapper over the LuckPerms API. Storage operations return a
 * {@link CompletableFuture}; in-memory mutations of holders return directly.
 */
public final class LuckPermsService {

    /**
     * Group names are stored lowercase, so this constant is compared case-insensitively when
     * sorting and matching.
     */
    public static final String DEFAULT_GROUP_NAME = "default";

    private final LuckPerms api;

    public LuckPermsService() {
        // LuckPermsProvider.get() throws IllegalStateException if LuckPerms isn't loaded yet, so
        // this service can only be built after LuckPerms has enabled.
        this.api = LuckPermsProvider.get();
    }

    public LuckPerms api() {
        return api;
    }

    // --- Groups --------------------------------------------------------------

    /**
     * Create the "default" group if it doesn't already exist. Safe to call
     * repeatedly.
     */
    public CompletableFuture<Group> ensureDefaultGroup() {
        // getGroup only sees groups already in memory. A default group that exists only in storage
        // falls through to createAndLoadGroup, which loads it rather than making a second one.
        Group existing = api.getGroupManager().getGroup(DEFAULT_GROUP_NAME);
        if (existing != null) {
            return CompletableFuture.completedFuture(existing);
        }
        return api.getGroupManager().createAndLoadGroup(DEFAULT_GROUP_NAME);
    }

    /**
     * All groups, loaded from storage, with the default group pinned to the
     * top and the rest sorted alphabetically by name.
     */
    public CompletableFuture<List<Group>> listGroups() {
        // The group list is read only after loadAllGroups completes, so groups that exist only in
        // storage are included too.
        return api.getGroupManager().loadAllGroups().thenApply(v -> {
            List<Group> groups = new ArrayList<>(api.getGroupManager().getLoadedGroups());
            // comparing on a boolean puts false before true. The default group maps to false, so
            // it sorts first. Example: [vip, Default, admin] becomes [Default, admin, vip].
            groups.sort(Comparator
                    .comparing((Group g) -> !g.getName().equalsIgnoreCase(DEFAULT_GROUP_NAME))
                    .thenComparing(Group::getName, String.CASE_INSENSITIVE_ORDER));
            return groups;
        });
    }

    public CompletableFuture<Group> createGroup(String name) {
        // Locale.ROOT keeps lowercasing the same on every server locale. For example, "VIP" always
        // becomes "vip".
        return api.getGroupManager().createAndLoadGroup(name.toLowerCase(Locale.ROOT));
    }

    public CompletableFuture<Void> deleteGroup(Group group) {
        return api.getGroupManager().deleteGroup(group);
    }

    // --- Saving (all mutations are methods on the live object, we just
    // persist them back to storage) ---------------------------------------

    public CompletableFuture<Void> saveUser(User user) {
        return api.getUserManager().saveUser(user);
    }

    public CompletableFuture<Void> saveGroup(Group group) {
        return api.getGroupManager().saveGroup(group);
    }

    public CompletableFuture<Void> save(PermissionTarget target) {
        if (target instanceof PermissionTarget.OfGroup g) {
            return saveGroup(g.group());
        }
        if (target instanceof PermissionTarget.OfUser u) {
            return saveUser(u.user());
        }
        // This also throws for a null target, since null matches neither instanceof check.
        throw new IllegalArgumentException("Unknown target type: " + target);
    }

    /**
     * Load a user fresh from storage (e.g. an offline player who last logged in
     * months ago) without relying on them happening to be cached already.
     */
    public CompletableFuture<User> loadUser(UUID uuid, String usernameHint) {
        return api.getUserManager().loadUser(uuid, usernameHint);
    }

    // --- Group membership ----------------------------------------------------

    /**
     * Current direct group inheritance of a holder (user or group), as a sorted
     * list of resolved {@link Group} references.
     */
    public List<Group> getInheritedGroups(PermissionHolder holder) {
        List<Group> groups = new ArrayList<>();
        // Only groups currently loaded in memory resolve; the rest are skipped. A group inherited
        // under several contexts appears once per node.
        for (InheritanceNode node : holder.getNodes(NodeType.INHERITANCE)) {
            Group group = api.getGroupManager().getGroup(node.getGroupName());
            if (group != null) {
                groups.add(group);
            }
        }
        groups.sort(Comparator.comparing(Group::getName, String.CASE_INSENSITIVE_ORDER));
        return groups;
    }

    public boolean isInGroup(PermissionHolder holder, Group group) {
        // Matches any inheritance node for the group, whatever its context or value.
        return holder.getNodes(NodeType.INHERITANCE).stream()
                .anyMatch(n -> n.getGroupName().equalsIgnoreCase(group.getName()));
    }

    public DataMutateResult addToGroup(PermissionHolder holder, Group group) {
        return holder.data().add(InheritanceNode.builder(group).build());
    }

    public DataMutateResult removeFromGroup(PermissionHolder holder, Group group) {
        // Removes only the first matching node. Nodes for the same group in other contexts stay.
        // Like the other mutations here, this only changes memory; callers must save afterwards.
        Optional<InheritanceNode> existing = holder.getNodes(NodeType.INHERITANCE).stream()
                .filter(n -> n.getGroupName().equalsIgnoreCase(group.getName()))
                .findFirst();
        if (existing.isEmpty()) {
            // Reported as FAIL_LACKS, the same result LuckPerms gives for removing a node the
            // holder doesn't have.
            return DataMutateResult.FAIL_LACKS;
        }
        return holder.data().remove(existing.get());
    }

    // --- Weight --------------------------------------------------------------

    public void setWeight(Group group, int weight) {
        // Clear any existing weight nodes before adding the new one so we
        // never end up with duplicates.
        for (WeightNode existing : List.copyOf(group.getNodes(NodeType.WEIGHT))) {
            // Iterating a copy keeps these removals from affecting the loop. The new weight only
            // reaches storage once saveGroup is called.
            group.data().remove(existing);
        }
        group.data().add(WeightNode.builder(weight).build());
    }

    // --- Tracks --------------------------------------------------------------

    public CompletableFuture<List<Track>> listTracks() {
        return api.getTrackManager().loadAllTracks().thenApply(v -> {
            List<Track> tracks = new ArrayList<>(api.getTrackManager().getLoadedTracks());
            tracks.sort(Comparator.comparing(Track::getName, String.CASE_INSENSITIVE_ORDER));
            return tracks;
        });
    }

    public CompletableFuture<Track> createTrack(String name) {
        return api.getTrackManager().createAndLoadTrack(name.toLowerCase(Locale.ROOT));
    }

    public CompletableFuture<Void> deleteTrack(Track track) {
        return api.getTrackManager().deleteTrack(track);
    }

    public CompletableFuture<Void> saveTrack(Track track) {
        return api.getTrackManager().saveTrack(track);
    }

    public PromotionResult promote(Track track, User user) {
        // An empty context set promotes along the track in the global context. The change is in
        // memory until saveUser is called.
        return track.promote(user, ImmutableContextSet.empty());
    }

    public DemotionResult demote(Track track, User user) {
        return track.demote(user, ImmutableContextSet.empty());
    }

    // --- Misc ----------------------------------------------------------------

    /**
     * Unwraps {@link CompletionException} so error reporting in chat messages
     * shows the underlying failure instead of a generic wrapper.
     */
    public static String describeError(Throwable t) {
        // Only one CompletionException layer is unwrapped. Example: a wrapped IOException("disk
        // full") gives "IOException: disk full". A null message gives just the class name.
        Throwable cause = t instanceof CompletionException && t.getCause() != null ? t.getCause() : t;
        return cause.getClass().getSimpleName() + (cause.getMessage() != null ? ": " + cause.getMessage() : "");
    }
}
