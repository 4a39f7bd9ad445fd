// Stand-in for Velocity's PluginManager (its API is not on Maven Central): only what HolaAlerts calls.
package com.velocitypowered.api.plugin;

import java.util.Optional;

public interface PluginManager {
    Optional<PluginContainer> getPlugin(String id);
}
