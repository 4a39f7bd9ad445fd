// Stand-in for Velocity's CommandSource (its API is not on Maven Central): only what HolaAlerts calls.
package com.velocitypowered.api.command;

import net.kyori.adventure.audience.Audience;

public interface CommandSource extends Audience {
    boolean hasPermission(String permission);
}
