package com.quanolix.lpgui.util;

import java.time.Duration;
import java.time.Instant;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.TreeMap;
import java.util.function.Predicate;

import net.luckperms.api.context.ImmutableContextSet;
import net.luckperms.api.model.PermissionHolder;
import net.luckperms.api.model.group.Group;
import net.luckperms.api.model.user.User;
import net.luckperms.api.node.Node;
import net.luckperms.api.node.NodeType;
import net.luckperms.api.node.types.ChatMetaNode;
import net.luckperms.api.node.types.MetaNode;
import net.luckperms.api.node.types.PermissionNode;
import net.luckperms.api.node.types.PrefixNode;
import net.luckperms.api.node.types.SuffixNode;

/**
 * The group or player whose permissions a menu edits. Every method reads or changes the holder's
 * own nodes in memory; callers save afterwards.
 */
public sealed interface PermissionTarget permits PermissionTarget.OfGroup, PermissionTarget.OfUser {

    record OfGroup(Group group) implements PermissionTarget {
        @Override
        public PermissionHolder holder() {
            return group;
        }

        @Override
        public String displayLabel() {
            return "Group: " + group.getName();
        }
    }

    record OfUser(User user) implements PermissionTarget {
        @Override
        public PermissionHolder holder() {
            return user;
        }

        @Override
        public String displayLabel() {
            return "Player: " + user.getUsername();
        }
    }

    PermissionHolder holder();

    /** "Group: NAME" or "Player: NAME", as menu titles and the audit log show it. */
    String displayLabel();

    /** The holder's own node for this permission in exactly this context, if any. */
    private Optional<PermissionNode> directNode(String node, ImmutableContextSet context) {
        return holder().getNodes(NodeType.PERMISSION).stream()
                .filter(n -> n.getPermission().equalsIgnoreCase(node) && n.getContexts().equals(context))
                .findFirst();
    }

    default Optional<Boolean> getDirectValue(String node, ImmutableContextSet context) {
        return directNode(node, context).map(Node::getValue);
    }

    default Optional<Instant> getExpiry(String node, ImmutableContextSet context) {
        return directNode(node, context).filter(Node::hasExpiry).map(Node::getExpiry);
    }

    /** Replaces whatever value the permission had in this context. */
    default void setPermission(String node, boolean value, ImmutableContextSet context) {
        unsetPermission(node, context);
        holder().data().add(Node.builder(node).value(value).context(context).build());
    }

    default void setPermissionTemporary(String node, boolean value, ImmutableContextSet context, Duration duration) {
        unsetPermission(node, context);
        holder().data().add(Node.builder(node).value(value).context(context).expiry(duration).build());
    }

    default void unsetPermission(String node, ImmutableContextSet context) {
        directNode(node, context).ifPresent(n -> holder().data().remove(n));
    }

    /** The number N of a granted global {@code base.N} node, the highest if there are several. */
    default Optional<Integer> getLimitValue(String base) {
        String prefix = base.toLowerCase(Locale.ROOT) + ".";
        return limitNodes(base).stream()
                .filter(Node::getValue)
                .map(n -> Integer.parseInt(n.getPermission().substring(prefix.length())))
                .max(Comparator.naturalOrder());
    }

    default void setLimitValue(String base, int value) {
        clearLimitValue(base);
        holder().data().add(Node.builder(base + "." + value).build());
    }

    default void clearLimitValue(String base) {
        limitNodes(base).forEach(n -> holder().data().remove(n));
    }

    /** The holder's global nodes {@code base.N}, N being digits only. */
    private List<PermissionNode> limitNodes(String base) {
        String prefix = base.toLowerCase(Locale.ROOT) + ".";
        return holder().getNodes(NodeType.PERMISSION).stream()
                .filter(n -> n.getContexts().isEmpty())
                .filter(n -> n.getPermission().toLowerCase(Locale.ROOT).startsWith(prefix)
                        && n.getPermission().substring(prefix.length()).matches("\\d{1,9}"))
                .toList();
    }

    /** The holder's own prefix with the highest priority. */
    default Optional<String> getPrefix() {
        return holder().getNodes(NodeType.PREFIX).stream()
                .max(Comparator.comparingInt(ChatMetaNode::getPriority))
                .map(ChatMetaNode::getMetaValue);
    }

    default Optional<String> getSuffix() {
        return holder().getNodes(NodeType.SUFFIX).stream()
                .max(Comparator.comparingInt(ChatMetaNode::getPriority))
                .map(ChatMetaNode::getMetaValue);
    }

    /** Replaces the holder's own prefix at this priority. */
    default void setPrefix(String prefix, int priority) {
        removeNodes(NodeType.PREFIX, n -> n.getPriority() == priority);
        holder().data().add(PrefixNode.builder(prefix, priority).build());
    }

    default void setSuffix(String suffix, int priority) {
        removeNodes(NodeType.SUFFIX, n -> n.getPriority() == priority);
        holder().data().add(SuffixNode.builder(suffix, priority).build());
    }

    default void clearPrefix() {
        removeNodes(NodeType.PREFIX, n -> true);
    }

    default void clearSuffix() {
        removeNodes(NodeType.SUFFIX, n -> true);
    }

    /** The holder's own meta entries, sorted by key. */
    default Map<String, String> getMeta() {
        Map<String, String> meta = new TreeMap<>();
        holder().getNodes(NodeType.META).forEach(n -> meta.putIfAbsent(n.getMetaKey(), n.getMetaValue()));
        return meta;
    }

    default void setMeta(String key, String value) {
        removeMeta(key);
        holder().data().add(MetaNode.builder(key, value).build());
    }

    default void removeMeta(String key) {
        removeNodes(NodeType.META, n -> n.getMetaKey().equalsIgnoreCase(key));
    }

    private <T extends Node> void removeNodes(NodeType<T> type, Predicate<T> filter) {
        holder().getNodes(type).stream().filter(filter).toList().forEach(n -> holder().data().remove(n));
    }
}
