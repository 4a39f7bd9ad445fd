// Stand-in for Velocity's ServerInfo (its API is not on Maven Central): only what HolaAlerts calls.
package com.velocitypowered.api.proxy.server;

public final class ServerInfo {
    private final String name;

    public ServerInfo(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
