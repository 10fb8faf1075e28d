// Part of the in-memory stand-in for the LuckPerms plug-in (used because only its API is served).
package standin.luckperms;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.luckperms.api.node.Node;

/**
 * The data LuckPerms would keep in its storage; outlives {@link LuckPermsStandIn} instances (a
 * server "crash" makes a new {@link LuckPermsStandIn} over the same Storage). Holds copies only:
 * loaded users, groups and tracks are separate live objects.
 */
public final class Storage {

    record StoredUser(String username, String primaryGroup, List<Node> nodes) {
    }

    final Map<UUID, StoredUser> users = new LinkedHashMap<>();
    final Map<String, List<Node>> groups = new LinkedHashMap<>();
    final Map<String, List<String>> tracks = new LinkedHashMap<>();

    public Storage() {
    }
}
