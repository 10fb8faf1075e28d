/* Stand-in for the Paper server (the host), which can't be had here. */
package standin.server;

import java.util.UUID;

import net.kyori.adventure.text.Component;

import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.permissions.Permission;

/** A player the server knows, online or not; messages to an online player print as "[to NAME] text". */
final class StandInPlayer implements Player {

    private final StandInServer server;
    private final UUID uuid;
    private final String name;
    private boolean online;
    private InventoryView view;

    StandInPlayer(StandInServer server, UUID uuid, String name) {
        this.server = server;
        this.uuid = uuid;
        this.name = name;
    }

    /** Joins or leaves; leaving drops the open view without a close event, as a lost connection does. */
    void setOnline(boolean online) {
        this.online = online;
        this.view = null;
    }

    @Override
    public UUID getUniqueId() {
        return uuid;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public boolean isOnline() {
        return online;
    }

    @Override
    public void sendMessage(Component message) {
        if (online) {
            server.print("[to " + name + "] " + StandInServer.plain(message));
        }
    }

    /** A declared permission's default, else op only, as on a server without a permissions plug-in's hook. */
    @Override
    public boolean hasPermission(String permission) {
        Permission declared = server.getPluginManager().getPermission(permission);
        return (declared == null ? Permission.DEFAULT_PERMISSION : declared.getDefault()).getValue(isOp());
    }

    @Override
    public boolean isOp() {
        return server.isOp(uuid);
    }

    @Override
    public void setOp(boolean value) {
        server.setOp(uuid, value);
    }

    @Override
    public InventoryView openInventory(Inventory inventory) {
        closeInventory();
        view = new StandInInventory.View(this, (StandInInventory) inventory);
        return view;
    }

    @Override
    public InventoryView getOpenInventory() {
        return view;
    }

    @Override
    public void closeInventory() {
        if (view != null) {
            InventoryView closing = view;
            view = null;
            server.getPluginManager().callEvent(new InventoryCloseEvent(closing));
        }
    }
}
