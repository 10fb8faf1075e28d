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

import net.luckperms.api.model.group.Group;
import net.luckperms.api.model.group.GroupManager;

/** The methods {@link GroupManager} serves through {@link #api}. */
final class GroupManagerImpl {

    final GroupManager api = Proxies.of(GroupManager.class, this);
    private final Storage storage;
    private final Map<String, GroupImpl> loaded = new LinkedHashMap<>();

    GroupManagerImpl(Storage storage) {
        this.storage = storage;
    }

    /** Loads the group from storage, or creates and stores it when it was never stored. */
    GroupImpl createAndLoad(String name) {
        String key = name.toLowerCase(Locale.ROOT);
        storage.groups.putIfAbsent(key, List.of());
        GroupImpl group = loaded.computeIfAbsent(key, k -> new GroupImpl(this, k));
        group.nodes.clear();
        group.nodes.addAll(storage.groups.get(key));
        return group;
    }

    public GroupImpl getGroup(String name) {
        return loaded.get(name.toLowerCase(Locale.ROOT));
    }

    public CompletableFuture<Group> createAndLoadGroup(String name) {
        // The future is already complete on return because storage here is an in-memory map,
        // whereas LuckPerms completes it later, once its storage work has run; the other futures
        // in this class behave the same way.
        return CompletableFuture.completedFuture(createAndLoad(name));
    }

    public CompletableFuture<Void> loadAllGroups() {
        new ArrayList<>(storage.groups.keySet()).forEach(this::createAndLoad);
        return CompletableFuture.completedFuture(null);
    }

    public Set<Group> getLoadedGroups() {
        return Collections.unmodifiableSet(new LinkedHashSet<>(loaded.values()));
    }

    public CompletableFuture<Void> saveGroup(Group group) {
        storage.groups.put(group.getName(), List.copyOf(((GroupImpl) group).nodes));
        return CompletableFuture.completedFuture(null);
    }

    public CompletableFuture<Void> deleteGroup(Group group) {
        storage.groups.remove(group.getName());
        loaded.remove(group.getName());
        return CompletableFuture.completedFuture(null);
    }
}
