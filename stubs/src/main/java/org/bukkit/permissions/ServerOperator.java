/* Stand-in for Paper's API (paper-api can't be had here): only the members this project calls. */
package org.bukkit.permissions;

public interface ServerOperator {

    boolean isOp();

    void setOp(boolean value);
}
