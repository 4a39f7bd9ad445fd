package me.tormetia.holaalerts.listener;

import com.velocitypowered.api.event.Subscribe;
import com.velocitypowered.api.event.player.PlayerChatEvent;
import com.velocitypowered.api.proxy.Player;
import com.velocitypowered.api.proxy.ProxyServer;

import me.tormetia.holaalerts.config.ConfigManager;
import me.tormetia.holaalerts.discord.DiscordWebhook;
import me.tormetia.holaalerts.filter.ChatFilter;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.minimessage.MiniMessage;
import net.kyori.adventure.text.minimessage.tag.resolver.Placeholder;
import net.kyori.adventure.text.minimessage.tag.resolver.TagResolver;

/**
 * Masks bad words, URLs and ad phrases in player chat, and alerts staff, the console and Discord
 * about each flagged message.
 */
public class ChatListener {

    private final ProxyServer proxy;
    private final ConfigManager configManager;
    private final ChatFilter chatFilter;
    private final DiscordWebhook discordWebhook;
    private final MiniMessage mm = MiniMessage.miniMessage();

    public ChatListener(ProxyServer proxy, ConfigManager configManager, ChatFilter chatFilter, DiscordWebhook discordWebhook) {
        this.proxy = proxy;
        this.configManager = configManager;
        this.chatFilter = chatFilter;
        this.discordWebhook = discordWebhook;
    }

    @Subscribe
    public void onPlayerChat(PlayerChatEvent event) {
        Player player = event.getPlayer();
        // Bypass is checked first, so its holders are neither masked nor reported.
        if (player.hasPermission(configManager.getBypassPermission())) {
            return;
        }
        String message = event.getMessage();
        // Leetspeak is converted only for detection, so "b4d" alerts but is not masked. The raw text
        // is checked too, as conversion turns the masked "bad1" into "badi".
        boolean isBadWord = configManager.isBadWordsEnabled() && (chatFilter.containsSwearWord(message)
                || chatFilter.containsSwearWord(chatFilter.convertToStandard(message)));
        // A message counts as flagged when a bad word was detected or censoring changed it;
        // otherwise it passes untouched and no alert goes out.
        String censored = chatFilter.censorMessage(message);
        if (!isBadWord && censored.equals(message)) {
            return;
        }
        // From here on, everyone sees the masked text instead of the original.
        event.setResult(PlayerChatEvent.ChatResult.message(censored));

        // The original message is inserted unparsed, so chat cannot inject tags into an alert.
        TagResolver placeholders = TagResolver.resolver(
                Placeholder.parsed("prefix", configManager.getPrefix()),
                Placeholder.unparsed("player", player.getUsername()),
                Placeholder.unparsed("message", message));
        // A message with both a bad word and an ad gets only the bad-word alert.
        Component alert = mm.deserialize(isBadWord ? configManager.getBadWordAlertFormat() : configManager.getAdvertiseAlertFormat(), placeholders);
        // Only holders of the notify permission get the alert; the sender gets nothing unless they
        // hold it too.
        for (Player staff : proxy.getAllPlayers()) {
            if (staff.hasPermission(configManager.getNotifyPermission())) {
                staff.sendMessage(alert);
            }
        }
        proxy.getConsoleCommandSource().sendMessage(mm.deserialize(
                isBadWord ? configManager.getBadWordConsoleAlert() : configManager.getAdvertiseConsoleAlert(), placeholders));

        if (configManager.isDiscordEnabled()) {
            // "Unknown" covers a player who is not connected to any backend server.
            String server = player.getCurrentServer().map(connection -> connection.getServerInfo().getName()).orElse("Unknown");
            discordWebhook.send(player.getUsername(), server, message, isBadWord);
        }
    }
}
