// Stand-in for Velocity's ServerConnection (its API is not on Maven Central): only what HolaAlerts calls.
package com.velocitypowered.api.proxy;

import com.velocitypowered.api.proxy.server.ServerInfo;

public interface ServerConnection {
    ServerInfo getServerInfo();
}
