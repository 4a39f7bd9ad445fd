// Stand-in for Velocity's PluginContainer (its API is not on Maven Central): only what HolaAlerts calls.
package com.velocitypowered.api.plugin;

public interface PluginContainer {
    PluginDescription getDescription();
}
