/* Stand-in for Paper's API (paper-api can't be had here): only the members this project calls. */
package org.bukkit.event;

/** Something that happened, handed to the {@link EventHandler} methods of registered listeners. */
public abstract class Event {
}
