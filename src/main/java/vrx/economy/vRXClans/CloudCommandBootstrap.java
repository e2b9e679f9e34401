package vrx.economy.vRXClans;

import org.bukkit.command.PluginCommand;

/**
 * Hands /clan to ClanCommand and /clanadmin to ClanAdminCommand, as executor and tab completer.
 * Both commands are declared in plugin.yml.
 */
public final class CloudCommandBootstrap {

    private final VRXClans plugin;

    public CloudCommandBootstrap(VRXClans plugin) {
        this.plugin = plugin;
    }

    public void register() {
        ClanCommand clanCommand = new ClanCommand(plugin);
        PluginCommand clan = plugin.getCommand("clan");
        clan.setExecutor(clanCommand);
        clan.setTabCompleter(clanCommand);

        ClanAdminCommand adminCommand = new ClanAdminCommand(plugin);
        PluginCommand admin = plugin.getCommand("clanadmin");
        admin.setExecutor(adminCommand);
        admin.setTabCompleter(adminCommand);
    }
}
