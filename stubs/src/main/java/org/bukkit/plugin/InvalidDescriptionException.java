/* Stand-in for Paper's API (paper-api can't be had here): only the members this project calls. */
package org.bukkit.plugin;

/** A plugin.yml that can't be read. */
public class InvalidDescriptionException extends Exception {

    public InvalidDescriptionException(Throwable cause, String message) {
        super(message, cause);
    }

    public InvalidDescriptionException(String message) {
        super(message);
    }
}
