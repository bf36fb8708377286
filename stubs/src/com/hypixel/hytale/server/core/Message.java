// Stand-in for the Hytale server API (stubs/): a chat message to a player.
package com.hypixel.hytale.server.core;

public final class Message {
    private final String text;

    private Message(String text) { this.text = text; }

    public static Message raw(String text) { return new Message(text); }

    public String getRawText() { return text; }
}
