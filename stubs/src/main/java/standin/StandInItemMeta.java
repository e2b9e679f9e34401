// Stand-in Minecraft server host for VRXClans (standin.StandInItemMeta): item meta and its data container; not a real server.
package standin;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.OfflinePlayer;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.inventory.meta.SkullMeta;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;

/** Display name, lore, custom model data and a data container; Serializable with the ItemStack that holds it. */
public class StandInItemMeta implements ItemMeta, Serializable, Cloneable {
    private static final long serialVersionUID = 1L;

    private String displayName;
    private ArrayList<String> lore;
    private Integer customModelData;
    private Container container = new Container();

    public static StandInItemMeta forMaterial(Material type) {
        // Only player heads get their own meta type here; Bukkit's item factory also gives other
        // materials, such as books, potions and leather armour, their own meta types.
        return type == Material.PLAYER_HEAD ? new Skull() : new StandInItemMeta();
    }

    public boolean isEmpty() { return displayName == null && lore == null && customModelData == null && container.values.isEmpty(); }

    @Override public boolean hasDisplayName() { return displayName != null; }
    @Override public String getDisplayName() { return displayName == null ? "" : displayName; }
    @Override public void setDisplayName(String name) { displayName = name; }
    @Override public boolean hasLore() { return lore != null && !lore.isEmpty(); }
    @Override public List<String> getLore() { return lore == null ? null : new ArrayList<>(lore); }
    @Override public void setLore(List<String> newLore) { lore = newLore == null ? null : new ArrayList<>(newLore); }
    @Override public boolean hasCustomModelData() { return customModelData != null; }
    /**
     * Without custom model data this stub answers 0; Bukkit's getCustomModelData throws
     * IllegalStateException, so callers there must check hasCustomModelData first.
     */
    @Override public int getCustomModelData() { return customModelData == null ? 0 : customModelData; }
    @Override public void setCustomModelData(Integer data) { customModelData = data; }
    @Override public PersistentDataContainer getPersistentDataContainer() { return container; }

    @Override
    public StandInItemMeta clone() {
        try {
            StandInItemMeta copy = (StandInItemMeta) super.clone();
            if (lore != null) copy.lore = new ArrayList<>(lore);
            copy.container = new Container();
            copy.container.values.putAll(container.values);
            return copy;
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof StandInItemMeta m && m.getClass() == getClass() && Objects.equals(displayName, m.displayName)
                && Objects.equals(lore, m.lore) && Objects.equals(customModelData, m.customModelData)
                && container.values.equals(m.container.values);
    }

    @Override public int hashCode() { return Objects.hash(displayName, lore, customModelData, container.values); }

    @Override
    public String toString() { return "meta{name=" + displayName + ", lore=" + lore + ", cmd=" + customModelData + ", data=" + container.values + "}"; }

    /** Values by key text; the stand-in's data types store their values as they are. */
    static final class Container implements PersistentDataContainer, Serializable {
        private static final long serialVersionUID = 1L;
        private final LinkedHashMap<String, Serializable> values = new LinkedHashMap<>();

        @Override
        public <P, C> void set(NamespacedKey key, PersistentDataType<P, C> type, C value) {
            values.put(key.toString(), (Serializable) Objects.requireNonNull(value, "value"));
        }

        @Override
        public <P, C> C get(NamespacedKey key, PersistentDataType<P, C> type) {
            Object v = values.get(key.toString());
            // A stored value of another type gives null here; Bukkit's container throws
            // IllegalArgumentException when the stored value does not match the requested type.
            return type.getComplexType().isInstance(v) ? type.getComplexType().cast(v) : null;
        }

    }

    /** The meta of a player head: the owner is kept by id and name. */
    static final class Skull extends StandInItemMeta implements SkullMeta {
        private static final long serialVersionUID = 1L;
        private UUID ownerId;

        @Override
        public boolean setOwningPlayer(OfflinePlayer owner) {
            ownerId = owner == null ? null : owner.getUniqueId();
            return true;
        }

        @Override public boolean isEmpty() { return super.isEmpty() && ownerId == null; }
        @Override public boolean equals(Object o) { return super.equals(o) && Objects.equals(ownerId, ((Skull) o).ownerId); }
        @Override public int hashCode() { return super.hashCode() * 31 + Objects.hashCode(ownerId); }
        @Override public Skull clone() { return (Skull) super.clone(); }
    }
}
