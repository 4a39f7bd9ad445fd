/*
 * Rewrites or redirects what the WebStandIn serves before running ha update, so the check sees a
 * newer version, the same version, or an HTTP error.
 */
package me.tormetia.holaalerts;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.util.List;

import org.junit.jupiter.api.Test;

class UpdateTest extends StandInProxyTest {

    @Test
    void newerVersionIsReportedToTheSenderAndOtherStaff() throws Exception {
        // With 1.1.0 listed ahead of 1.0.0, the check reports 1.1.0.
        Files.writeString(dir.resolve("versions.json"), "[{\"version_number\":\"1.1.0\"},{\"version_number\":\"1.0.0\"}]");
        proxy.join("admin", "lobby", "holaalerts.update");
        proxy.join("mod", "lobby", "holaalerts.update");
        proxy.join("bob", "lobby");
        proxy.run("admin", "ha update");
        List<String> download = List.of("[HolaAlerts] A new version is available! v1.1.0",
                "[HolaAlerts] Download here: https://modrinth.com/plugin/holaalerts ");
        // mod holds the update permission and gets the two result lines but not "Checking for
        // updates...", which goes only to the sender; bob gets nothing.
        assertEquals(download, proxy.awaitReceived("mod", 2));
        assertEquals(List.of("[HolaAlerts] Checking for updates...", download.get(0), download.get(1)), proxy.awaitReceived("admin", 3));
        assertEquals(List.of(), proxy.received("bob"));
    }

    @Test
    void latestVersionIsReported() {
        proxy.join("admin", "lobby", "holaalerts.update");
        proxy.run("admin", "ha update");
        // Index 1 skips the "Checking for updates..." line.
        assertEquals("[HolaAlerts] You are using the latest version!", proxy.awaitReceived("admin", 2).get(1));
    }

    @Test
    void httpErrorIsReported() {
        // Set after startup, the property still changes the manual check's URL, so it is read for
        // each check.
        System.setProperty("holaalerts.update-url", web.url() + "/missing");
        proxy.join("admin", "lobby", "holaalerts.update");
        proxy.run("admin", "ha update");
        assertEquals("[HolaAlerts] Failed to check for updates. HTTP 404", proxy.awaitReceived("admin", 2).get(1));
    }
}
