// Part of the in-memory stand-in for the LuckPerms plug-in (used because only its API is served).
package standin.luckperms;

import java.lang.reflect.Method;
import java.util.UUID;

import net.luckperms.api.LuckPerms;
import net.luckperms.api.LuckPermsProvider;
import net.luckperms.api.context.ContextManager;
import net.luckperms.api.model.group.GroupManager;
import net.luckperms.api.model.user.User;
import net.luckperms.api.model.user.UserManager;
import net.luckperms.api.node.NodeBuilderRegistry;
import net.luckperms.api.track.TrackManager;

/**
 * The LuckPerms plug-in as far as its API goes, over a {@link Storage}. Its {@code get...}
 * methods are the ones {@link #api()} serves; other {@link LuckPerms} methods are unsupported.
 */
public final class LuckPermsStandIn {

    private final GroupManagerImpl groups;
    private final TrackManagerImpl tracks;
    private final UserManagerImpl users;
    private final LuckPerms api = Proxies.of(LuckPerms.class, this);
    private final ContextManager contexts = Proxies.of(ContextManager.class, new ContextManagerImpl());
    private final NodeBuilderRegistry nodeBuilders =
            Proxies.of(NodeBuilderRegistry.class, new NodeBuilderImpl.Registry());

    /** Loads all stored groups and tracks, as LuckPerms does at start. */
    public LuckPermsStandIn(Storage storage) {
        groups = new GroupManagerImpl(storage);
        tracks = new TrackManagerImpl(storage, groups);
        users = new UserManagerImpl(storage, groups);
        groups.loadAllGroups();
        tracks.loadAllTracks();
    }

    /** The instance to hand out. */
    public LuckPerms api() {
        return api;
    }

    /** Makes {@link LuckPermsProvider#get()} return {@link #api()}. */
    public void register() {
        callProvider("register", new Class<?>[] {LuckPerms.class}, api);
    }

    public void unregister() {
        callProvider("unregister", new Class<?>[0]);
    }

    /**
     * What LuckPerms does when a player logs in: loads the user from storage or creates one
     * (a new user inherits {@code default}), records the username and saves. The user stays
     * loaded, also after they quit.
     */
    public User loadJoiningUser(UUID uuid, String username) {
        UserImpl user = users.load(uuid, username);
        user.username = username;
        users.saveUser(user);
        return user;
    }

    // The provider's register and unregister are package-private, so they are called reflectively.
    private static void callProvider(String name, Class<?>[] types, Object... args) {
        try {
            Method method = LuckPermsProvider.class.getDeclaredMethod(name, types);
            method.setAccessible(true);
            method.invoke(null, args);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Couldn't call LuckPermsProvider." + name, e);
        }
    }

    public UserManager getUserManager() {
        return users.api;
    }

    public GroupManager getGroupManager() {
        return groups.api;
    }

    public TrackManager getTrackManager() {
        return tracks.api;
    }

    public ContextManager getContextManager() {
        return contexts;
    }

    public NodeBuilderRegistry getNodeBuilderRegistry() {
        return nodeBuilders;
    }
}
