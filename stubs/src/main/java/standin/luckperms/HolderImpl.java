// Part of the in-memory stand-in for the LuckPerms plug-in (used because only its API is served).
package standin.luckperms;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

import net.luckperms.api.cacheddata.CachedDataManager;
import net.luckperms.api.cacheddata.CachedPermissionData;
import net.luckperms.api.cacheddata.Result;
import net.luckperms.api.context.ContextSatisfyMode;
import net.luckperms.api.context.ContextSet;
import net.luckperms.api.model.PermissionHolder;
import net.luckperms.api.model.data.DataMutateResult;
import net.luckperms.api.model.data.DataType;
import net.luckperms.api.model.data.NodeMap;
import net.luckperms.api.model.group.Group;
import net.luckperms.api.node.Node;
import net.luckperms.api.node.metadata.types.InheritanceOriginMetadata;
import net.luckperms.api.node.types.InheritanceNode;
import net.luckperms.api.node.types.PermissionNode;
import net.luckperms.api.query.QueryOptions;
import net.luckperms.api.util.Tristate;

/** What users and groups share: their own nodes and the resolution of inherited ones. */
abstract class HolderImpl implements PermissionHolder {

    /** The holder's own nodes, in insertion order. */
    final List<Node> nodes = new ArrayList<>();
    private final GroupManagerImpl groups;
    private final NodeMap data = Proxies.of(NodeMap.class, new Data());
    private final CachedDataManager cachedData = Proxies.of(CachedDataManager.class, new CachedData());

    HolderImpl(GroupManagerImpl groups) {
        this.groups = groups;
    }

    @Override
    public NodeMap data() {
        return data;
    }

    @Override
    public Collection<Node> getNodes() {
        return List.copyOf(nodes);
    }

    @Override
    public CachedDataManager getCachedData() {
        return cachedData;
    }

    /**
     * Own nodes first, then those of the parent groups, highest weight first, each followed by its
     * own parents (depth-first, each group once). Only unexpired nodes whose contexts the query's
     * context satisfies count; each is a copy carrying its origin.
     */
    @Override
    public Collection<Node> resolveInheritedNodes(QueryOptions queryOptions) {
        return resolve(queryOptions).stream().map(Resolved::withOrigin).toList();
    }

    private List<Resolved> resolve(QueryOptions queryOptions) {
        List<Resolved> resolved = new ArrayList<>();
        Set<String> visited = new HashSet<>();
        if (this instanceof Group group) {
            visited.add(group.getName());
        }
        collect(this, queryOptions.context(), resolved, visited);
        return resolved;
    }

    private void collect(HolderImpl holder, ContextSet context, List<Resolved> resolved, Set<String> visited) {
        Origin origin = new Origin(holder.getIdentifier());
        List<GroupImpl> parents = new ArrayList<>();
        for (Node node : holder.nodes) {
            // The API's default way of satisfying, named here to skip a slower default-method call.
            boolean applies = node.getContexts().isSatisfiedBy(context, ContextSatisfyMode.AT_LEAST_ONE_VALUE_PER_KEY);
            if (node.hasExpired() || !applies) {
                continue;
            }
            resolved.add(new Resolved(node, origin));
            if (node instanceof InheritanceNode inheritance && node.getValue()) {
                GroupImpl parent = groups.getGroup(inheritance.getGroupName());
                if (parent != null) {
                    parents.add(parent);
                }
            }
        }
        parents.sort(Comparator.comparingInt((GroupImpl g) -> g.getWeight().orElse(0)).reversed());
        for (GroupImpl parent : parents) {
            if (visited.add(parent.getName())) {
                collect(parent, context, resolved, visited);
            }
        }
    }

    /** The resolved nodes, the first per key (ignoring case) and contexts, in resolution order. */
    @Override
    public SortedSet<Node> resolveDistinctInheritedNodes(QueryOptions queryOptions) {
        Map<List<Object>, Node> firsts = new LinkedHashMap<>();
        for (Node node : resolveInheritedNodes(queryOptions)) {
            firsts.putIfAbsent(List.of(node.getKey().toLowerCase(Locale.ROOT), node.getContexts()), node);
        }
        Map<Node, Integer> order = new HashMap<>();
        firsts.values().forEach(node -> order.put(node, order.size()));
        SortedSet<Node> distinct = new TreeSet<>(Comparator.comparingInt((Node n) -> order.getOrDefault(n, -1)));
        distinct.addAll(firsts.values());
        return Collections.unmodifiableSortedSet(distinct);
    }

    @Override
    public QueryOptions getQueryOptions() {
        throw new UnsupportedOperationException();
    }

    @Override
    public NodeMap getData(DataType dataType) {
        throw new UnsupportedOperationException();
    }

    @Override
    public NodeMap transientData() {
        throw new UnsupportedOperationException();
    }

    @Override
    public SortedSet<Node> getDistinctNodes() {
        throw new UnsupportedOperationException();
    }

    @Override
    public Collection<Group> getInheritedGroups(QueryOptions queryOptions) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void auditTemporaryNodes() {
        throw new UnsupportedOperationException();
    }

    record Id(String type, String name) implements PermissionHolder.Identifier {
        @Override
        public String getName() {
            return name;
        }

        @Override
        public String getType() {
            return type;
        }
    }

    private record Origin(PermissionHolder.Identifier origin) implements InheritanceOriginMetadata {
        @Override
        public PermissionHolder.Identifier getOrigin() {
            return origin;
        }

        @Override
        public DataType getDataType() {
            return DataType.NORMAL;
        }
    }

    /** A resolved node and the holder it came from. */
    private record Resolved(Node node, Origin origin) {
        Node withOrigin() {
            return node.toBuilder().withMetadata(InheritanceOriginMetadata.KEY, origin).build();
        }
    }

    private record PermissionResult(Tristate result, Node node) implements Result<Tristate, Node> {
    }

    /** The methods {@link CachedDataManager} serves. Nothing is cached: each call computes afresh. */
    final class CachedData {
        public CachedPermissionData getPermissionData(QueryOptions queryOptions) {
            return Proxies.of(CachedPermissionData.class, new PermissionData(queryOptions));
        }
    }

    /** The methods {@link CachedPermissionData} serves: the first resolved node for the permission decides. */
    final class PermissionData {
        private final QueryOptions queryOptions;

        PermissionData(QueryOptions queryOptions) {
            this.queryOptions = queryOptions;
        }

        public Result<Tristate, Node> queryPermission(String permission) {
            for (Resolved resolved : resolve(queryOptions)) {
                if (resolved.node() instanceof PermissionNode p && p.getPermission().equalsIgnoreCase(permission)) {
                    return new PermissionResult(Tristate.of(p.getValue()), resolved.withOrigin());
                }
            }
            return new PermissionResult(Tristate.UNDEFINED, null);
        }
    }

    /** The methods {@link NodeMap} serves. Two nodes are the same when they differ at most in expiry time. */
    final class Data {
        private boolean same(Node a, Node b) {
            return a.getKey().equalsIgnoreCase(b.getKey()) && a.getValue() == b.getValue()
                    && a.getContexts().equals(b.getContexts()) && a.hasExpiry() == b.hasExpiry();
        }

        public Collection<Node> toCollection() {
            return List.copyOf(nodes);
        }

        public DataMutateResult add(Node node) {
            if (nodes.stream().anyMatch(n -> same(n, node))) {
                return DataMutateResult.FAIL_ALREADY_HAS;
            }
            nodes.add(node);
            return DataMutateResult.SUCCESS;
        }

        public DataMutateResult remove(Node node) {
            return nodes.removeIf(n -> same(n, node)) ? DataMutateResult.SUCCESS : DataMutateResult.FAIL_LACKS;
        }

        public void clear() {
            nodes.clear();
        }
    }
}
