package me.tormetia.holaalerts;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.file.Files;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class ChatTest extends StandInProxyTest {

    @BeforeEach
    void setUpFiltersAndPlayers() throws Exception {
        // Each replace needs the generated config to hold these empty lists verbatim; a target
        // that is absent leaves the text unchanged and that filter stays empty.
        String text = Files.readString(config)
                .replace("swear-words: []", "swear-words: [bad]")
                .replace("ads: []", "ads: [join my server]")
                .replace("ads-whitelist: []", "ads-whitelist: [example.org]");
        // Everything from "messages:" onward is cut off and replaced, so any keys after that
        // section in the generated file are dropped from this test config.
        Files.writeString(config, text.substring(0, text.indexOf("messages:")) + """
                messages:
                  bad-word: {player: "<prefix>[Bad] <player>: <message>", console: "[Bad console] <player>: <message>"}
                  advertise: {player: "[Ad] <player>: <message>", console: "[Ad console] <player>: <message>"}
                """);
        // The edited lists and formats take effect only through this reload.
        run("console", "ha reload");
        proxy.join("staff", "lobby", "holaalerts.notify");
        proxy.join("bob", "lobby");
        proxy.join("vip", "lobby", "holaalerts.bypass");
    }

    @Test
    void badWordIsMaskedAndStaffAndConsoleAlerted() {
        // Only "bad" becomes three asterisks, one per letter, and the <b> stays literal text; the
        // "[HolaAlerts]" in the staff line comes from the <prefix> placeholder.
        assertEquals("[lobby] <bob> this is <b>***", proxy.chat("bob", "this is <b>bad"));
        assertEquals(List.of("[HolaAlerts] [Bad] bob: this is <b>bad"), proxy.received("staff"));
        assertTrue(proxy.received("console").contains("[Bad console] bob: this is <b>bad"));
        // The sender gets no alert because bob lacks the notify permission.
        assertEquals(List.of(), proxy.received("bob"));
    }

    @Test
    void advertisingIsMaskedUnlessWhitelisted() {
        assertEquals("[lobby] <bob> see ************ now", proxy.chat("bob", "see www.spam.xyz now"));
        assertEquals("[lobby] <bob> come **************", proxy.chat("bob", "come join my server"));
        // A message holding a whitelisted domain passes unchanged even with another URL in it, and
        // raises no alert, since staff get only two lines.
        assertEquals("[lobby] <bob> example.org www.spam.xyz", proxy.chat("bob", "example.org www.spam.xyz"));
        assertEquals(List.of("[Ad] bob: see www.spam.xyz now", "[Ad] bob: come join my server"), proxy.received("staff"));
    }

    @Test
    void bypassHoldersAreLeftAlone() {
        assertEquals("[lobby] <vip> this is bad", proxy.chat("vip", "this is bad"));
        assertEquals(List.of(), proxy.received("staff"));
    }

    @Test
    void filterRules() {
        // "bad1" is masked but "badge" is not, so a trailing digit still counts as a match while
        // trailing letters do not.
        assertEquals("[lobby] <bob> ***1 badge", proxy.chat("bob", "bad1 badge"));
        assertEquals("[lobby] <bob> b4d", proxy.chat("bob", "b4d"));
        assertEquals("[lobby] <bob> hello", proxy.chat("bob", "hello"));
        // "hello" neither changes nor alerts, which the two-entry staff list confirms.
        assertEquals(List.of("[HolaAlerts] [Bad] bob: bad1 badge", "[HolaAlerts] [Bad] bob: b4d"), proxy.received("staff"));
    }

    @Test
    void discordWebhookGetsTheEmbed() throws Exception {
        // The target must match the generated config's two lines exactly, including the indent, or
        // Discord stays off.
        editConfig("enabled: false\n  webhook-url: \"\"", "enabled: true\n  webhook-url: \"" + web.url() + "/webhook\"");
        proxy.chat("bob", "this is bad");
        JsonObject embed = JsonParser.parseString(web.nextWebhookBody(10)).getAsJsonObject().getAsJsonArray("embeds").get(0).getAsJsonObject();
        assertEquals("⚠ BAD WORD ALERT ⚠", embed.get("title").getAsString());
        assertEquals(16711680, embed.get("color").getAsLong());
        // The Message field carries the raw text, not the masked one, and is the only field that
        // is not inline.
        assertEquals("[{\"name\":\"Player\",\"value\":\"bob\",\"inline\":true},{\"name\":\"Server\",\"value\":\"lobby\",\"inline\":true},"
                + "{\"name\":\"Message\",\"value\":\"this is bad\",\"inline\":false}]", embed.get("fields").toString());
        proxy.chat("bob", "see www.spam.xyz");
        assertTrue(web.nextWebhookBody(10).contains("ADVERTISEMENT ALERT"));
    }
}
