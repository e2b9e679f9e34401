// Stand-in for the Bukkit server API (org.bukkit.util.io.BukkitObjectOutputStream), written from VRXClans' calls; not the real API.
package org.bukkit.util.io;

import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.OutputStream;

/** Plain Java serialization; the stand-in's ItemStack is Serializable. */
public class BukkitObjectOutputStream extends ObjectOutputStream {
    public BukkitObjectOutputStream(OutputStream out) throws IOException { super(out); }
}
