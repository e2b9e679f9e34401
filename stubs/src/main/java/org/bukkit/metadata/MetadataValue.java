// Stand-in for the Bukkit server API (org.bukkit.metadata.MetadataValue), written from VRXClans' calls; not the real API.
package org.bukkit.metadata;

import org.bukkit.plugin.Plugin;

public interface MetadataValue {
    Object value();
    Plugin getOwningPlugin();
}
