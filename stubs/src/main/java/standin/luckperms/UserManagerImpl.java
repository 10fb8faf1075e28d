// Part of the in-memory stand-in for the LuckPerms plug-in (used because only its API is served).
package standin.luckperms;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import net.luckperms.api.model.user.User;
import net.luckperms.api.model.user.UserManager;

/** The methods {@link UserManager} serves through {@link #api}. */
final class UserManagerImpl {

    static final String DEFAULT_GROUP = "default";

    final UserManager api = Proxies.of(UserManager.class, this);
    private final Storage storage;
    private final GroupManagerImpl groups;
    private final Map<UUID, UserImpl> loaded = new LinkedHashMap<>();

    UserManagerImpl(Storage storage, GroupManagerImpl groups) {
        this.storage = storage;
        this.groups = groups;
    }

    /**
     * Refreshes the loaded user from storage, or loads the stored one. A user neither stored nor
     * loaded is new: they inherit {@code default} (created if missing), their primary group.
     * A non-null hint sets the username when none is known.
     */
    UserImpl load(UUID uuid, String usernameHint) {
        Storage.StoredUser stored = storage.users.get(uuid);
        UserImpl user = loaded.get(uuid);
        if (user == null) {
            user = new UserImpl(groups, uuid);
            loaded.put(uuid, user);
            if (stored == null) {
                groups.createAndLoad(DEFAULT_GROUP);
                user.nodes.add(NodeBuilderImpl.inheritance(DEFAULT_GROUP, ContextSetImpl.EMPTY));
            }
        }
        if (stored != null) {
            user.username = stored.username();
            user.primaryGroup = stored.primaryGroup();
            user.nodes.clear();
            user.nodes.addAll(stored.nodes());
        }
        if (user.username == null) {
            user.username = usernameHint;
        }
        return user;
    }

    /** The loaded user, or null. */
    public User getUser(UUID uniqueId) {
        return loaded.get(uniqueId);
    }

    public CompletableFuture<User> loadUser(UUID uniqueId, String username) {
        return CompletableFuture.completedFuture(load(uniqueId, username));
    }

    public CompletableFuture<Void> saveUser(User user) {
        UserImpl impl = (UserImpl) user;
        storage.users.put(impl.getUniqueId(),
                new Storage.StoredUser(impl.username, impl.primaryGroup, List.copyOf(impl.nodes)));
        return CompletableFuture.completedFuture(null);
    }
}
