// Stand-in for Velocity's ProxyServer (its API is not on Maven Central): only what HolaAlerts calls.
package com.velocitypowered.api.proxy;

import com.velocitypowered.api.command.CommandManager;
import com.velocitypowered.api.event.EventManager;
import com.velocitypowered.api.plugin.PluginManager;

import java.util.Collection;

public interface ProxyServer {
    CommandManager getCommandManager();

    EventManager getEventManager();

    PluginManager getPluginManager();

    ConsoleCommandSource getConsoleCommandSource();

    Collection<Player> getAllPlayers();
}
