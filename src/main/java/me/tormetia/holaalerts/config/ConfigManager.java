/*
 * Loads plugin settings from config.yml in the data directory, copying a bundled default file on
 * first run, and keeps each value in a field that the getters return. loadConfig has to run before
 * saveConfig, which the list edits call, because it sets the file path and the loaded node that
 * saving uses. Each scalar setting falls back to the field's current value when its key is absent,
 * so initializers apply on the first load and earlier values survive later loads. The three filter
 * word lists are mutable state shared with callers: addWordToList and removeWordFromList change
 * them in place and write them back at once through saveConfig.
 */
package me.tormetia.holaalerts.config;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.spongepowered.configurate.CommentedConfigurationNode;
import org.spongepowered.configurate.ConfigurationNode;
import org.spongepowered.configurate.loader.ConfigurationLoader;
import org.spongepowered.configurate.yaml.YamlConfigurationLoader;

public class ConfigManager {

    private final Path dataDirectory;
    private final Logger logger;

    private Path configFile;
    /**
     * Root of the last loaded YAML tree; saveConfig copies the word lists into it and saves the
     * whole tree.
     */
    private ConfigurationNode configNode;

    private String prefix = "<gradient:dark_aqua:aqua>[HolaAlerts]</gradient> ";
    private String notifyPermission = "holaalerts.notify";
    private String bypassPermission = "holaalerts.bypass";
    private String reloadPermission = "holaalerts.reload";
    private String filterPermission = "holaalerts.filter";
    private String listPermission = "holaalerts.list";

    private boolean discordEnabled = false;
    private String discordWebhookUrl = "";
    private String discordBadWordTitle = "⚠ BAD WORD ALERT ⚠";
    private String discordAdvertiseTitle = "› ADVERTISEMENT ALERT ‹";
    /**
     * Colors are RGB values held as long; loadConfig replaces them by parsing the configured
     * strings.
     */
    private long discordBadWordColor = 0xFF0000;
    private long discordAdvertiseColor = 0xFFF700;
    private String discordPlayerFieldName = "Player";
    private String discordMessageFieldName = "Message";
    private String discordFooter = "";
    private boolean discordShowTimestamp = true;
    private String discordBadWordDescription = "A player attempted to use a bad word.";
    private String discordAdvertiseDescription = "A player attempted to advertise in chat.";

    private boolean updateCheckEnabled = true;
    private String updatePermission = "holaalerts.update";

    private boolean badWordsEnabled = true;
    private boolean adsEnabled = true;
    private List<String> swearWords = new ArrayList<>();
    private List<String> adsWords = new ArrayList<>();
    private List<String> adsWhitelist = new ArrayList<>();

    /**
     * These are MiniMessage formats; the <prefix> tag, and <player> and <message> in the alert
     * formats, must be resolved by the code that deserializes them.
     */
    private String reloadMsg = "<prefix><gray>[<green>✓</green>]</gray> <green>Configuration reloaded successfully!</green>";
    private String noPermissionMsg = "<prefix><gray>[<dark_red>✕</dark_red>]</gray> <gradient:dark_red:red>You do not have permission to use this command!</gradient>";

    private String badWordAlertFormat = "<prefix><red>[Alert]</red> <player>: <message>";
    private String badWordConsoleAlert = "<prefix><red>[Alert]</red> <player>: <message>";
    private String advertiseAlertFormat = "<prefix><red>[Alert]</red> <player>: <message>";
    private String advertiseConsoleAlert = "<prefix><red>[Alert]</red> <player>: <message>";

    public ConfigManager(Path dataDirectory, Logger logger) {
        this.dataDirectory = dataDirectory;
        this.logger = logger;
    }

    public void loadConfig() {
        try {
            if (!Files.exists(dataDirectory)) {
                Files.createDirectories(dataDirectory);
            }
            configFile = dataDirectory.resolve("config.yml");
            // The bundled copy is written only when no file exists, so an existing file is left as
            // it is; if the resource is missing, no file is created and loading continues.
            if (!Files.exists(configFile)) {
                try (InputStream in = getClass().getResourceAsStream("/config.yml")) {
                    if (in != null) Files.copy(in, configFile);
                }
            }

            ConfigurationLoader<CommentedConfigurationNode> loader = YamlConfigurationLoader.builder()
                    .path(configFile)
                    .build();

            configNode = loader.load();

            // Passing the current field as the default keeps it when the key is absent; on a
            // reload that is the previously loaded value, not the initializer.
            prefix = configNode.node("settings", "prefix").getString(prefix);
            notifyPermission = configNode.node("settings", "notify-permission").getString(notifyPermission);
            bypassPermission = configNode.node("settings", "bypass-permission").getString(bypassPermission);
            reloadPermission = configNode.node("settings", "reload-permission").getString(reloadPermission);
            filterPermission = configNode.node("settings", "filter-permission").getString(filterPermission);
            listPermission = configNode.node("settings", "list-permission").getString(listPermission);

            discordEnabled = configNode.node("discord", "enabled").getBoolean(discordEnabled);
            discordWebhookUrl = configNode.node("discord", "webhook-url").getString(discordWebhookUrl);
            discordBadWordTitle = configNode.node("discord", "bad-word-title").getString(discordBadWordTitle);
            discordAdvertiseTitle = configNode.node("discord", "advertise-title").getString(discordAdvertiseTitle);
            discordBadWordDescription = configNode.node("discord", "bad-word-description").getString(discordBadWordDescription);
            discordAdvertiseDescription = configNode.node("discord", "advertise-description").getString(discordAdvertiseDescription);
            discordPlayerFieldName = configNode.node("discord", "player-field-name").getString(discordPlayerFieldName);
            discordMessageFieldName = configNode.node("discord", "message-field-name").getString(discordMessageFieldName);
            discordFooter = configNode.node("discord", "footer").getString(discordFooter);
            discordShowTimestamp = configNode.node("discord", "show-timestamp").getBoolean(discordShowTimestamp);

            // Colors are read as text so both hex and decimal forms are accepted; these defaults
            // equal the field initializers.
            String badWordColorStr = configNode.node("discord", "bad-word-color").getString("#FF0000");
            String advertiseColorStr = configNode.node("discord", "advertise-color").getString("#FFF700");
            // Both colors share one try block, so if either fails to parse, both go back to their
            // defaults, even one that parsed; for example, bad-word-color "#00FF00" with
            // advertise-color "yellow" ends as 0xFF0000 and 0xFFF700.
            try {
                this.discordBadWordColor = parseColor(badWordColorStr);
                this.discordAdvertiseColor = parseColor(advertiseColorStr);
            } catch (NumberFormatException e) {
                logger.error("Invalid Discord color format in config: " + e.getMessage());
                this.discordBadWordColor = 0xFF0000;
                this.discordAdvertiseColor = 0xFFF700;
            }

            updateCheckEnabled = configNode.node("updates", "enabled").getBoolean(updateCheckEnabled);
            updatePermission = configNode.node("updates", "permission").getString(updatePermission);

            badWordsEnabled = configNode.node("filters", "bad-words-enabled").getBoolean(badWordsEnabled);
            adsEnabled = configNode.node("filters", "ads-enabled").getBoolean(adsEnabled);
            // Unlike scalar settings, a missing list key gives a new empty list instead of keeping
            // the previous one.
            swearWords = configNode.node("filters", "swear-words").getList(String.class, new ArrayList<>());
            adsWords = configNode.node("filters", "ads").getList(String.class, new ArrayList<>());
            adsWhitelist = configNode.node("filters", "ads-whitelist").getList(String.class, new ArrayList<>());

            reloadMsg = configNode.node("messages", "reload").getString(reloadMsg);
            noPermissionMsg = configNode.node("messages", "no-permission").getString(noPermissionMsg);
            badWordAlertFormat = configNode.node("messages", "bad-word", "player").getString(badWordAlertFormat);
            badWordConsoleAlert = configNode.node("messages", "bad-word", "console").getString(badWordConsoleAlert);
            advertiseAlertFormat = configNode.node("messages", "advertise", "player").getString(advertiseAlertFormat);
            advertiseConsoleAlert = configNode.node("messages", "advertise", "console").getString(advertiseConsoleAlert);

            logger.info("Config.yml loaded successfully!");
        } catch (IOException ex) {
            logger.error("Failed to load Config.yml", ex);
        }
    }

    public void saveConfig() {
        try {
            // Only the three word lists are copied into the node; every other key is saved as it
            // was loaded, so scalar fields are never written back from memory.
            configNode.node("filters", "swear-words").set(swearWords);
            configNode.node("filters", "ads").set(adsWords);
            configNode.node("filters", "ads-whitelist").set(adsWhitelist);
            // A new loader for the same path is built on each save, which relies on configFile and
            // configNode already being set by loadConfig.
            ConfigurationLoader<CommentedConfigurationNode> loader = YamlConfigurationLoader.builder().path(configFile).build();
            loader.save(configNode);
            logger.info("Config.yml saved successfully!");
        } catch (IOException ex) {
            logger.error("Failed to save Config.yml", ex);
        }
    }

    public boolean addWordToList(String listName, String word) {
        List<String> list = getListForName(listName);
        // The word is lowercased before both the duplicate check and the insert, so Spam and spam
        // count as one entry; the method returns false for an unknown list name or a duplicate and
        // saves only when the list changed.
        if (list != null && !list.contains(word.toLowerCase())) {
            list.add(word.toLowerCase());
            saveConfig();
            return true;
        }
        return false;
    }

    public boolean removeWordFromList(String listName, String word) {
        List<String> list = getListForName(listName);
        // List.remove(Object) drops the first equal entry, so an entry stored in the file with
        // capitals is not matched by its lowercase form and the method returns false.
        if (list != null && list.remove(word.toLowerCase())) {
            saveConfig();
            return true;
        }
        return false;
    }

    public List<String> getListForName(String listName) {
        // Returns the field's list itself, not a copy, so callers that change it change what
        // saveConfig writes; listName must not be null, and unknown names give null.
        return switch (listName.toLowerCase()) {
            case "badwords" -> swearWords;
            case "ads" -> adsWords;
            case "whitelist" -> adsWhitelist;
            default -> null;
        };
    }

    /**
     * Text starting with 0x or # is read as hex after every 0x and # in it is removed, and
     * anything else is read as decimal; "#FFF700" gives 16774912, while "0xFF0000" and "16711680"
     * both give 16711680. Invalid text throws NumberFormatException, which loadConfig catches.
     */
    private long parseColor(String colorStr) {
        if (colorStr.startsWith("0x") || colorStr.startsWith("#")) {
            return Long.parseLong(colorStr.replace("0x", "").replace("#", ""), 16);
        }
        return Long.parseLong(colorStr);
    }

    public String getPrefix() { return prefix; }
    public String getNotifyPermission() { return notifyPermission; }
    public String getBypassPermission() { return bypassPermission; }
    public String getReloadPermission() { return reloadPermission; }
    public String getFilterPermission() { return filterPermission; }
    public String getListPermission() { return listPermission; }
    public boolean isDiscordEnabled() { return discordEnabled; }
    public String getDiscordWebhookUrl() { return discordWebhookUrl; }
    public String getDiscordBadWordTitle() { return discordBadWordTitle; }
    public String getDiscordAdvertiseTitle() { return discordAdvertiseTitle; }
    public long getDiscordBadWordColor() { return discordBadWordColor; }
    public long getDiscordAdvertiseColor() { return discordAdvertiseColor; }
    public String getDiscordPlayerFieldName() { return discordPlayerFieldName; }
    public String getDiscordMessageFieldName() { return discordMessageFieldName; }
    public String getDiscordFooter() { return discordFooter; }
    public boolean isDiscordShowTimestamp() { return discordShowTimestamp; }
    public String getDiscordBadWordDescription() { return discordBadWordDescription; }
    public String getDiscordAdvertiseDescription() { return discordAdvertiseDescription; }
    public boolean isUpdateCheckEnabled() { return updateCheckEnabled; }
    public String getUpdatePermission() { return updatePermission; }
    public boolean isBadWordsEnabled() { return badWordsEnabled; }
    public boolean isAdsEnabled() { return adsEnabled; }
    /**
     * These return the same lists that getListForName hands out, so edits through either path are
     * shared.
     */
    public List<String> getSwearWords() { return swearWords; }
    public List<String> getAdsWords() { return adsWords; }
    public List<String> getAdsWhitelist() { return adsWhitelist; }
    public String getReloadMsg() { return reloadMsg; }
    public String getNoPermissionMsg() { return noPermissionMsg; }
    public String getBadWordAlertFormat() { return badWordAlertFormat; }
    public String getBadWordConsoleAlert() { return badWordConsoleAlert; }
    public String getAdvertiseAlertFormat() { return advertiseAlertFormat; }
    public String getAdvertiseConsoleAlert() { return advertiseConsoleAlert; }
}
