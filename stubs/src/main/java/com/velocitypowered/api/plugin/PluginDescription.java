// Stand-in for Velocity's PluginDescription (its API is not on Maven Central): only what HolaAlerts calls.
package com.velocitypowered.api.plugin;

import java.util.Optional;

public interface PluginDescription {
    Optional<String> getName();

    Optional<String> getVersion();
}
