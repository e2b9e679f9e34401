// Stand-in for the Bukkit server API (org.bukkit.metadata.FixedMetadataValue), written from VRXClans' calls; not the real API.
package org.bukkit.metadata;

import org.bukkit.plugin.Plugin;

public class FixedMetadataValue implements MetadataValue {
    private final Plugin owner;
    private final Object value;

    public FixedMetadataValue(Plugin owner, Object value) { this.owner = owner; this.value = value; }

    @Override public Object value() { return value; }
    @Override public Plugin getOwningPlugin() { return owner; }
}
