/*
 * Asks the Modrinth version API for the project's newest release and compares it with the running
 * plugin version. A check starts either at startup, reporting to the console, or from a command
 * source, which then also gets the progress and failure replies. The HTTP call and every later
 * message run on a CompletableFuture task, so the caller never blocks. When the remote version is
 * newer, the source is told, and if the source is not the console, each other online player
 * holding the update permission is told as well.
 */
package me.tormetia.holaalerts.update;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.velocitypowered.api.command.CommandSource;
import com.velocitypowered.api.plugin.PluginContainer;
import com.velocitypowered.api.proxy.ConsoleCommandSource;
import com.velocitypowered.api.proxy.Player;
import com.velocitypowered.api.proxy.ProxyServer;

import java.lang.reflect.Type;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

import me.tormetia.holaalerts.config.ConfigManager;

import net.kyori.adventure.text.minimessage.MiniMessage;

import org.slf4j.Logger;

public class UpdateChecker {
    private static final String MODRINTH_PROJECT_ID = "holaalerts";
    private static final String MODRINTH_UPDATE_URL = "https://api.modrinth.com/v2/project/" + MODRINTH_PROJECT_ID + "/version";
    private final ProxyServer proxy;
    private final Logger logger;
    private final ConfigManager configManager;
    private final String pluginVersion;
    private final HttpClient httpClient = HttpClient.newHttpClient();
    private final Gson gson = new Gson();
    /**
     * Parses the prefix and the messages, written in MiniMessage tags such as gradient, into
     * Adventure components.
     */
    private final MiniMessage mm = MiniMessage.miniMessage();

    public UpdateChecker(ProxyServer proxy,
                         Logger logger,
                         ConfigManager configManager,
                         String pluginVersion) {
        this.proxy = proxy;
        this.logger = logger;
        this.configManager = configManager;
        this.pluginVersion = pluginVersion;
    }

    /**
     * Passes isManual as false, so progress and result notices take the console form with
     * check-mark or cross markers.
     */
    public void checkOnStartup() {
        // startup should stay console
        check(proxy.getConsoleCommandSource(), false);
    }

    /**
     * Entry point for commands: the given source receives the progress notice, the result, and
     * HTTP or exception errors.
     */
    public void check(CommandSource source) {
        // manual invocation
        check(source, true);
    }

    // Manual checks reply to the source; startup checks log to the console
    private void check(CommandSource source, boolean isManual) {
        // The progress notice is sent on the caller's thread before the async task starts, so it
        // always appears before any result.
        if (isManual) {
            source.sendMessage(mm.deserialize(
                    configManager.getPrefix() + "<gradient:yellow:gold>Checking for updates...</gradient>"
            ));
        } else {
            logConsole(configManager.getPrefix() +
                    "<gradient:yellow:gold>Checking for updates...</gradient>");
        }

        // With no executor given, runAsync uses the default async pool, so every message below is
        // sent from that thread.
        CompletableFuture.runAsync(() -> {
            try {
                // When the holaalerts.update-url system property is set, it replaces the Modrinth
                // URL. The User-Agent carries the plugin's name and version from the proxy's
                // plugin manager, or falls back to HolaAlerts/unknown when the plugin or its
                // fields are absent.
                HttpRequest request = HttpRequest.newBuilder()
                        .uri(URI.create(System.getProperty("holaalerts.update-url", MODRINTH_UPDATE_URL)))
                        .header("User-Agent", "devuser/" + proxy.getPluginManager().getPlugin("holaalerts")
                                .map(PluginContainer::getDescription)
                                .map(desc -> desc.getName().orElse("HolaAlerts") + "/" + desc.getVersion().orElse("unknown"))
                                .orElse("HolaAlerts/unknown"))
                        .GET()
                        .build();

                // Blocking here is acceptable because this runs off the caller's thread; IO or
                // interruption exceptions fall through to the catch below.
                HttpResponse<String> response = httpClient.send(request, HttpResponse.BodyHandlers.ofString());

                if (response.statusCode() == 200) {
                    // The TypeToken keeps the generic List of Map type, so Gson builds a list of
                    // maps from the JSON array; nested values arrive as Gson's default types such
                    // as String, Double, List and Map.
                    Type listType = new TypeToken<List<Map<String, Object>>>() {}.getType();
                    List<Map<String, Object>> versions = gson.fromJson(response.body(), listType);

                    if (!versions.isEmpty()) {
                        // The first array element is taken as the newest release; no sorting
                        // happens here.
                        Map<String, Object> latestVersion = versions.get(0);
                        Object versionNumberObject = latestVersion.get("version_number");

                        String latestVersionString;

                        // A string version_number is used as is, and a list is also accepted, in
                        // which case its first element is used. Any other type, or an empty list,
                        // ends the check with a console-only message, even for manual checks.
                        if (versionNumberObject instanceof List<?> latestVersionNumbers) {
                            if (latestVersionNumbers.isEmpty()) {
                                logConsole(configManager.getPrefix() +
                                        "<gray>[<dark_red>✕</dark_red>]</gray> <red>Could not find version number in API response.</red>");
                                return;
                            }
                            // A non-string first element throws ClassCastException here, which the
                            // outer catch reports.
                            latestVersionString = (String) latestVersionNumbers.get(0);
                        } else if (versionNumberObject instanceof String) {
                            latestVersionString = (String) versionNumberObject;
                        } else {
                            logConsole(configManager.getPrefix() +
                                    "<gray>[<dark_red>✕</dark_red>]</gray> <red>Unexpected version number format from Modrinth API.</red>");
                            return;
                        }

                        // Example: remote 1.3.0 against local 1.2.9 counts as newer, while equal
                        // versions go to the else branch and report the latest-version message.
                        if (isNewerVersion(latestVersionString, pluginVersion)) {
                            String updateMessage =
                                    configManager.getPrefix() +
                                            "<gradient:#0A751A:#14FF38>A new version is available! " +
                                            "<aqua>v" + latestVersionString + "</aqua></gradient>";

                            String downloadLink =
                                    configManager.getPrefix() +
                                            "<gradient:#0A751A:#14FF38>Download here:" +
                                            "<aqua> https://modrinth.com/plugin/holaalerts </aqua></gradient>";

                            // Always send to source (console or player)
                            source.sendMessage(mm.deserialize(updateMessage));
                            source.sendMessage(mm.deserialize(downloadLink));

                            // Also notify other staff online if a non-console source triggered the check
                            if (!(source instanceof ConsoleCommandSource)) {
                                // Console sources never reach this loop, so startup checks notify
                                // only the console.
                                for (Player p : proxy.getAllPlayers()) {
                                    if (p.hasPermission(configManager.getUpdatePermission())) {
                                        // The triggering player already received both lines above,
                                        // so it is skipped to avoid duplicates.
                                        if (!p.equals(source)) {
                                            p.sendMessage(mm.deserialize(updateMessage));
                                            p.sendMessage(mm.deserialize(downloadLink));
                                        }
                                    }
                                }
                            }

                        } else {
                            // no update available
                            if (isManual) {
                                source.sendMessage(mm.deserialize(
                                        configManager.getPrefix() +
                                                "<gradient:#0A751A:#14FF38>You are using the latest version!</gradient>"
                                ));
                            } else {
                                logConsole(configManager.getPrefix() +
                                        "<gray>[<green>✓</green>]</gray> <gradient:#0A751A:#14FF38>You are using the latest version!</gradient>");
                            }
                        }

                    } else {
                        // An empty version list is reported only on the console, whoever started
                        // the check.
                        logConsole(configManager.getPrefix() +
                                "<gray>[<dark_red>✕</dark_red>]</gray> <red>Could not find any versions on Modrinth.</red>");
                    }

                } else {
                    // A status other than 200, such as 404, is reported together with its code.
                    if (isManual) {
                        source.sendMessage(mm.deserialize(
                                configManager.getPrefix() +
                                        "<red>Failed to check for updates. HTTP " + response.statusCode() + "</red>"
                        ));
                    } else {
                        logConsole(configManager.getPrefix() +
                                "<gray>[<dark_red>✕</dark_red>]</gray> <red>Failed to check for updates. HTTP " + response.statusCode() + "</red>");
                    }
                }

            } catch (Exception e) {
                // When the exception has no message, getMessage returns null and the concatenation
                // prints the text null.
                if (isManual) {
                    source.sendMessage(mm.deserialize(
                            configManager.getPrefix() +
                                    "<red>Error checking for updates: " + e.getMessage() + "</red>"
                    ));
                } else {
                    logConsole(configManager.getPrefix() +
                            "<gray>[<dark_red>✕</dark_red>]</gray> <red>Error checking for updates: " + e.getMessage() + "</red>");
                }
            }
        });
    }

    /**
     * Compares dot-separated integer parts from left to right and stops at the first difference.
     * For example, remote 1.2.10 against local 1.2.9 finds 1 equal, 2 equal, then 10 greater than
     * 9, and returns true.
     */
    private boolean isNewerVersion(String remoteVersion, String localVersion) {
        String[] current = localVersion.split("\\.");
        String[] latest  = remoteVersion.split("\\.");

        for (int i = 0; i < Math.min(current.length, latest.length); i++) {
            try {
                int currentPart = Integer.parseInt(current[i]);
                int latestPart  = Integer.parseInt(latest[i]);

                if (latestPart > currentPart) return true;
                if (latestPart < currentPart) return false;

            } catch (NumberFormatException e) {
                // A part that is not an integer ends the comparison by part count: remote
                // 1.2.0-beta against local 1.2.0 fails to parse 0-beta at index 2, and 3 > 3 is
                // false, so no update is reported.
                return latest.length > current.length;
            }
        }

        // Every shared part was equal, so only extra parts decide: remote 1.2.1 against local 1.2
        // gives 3 > 2, true, while remote 1.2 against local 1.2.0 gives 2 > 3, false.
        return latest.length > current.length;
    }

    /**
     * Always targets the console, whichever source started the check, and expects MiniMessage
     * markup.
     */
    private void logConsole(String message) {
        proxy.getConsoleCommandSource().sendMessage(mm.deserialize(message));
    }
}
