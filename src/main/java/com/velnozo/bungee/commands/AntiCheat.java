/*
 * Relays an anti-cheat alert to staff: the command takes a player name and a hack label, checks
 * that the player is online on the proxy, fills the configured NotificationMessage template with
 * that player's details, sends it to every online holder of aac.notify, and then passes the same
 * pair to Main.aacLog for the log file.
 */
package com.velnozo.bungee.commands;

import com.velnozo.bungee.main.Main;

import net.md_5.bungee.api.ChatColor;
import net.md_5.bungee.api.CommandSender;
import net.md_5.bungee.api.ProxyServer;
import net.md_5.bungee.api.chat.ComponentBuilder;
import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.plugin.Command;

public class AntiCheat extends Command{
    public AntiCheat() {
        // Only senders with aac.notify may run this, the same permission that picks the alert's
        // recipients.
        super("aacstaffnotify", "aac.notify", "aacnotify");
    }


    @Override
    public void execute(final CommandSender sender, final String[] args) {
        // Argument order is player then hack, e.g. /aacnotify Steve Fly puts Steve into %player%
        // and Fly into both %hack% and %reason%.
        if (args.length != 2) {
            sender.sendMessage(Main.colored("&cIncorrect Usage! Use /aacnotify [player] [hack]"));
            return;
        }
        final String aachack = args[1];
        final String aacplayer = args[0];
        if (ProxyServer.getInstance().getPlayer(aacplayer) != null) {

            final ProxiedPlayer p = ProxyServer.getInstance().getPlayer(aacplayer);
            // The '&' codes are turned into section signs here, before the placeholders are
            // substituted, and the text is not translated again, so '&' typed in the hack argument
            // stays literal in this message.
            final String message = Main.configuration.getString("NotificationMessage").replace('&', ChatColor.COLOR_CHAR)
                    .replaceAll("%player%", aacplayer).replaceAll("%hack%", aachack).replaceAll("%reason%", aachack).replaceAll("%ping%", Integer.toString(p.getPing())).replaceAll("%uuid%", p.getUniqueId().toString()).replaceAll("%server%", p.getServer().getInfo().getName());
            for (final ProxiedPlayer staff : Main.allPermission("aac.notify")) {
                staff.sendMessage(new ComponentBuilder(message).create());
            }
            // Reached only after a successful lookup, since aacLog reads ping, UUID and server
            // from the online player.
            Main.aacLog(aacplayer, aachack);
        } else {
            sender.sendMessage(Main.colored("&cPlayer not found!"));
        }
    }
}
