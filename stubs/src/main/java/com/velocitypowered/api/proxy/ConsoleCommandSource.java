// Stand-in for Velocity's ConsoleCommandSource (its API is not on Maven Central).
package com.velocitypowered.api.proxy;

import com.velocitypowered.api.command.CommandSource;

public interface ConsoleCommandSource extends CommandSource {
}
