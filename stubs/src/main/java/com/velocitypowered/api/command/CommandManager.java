// Stand-in for Velocity's CommandManager (its API is not on Maven Central): only what HolaAlerts calls.
package com.velocitypowered.api.command;

public interface CommandManager {
    default CommandMeta.Builder metaBuilder(String alias) {
        return new CommandMeta.Builder(alias);
    }

    void register(CommandMeta meta, SimpleCommand command);
}
