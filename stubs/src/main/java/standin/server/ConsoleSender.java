/* Stand-in for the Paper server (the host), which can't be had here. */
package standin.server;

import net.kyori.adventure.text.Component;

import org.bukkit.command.CommandSender;

/** The server console: may do anything; its messages print as "[console] text". */
final class ConsoleSender implements CommandSender {

    private final StandInServer server;

    ConsoleSender(StandInServer server) {
        this.server = server;
    }

    @Override
    public String getName() {
        return "CONSOLE";
    }

    @Override
    public void sendMessage(Component message) {
        server.print("[console] " + StandInServer.plain(message));
    }

    @Override
    public boolean hasPermission(String name) {
        return true;
    }

    @Override
    public boolean isOp() {
        return true;
    }

    @Override
    public void setOp(boolean value) {
        throw new UnsupportedOperationException("The console is always op");
    }
}
