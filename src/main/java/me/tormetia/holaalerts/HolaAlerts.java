/*
 * Wires the plug-in together when the proxy fires its initialization event. The config is loaded
 * first, then the chat filter compiles its patterns from it, and only after both are the
 * /holaalerts command (alias ha) and the chat listener registered. The command, the listener and
 * reload share the same ConfigManager and ChatFilter, so a reload updates them in place instead of
 * replacing them. The update checker gets the version read from this class's own @Plugin
 * annotation.
 */
package me.tormetia.holaalerts;

import com.google.inject.Inject;
import com.velocitypowered.api.event.Subscribe;
import com.velocitypowered.api.event.proxy.ProxyInitializeEvent;
import com.velocitypowered.api.plugin.Plugin;
import com.velocitypowered.api.plugin.annotation.DataDirectory;
import com.velocitypowered.api.proxy.ProxyServer;

import java.nio.file.Path;

import me.tormetia.holaalerts.commands.HolaAlertsCommand;
import me.tormetia.holaalerts.config.ConfigManager;
import me.tormetia.holaalerts.discord.DiscordWebhook;
import me.tormetia.holaalerts.filter.ChatFilter;
import me.tormetia.holaalerts.listener.ChatListener;
import me.tormetia.holaalerts.update.UpdateChecker;

import org.slf4j.Logger;

/**
 * The plug-in's start: on proxy initialization it loads config.yml, compiles the filter patterns,
 * registers /holaalerts (alias /ha) and the chat listener, and runs the startup update check.
 */
@Plugin(id = "holaalerts", name = "HolaAlerts", version = "1.0.0", authors = {"Tormetia"})
public class HolaAlerts {

    private final ProxyServer server;
    private final Logger logger;
    private final Path dataDirectory;

    // Null until onProxyInitialization runs, so reload must only be called after the proxy has
    // initialized.
    private ConfigManager configManager;
    private ChatFilter chatFilter;

    @Inject
    public HolaAlerts(ProxyServer server, Logger logger, @DataDirectory Path dataDirectory) {
        this.server = server;
        this.logger = logger;
        this.dataDirectory = dataDirectory;
    }

    @Subscribe
    public void onProxyInitialization(ProxyInitializeEvent event) {
        configManager = new ConfigManager(dataDirectory, logger);
        configManager.loadConfig();
        // compilePatterns reads the lists that loadConfig just read, so these calls must stay
        // after it; reload repeats the same pair in the same order.
        chatFilter = new ChatFilter(configManager);
        chatFilter.compilePatterns();
        // The checker is built even when the startup check is off, because the command also
        // receives it for manual checks.
        UpdateChecker updateChecker = new UpdateChecker(server, logger, configManager, getPluginVersion());

        server.getCommandManager().register(server.getCommandManager().metaBuilder("holaalerts").aliases("ha").build(),
                new HolaAlertsCommand(this, configManager, chatFilter, updateChecker));
        // The DiscordWebhook is created here and handed to the listener only.
        server.getEventManager().register(this, new ChatListener(server, configManager, chatFilter, new DiscordWebhook(configManager, logger)));

        if (configManager.isUpdateCheckEnabled()) {
            updateChecker.checkOnStartup();
        }
    }

    /** Loads config.yml again and recompiles the filter patterns from the new lists. */
    public void reload() {
        configManager.loadConfig();
        chatFilter.compilePatterns();
    }

    public ProxyServer getServer() {
        return server;
    }

    public String getPluginVersion() {
        // Read from the annotation at runtime, so editing the version above changes what the
        // command and the update check report.
        return getClass().getAnnotation(Plugin.class).version();
    }

    public String getPluginAuthor() {
        // Takes only the first listed author; the annotation here lists one.
        return getClass().getAnnotation(Plugin.class).authors()[0];
    }
}
