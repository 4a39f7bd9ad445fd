package me.tormetia.holaalerts;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.util.List;

import org.junit.jupiter.api.Test;

class CommandsTest extends StandInProxyTest {
    private static final String NO_PERMISSION = "[HolaAlerts] [✕] You do not have permission to use this command!";

    @Test
    void startWritesConfigRegistersBothNamesAndChecksForUpdates() throws Exception {
        // The generated config starts with empty lists, which the other tests rely on when
        // replacing them.
        assertTrue(Files.readString(config).contains("swear-words: []"));
        // The startup check ran against a versions.json that lists only 1.0.0, the plug-in's own
        // version.
        assertTrue(proxy.received("console").contains("[HolaAlerts] [✓] You are using the latest version!"));
        // Both names reach the same command, so their output must match line for line.
        assertEquals(run("console", "holaalerts version"), run("console", "ha version"));
    }

    @Test
    void versionBannerNeedsNoPermission() {
        proxy.join("bob", "lobby");
        // bob holds no permissions, yet the bare command prints the banner built from the @Plugin
        // annotation.
        assertEquals(List.of("[HolaAlerts] v1.0.0 by Tormetia"), run("bob", "ha"));
        // Subcommand names are matched regardless of case.
        assertEquals(List.of("[HolaAlerts] v1.0.0 by Tormetia"), run("bob", "ha VERSION"));
    }

    @Test
    void helpListsTheSubcommands() {
        List<String> help = run("console", "ha help");
        // The header plus seven lines, the last being the remove entry.
        assertEquals(8, help.size());
        assertEquals("-----=[ HolaAlerts Help ]=-----", help.get(0));
        assertEquals("/ha remove <list> <word> - Removes a word from a filter list.", help.get(7));
    }

    @Test
    void reloadPicksUpWordsWrittenIntoConfig() throws Exception {
        // The file is changed without any command, so only the reload below makes the filter see
        // it.
        Files.writeString(config, Files.readString(config).replace("swear-words: []", "swear-words: [heck]"));
        assertEquals(List.of("[HolaAlerts] [✓] Configuration reloaded successfully!"), run("console", "ha reload"));
        proxy.join("bob", "lobby");
        assertEquals("[lobby] <bob> oh ****", proxy.chat("bob", "oh heck"));
    }

    @Test
    void listShowsEachWordOrThatTheListIsEmpty() throws Exception {
        editConfig("ads: []", "ads: [free gems, spam]");
        // The header echoes the list name as typed, "ADS" here, and each entry gets its own line.
        assertEquals(List.of("[HolaAlerts] --- Current ADS List ---", "[HolaAlerts] - free gems", "[HolaAlerts] - spam"),
                run("console", "ha list ADS"));
        assertEquals(List.of("[HolaAlerts] --- Current whitelist List ---", "[HolaAlerts] List is empty."),
                run("console", "ha list whitelist"));
    }

    @Test
    void addFiltersAndSavesTheWordOnce() throws Exception {
        // The word is stored lowercase and the reply echoes the list name as typed; add accepts
        // both "badword" and "badwords", so the second call hits the same list.
        assertEquals(List.of("[HolaAlerts] Added heck to the badword list."), run("console", "ha add badword HECK"));
        assertEquals(List.of("[HolaAlerts] The word heck already exists in the badwords list."), run("console", "ha add badwords heck"));
        proxy.join("bob", "lobby");
        assertEquals("[lobby] <bob> oh ****", proxy.chat("bob", "oh heck"));
        // A fresh proxy reads config.yml again, so seeing heck listed proves add wrote it to disk.
        proxy = start();
        assertEquals(List.of("[HolaAlerts] --- Current badwords List ---", "[HolaAlerts] - heck"), run("console", "ha list badwords"));
    }

    @Test
    void removeStopsFilteringAndSavesTheWord() throws Exception {
        editConfig("swear-words: []", "swear-words: [heck]");
        assertEquals(List.of("[HolaAlerts] Removed heck from the badword list."), run("console", "ha remove badword heck"));
        // Checking the whole file shows that the word is gone from it entirely, not just from the
        // running filter.
        assertFalse(Files.readString(config).contains("heck"));
        proxy.join("bob", "lobby");
        assertEquals("[lobby] <bob> oh heck", proxy.chat("bob", "oh heck"));
        // A second remove of the same word reports it missing instead of failing.
        assertEquals(List.of("[HolaAlerts] The word heck was not found in the badword list."), run("console", "ha remove badword heck"));
    }

    @Test
    void refusesMissingPermissionsArgumentsAndNames() {
        proxy.join("bob", "lobby");
        // The permission check comes before argument checks, so even "ha list" and "ha add"
        // without arguments give only the refusal.
        for (String command : List.of("ha reload", "ha update", "ha list", "ha add", "ha remove badword heck")) {
            assertEquals(List.of(NO_PERMISSION), run("bob", command));
        }
        assertEquals(List.of("[HolaAlerts] Usage: /ha list <badwords|ads|whitelist>"), run("console", "ha list"));
        assertEquals(List.of("[HolaAlerts] Usage: /ha add <badword|ad|whitelist> <word>"), run("console", "ha add ad"));
        assertEquals(List.of("[HolaAlerts] Usage: /ha remove <badword|ad|whitelist> <word>"), run("console", "ha remove"));
        // add and remove take "badword", but list wants the plural form.
        assertEquals(List.of("[HolaAlerts] Invalid list name. Use badwords, ads, or whitelist."), run("console", "ha list badword"));
        assertEquals(List.of("[HolaAlerts] Unknown subcommand! Use /holaalerts help"), run("console", "ha bogus"));
    }
}
