package com.quanolix.lpgui.data;

import java.util.UUID;

/** A known player with the times they were first and last seen. */
public record PlayerRecord(UUID uuid, String name, long firstSeenEpochMillis, long lastSeenEpochMillis) {}
