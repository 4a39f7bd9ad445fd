/*
 * Turns one flagged chat message into a Discord embed and posts it to the configured webhook
 * without waiting for the reply. The isSwearWord flag chooses between the bad-word and the
 * advertising title, colour and description. Player, server and message become fields; a footer
 * and a timestamp are added only when the configuration asks for them. Failures never reach the
 * caller: build errors, non-204 replies and transport errors are all logged.
 */
package me.tormetia.holaalerts.discord;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Instant;

import me.tormetia.holaalerts.config.ConfigManager;

import org.slf4j.Logger;

public class DiscordWebhook {
    private final ConfigManager configManager;
    /**
     * One client is kept per instance and reused by every send call.
     */
    private final HttpClient httpClient = HttpClient.newHttpClient();
    private final Gson gson = new Gson();
    private final Logger logger;

    public DiscordWebhook(ConfigManager configManager, Logger logger) {
        this.configManager = configManager;
        this.logger = logger;
    }

    /**
     * Returns before the HTTP exchange finishes, so the outcome shows up only in the log.
     */
    public void send(String playerName, String serverName, String message, boolean isSwearWord) {
        try {
            String title = isSwearWord ? configManager.getDiscordBadWordTitle() : configManager.getDiscordAdvertiseTitle();
            long color = isSwearWord ? configManager.getDiscordBadWordColor() : configManager.getDiscordAdvertiseColor();
            String description = isSwearWord ? configManager.getDiscordBadWordDescription() : configManager.getDiscordAdvertiseDescription();

            JsonObject fieldPlayer = new JsonObject();
            fieldPlayer.addProperty("name", configManager.getDiscordPlayerFieldName());
            fieldPlayer.addProperty("value", playerName);
            fieldPlayer.addProperty("inline", true);

            JsonObject fieldServer = new JsonObject();
            fieldServer.addProperty("name", "Server");
            fieldServer.addProperty("value", serverName);
            fieldServer.addProperty("inline", true);

            JsonObject fieldMessage = new JsonObject();
            fieldMessage.addProperty("name", configManager.getDiscordMessageFieldName());
            fieldMessage.addProperty("value", message);
            fieldMessage.addProperty("inline", false);

            JsonArray fields = new JsonArray();
            fields.add(fieldPlayer);
            fields.add(fieldServer);
            fields.add(fieldMessage);

            JsonObject embed = new JsonObject();
            embed.addProperty("title", title);
            // The colour is written as a JSON number, since Discord reads embed colours as decimal
            // RGB; for example, 0xFF0000 goes out as 16711680.
            embed.addProperty("color", color);
            embed.addProperty("description", description);
            embed.add("fields", fields);

            // An empty footer string leaves the footer object out entirely instead of sending
            // empty text.
            if (!configManager.getDiscordFooter().isEmpty()) {
                JsonObject footer = new JsonObject();
                footer.addProperty("text", configManager.getDiscordFooter());
                embed.add("footer", footer);
            }

            if (configManager.isDiscordShowTimestamp()) {
                // Instant.toString yields an ISO-8601 UTC string, a format Discord accepts for
                // embed timestamps.
                embed.addProperty("timestamp", Instant.now().toString());
            }

            JsonObject payload = new JsonObject();
            JsonArray embeds = new JsonArray();
            embeds.add(embed);
            payload.add("embeds", embeds);

            // A malformed webhook URL makes URI.create throw here, and the outer catch logs it
            // instead of letting it propagate.
            HttpRequest request = HttpRequest.newBuilder()
                    .uri(URI.create(configManager.getDiscordWebhookUrl()))
                    .header("Content-Type", "application/json")
                    .POST(HttpRequest.BodyPublishers.ofString(gson.toJson(payload)))
                    .build();

            httpClient.sendAsync(request, HttpResponse.BodyHandlers.ofString())
                    .thenAccept(response -> {
                        // Only 204 counts as success; any other status, including 200, is logged
                        // together with the response body.
                        if (response.statusCode() != 204) {
                            logger.error("Failed to send Discord webhook: HTTP " + response.statusCode() + " - " + response.body());
                        }
                    })
                    .exceptionally(throwable -> {
                        // Also receives exceptions thrown inside the thenAccept callback;
                        // returning null completes the chain normally.
                        logger.error("Error sending Discord webhook: " + throwable.getMessage());
                        return null;
                    });

        } catch (Exception e) {
            logger.error("Error preparing Discord webhook: " + e.getMessage());
        }
    }
}
