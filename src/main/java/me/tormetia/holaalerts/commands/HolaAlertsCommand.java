/*
 * Handles the /holaalerts command (its help text calls it /ha) by lowercasing the first argument
 * and passing control to one private handler per subcommand, and each handler replies only to the
 * source that ran it. Permission nodes and reply texts are read from ConfigManager on each call,
 * so values loaded later are used without rebuilding the command. The list, add and remove
 * handlers read and change the word lists held by ConfigManager. After a successful change, add
 * and remove call ChatFilter.compilePatterns. Replies are MiniMessage strings: some start with the
 * literal prefix text and others with the <prefix> tag.
 */
package me.tormetia.holaalerts.commands;

import com.velocitypowered.api.command.CommandSource;
import com.velocitypowered.api.command.SimpleCommand;
import com.velocitypowered.api.proxy.ProxyServer;

import java.util.List;

import me.tormetia.holaalerts.HolaAlerts;
import me.tormetia.holaalerts.config.ConfigManager;
import me.tormetia.holaalerts.filter.ChatFilter;
import me.tormetia.holaalerts.update.UpdateChecker;

import net.kyori.adventure.text.minimessage.MiniMessage;
import net.kyori.adventure.text.minimessage.tag.Tag;

public class HolaAlertsCommand implements SimpleCommand {

    private final HolaAlerts plugin;
    private final ConfigManager configManager;
    private final ChatFilter chatFilter;
    private final UpdateChecker updateChecker;
    private final ProxyServer proxy;
    private final MiniMessage mm;

    public HolaAlertsCommand(HolaAlerts plugin, ConfigManager config, ChatFilter chatFilter, UpdateChecker updateChecker) {
        this.plugin = plugin;
        this.configManager = config;
        this.chatFilter = chatFilter;
        this.updateChecker = updateChecker;
        this.proxy = plugin.getServer();
        // <prefix> in a message stands for the configured prefix, read when the message is built.
        this.mm = MiniMessage.builder().editTags(tags -> tags.tag("prefix",
                (args, context) -> Tag.selfClosingInserting(context.deserialize(config.getPrefix())))).build();
    }

    @Override
    public void execute(Invocation invocation) {
        CommandSource src = invocation.source();
        String[] args = invocation.arguments();

        // With no arguments the reply is the same version line that executeVersion sends, and no
        // permission is checked.
        if (args.length == 0) {
            String msg = configManager.getPrefix() + "<gradient:#0A751A:#14FF38>v" + plugin.getPluginVersion() + "</gradient> by <aqua>" + plugin.getPluginAuthor() + "</aqua>";
            src.sendMessage(mm.deserialize(msg));
            return;
        }

        // Only the subcommand word is lowercased here, so /ha RELOAD and /ha reload reach the same
        // handler; the handlers lowercase their own arguments where they need to.
        switch (args[0].toLowerCase()) {
            case "help" -> executeHelp(src);
            case "reload" -> executeReload(src);
            case "version" -> executeVersion(src);
            case "update" -> executeUpdate(src);
            case "list" -> executeList(src, args);
            case "add" -> executeAdd(src, args);
            case "remove" -> executeRemove(src, args);
            default -> src.sendMessage(mm.deserialize(configManager.getPrefix() + "<red>Unknown subcommand! Use /holaalerts help</red>"));
        }
    }

    /**
     * Sends fixed help lines to any source, with no permission check; none of this text comes from
     * config.
     */
    private void executeHelp(CommandSource src) {
        src.sendMessage(mm.deserialize("<gradient:dark_aqua:aqua>-----=[ HolaAlerts Help ]=-----</gradient>"));
        src.sendMessage(mm.deserialize("<aqua>/ha help</aqua> <gray>-</gray> <white>Show this help message.</white>"));
        src.sendMessage(mm.deserialize("<aqua>/ha reload</aqua> <gray>-</gray> <white>Reload the plugin configuration.</white>"));
        src.sendMessage(mm.deserialize("<aqua>/ha version</aqua> <gray>-</gray> <white>Show the plugin version.</white>"));
        src.sendMessage(mm.deserialize("<aqua>/ha update</aqua> <gray>-</gray> <white>Check for a new update.</white>"));
        src.sendMessage(mm.deserialize("<aqua>/ha list <list></aqua> <gray>-</gray> <white>Lists words in a filter list.</white>"));
        src.sendMessage(mm.deserialize("<aqua>/ha add <list> <word></aqua> <gray>-</gray> <white>Adds a word to a filter list.</white>"));
        src.sendMessage(mm.deserialize("<aqua>/ha remove <list> <word></aqua> <gray>-</gray> <white>Removes a word from a filter list.</white>"));
    }

    private void executeReload(CommandSource src) {
        if (!src.hasPermission(configManager.getReloadPermission())) {
            src.sendMessage(mm.deserialize(configManager.getNoPermissionMsg()));
            return;
        }
        // The reload message is read from this command's configManager after plugin.reload()
        // returns.
        plugin.reload();
        src.sendMessage(mm.deserialize(configManager.getReloadMsg()));
    }

    private void executeVersion(CommandSource src) {
        String msg = configManager.getPrefix() + "<gradient:#0A751A:#14FF38>v" + plugin.getPluginVersion() + "</gradient> by <aqua>" + plugin.getPluginAuthor() + "</aqua>";
        src.sendMessage(mm.deserialize(msg));
    }

    private void executeUpdate(CommandSource src) {
        if (!src.hasPermission(configManager.getUpdatePermission())) {
            src.sendMessage(mm.deserialize(configManager.getNoPermissionMsg()));
            return;
        }
        // The update checker receives the source and handles the reply itself; this handler sends
        // nothing more.
        updateChecker.check(src);
    }

    private void executeList(CommandSource src, String[] args) {
        if (!src.hasPermission(configManager.getListPermission())) {
            src.sendMessage(mm.deserialize(configManager.getNoPermissionMsg()));
            return;
        }
        // args[0] is the subcommand, so naming a list takes at least two arguments.
        if (args.length < 2) {
            src.sendMessage(mm.deserialize(configManager.getPrefix() + "<red>Usage: /ha list <badwords|ads|whitelist></red>"));
            return;
        }
        // getListForName matches badwords, ads and whitelist case-insensitively and returns null
        // for any other name, which leads to the invalid-name reply; the header repeats args[1]
        // exactly as typed.
        List<String> listToList = configManager.getListForName(args[1]);
        if (listToList != null) {
            src.sendMessage(mm.deserialize("<prefix><yellow>--- <white>Current <aqua>" + args[1] + "</aqua> List <yellow>---</white>"));
            if (listToList.isEmpty()) {
                src.sendMessage(mm.deserialize("<prefix><gray>List is empty.</gray>"));
            } else {
                // One reply line per word, in the order the list holds them.
                listToList.forEach(word -> src.sendMessage(mm.deserialize("<prefix><gray>- <white>" + word + "</white>")));
            }
        } else {
            src.sendMessage(mm.deserialize(configManager.getPrefix() + "<red>Invalid list name. Use badwords, ads, or whitelist.</red>"));
        }
    }

    private void executeAdd(CommandSource src, String[] args) {
        if (!src.hasPermission(configManager.getFilterPermission())) {
            src.sendMessage(mm.deserialize(configManager.getNoPermissionMsg()));
            return;
        }
        if (args.length < 3) {
            src.sendMessage(mm.deserialize(configManager.getPrefix() + "<red>Usage: /ha add <badword|ad|whitelist> <word></red>"));
            return;
        }
        String listType = args[1].toLowerCase();
        String word = args[2].toLowerCase();

        // The singular names badword and ad are mapped to the keys getListForName accepts, and
        // every other value passes through unchanged, so badwords, ads and whitelist also work;
        // for example /ha add AD Spam.net gives listType "ad", key "ads" and word "spam.net".
        if (configManager.addWordToList(listType.equals("badword") ? "badwords" : listType.equals("ad") ? "ads" : listType, word)) {
            // Patterns are recompiled only after the list really changed, so the filter picks up
            // the new word; a false result leaves them as they were.
            chatFilter.compilePatterns();
            src.sendMessage(mm.deserialize(configManager.getPrefix() + "<green>Added <white>" + word + "</white> to the <aqua>" + listType + "</aqua> list.</green>"));
        } else {
            src.sendMessage(mm.deserialize(configManager.getPrefix() + "<red>The word <white>" + word + "</white> already exists in the <aqua>" + listType + "</aqua> list.</red>"));
        }
    }

    private void executeRemove(CommandSource src, String[] args) {
        if (!src.hasPermission(configManager.getFilterPermission())) {
            src.sendMessage(mm.deserialize(configManager.getNoPermissionMsg()));
            return;
        }
        if (args.length < 3) {
            src.sendMessage(mm.deserialize(configManager.getPrefix() + "<red>Usage: /ha remove <badword|ad|whitelist> <word></red>"));
            return;
        }
        String listType = args[1].toLowerCase();
        String word = args[2].toLowerCase();

        // Uses the same name mapping as executeAdd, and the word is removed only when a stored
        // entry equals its lowercased form.
        if (configManager.removeWordFromList(listType.equals("badword") ? "badwords" : listType.equals("ad") ? "ads" : listType, word)) {
            chatFilter.compilePatterns();
            src.sendMessage(mm.deserialize(configManager.getPrefix() + "<green>Removed <white>" + word + "</white> from the <aqua>" + listType + "</aqua> list.</green>"));
        } else {
            src.sendMessage(mm.deserialize(configManager.getPrefix() + "<red>The word <white>" + word + "</white> was not found in the <aqua>" + listType + "</aqua> list.</red>"));
        }
    }
}
