// Stand-in for the Bukkit server API (org.bukkit.persistence.PersistentDataType), written from VRXClans' calls; not the real API.
package org.bukkit.persistence;

/** P is the stored type, C the type the caller sees; the stand-in's types store values as they are. */
public interface PersistentDataType<P, C> {
    PersistentDataType<String, String> STRING = new Same<>(String.class);

    Class<P> getPrimitiveType();
    Class<C> getComplexType();

    final class Same<T> implements PersistentDataType<T, T> {
        private final Class<T> type;

        public Same(Class<T> type) { this.type = type; }

        @Override public Class<T> getPrimitiveType() { return type; }
        @Override public Class<T> getComplexType() { return type; }
    }
}
