// Part of the in-memory stand-in for the LuckPerms plug-in (used because only its API is served).
package standin.luckperms;

import java.util.Locale;
import java.util.UUID;

import net.luckperms.api.model.data.DataMutateResult;
import net.luckperms.api.model.user.User;
import net.luckperms.api.node.NodeType;

final class UserImpl extends HolderImpl implements User {

    private final UUID uuid;
    String username;
    String primaryGroup = UserManagerImpl.DEFAULT_GROUP;

    UserImpl(GroupManagerImpl groups, UUID uuid) {
        super(groups);
        this.uuid = uuid;
    }

    @Override
    public UUID getUniqueId() {
        return uuid;
    }

    @Override
    public String getUsername() {
        return username;
    }

    @Override
    public String getPrimaryGroup() {
        return primaryGroup;
    }

    /**
     * Sets the stored primary group.
     *
     * @throws IllegalStateException if the user has no inheritance node with value true for the group
     */
    @Override
    public DataMutateResult setPrimaryGroup(String group) {
        String name = group.toLowerCase(Locale.ROOT);
        boolean member = getNodes(NodeType.INHERITANCE).stream()
                .anyMatch(n -> n.getValue() && n.getGroupName().equals(name));
        if (!member) {
            throw new IllegalStateException("User " + getFriendlyName() + " is not a member of group " + name);
        }
        if (name.equals(primaryGroup)) {
            return DataMutateResult.FAIL_ALREADY_HAS;
        }
        primaryGroup = name;
        return DataMutateResult.SUCCESS;
    }

    @Override
    public String getFriendlyName() {
        return username != null ? username : uuid.toString();
    }

    @Override
    public Identifier getIdentifier() {
        return new Id(Identifier.USER_TYPE, uuid.toString());
    }
}
