// Part of the in-memory stand-in for the LuckPerms plug-in (used because only its API is served).
package standin.luckperms;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;

import net.luckperms.api.track.Track;
import net.luckperms.api.track.TrackManager;

/** The methods {@link TrackManager} serves through {@link #api}. */
final class TrackManagerImpl {

    /**
     * TrackManager methods this class doesn't define, such as loadTrack and isLoaded, throw
     * UnsupportedOperationException through the proxy, whereas LuckPerms serves them.
     */
    final TrackManager api = Proxies.of(TrackManager.class, this);
    private final Storage storage;
    private final GroupManagerImpl groups;
    private final Map<String, TrackImpl> loaded = new LinkedHashMap<>();

    TrackManagerImpl(Storage storage, GroupManagerImpl groups) {
        this.storage = storage;
        this.groups = groups;
    }

    /** Loads the track from storage, or creates and stores it when it was never stored. */
    private TrackImpl createAndLoad(String name) {
        String key = name.toLowerCase(Locale.ROOT);
        storage.tracks.putIfAbsent(key, List.of());
        TrackImpl track = loaded.computeIfAbsent(key, k -> new TrackImpl(k, groups));
        track.groups.clear();
        track.groups.addAll(storage.tracks.get(key));
        return track;
    }

    public Track getTrack(String name) {
        TrackImpl track = loaded.get(name.toLowerCase(Locale.ROOT));
        return track == null ? null : track.proxy;
    }

    public CompletableFuture<Track> createAndLoadTrack(String name) {
        return CompletableFuture.completedFuture(createAndLoad(name).proxy);
    }

    public CompletableFuture<Void> loadAllTracks() {
        new ArrayList<>(storage.tracks.keySet()).forEach(this::createAndLoad);
        return CompletableFuture.completedFuture(null);
    }

    public Set<Track> getLoadedTracks() {
        Set<Track> tracks = new LinkedHashSet<>();
        loaded.values().forEach(track -> tracks.add(track.proxy));
        return Collections.unmodifiableSet(tracks);
    }

    public CompletableFuture<Void> saveTrack(Track track) {
        storage.tracks.put(track.getName(), List.copyOf(loaded.get(track.getName()).groups));
        return CompletableFuture.completedFuture(null);
    }

    public CompletableFuture<Void> deleteTrack(Track track) {
        storage.tracks.remove(track.getName());
        loaded.remove(track.getName());
        return CompletableFuture.completedFuture(null);
    }
}
