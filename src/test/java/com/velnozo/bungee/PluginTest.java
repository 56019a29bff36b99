/*
 * Tests the AACBungeeBridge plugin end to end on a StandInProxy that loads the built jar from a
 * folder cleared before each run. start seats three players: Alice and Carol on lobby with
 * aac.notify (Carol also has aac.reload), and Bob on pvp with no permissions. run sends each
 * command and returns what one receiver got; reload rewrites the format file and sends the reload
 * command as Carol. All tests share one proxy, plugin and folder, so a test that changes the
 * format or the players puts them back before it ends.
 */
package com.velnozo.bungee;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.plugin.Plugin;
import net.md_5.bungee.config.Configuration;
import net.md_5.bungee.config.ConfigurationProvider;
import net.md_5.bungee.config.YamlConfiguration;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import standin.StandInProxy;

/** Runs the plugin's jar on the stand-in proxy, as the proxy loads it. */
class PluginTest {

    static final File PLUGINS = new File("target/test-plugins");
    /**
     * The plugin writes both files straight into PLUGINS when it is enabled; the first test checks
     * that they exist.
     */
    static final File FORMAT = new File(PLUGINS, "AACBungeeBridge-Format.yml");
    static final File LOG = new File(PLUGINS, "AAC-Log.yml");
    /**
     * These are the defaults the plugin writes, and tests restore them with reload(NOTIFICATION,
     * LOGS).
     */
    static final String NOTIFICATION = "&8&l(&4&l!&8&l) &7(%server%) &c&l%player% &cis suspected for &c&l%hack%";
    static final String LOGS = "(%server%) %player% is suspected for %hack%";
    static StandInProxy proxy;
    static Plugin plugin;
    static ProxiedPlayer bob;

    @BeforeAll
    static void start() throws IOException {
        // Clearing the folder makes enable write fresh default files, and it lets Files.copy
        // succeed, since it throws if the jar is left over from an earlier run.
        PLUGINS.mkdirs();
        for (final File file : PLUGINS.listFiles()) {
            file.delete();
        }
        Files.copy(new File("target/AACBungeeBridge.jar").toPath(), new File(PLUGINS, "AACBungeeBridge.jar").toPath());
        proxy = new StandInProxy(PLUGINS);
        plugin = proxy.getPluginManager().getPlugin("AACBungeeBridge");
        // Each server and ping given here is what %server% and %ping% become, so Bob gives pvp and
        // 87.
        proxy.join("Alice", "lobby", 42, "aac.notify");
        proxy.join("Carol", "lobby", 7, "aac.notify", "aac.reload");
        bob = proxy.join("Bob", "pvp", 87);
    }

    static Configuration load(final File file) throws IOException {
        return ConfigurationProvider.getProvider(YamlConfiguration.class).load(file);
    }

    /**
     * Returns the value of every top-level key in the log file; tests only check contains, so the
     * keys do not matter.
     */
    static Collection<String> logged() throws IOException {
        final Configuration log = load(LOG);
        return log.getKeys().stream().map(log::getString).collect(Collectors.toList());
    }

    /** Runs the line as the sender (null: the console) and returns what the receiver got. */
    static List<String> run(final String sender, final String line, final String receiver) {
        // Clearing first means the result holds only the messages this one command caused.
        proxy.received.clear();
        proxy.run(sender == null ? proxy.console : proxy.getPlayer(sender), line);
        // A receiver that got nothing gives an empty list, not null.
        return proxy.received.getOrDefault(receiver, Collections.emptyList());
    }

    /** Writes the format file and reloads it, returning the reply. */
    static List<String> reload(final String notification, final String logs) throws IOException {
        // Loading the current file before setting keeps any other keys in it.
        final Configuration format = load(FORMAT);
        format.set("NotificationMessage", notification);
        format.set("LogsMessage", logs);
        ConfigurationProvider.getProvider(YamlConfiguration.class).save(format, FORMAT);
        return run("Carol", "aacbungeebridgereload", "Carol");
    }

    @Test
    void enableCreatesBothFilesAndKeepsAnExistingFormat() throws IOException {
        assertEquals(NOTIFICATION, load(FORMAT).getString("NotificationMessage"));
        assertEquals(LOGS, load(FORMAT).getString("LogsMessage"));
        assertTrue(LOG.exists());
        reload(NOTIFICATION, "edited");
        // Calling onEnable again while the format file exists must keep the edited LogsMessage
        // rather than write the defaults back.
        plugin.onEnable();
        assertEquals("edited", load(FORMAT).getString("LogsMessage"));
        reload(NOTIFICATION, LOGS);
    }

    @Test
    void notifyReachesEveryStaffMemberAndLogsWithEachPlaceholderFilled() throws IOException {
        // Trace: %player% becomes Bob, %hack% and %reason% become &cFly, %ping% becomes 87 and
        // %server% becomes pvp.
        reload("&a%player% %hack% %reason% %ping% %uuid% %server%", "%player% %hack% %reason% %ping% %uuid% %server%");
        final String filled = "Bob &cFly &cFly 87 " + bob.getUniqueId() + " pvp";
        // Only the format's own &a is turned into a colour code; the inserted &cFly stays raw.
        // aacstaffnotify reaches Carol and also Alice, the sender.
        assertEquals(Arrays.asList("\u00a7f\u00a7a" + filled), run("Alice", "aacstaffnotify Bob &cFly", "Carol"));
        assertEquals(Arrays.asList("\u00a7f\u00a7a" + filled), proxy.received.get("Alice"));
        assertTrue(logged().contains(filled));
        reload(NOTIFICATION, LOGS);
    }

    @Test
    void notifyRefusesWrongUsageOfflinePlayersAndSendersWithoutPermission() throws IOException {
        // Each refused command must leave the log file byte for byte the same.
        final String log = new String(Files.readAllBytes(LOG.toPath()), "UTF-8");
        assertEquals(Arrays.asList("\u00a7f\u00a7cIncorrect Usage! Use /aacnotify [player] [hack]"), run("Alice", "aacnotify Bob", "Alice"));
        assertEquals(Arrays.asList("\u00a7f\u00a7cPlayer not found!"), run("Alice", "aacnotify Dave Fly", "Alice"));
        // Bob lacks aac.notify, so the proxy answers with the no_permission message.
        assertEquals(Arrays.asList("no_permission"), run("Bob", "aacnotify Bob Fly", "Bob"));
        // Alice got nothing from Bob's refused attempt.
        assertFalse(proxy.received.containsKey("Alice"));
        assertEquals(log, new String(Files.readAllBytes(LOG.toPath()), "UTF-8"));
    }

    @Test
    void notifyFromTheConsoleWithNoStaffOnlineStillLogs() throws IOException {
        proxy.quit("Alice");
        proxy.quit("Carol");
        try {
            // With no staff online the console gets no reply, but the line is still logged.
            assertEquals(Collections.emptyList(), run(null, "aacnotify Bob Speed", "CONSOLE"));
            assertTrue(logged().contains("(pvp) Bob is suspected for Speed"));
        } finally {
            // Joining again gives Alice and Carol new random UUIDs; no later test depends on the
            // old ones.
            proxy.join("Alice", "lobby", 42, "aac.notify");
            proxy.join("Carol", "lobby", 7, "aac.notify", "aac.reload");
        }
    }

    @Test
    void reloadReadsAnEditedFormatAndRecreatesMissingFiles() throws IOException {
        assertEquals(Arrays.asList("\u00a7f\u00a77[\u00a7a\u00a7lAACBungeeBridge\u00a77] \u00a7aReloaded!"), reload("&eEdited %player%", LOGS));
        // The reloaded format applies at once: the next notification shows the edited text.
        assertEquals(Arrays.asList("\u00a7f\u00a7eEdited Bob"), run("Alice", "aacnotify Bob Fly", "Alice"));
        FORMAT.delete();
        LOG.delete();
        // The console holds every permission, so this reload runs and writes both missing files
        // with their defaults.
        run(null, "aacbungeereload", "CONSOLE");
        assertEquals(NOTIFICATION, load(FORMAT).getString("NotificationMessage"));
        assertEquals(LOGS, load(FORMAT).getString("LogsMessage"));
        assertTrue(LOG.exists());
    }

    @Test
    void helpersOnTheLoadedMain() throws ReflectiveOperationException {
        assertEquals("a \u00a7cb ", plugin.getClass().getMethod("getArgs", String[].class).invoke(null, (Object) new String[] {"a", "&cb"}));
        // all must list the same players as the proxy, in join order.
        assertEquals(new ArrayList<>(proxy.getPlayers()), plugin.getClass().getMethod("all").invoke(null));
    }
}
