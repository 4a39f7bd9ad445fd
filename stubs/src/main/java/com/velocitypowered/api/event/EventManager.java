// Stand-in for Velocity's EventManager (its API is not on Maven Central): only what HolaAlerts calls.
package com.velocitypowered.api.event;

public interface EventManager {
    void register(Object plugin, Object listener);
}
