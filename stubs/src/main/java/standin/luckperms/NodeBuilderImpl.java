// Part of the in-memory stand-in for the LuckPerms plug-in (used because only its API is served).
package standin.luckperms;

import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.time.temporal.TemporalAccessor;
import java.time.temporal.TemporalAmount;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import net.luckperms.api.context.ContextSet;
import net.luckperms.api.context.ImmutableContextSet;
import net.luckperms.api.model.group.Group;
import net.luckperms.api.node.Node;
import net.luckperms.api.node.NodeBuilderRegistry;
import net.luckperms.api.node.metadata.NodeMetadataKey;
import net.luckperms.api.node.types.InheritanceNode;

/**
 * A node being built, served (through {@link #proxy}) as the builder interface of its kind. The
 * value is true unless set; expiry is kept in whole seconds. Setters return the proxy.
 */
final class NodeBuilderImpl {

    final NodeImpl.Kind kind;
    final Object proxy;
    boolean value = true;
    ImmutableContextSet contexts = ContextSetImpl.EMPTY;
    Instant expiry;
    final Map<NodeMetadataKey<?>, Object> metadata = new HashMap<>();
    /** The key, or for prefix, suffix and meta nodes its parts. */
    private String key;
    private int priority;
    private String text;
    private String metaKey;

    NodeBuilderImpl(NodeImpl.Kind kind) {
        this.kind = kind;
        this.proxy = Proxies.of(kind.builderType, this);
    }

    /** An inheritance node for the group in the contexts. */
    static InheritanceNode inheritance(String group, ContextSet contexts) {
        NodeBuilderImpl builder = new NodeBuilderImpl(NodeImpl.Kind.INHERITANCE);
        builder.group(group);
        builder.context(contexts);
        return (InheritanceNode) builder.build();
    }

    /** A builder of the given kind with the parts of the key set. */
    static NodeBuilderImpl of(NodeImpl.Kind kind, String key) {
        NodeBuilderImpl builder = new NodeBuilderImpl(kind);
        String[] parts = key.split("\\.", 3);
        switch (kind) {
            case INHERITANCE -> builder.group(key.substring("group.".length()));
            case PREFIX, SUFFIX -> {
                builder.priority = Integer.parseInt(parts[1]);
                builder.text = parts[2];
            }
            case META -> {
                int dot = NodeImpl.metaDot(key);
                builder.metaKey = key.substring("meta.".length(), dot).replace("\\.", ".");
                builder.text = key.substring(dot + 1);
            }
            default -> builder.key = key;
        }
        return builder;
    }

    public Object value(boolean value) {
        this.value = value;
        return proxy;
    }

    public Object expiry(long expiryEpochSeconds) {
        return expiry(Instant.ofEpochSecond(expiryEpochSeconds));
    }

    public Object expiry(TemporalAccessor expiry) {
        this.expiry = expiry == null ? null : Instant.from(expiry).truncatedTo(ChronoUnit.SECONDS);
        return proxy;
    }

    public Object expiry(TemporalAmount duration) {
        return expiry(duration == null ? null : Instant.now().plus(duration));
    }

    public Object context(ContextSet contextSet) {
        contexts = contextSet.immutableCopy();
        return proxy;
    }

    public Object withContext(String key, String value) {
        contexts = new ContextSetImpl.Builder().addAll(contexts).add(key, value).build();
        return proxy;
    }

    public Object withContext(ContextSet contextSet) {
        contexts = new ContextSetImpl.Builder().addAll(contexts).addAll(contextSet).build();
        return proxy;
    }

    public Object withMetadata(NodeMetadataKey<?> metadataKey, Object metadata) {
        if (metadata == null) {
            this.metadata.remove(metadataKey);
        } else {
            this.metadata.put(metadataKey, metadata);
        }
        return proxy;
    }

    public Object permission(String permission) {
        key = permission;
        return proxy;
    }

    public Object group(String group) {
        key = "group." + group.toLowerCase(Locale.ROOT);
        return proxy;
    }

    public Object group(Group group) {
        return group(group.getName());
    }

    public Object weight(int weight) {
        key = "weight." + weight;
        return proxy;
    }

    public Object priority(int priority) {
        this.priority = priority;
        return proxy;
    }

    public Object prefix(String prefix) {
        text = prefix;
        return proxy;
    }

    public Object suffix(String suffix) {
        text = suffix;
        return proxy;
    }

    /** The meta key (of a meta node). */
    public Object key(String key) {
        metaKey = key;
        return proxy;
    }

    /** The meta value (of a meta node). */
    public Object value(String value) {
        text = value;
        return proxy;
    }

    public Node build() {
        String fullKey = switch (kind) {
            case PREFIX -> "prefix." + priority + "." + text;
            case SUFFIX -> "suffix." + priority + "." + text;
            case META -> "meta." + metaKey.replace(".", "\\.") + "." + text;
            default -> key;
        };
        return Proxies.of(kind.nodeType, new NodeImpl(this, fullKey));
    }

    /** The methods {@link NodeBuilderRegistry} serves (through a proxy). */
    static final class Registry {
        /** A builder of the node type the key denotes (see {@link NodeImpl.Kind#of}), with the key set. */
        public Object forKey(String key) {
            return of(NodeImpl.Kind.of(key), key).proxy;
        }

        public Object forPermission() {
            return new NodeBuilderImpl(NodeImpl.Kind.PERMISSION).proxy;
        }

        public Object forInheritance() {
            return new NodeBuilderImpl(NodeImpl.Kind.INHERITANCE).proxy;
        }

        public Object forWeight() {
            return new NodeBuilderImpl(NodeImpl.Kind.WEIGHT).proxy;
        }

        public Object forPrefix() {
            return new NodeBuilderImpl(NodeImpl.Kind.PREFIX).proxy;
        }

        public Object forSuffix() {
            return new NodeBuilderImpl(NodeImpl.Kind.SUFFIX).proxy;
        }

        public Object forMeta() {
            return new NodeBuilderImpl(NodeImpl.Kind.META).proxy;
        }
    }
}
