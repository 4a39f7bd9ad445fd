// Stand-in for Velocity's CommandMeta (its API is not on Maven Central): only what HolaAlerts calls.
package com.velocitypowered.api.command;

import java.util.ArrayList;
import java.util.List;

/**
 * A final class here, whereas Velocity's CommandMeta is an interface.
 */
public final class CommandMeta {
    private final List<String> aliases;

    private CommandMeta(List<String> aliases) {
        this.aliases = aliases;
    }

    public List<String> getAliases() {
        return aliases;
    }

    public static final class Builder {
        private final List<String> aliases = new ArrayList<>();

        Builder(String alias) {
            aliases.add(alias);
        }

        public Builder aliases(String... more) {
            aliases.addAll(List.of(more));
            return this;
        }

        public CommandMeta build() {
            return new CommandMeta(List.copyOf(aliases));
        }
    }
}
