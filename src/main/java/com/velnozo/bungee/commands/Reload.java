/*
 * Reloads the plugin's two YAML files at runtime into Main.configuration and Main.log, the fields
 * the notify command and Main.aacLog read, so later alerts use the new template without a restart.
 * It relies on onEnable having set Main.file and Main.logfile, and repeats its startup steps: a
 * missing format file is recreated with the default templates, and a missing log file is created
 * with no entries.
 */
package com.velnozo.bungee.commands;

import com.velnozo.bungee.main.Main;

import java.io.IOException;

import net.md_5.bungee.api.CommandSender;
import net.md_5.bungee.api.plugin.Command;
import net.md_5.bungee.config.ConfigurationProvider;
import net.md_5.bungee.config.YamlConfiguration;

public class Reload extends Command{

    public Reload() {
        super("aacbungeereload", "aac.reload", "aacbungeebridgereload");
    }

    @Override
    public void execute(final CommandSender sender, final String[] args) {
        try {
            if (!Main.file.exists()) {
                Main.file.createNewFile();
                Main.configuration = ConfigurationProvider.getProvider(YamlConfiguration.class).load(Main.file);
                Main.configuration.set("NotificationMessage", "&8&l(&4&l!&8&l) &7(%server%) &c&l%player% &cis suspected for &c&l%hack%");
                Main.configuration.set("LogsMessage", "(%server%) %player% is suspected for %hack%");
                ConfigurationProvider.getProvider(YamlConfiguration.class).save(Main.configuration, Main.file);
            } else {
                Main.configuration = ConfigurationProvider.getProvider(YamlConfiguration.class).load(Main.file);
                // Saving straight after loading rewrites the file in the YAML provider's own
                // layout without changing its values.
                ConfigurationProvider.getProvider(YamlConfiguration.class).save(Main.configuration, Main.file);
            }
            if (!Main.logfile.exists()) {

                Main.logfile.createNewFile();
                Main.log = ConfigurationProvider.getProvider(YamlConfiguration.class).load(Main.logfile);
                ConfigurationProvider.getProvider(YamlConfiguration.class).save(Main.log,Main.logfile);
            } else {
                Main.log = ConfigurationProvider.getProvider(YamlConfiguration.class).load(Main.logfile);
                ConfigurationProvider.getProvider(YamlConfiguration.class).save(Main.log,Main.logfile);
            }
            sender.sendMessage(Main.colored("&7[&a&lAACBungeeBridge&7] &aReloaded!"));
        } catch (IOException e) {
            // On an I/O failure the trace goes to the console, no confirmation is sent, and a
            // field already reassigned keeps its new value.
            e.printStackTrace();
        }
    }
}
