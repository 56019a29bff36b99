/*
 * Plugin entry point and shared helpers: onEnable registers the notify and reload commands, then
 * resolves the format file and the log file directly in the proxy's plugins folder and loads both
 * into public static fields. Those fields are the state the command classes read and Reload
 * replaces, so they are null until onEnable has run. The static helpers turn &-coded text into
 * chat components, gather online players, and add timestamped entries to the log file.
 */
package com.velnozo.bungee.main;

import com.velnozo.bungee.commands.AntiCheat;
import com.velnozo.bungee.commands.Reload;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import net.md_5.bungee.api.ChatColor;
import net.md_5.bungee.api.ProxyServer;
import net.md_5.bungee.api.chat.BaseComponent;
import net.md_5.bungee.api.chat.ComponentBuilder;
import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.plugin.Plugin;
import net.md_5.bungee.config.Configuration;
import net.md_5.bungee.config.ConfigurationProvider;
import net.md_5.bungee.config.YamlConfiguration;

public class Main extends Plugin {

    /**
     * Format file and its loaded contents, holding the NotificationMessage and LogsMessage
     * templates.
     */
    public static File file;
    public static Configuration configuration;

    /**
     * Log file and its loaded contents, one entry per logged alert, keyed by timestamp.
     */
    public static File logfile;
    public static Configuration log;

    @Override
    public void onEnable() {
        getProxy().getPluginManager().registerCommand(this, new AntiCheat());
       getProxy().getPluginManager().registerCommand(this, new Reload());
        file = new File(ProxyServer.getInstance().getPluginsFolder() + "/AACBungeeBridge-Format.yml");
        logfile = new File(ProxyServer.getInstance().getPluginsFolder() + "/AAC-Log.yml");
        try {
            // Defaults are written only when the file is missing; an existing file keeps its own
            // templates.
            if (!file.exists()) {
                file.createNewFile();
                configuration = ConfigurationProvider.getProvider(YamlConfiguration.class).load(file);
                configuration.set("NotificationMessage", "&8&l(&4&l!&8&l) &7(%server%) &c&l%player% &cis suspected for &c&l%hack%");
                configuration.set("LogsMessage", "(%server%) %player% is suspected for %hack%");
                ConfigurationProvider.getProvider(YamlConfiguration.class).save(configuration, file);
            } else {
                configuration = ConfigurationProvider.getProvider(YamlConfiguration.class).load(file);
                ConfigurationProvider.getProvider(YamlConfiguration.class).save(configuration, file);
            }
            // Unlike the format file, a new log file gets no defaults, so it starts empty.
            if (!logfile.exists()) {
                logfile.createNewFile();
            }
            log = ConfigurationProvider.getProvider(YamlConfiguration.class).load(logfile);
            ConfigurationProvider.getProvider(YamlConfiguration.class).save(log, logfile);
        } catch (final IOException e) {
            e.printStackTrace();
        }
    }


    /**
     * Turns &-prefixed codes into section-sign codes and wraps the result as components, e.g.
     * "&cPlayer not found!" becomes red text.
     */
    public static BaseComponent[] colored(final String text) {
        return new ComponentBuilder(ChatColor.translateAlternateColorCodes('&', text)).create();
    }

    // Returns every online player holding the permission; the list is empty if none does.
    public static List<ProxiedPlayer> allPermission(final String permission) {
        final List<ProxiedPlayer> players = new ArrayList<>();
        for (final ProxiedPlayer online : ProxyServer.getInstance().getPlayers()) {
            if (online.hasPermission(permission)) {
                players.add(online);
            }
        }
        return players;

    }

    /**
     * Returns every online player, or an empty list when nobody is online.
     */
    public static List<ProxiedPlayer> all() {
        final List<ProxiedPlayer> players = new ArrayList<>();
        for (final ProxiedPlayer online : ProxyServer.getInstance().getPlayers()) {
            players.add(online);
        }
        return players;
    }

    /**
     * Appends a space after every argument, so ["a","&cb"] gives "a §cb " with a trailing space,
     * and no arguments give an empty string; every & is swapped whether or not a valid code
     * follows.
     */
    public static String getArgs(final String[] args) {
        String msg = "";
        for (int i = 0; i < args.length; ++i) {
            msg = msg + args[i] + " ";
        }
        return msg.replace('&', ChatColor.COLOR_CHAR);
    }

    /**
     * Expects the player to be online, as AntiCheat checks before calling; LogsMessage gets the
     * same placeholders as the chat alert, but its & codes are not converted, so they stay literal
     * in the log.
     */
    public static void aacLog(final String player, final String hack) {
        final ProxiedPlayer p = ProxyServer.getInstance().getPlayer(player);
        // The pattern contains no '.', which Configuration treats as a path separator, so each
        // timestamp is stored as one top-level key of the form dd/MM/yyyy HH:mm:ss.
        final SimpleDateFormat formatter = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
        final Date date = new Date();
        try {
            Main.log.set(formatter.format(date), ((String) Main.configuration.get("LogsMessage")).replaceAll("%player%", player).replaceAll("%hack%", hack).replaceAll("%reason%", hack).replaceAll("%ping%", Integer.toString(p.getPing())).replaceAll("%uuid%", p.getUniqueId().toString()).replaceAll("%server%", p.getServer().getInfo().getName()));
            // The whole log is written back on every alert, so the file on disk holds every entry
            // in memory.
            ConfigurationProvider.getProvider(YamlConfiguration.class).save(Main.log, logfile);
        }catch(final IOException e){
            e.printStackTrace();
        }
    }
    /**
     * Produces the same timestamp format that aacLog uses for its keys.
     */
    public static String getDate(){
        final SimpleDateFormat formatter = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
        final Date date = new Date();
        return formatter.format(date);
    }
}
