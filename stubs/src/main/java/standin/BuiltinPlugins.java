// Stand-in Minecraft server host for VRXClans (standin.BuiltinPlugins): stand-ins for the Vault, PlaceholderAPI, DecentHolograms and WorldGuard plugins; not the real plugins.
package standin;

import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Player;
import org.bukkit.plugin.ServicePriority;
import org.bukkit.plugin.java.JavaPlugin;

import com.sk89q.worldguard.protection.regions.ProtectedRegion;
import eu.decentsoftware.holograms.api.holograms.Hologram;
import me.clip.placeholderapi.expansion.PlaceholderExpansion;
import net.milkbowl.vault.economy.Economy;
import net.milkbowl.vault.economy.EconomyResponse;
import net.milkbowl.vault.economy.EconomyResponse.ResponseType;

/** The plugins built into the stand-in server, each present unless the start leaves it out. */
public final class BuiltinPlugins {
    private BuiltinPlugins() {}

    /** "Vault": an in-memory economy registered as the Economy service; balances start at 0. */
    public static final class Vault extends JavaPlugin {
        private final Map<UUID, Double> balances = new ConcurrentHashMap<>();
        /**
         * Real Vault keeps no balances and only bridges to a separate economy plugin; here Vault
         * holds the economy itself, in memory, so balances are lost on restart.
         */
        private final Economy economy = new Economy() {
            @Override public double getBalance(OfflinePlayer p) { return balances.getOrDefault(p.getUniqueId(), 0.0); }
            @Override public boolean has(OfflinePlayer p, double amount) { return getBalance(p) >= amount; }

            @Override
            public synchronized EconomyResponse withdrawPlayer(OfflinePlayer p, double amount) {
                double balance = getBalance(p);
                if (amount < 0) return new EconomyResponse(0, balance, ResponseType.FAILURE, "Cannot withdraw negative funds");
                if (balance < amount) return new EconomyResponse(0, balance, ResponseType.FAILURE, "Insufficient funds");
                balances.put(p.getUniqueId(), balance - amount);
                return new EconomyResponse(amount, balance - amount, ResponseType.SUCCESS, null);
            }

            @Override
            public synchronized EconomyResponse depositPlayer(OfflinePlayer p, double amount) {
                double balance = getBalance(p);
                if (amount < 0) return new EconomyResponse(0, balance, ResponseType.FAILURE, "Cannot deposit negative funds");
                balances.put(p.getUniqueId(), balance + amount);
                return new EconomyResponse(amount, balance + amount, ResponseType.SUCCESS, null);
            }
        };

        @Override
        public void onEnable() { getServer().getServicesManager().register(Economy.class, economy, this, ServicePriority.Normal); }

        Economy economy() { return economy; }
        void setBalance(UUID player, double amount) { balances.put(player, amount); }
    }

    /** "PlaceholderAPI": registered expansions by identifier, and %identifier_params% replacement. */
    public static final class PlaceholderApi extends JavaPlugin {
        private static final Pattern PLACEHOLDER = Pattern.compile("%([^%_\\s]+)_([^%]+)%");
        private final Map<String, PlaceholderExpansion> expansions = new ConcurrentHashMap<>();

        public boolean register(PlaceholderExpansion expansion) {
            expansions.put(expansion.getIdentifier().toLowerCase(Locale.ROOT), expansion);
            getLogger().info("Successfully registered expansion: " + expansion.getIdentifier());
            return true;
        }

        /** Unknown identifiers and null answers leave the placeholder as it is. */
        String setPlaceholders(Player player, String text) {
            Matcher m = PLACEHOLDER.matcher(text);
            StringBuilder out = new StringBuilder();
            while (m.find()) {
                PlaceholderExpansion e = expansions.get(m.group(1).toLowerCase(Locale.ROOT));
                // Only onPlaceholderRequest is called, whereas PlaceholderAPI calls onRequest, so
                // an expansion that overrides only onRequest answers nothing here and its
                // placeholder stays as written.
                String value = e == null ? null : e.onPlaceholderRequest(player, m.group(2));
                m.appendReplacement(out, Matcher.quoteReplacement(value == null ? m.group() : value));
            }
            m.appendTail(out);
            return out.toString();
        }
    }

    /** "DecentHolograms": holograms by name, kept in memory. */
    public static final class DecentHolograms extends JavaPlugin {
        /**
         * Real DecentHolograms saves holograms to files; these live only in memory.
         */
        private final Map<String, Hologram> holograms = new ConcurrentHashMap<>();

        public Map<String, Hologram> holograms() { return holograms; }
    }

    /** "WorldGuard": cuboid regions made from the console. */
    public static final class WorldGuardPlugin extends JavaPlugin {
        /**
         * All regions share one list regardless of world, whereas WorldGuard keeps a separate
         * region manager per world.
         */
        private final List<ProtectedRegion> regions = new CopyOnWriteArrayList<>();

        public List<ProtectedRegion> regions() { return regions; }
    }
}
