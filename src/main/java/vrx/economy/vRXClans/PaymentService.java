/*
 * Charges a player for a clan action, using a config section at the given path. The section
 * chooses either money drawn from the clan bank or specific items taken from the player's storage
 * slots. readPayment turns the section into a Payment record, falling back to a legacy money
 * amount when the section is absent. charge and describe both start from that record. The item
 * matching in matches decides both the counting done by hasItems and the removal done by
 * removeItems.
 */
package vrx.economy.vRXClans;

import java.util.Locale;

import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

public final class PaymentService {
    private final VRXClans plugin;

    public PaymentService(VRXClans plugin) {
        this.plugin = plugin;
    }

    /**
     * Returns true when the cost was paid or was free. On failure it returns false after messaging
     * the player, and nothing is taken.
     */
    public boolean charge(Player player, Clan clan, String path, double legacyMoneyAmount) {
        Payment payment = readPayment(path, legacyMoneyAmount);

        if (payment.type() == PaymentType.ITEM) {
            // Items are counted before any are removed, so a player who lacks enough loses
            // nothing.
            if (!hasItems(player, payment)) {
                player.sendMessage(plugin.getLang().get("msg.payment-not-enough-items", "%amount%", String.valueOf(payment.itemAmount()), "%item%", payment.itemDisplayName()));
                return false;
            }
            removeItems(player, payment);
            player.sendMessage(plugin.getLang().get("msg.payment-items-paid", "%amount%", String.valueOf(payment.itemAmount()), "%item%", payment.itemDisplayName()));
            return true;
        }

        double amount = payment.moneyAmount();
        // A zero amount needs no payment. readPayment clamps negative amounts to zero.
        if (amount <= 0) return true;

        // Only money costs under paths starting with "shop." can use a voucher. This is checked
        // before the bank, so when consumeShopVoucher returns true the bank is not charged.
        if (path.startsWith("shop.") && clan.consumeShopVoucher()) {
            player.sendMessage(plugin.getLang().get("msg.payment-voucher-used", "%remaining%", String.valueOf(clan.getShopVouchers())));
            return true;
        }

        if (!clan.withdraw(amount)) {
            player.sendMessage(plugin.getLang().get("msg.eco-not-enough"));
            return false;
        }

        return true;
    }

    public String describe(String path, double legacyMoneyAmount) {
        Payment payment = readPayment(path, legacyMoneyAmount);
        if (payment.type() == PaymentType.ITEM) {
            return payment.itemAmount() + "x " + payment.itemDisplayName();
        }
        // Whole amounts print without decimals, so 250.0 shows as "250$ (Clan Bank)".
        return formatMoney(payment.moneyAmount()) + "$ (Clan Bank)";
    }

    public Payment readPayment(String path, double legacyMoneyAmount) {
        ConfigurationSection section = plugin.getConfig().getConfigurationSection(path);
        // A missing section or type means MONEY. An unknown type string also falls back to MONEY
        // in the catch below.
        String typeRaw = section == null ? "MONEY" : section.getString("type", "MONEY");
        PaymentType type;
        try {
            type = PaymentType.valueOf(typeRaw.toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException ex) {
            type = PaymentType.MONEY;
        }

        if (type == PaymentType.ITEM) {
            String materialRaw = section == null ? "EMERALD" : section.getString("material", "EMERALD");
            Material material = Material.matchMaterial(materialRaw == null ? "EMERALD" : materialRaw);
            // Unknown names and air both become EMERALD, so an item payment always names a real
            // item.
            if (material == null || material.isAir()) {
                material = Material.EMERALD;
            }
            // Amounts below 1 are raised to 1. An empty display name means any name matches, and a
            // custom model data of -1 means any value matches.
            int amount = Math.max(1, section == null ? 1 : section.getInt("amount", 1));
            String displayName = section == null ? "" : section.getString("display-name", "");
            int customModelData = section == null ? -1 : section.getInt("custom-model-data", -1);
            return new Payment(type, 0.0, material, amount, displayName == null ? "" : displayName, customModelData);
        }

        // If the section exists but has no amount, the legacy amount is used. The result is
        // clamped to at least zero.
        double money = section == null ? legacyMoneyAmount : section.getDouble("amount", legacyMoneyAmount);
        return new Payment(PaymentType.MONEY, Math.max(0.0, money), Material.AIR, 0, "", -1);
    }

    private boolean hasItems(Player player, Payment payment) {
        int found = 0;
        for (ItemStack stack : player.getInventory().getStorageContents()) {
            if (!matches(stack, payment)) continue;
            found += stack.getAmount();
            // Returns as soon as enough has been found. For example, a cost of 10 with stacks of 6
            // and 8 stops at the second stack.
            if (found >= payment.itemAmount()) return true;
        }
        return false;
    }

    private void removeItems(Player player, Payment payment) {
        int remaining = payment.itemAmount();
        ItemStack[] contents = player.getInventory().getStorageContents();

        // Slots are taken in order until the cost is met. With a cost of 10 and stacks of 6 then
        // 8, the first slot is emptied and the second is left at 4.
        for (int slot = 0; slot < contents.length && remaining > 0; slot++) {
            ItemStack stack = contents[slot];
            if (!matches(stack, payment)) continue;

            int take = Math.min(remaining, stack.getAmount());
            int newAmount = stack.getAmount() - take;
            remaining -= take;

            if (newAmount <= 0) {
                player.getInventory().setItem(slot, null);
            } else {
                stack.setAmount(newAmount);
            }
        }
    }

    private boolean matches(ItemStack stack, Payment payment) {
        if (stack == null || stack.getType() != payment.material()) return false;
        ItemMeta meta = stack.getItemMeta();
        // Both names have their colours stripped before comparing, and the configured name has its
        // & codes translated first, so colour differences never block a match.
        if (!payment.displayName().isBlank()) {
            if (meta == null || !meta.hasDisplayName()) return false;
            String actual = ChatColor.stripColor(meta.getDisplayName());
            String expected = ChatColor.stripColor(ChatColor.translateAlternateColorCodes('&', payment.displayName()));
            if (!expected.equals(actual)) return false;
        }
        // A negative configured value skips the model-data check. Otherwise the item must carry
        // exactly that value.
        return payment.customModelData() < 0 || (meta != null && meta.hasCustomModelData() && meta.getCustomModelData() == payment.customModelData());
    }

    private static String formatMoney(double value) {
        if (Math.rint(value) == value) return Long.toString((long) value);
        // Locale.US keeps the decimal point, so 12.5 prints as "12.50".
        return String.format(Locale.US, "%.2f", value);
    }

    public enum PaymentType { MONEY, ITEM }

    public record Payment(PaymentType type, double moneyAmount, Material material, int itemAmount, String displayName, int customModelData) {
        public String itemDisplayName() {
            // With no configured name, the material name is title-cased: DIAMOND_SWORD becomes
            // "Diamond Sword".
            if (!displayName.isBlank()) return ChatColor.stripColor(ChatColor.translateAlternateColorCodes('&', displayName));
            String[] words = material.name().toLowerCase(Locale.ROOT).split("_");
            StringBuilder out = new StringBuilder();
            for (String word : words) {
                if (!out.isEmpty()) out.append(' ');
                out.append(Character.toUpperCase(word.charAt(0))).append(word.substring(1));
            }
            return out.toString();
        }
    }
}
