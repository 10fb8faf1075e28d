package com.quanolix.lpgui.util;

import java.util.Comparator;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import net.luckperms.api.context.Context;
import net.luckperms.api.context.ContextSet;

/** Reads and writes contexts (and meta entries) in the typed form {@code key=value}. */
public final class ContextParser {

    private ContextParser() {
    }

    /**
     * One {@code key=value} pair, trimmed on both sides of the first '='. Empty when there is no
     * '=' or the key or value is blank, e.g. "nether" or "world=".
     */
    public static Optional<Map.Entry<String, String>> parse(String raw) {
        int idx = raw == null ? -1 : raw.indexOf('=');
        if (idx < 0) {
            return Optional.empty();
        }
        String key = raw.substring(0, idx).trim();
        String value = raw.substring(idx + 1).trim();
        return key.isEmpty() || value.isEmpty() ? Optional.empty() : Optional.of(Map.entry(key, value));
    }

    /** The set's pairs as {@code key=value}, sorted and joined by ", "; one pair reads back with parse. */
    public static String format(ContextSet context) {
        return context.toSet().stream()
                .sorted(Comparator.comparing(Context::getKey).thenComparing(Context::getValue))
                .map(c -> c.getKey() + "=" + c.getValue())
                .collect(Collectors.joining(", "));
    }
}
