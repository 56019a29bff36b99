/*
 * A stand-in for the BungeeCord proxy, which no package registry serves. It is not the proxy: it does
 * the proxy's part for this plugin and no more. It loads and enables the plugins of its plugins folder
 * with the API's real PluginManager, keeps a list of online players, runs command lines as the console
 * or as a player, and shows every message sent on standard output.
 */
package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.lang.reflect.Proxy;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.nio.charset.StandardCharsets;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.logging.Logger;

import net.md_5.bungee.api.CommandSender;
import net.md_5.bungee.api.ProxyConfig;
import net.md_5.bungee.api.ProxyServer;
import net.md_5.bungee.api.ReconnectHandler;
import net.md_5.bungee.api.Title;
import net.md_5.bungee.api.chat.BaseComponent;
import net.md_5.bungee.api.config.ConfigurationAdapter;
import net.md_5.bungee.api.config.ServerInfo;
import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.connection.Server;
import net.md_5.bungee.api.plugin.PluginManager;
import net.md_5.bungee.api.scheduler.TaskScheduler;

public class StandInProxy extends ProxyServer {

    private static final PrintWriter OUT = new PrintWriter(new OutputStreamWriter(new FileOutputStream(FileDescriptor.out), StandardCharsets.UTF_8), true);

    private final Logger logger = Logger.getLogger("StandInProxy");
    private final PluginManager pluginManager = new PluginManager(this);
    private final File pluginsFolder;
    private final Map<String, ProxiedPlayer> players = new LinkedHashMap<>();
    /** The legacy text of every message sent, by the receiver's name. */
    public final Map<String, List<String>> received = new HashMap<>();
    public final CommandSender console = sender(CommandSender.class, "CONSOLE", null, null, 0);

    /** Installs itself as the proxy, then detects, loads and enables the plugins of the folder. */
    public StandInProxy(final File pluginsFolder) {
        this.pluginsFolder = pluginsFolder;
        ProxyServer.setInstance(this);
        pluginManager.detectPlugins(pluginsFolder);
        pluginManager.loadPlugins();
        pluginManager.enablePlugins();
    }

    public ProxiedPlayer join(final String name, final String server, final int ping, final String... permissions) {
        final ProxiedPlayer player = sender(ProxiedPlayer.class, name, Arrays.asList(permissions), server, ping);
        players.put(name, player);
        return player;
    }

    public void quit(final String name) {
        players.remove(name);
    }

    public void run(final CommandSender sender, final String line) {
        if (!pluginManager.dispatchCommand(sender, line)) {
            sender.sendMessage("No such command: " + line);
        }
    }

    /** A player or the console; permissions null holds them all. */
    private <T extends CommandSender> T sender(final Class<T> type, final String name, final List<String> permissions, final String server, final int ping) {
        final UUID uuid = UUID.randomUUID();
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, (self, method, args) -> {
            switch (method.getName()) {
                case "getName": case "toString": return name;
                case "hasPermission": return permissions == null || permissions.contains(args[0]);
                case "getPing": return ping;
                case "getUniqueId": return uuid;
                case "getServer": return answering(Server.class, "getInfo", answering(ServerInfo.class, "getName", server));
                case "hashCode": return uuid.hashCode();
                case "equals": return self == args[0];
                case "sendMessage":
                    final Object message = args[args.length - 1];
                    final String text = message instanceof String ? (String) message : message instanceof BaseComponent
                            ? ((BaseComponent) message).toLegacyText() : BaseComponent.toLegacyText((BaseComponent[]) message);
                    received.computeIfAbsent(name, key -> new ArrayList<>()).add(text);
                    OUT.println("[to " + name + "] " + text);
                    return null;
                default: throw new UnsupportedOperationException(method.getName());
            }
        }));
    }

    /** An object of the type whose one member gives the value. */
    private static <T> T answering(final Class<T> type, final String member, final Object value) {
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, (self, method, args) -> {
            if (method.getName().equals(member)) {
                return value;
            }
            throw new UnsupportedOperationException(method.getName());
        }));
    }

    /** Reads console lines: join NAME SERVER PING [PERMISSION...], quit NAME, as NAME COMMAND [ARGS...], or a console command. */
    public static void main(final String[] args) throws IOException {
        final StandInProxy proxy = new StandInProxy(new File("plugins"));
        final BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null;) {
            final String[] words = line.trim().split(" +", 3);
            try {
                if (words[0].equals("join")) {
                    final String[] rest = words[2].split(" +");
                    proxy.join(words[1], rest[0], Integer.parseInt(rest[1]), Arrays.copyOfRange(rest, 2, rest.length));
                } else if (words[0].equals("quit")) {
                    proxy.quit(words[1]);
                } else if (words[0].equals("as")) {
                    proxy.run(proxy.players.get(words[1]), words[2]);
                } else if (!words[0].isEmpty()) {
                    proxy.run(proxy.console, line.trim());
                }
            } catch (final RuntimeException e) {
                OUT.println("Could not run \"" + line + "\": " + e);
            }
        }
    }

    @Override public String getName() { return "StandInProxy"; }
    @Override public String getTranslation(final String name, final Object... args) { return MessageFormat.format(name, args); }
    @Override public Logger getLogger() { return logger; }
    @Override public Collection<ProxiedPlayer> getPlayers() { return Collections.unmodifiableCollection(players.values()); }
    @Override public ProxiedPlayer getPlayer(final String name) { return players.get(name); }
    @Override public PluginManager getPluginManager() { return pluginManager; }
    @Override public CommandSender getConsole() { return console; }
    @Override public File getPluginsFolder() { return pluginsFolder; }
    @Override public Collection<String> getDisabledCommands() { return Collections.emptyList(); }
    @Override public ProxyConfig getConfig() { return answering(ProxyConfig.class, "isLogCommands", false); }

    @Override public String getVersion() { throw new UnsupportedOperationException(); }
    @Override public ProxiedPlayer getPlayer(final UUID uuid) { throw new UnsupportedOperationException(); }
    @Override public Map<String, ServerInfo> getServers() { throw new UnsupportedOperationException(); }
    @Override public ServerInfo getServerInfo(final String name) { throw new UnsupportedOperationException(); }
    @Override public ConfigurationAdapter getConfigurationAdapter() { throw new UnsupportedOperationException(); }
    @Override public void setConfigurationAdapter(final ConfigurationAdapter adapter) { throw new UnsupportedOperationException(); }
    @Override public ReconnectHandler getReconnectHandler() { throw new UnsupportedOperationException(); }
    @Override public void setReconnectHandler(final ReconnectHandler handler) { throw new UnsupportedOperationException(); }
    @Override public void stop() { throw new UnsupportedOperationException(); }
    @Override public void stop(final String reason) { throw new UnsupportedOperationException(); }
    @Override public void registerChannel(final String channel) { throw new UnsupportedOperationException(); }
    @Override public void unregisterChannel(final String channel) { throw new UnsupportedOperationException(); }
    @Override public Collection<String> getChannels() { throw new UnsupportedOperationException(); }
    @Override public String getGameVersion() { throw new UnsupportedOperationException(); }
    @Override public int getProtocolVersion() { throw new UnsupportedOperationException(); }
    @Override public ServerInfo constructServerInfo(final String name, final InetSocketAddress address, final String motd, final boolean restricted) { throw new UnsupportedOperationException(); }
    @Override public ServerInfo constructServerInfo(final String name, final SocketAddress address, final String motd, final boolean restricted) { throw new UnsupportedOperationException(); }
    @Override public TaskScheduler getScheduler() { throw new UnsupportedOperationException(); }
    @Override public int getOnlineCount() { throw new UnsupportedOperationException(); }
    @Override public void broadcast(final String message) { throw new UnsupportedOperationException(); }
    @Override public void broadcast(final BaseComponent... message) { throw new UnsupportedOperationException(); }
    @Override public void broadcast(final BaseComponent message) { throw new UnsupportedOperationException(); }
    @Override public Collection<ProxiedPlayer> matchPlayer(final String name) { throw new UnsupportedOperationException(); }
    @Override public Title createTitle() { throw new UnsupportedOperationException(); }
    @Override public Unsafe unsafe() { throw new UnsupportedOperationException(); }
}
