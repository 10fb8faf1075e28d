// Part of the in-memory stand-in for the LuckPerms plug-in (used because only its API is served).
package standin.luckperms;

import java.time.Duration;
import java.time.Instant;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import net.luckperms.api.context.ImmutableContextSet;
import net.luckperms.api.node.ChatMetaType;
import net.luckperms.api.node.Node;
import net.luckperms.api.node.metadata.NodeMetadataKey;
import net.luckperms.api.node.types.InheritanceNode;
import net.luckperms.api.node.types.MetaNode;
import net.luckperms.api.node.types.PermissionNode;
import net.luckperms.api.node.types.PrefixNode;
import net.luckperms.api.node.types.SuffixNode;
import net.luckperms.api.node.types.WeightNode;

/**
 * An immutable node of any kind, served (through a proxy) as the typed node interface of its
 * {@link Kind}; the typed values are read from the key. Nodes are equal when key (ignoring case),
 * value, contexts and expiry are; metadata is ignored.
 */
final class NodeImpl {

    /** The node types served, with their node and builder interfaces. */
    enum Kind {
        PERMISSION(PermissionNode.class, PermissionNode.Builder.class),
        INHERITANCE(InheritanceNode.class, InheritanceNode.Builder.class),
        WEIGHT(WeightNode.class, WeightNode.Builder.class),
        PREFIX(PrefixNode.class, PrefixNode.Builder.class),
        SUFFIX(SuffixNode.class, SuffixNode.Builder.class),
        META(MetaNode.class, MetaNode.Builder.class);

        final Class<? extends Node> nodeType;
        final Class<?> builderType;

        Kind(Class<? extends Node> nodeType, Class<?> builderType) {
            this.nodeType = nodeType;
            this.builderType = builderType;
        }

        /**
         * The kind a key denotes: {@code group.<name>}, {@code weight.<n>}, {@code prefix.<priority>.<text>},
         * {@code suffix.<priority>.<text>}, {@code meta.<key>.<value>}; any other key is a permission.
         */
        static Kind of(String key) {
            String lower = key.toLowerCase(Locale.ROOT);
            String[] parts = key.split("\\.", 3);
            boolean numbered = parts.length > 1 && parts[1].matches("-?\\d{1,9}");
            if (lower.startsWith("group.") && key.length() > "group.".length()) {
                return INHERITANCE;
            } else if (lower.startsWith("weight.") && numbered && parts.length == 2) {
                return WEIGHT;
            } else if (lower.startsWith("prefix.") && numbered && parts.length == 3) {
                return PREFIX;
            } else if (lower.startsWith("suffix.") && numbered && parts.length == 3) {
                return SUFFIX;
            } else if (lower.startsWith("meta.") && metaDot(key) > 0) {
                return META;
            }
            return PERMISSION;
        }
    }

    private final Kind kind;
    private final String key;
    private final boolean value;
    private final ImmutableContextSet contexts;
    private final Instant expiry;
    private final Map<NodeMetadataKey<?>, Object> metadata;

    NodeImpl(NodeBuilderImpl builder, String key) {
        this.kind = builder.kind;
        this.key = key;
        this.value = builder.value;
        this.contexts = builder.contexts;
        this.expiry = builder.expiry;
        this.metadata = Map.copyOf(builder.metadata);
    }

    /** In a meta key ({@code meta.<key>.<value>}, dots in the key escaped by a backslash), the dot ending the key. */
    static int metaDot(String key) {
        for (int i = "meta.".length() + 1; i < key.length(); i++) {
            if (key.charAt(i) == '.' && key.charAt(i - 1) != '\\') {
                return i;
            }
        }
        return -1;
    }

    public String getKey() {
        return key;
    }

    public boolean getValue() {
        return value;
    }

    public ImmutableContextSet getContexts() {
        return contexts;
    }

    public boolean hasExpiry() {
        return expiry != null;
    }

    public Instant getExpiry() {
        return expiry;
    }

    public boolean hasExpired() {
        return expiry != null && expiry.isBefore(Instant.now());
    }

    public Duration getExpiryDuration() {
        return expiry == null ? null : Duration.between(Instant.now(), expiry);
    }

    public <T> Optional<T> getMetadata(NodeMetadataKey<T> metadataKey) {
        return Optional.ofNullable(metadataKey.type().cast(metadata.get(metadataKey)));
    }

    public Object toBuilder() {
        NodeBuilderImpl builder = NodeBuilderImpl.of(kind, key);
        builder.value = value;
        builder.contexts = contexts;
        builder.expiry = expiry;
        builder.metadata.putAll(metadata);
        return builder.proxy;
    }

    public String getPermission() {
        return key;
    }

    public String getGroupName() {
        return key.substring("group.".length());
    }

    public int getWeight() {
        return Integer.parseInt(key.substring("weight.".length()));
    }

    public int getPriority() {
        return Integer.parseInt(key.split("\\.", 3)[1]);
    }

    public ChatMetaType getMetaType() {
        return kind == Kind.PREFIX ? ChatMetaType.PREFIX : ChatMetaType.SUFFIX;
    }

    public String getMetaKey() {
        return key.substring("meta.".length(), metaDot(key)).replace("\\.", ".");
    }

    public String getMetaValue() {
        return kind == Kind.META ? key.substring(metaDot(key) + 1) : key.split("\\.", 3)[2];
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Node other && key.equalsIgnoreCase(other.getKey()) && value == other.getValue()
                && contexts.equals(other.getContexts()) && Objects.equals(expiry, other.getExpiry());
    }

    @Override
    public int hashCode() {
        return Objects.hash(key.toLowerCase(Locale.ROOT), value, contexts, expiry);
    }

    @Override
    public String toString() {
        return key + "=" + value + (contexts.isEmpty() ? "" : " " + contexts)
                + (expiry == null ? "" : " until " + expiry);
    }
}
