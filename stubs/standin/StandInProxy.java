/*
 * A stand-in for the BungeeCord proxy, which no registry serves: it does the proxy's part and no more.
 * It enables the plugins of its folder with the API's PluginManager, keeps the online players, runs
 * command lines as the console or a player and shows each message sent.
 */
package standin;

import java.io.*;
import java.lang.reflect.Proxy;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.nio.charset.StandardCharsets;
import java.text.MessageFormat;
import java.util.*;
import java.util.logging.Logger;

import net.md_5.bungee.api.*;
import net.md_5.bungee.api.chat.BaseComponent;
import net.md_5.bungee.api.config.*;
import net.md_5.bungee.api.connection.*;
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

    public StandInProxy(final File pluginsFolder) {
        this.pluginsFolder = pluginsFolder;
        ProxyServer.setInstance(this);
        pluginManager.detectPlugins(pluginsFolder);
        pluginManager.loadPlugins();
        pluginManager.enablePlugins();
    }

    public ProxiedPlayer join(final String name, final String server, final int ping, final String... permissions) {
        players.put(name, sender(ProxiedPlayer.class, name, Arrays.asList(permissions), server, ping));
        return players.get(name);
    }

    public void quit(final String name) {
        players.remove(name);
    }

    public void run(final CommandSender sender, final String line) {
        if (!pluginManager.dispatchCommand(sender, line)) {
            sender.sendMessage("No such command: " + line);
        }
    }

    /** A player, or the console when permissions is null: it holds them all. */
    private <T extends CommandSender> T sender(final Class<T> type, final String name, final List<String> permissions, final String server, final int ping) {
        final UUID uuid = UUID.randomUUID();
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, (self, method, args) -> {
            switch (method.getName()) {
                case "getName": case "toString": return name;
                case "hasPermission": return permissions == null || permissions.contains(args[0]);
                case "getPing": return ping;
                case "getUniqueId": return uuid;
                case "getServer": return answering(Server.class, "getInfo", answering(ServerInfo.class, "getName", server));
                case "sendMessage":
                    final String text = args[0] instanceof String ? (String) args[0] : BaseComponent.toLegacyText((BaseComponent[]) args[0]);
                    received.computeIfAbsent(name, key -> new ArrayList<>()).add(text);
                    OUT.println("[to " + name + "] " + text);
                    return null;
                default: return no();
            }
        }));
    }

    /** An object of the type whose one member gives the value. */
    private static <T> T answering(final Class<T> type, final String member, final Object value) {
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, (self, method, args) -> method.getName().equals(member) ? value : no()));
    }

    /** Reads console lines: join NAME SERVER PING [PERMISSION...], quit NAME, as NAME COMMAND [ARGS...], or a console command. */
    public static void main(final String[] args) throws IOException {
        final StandInProxy proxy = new StandInProxy(new File("plugins"));
        final BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null;) {
            final String[] words = line.trim().split(" +");
            try {
                if (words[0].equals("join")) {
                    proxy.join(words[1], words[2], Integer.parseInt(words[3]), Arrays.copyOfRange(words, 4, words.length));
                } else if (words[0].equals("quit")) {
                    proxy.quit(words[1]);
                } else if (words[0].equals("as")) {
                    proxy.run(proxy.players.get(words[1]), line.trim().split(" +", 3)[2]);
                } else if (!words[0].isEmpty()) {
                    proxy.run(proxy.console, line.trim());
                }
            } catch (final RuntimeException e) {
                OUT.println("Could not run \"" + line + "\": " + e);
            }
        }
    }

    private static <T> T no() {
        throw new UnsupportedOperationException();
    }

    @Override public String getName() { return "StandInProxy"; }
    /**
     * The key itself is formatted, so no_permission comes back as the text no_permission;
     * BungeeCord looks the key up in its bundled messages instead.
     */
    @Override public String getTranslation(final String name, final Object... args) { return MessageFormat.format(name, args); }
    @Override public Logger getLogger() { return logger; }
    @Override public Collection<ProxiedPlayer> getPlayers() { return Collections.unmodifiableCollection(players.values()); }
    @Override public ProxiedPlayer getPlayer(final String name) { return players.get(name); }
    @Override public PluginManager getPluginManager() { return pluginManager; }
    @Override public CommandSender getConsole() { return console; }
    @Override public File getPluginsFolder() { return pluginsFolder; }
    /**
     * In this stub no command is ever disabled, whatever the proxy configuration would say.
     */
    @Override public Collection<String> getDisabledCommands() { return Collections.emptyList(); }
    /**
     * The config answers only isLogCommands, with false; any other getter throws, unlike
     * BungeeCord's configuration.
     */
    @Override public ProxyConfig getConfig() { return answering(ProxyConfig.class, "isLogCommands", false); }

    /**
     * Each override from here on throws UnsupportedOperationException, where BungeeCord gives an
     * answer; for example, getOnlineCount in BungeeCord returns the number of players online.
     */
    @Override public String getVersion() { return no(); }
    @Override public ProxiedPlayer getPlayer(UUID uuid) { return no(); }
    @Override public Map<String, ServerInfo> getServers() { return no(); }
    @Override public ServerInfo getServerInfo(String name) { return no(); }
    @Override public ConfigurationAdapter getConfigurationAdapter() { return no(); }
    @Override public void setConfigurationAdapter(ConfigurationAdapter adapter) { no(); }
    @Override public ReconnectHandler getReconnectHandler() { return no(); }
    @Override public void setReconnectHandler(ReconnectHandler handler) { no(); }
    @Override public void stop() { no(); }
    @Override public void stop(String reason) { no(); }
    @Override public void registerChannel(String channel) { no(); }
    @Override public void unregisterChannel(String channel) { no(); }
    @Override public Collection<String> getChannels() { return no(); }
    @Override public String getGameVersion() { return no(); }
    @Override public int getProtocolVersion() { return no(); }
    @Override public ServerInfo constructServerInfo(String name, InetSocketAddress address, String motd, boolean restricted) { return no(); }
    @Override public ServerInfo constructServerInfo(String name, SocketAddress address, String motd, boolean restricted) { return no(); }
    @Override public TaskScheduler getScheduler() { return no(); }
    @Override public int getOnlineCount() { return no(); }
    @Override public void broadcast(String message) { no(); }
    @Override public void broadcast(BaseComponent... message) { no(); }
    @Override public void broadcast(BaseComponent message) { no(); }
    @Override public Collection<ProxiedPlayer> matchPlayer(String name) { return no(); }
    @Override public Title createTitle() { return no(); }
    @Override public Unsafe unsafe() { return no(); }
}
