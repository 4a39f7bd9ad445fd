package me.tormetia.holaalerts;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.io.TempDir;

import standin.StandInProxy;
import standin.WebStandIn;

/** Starts HolaAlerts on the stand-in proxy, with the update check pointed at a WebStandIn. */
abstract class StandInProxyTest {
    @TempDir
    Path dir;
    WebStandIn web;
    StandInProxy proxy;
    Path config;

    @BeforeEach
    void startProxy() throws Exception {
        // Only 1.0.0 is listed, so the startup check finds no update.
        Files.writeString(dir.resolve("versions.json"), "[{\"version_number\":\"1.0.0\"}]");
        web = new WebStandIn(0, dir.resolve("versions.json"));
        // Must be set before start, because the update check runs during load.
        System.setProperty("holaalerts.update-url", web.url() + "/v2/project/holaalerts/version");
        proxy = start();
        config = dir.resolve("plugins/holaalerts/config.yml");
    }

    @AfterEach
    void stopWeb() {
        web.stop();
        System.clearProperty("holaalerts.update-url");
    }

    StandInProxy start() throws ClassNotFoundException {
        StandInProxy started = new StandInProxy(dir.resolve("plugins"));
        started.load(HolaAlerts.class.getName());
        // With update checks disabled, this would wait the full ten seconds.
        started.awaitReceived("console", 2); // the startup update check and its answer
        return started;
    }

    /** Runs a command line as the named source and returns what it received meanwhile. */
    List<String> run(String name, String commandLine) {
        int before = proxy.received(name).size();
        proxy.run(name, commandLine);
        List<String> received = proxy.received(name);
        // Copies the new tail, since the received list keeps growing.
        return List.copyOf(received.subList(before, received.size()));
    }

    void editConfig(String target, String replacement) throws IOException {
        Files.writeString(config, Files.readString(config).replace(target, replacement));
        // Reloads so the edit takes effect at once.
        run("console", "ha reload");
    }
}
