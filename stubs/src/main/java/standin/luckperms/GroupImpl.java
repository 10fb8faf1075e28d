// Part of the in-memory stand-in for the LuckPerms plug-in (used because only its API is served).
package standin.luckperms;

import java.util.OptionalInt;

import net.luckperms.api.model.group.Group;
import net.luckperms.api.node.NodeType;
import net.luckperms.api.node.types.WeightNode;
import net.luckperms.api.query.QueryOptions;

final class GroupImpl extends HolderImpl implements Group {

    private final String name;

    GroupImpl(GroupManagerImpl groups, String name) {
        super(groups);
        this.name = name;
    }

    @Override
    public String getName() {
        return name;
    }

    /** Always null: groups here never have a display name. */
    @Override
    public String getDisplayName() {
        return null;
    }

    @Override
    public String getDisplayName(QueryOptions queryOptions) {
        return null;
    }

    /** The highest of the group's weight nodes, if any. */
    @Override
    public OptionalInt getWeight() {
        return getNodes(NodeType.WEIGHT).stream().mapToInt(WeightNode::getWeight).max();
    }

    @Override
    public String getFriendlyName() {
        return name;
    }

    @Override
    public Identifier getIdentifier() {
        return new Id(Identifier.GROUP_TYPE, name);
    }
}
