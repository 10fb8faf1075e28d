/* Stand-in for Paper's API (paper-api can't be had here): only the members this project calls. */
package org.bukkit.event;

public interface Listener {
}
