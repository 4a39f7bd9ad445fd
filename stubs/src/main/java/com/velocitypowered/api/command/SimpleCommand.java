// Stand-in for Velocity's SimpleCommand (its API is not on Maven Central): only what HolaAlerts calls.
package com.velocitypowered.api.command;

public interface SimpleCommand {
    void execute(Invocation invocation);

    interface Invocation {
        CommandSource source();

        String[] arguments();
    }
}
