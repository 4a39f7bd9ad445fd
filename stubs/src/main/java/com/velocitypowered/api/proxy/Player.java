// Stand-in for Velocity's Player (its API is not on Maven Central): only what HolaAlerts calls.
package com.velocitypowered.api.proxy;

import com.velocitypowered.api.command.CommandSource;

import java.util.Optional;

public interface Player extends CommandSource {
    String getUsername();

    Optional<ServerConnection> getCurrentServer();
}
