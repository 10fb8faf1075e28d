/* Stand-in for the Paper server (the host), which can't be had here. */
package standin.server;

import java.io.File;
import java.util.logging.Logger;

import org.bukkit.Server;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.PluginLogger;

/** Another server's plug-in, known only by its plugin.yml (its name, commands and permissions). */
final class DescriptorPlugin implements Plugin {

    private final Server server;
    private final PluginDescriptionFile description;
    private final File dataFolder;
    private boolean enabled;

    DescriptorPlugin(Server server, PluginDescriptionFile description, File pluginsFolder) {
        this.server = server;
        this.description = description;
        this.dataFolder = new File(pluginsFolder, description.getName());
    }

    void enable() {
        enabled = true;
        getLogger().info("Enabling " + getName() + " v" + description.getVersion());
    }

    @Override
    public String getName() {
        return description.getName();
    }

    @Override
    public PluginDescriptionFile getDescription() {
        return description;
    }

    @Override
    public File getDataFolder() {
        return dataFolder;
    }

    @Override
    public Server getServer() {
        return server;
    }

    @Override
    public Logger getLogger() {
        return new PluginLogger(this);
    }

    @Override
    public boolean isEnabled() {
        return enabled;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // Every command this plug-in's plugin.yml declares returns false here, and Bukkit answers
        // a false return by sending the sender that command's usage message.
        return false;
    }
}
