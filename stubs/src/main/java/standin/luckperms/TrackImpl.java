// Part of the in-memory stand-in for the LuckPerms plug-in (used because only its API is served).
package standin.luckperms;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Optional;

import net.luckperms.api.context.ContextSet;
import net.luckperms.api.context.ImmutableContextSet;
import net.luckperms.api.model.data.DataMutateResult;
import net.luckperms.api.model.group.Group;
import net.luckperms.api.model.user.User;
import net.luckperms.api.node.types.InheritanceNode;
import net.luckperms.api.track.DemotionResult;
import net.luckperms.api.track.PromotionResult;
import net.luckperms.api.track.Track;

/** The methods {@link Track} serves through {@link #proxy}. */
final class TrackImpl {

    /**
     * Any Track method this class doesn't define, such as getNext, getPrevious or clearGroups,
     * throws UnsupportedOperationException through the proxy, whereas LuckPerms serves every Track
     * method.
     */
    final Track proxy = Proxies.of(Track.class, this);
    private final String name;
    private final GroupManagerImpl groupManager;
    /** The group names, lowest first. */
    final List<String> groups = new ArrayList<>();

    TrackImpl(String name, GroupManagerImpl groupManager) {
        this.name = name;
        this.groupManager = groupManager;
    }

    public String getName() {
        return name;
    }

    public List<String> getGroups() {
        return List.copyOf(groups);
    }

    public DataMutateResult appendGroup(Group group) {
        return insertGroup(group, groups.size());
    }

    public DataMutateResult insertGroup(Group group, int position) {
        if (position < 0 || position > groups.size()) {
            throw new IndexOutOfBoundsException("Position " + position + " on a track of " + groups.size());
        }
        if (containsGroup(group)) {
            return DataMutateResult.FAIL_ALREADY_HAS;
        }
        groups.add(position, group.getName());
        return DataMutateResult.SUCCESS;
    }

    public DataMutateResult removeGroup(Group group) {
        return removeGroup(group.getName());
    }

    public DataMutateResult removeGroup(String group) {
        return groups.remove(group.toLowerCase(Locale.ROOT)) ? DataMutateResult.SUCCESS : DataMutateResult.FAIL_LACKS;
    }

    public boolean containsGroup(Group group) {
        return containsGroup(group.getName());
    }

    public boolean containsGroup(String group) {
        return groups.contains(group.toLowerCase(Locale.ROOT));
    }

    /**
     * In none of the track's groups: added to the first. In one: moved to the next, unless it
     * is the last. A missing first or next group gives MALFORMED_TRACK, as does an empty track.
     */
    public PromotionResult promote(User user, ContextSet contextSet) {
        ImmutableContextSet contexts = contextSet.immutableCopy();
        List<String> current = currentGroups((UserImpl) user, contexts);
        if (groups.isEmpty()) {
            return promotion(PromotionResult.Status.MALFORMED_TRACK, null, null);
        }
        if (current.size() > 1) {
            return promotion(PromotionResult.Status.AMBIGUOUS_CALL, null, null);
        }
        String from = current.isEmpty() ? null : current.get(0);
        int next = from == null ? 0 : groups.indexOf(from) + 1;
        if (next == groups.size()) {
            return promotion(PromotionResult.Status.END_OF_TRACK, null, null);
        }
        String to = groups.get(next);
        if (groupManager.getGroup(to) == null) {
            return promotion(PromotionResult.Status.MALFORMED_TRACK, null, to);
        }
        move((UserImpl) user, from, to, contexts);
        PromotionResult.Status status = from == null
                ? PromotionResult.Status.ADDED_TO_FIRST_GROUP : PromotionResult.Status.SUCCESS;
        return promotion(status, from, to);
    }

    /**
     * In none of the track's groups: NOT_ON_TRACK. In the first: removed from it. In another:
     * moved to the previous one; a missing previous group gives MALFORMED_TRACK.
     */
    public DemotionResult demote(User user, ContextSet contextSet) {
        ImmutableContextSet contexts = contextSet.immutableCopy();
        List<String> current = currentGroups((UserImpl) user, contexts);
        if (current.isEmpty()) {
            return demotion(DemotionResult.Status.NOT_ON_TRACK, null, null);
        }
        if (current.size() > 1) {
            return demotion(DemotionResult.Status.AMBIGUOUS_CALL, null, null);
        }
        String from = current.get(0);
        int previous = groups.indexOf(from) - 1;
        if (previous < 0) {
            move((UserImpl) user, from, null, contexts);
            return demotion(DemotionResult.Status.REMOVED_FROM_FIRST_GROUP, from, null);
        }
        String to = groups.get(previous);
        if (groupManager.getGroup(to) == null) {
            return demotion(DemotionResult.Status.MALFORMED_TRACK, to, null);
        }
        move((UserImpl) user, from, to, contexts);
        return demotion(DemotionResult.Status.SUCCESS, from, to);
    }

    /** The track's groups the user inherits (value true) in exactly these contexts. */
    private List<String> currentGroups(UserImpl user, ImmutableContextSet contexts) {
        List<String> current = new ArrayList<>();
        for (String group : groups) {
            if (user.nodes.stream().anyMatch(n -> n instanceof InheritanceNode i && n.getValue()
                    && i.getGroupName().equals(group) && n.getContexts().equals(contexts))) {
                current.add(group);
            }
        }
        return current;
    }

    /** Swaps the user's inheritance of {@code from} for {@code to} (either may be null). */
    private static void move(UserImpl user, String from, String to, ImmutableContextSet contexts) {
        if (from != null) {
            user.nodes.removeIf(n -> n instanceof InheritanceNode i && i.getGroupName().equals(from)
                    && n.getContexts().equals(contexts));
        }
        if (to != null) {
            user.data().add(NodeBuilderImpl.inheritance(to, contexts));
            if (from != null && from.equals(user.primaryGroup)) {
                user.primaryGroup = to;
            }
        }
    }

    private static PromotionResult promotion(PromotionResult.Status status, String from, String to) {
        return Proxies.of(PromotionResult.class, new MoveResult(status, from, to));
    }

    private static DemotionResult demotion(DemotionResult.Status status, String from, String to) {
        return Proxies.of(DemotionResult.class, new MoveResult(status, from, to));
    }

    /** The methods {@link PromotionResult} and {@link DemotionResult} serve. */
    record MoveResult(Enum<?> status, String from, String to) {
        public Enum<?> getStatus() {
            return status;
        }

        public Optional<String> getGroupFrom() {
            return Optional.ofNullable(from);
        }

        public Optional<String> getGroupTo() {
            return Optional.ofNullable(to);
        }
    }
}
