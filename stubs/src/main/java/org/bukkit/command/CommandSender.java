/* Stand-in for the Bukkit API: only what SKGiveaways uses. Not the real server. */
package org.bukkit.command;

import java.util.Set;
import org.bukkit.permissions.PermissionAttachmentInfo;

/** Who runs a command: a player or the console. */
public interface CommandSender {
    void sendMessage(String message);
    String getName();
    boolean hasPermission(String name);
    boolean isOp();
    Set<PermissionAttachmentInfo> getEffectivePermissions();
}
