// Part of the in-memory stand-in for the LuckPerms plug-in (used because only its API is served).
package standin.luckperms;

import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import net.luckperms.api.context.Context;
import net.luckperms.api.context.ContextSatisfyMode;
import net.luckperms.api.context.ContextSet;
import net.luckperms.api.context.ImmutableContextSet;

/**
 * The methods an {@link ImmutableContextSet} serves through {@link #proxy}. Keys and values are
 * lowercased, as the API documents; sets are equal by content.
 */
final class ContextSetImpl {

    static final ImmutableContextSet EMPTY = new ContextSetImpl(Map.of()).proxy;

    final ImmutableContextSet proxy = Proxies.of(ImmutableContextSet.class, this);
    private final Map<String, Set<String>> map;

    private ContextSetImpl(Map<String, Set<String>> map) {
        this.map = map;
    }

    public ImmutableContextSet immutableCopy() {
        return proxy;
    }

    public Set<Context> toSet() {
        Set<Context> set = new LinkedHashSet<>();
        map.forEach((key, values) -> values.forEach(value -> set.add(new Pair(key, value))));
        return Collections.unmodifiableSet(set);
    }

    public Map<String, Set<String>> toMap() {
        return map;
    }

    public Iterator<Context> iterator() {
        return toSet().iterator();
    }

    public Set<String> getValues(String key) {
        return map.getOrDefault(key.toLowerCase(Locale.ROOT), Set.of());
    }

    public boolean contains(String key, String value) {
        return getValues(key).contains(value.toLowerCase(Locale.ROOT));
    }

    /** Whether, for each key of this set, the other set has one (or, by the mode, all) of its values. */
    public boolean isSatisfiedBy(ContextSet other, ContextSatisfyMode mode) {
        for (Map.Entry<String, Set<String>> entry : map.entrySet()) {
            Set<String> theirs = other.getValues(entry.getKey());
            boolean satisfied = mode == ContextSatisfyMode.ALL_VALUES_PER_KEY
                    ? theirs.containsAll(entry.getValue())
                    : entry.getValue().stream().anyMatch(theirs::contains);
            if (!satisfied) {
                return false;
            }
        }
        return true;
    }

    public boolean isEmpty() {
        return map.isEmpty();
    }

    public int size() {
        return map.values().stream().mapToInt(Set::size).sum();
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ContextSet other && map.equals(other.toMap());
    }

    @Override
    public int hashCode() {
        return map.hashCode();
    }

    @Override
    public String toString() {
        return map.toString();
    }

    private record Pair(String key, String value) implements Context {
        @Override
        public String getKey() {
            return key;
        }

        @Override
        public String getValue() {
            return value;
        }

        @Override
        public String toString() {
            return key + "=" + value;
        }
    }

    static final class Builder implements ImmutableContextSet.Builder {
        private final Map<String, Set<String>> map = new TreeMap<>();

        @Override
        public Builder add(String key, String value) {
            map.computeIfAbsent(key.toLowerCase(Locale.ROOT), k -> new TreeSet<>()).add(value.toLowerCase(Locale.ROOT));
            return this;
        }

        @Override
        public Builder addAll(ContextSet contextSet) {
            for (Context context : contextSet) {
                add(context.getKey(), context.getValue());
            }
            return this;
        }

        @Override
        public ImmutableContextSet build() {
            Map<String, Set<String>> copy = new TreeMap<>();
            map.forEach((key, values) -> copy.put(key, Collections.unmodifiableSet(new TreeSet<>(values))));
            return copy.isEmpty() ? EMPTY : new ContextSetImpl(Collections.unmodifiableMap(copy)).proxy;
        }
    }
}
