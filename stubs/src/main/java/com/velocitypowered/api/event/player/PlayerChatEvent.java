// Stand-in for Velocity's PlayerChatEvent (its API is not on Maven Central): only what HolaAlerts and
// the stand-in proxy call. The result starts as the message itself.
package com.velocitypowered.api.event.player;

import com.velocitypowered.api.proxy.Player;

public final class PlayerChatEvent {
    private final Player player;
    private final String message;
    private ChatResult result;

    public PlayerChatEvent(Player player, String message) {
        this.player = player;
        this.message = message;
        this.result = ChatResult.message(message);
    }

    public Player getPlayer() {
        return player;
    }

    public String getMessage() {
        return message;
    }

    public ChatResult getResult() {
        return result;
    }

    public void setResult(ChatResult result) {
        this.result = result;
    }

    public static final class ChatResult {
        private final String message;

        private ChatResult(String message) {
            this.message = message;
        }

        public static ChatResult message(String message) {
            return new ChatResult(message);
        }

        /**
         * Velocity's getMessage returns an Optional; this stub returns the String.
         */
        public String getMessage() {
            return message;
        }
    }
}
