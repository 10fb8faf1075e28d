/* Stand-in for the Paper server (the host), which can't be had here: it loads the LuckPerms stand-in as a plug-in. */
package standin.server;

import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.plugin.java.JavaPlugin;

import standin.luckperms.LuckPermsStandIn;

/** The LuckPerms plug-in: registers the API when it enables and loads each joining player's data. */
public final class LuckPermsPlugin extends JavaPlugin implements Listener {

    private LuckPermsStandIn luckPerms;

    @Override
    public void onEnable() {
        luckPerms = new LuckPermsStandIn(((StandInServer) getServer()).luckPermsData());
        luckPerms.register();
        getServer().getPluginManager().registerEvents(this, this);
    }

    @Override
    public void onDisable() {
        luckPerms.unregister();
    }

    /** LOWEST, so the data is loaded before other plug-ins see the join. */
    @EventHandler(priority = EventPriority.LOWEST)
    public void onJoin(PlayerJoinEvent event) {
        luckPerms.loadJoiningUser(event.getPlayer().getUniqueId(), event.getPlayer().getName());
    }
}
