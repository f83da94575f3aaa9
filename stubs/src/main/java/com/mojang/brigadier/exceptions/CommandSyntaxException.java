// Stand-in for the host (Brigadier): only the members this mod calls.
package com.mojang.brigadier.exceptions;

public class CommandSyntaxException extends Exception {
    private final String input;
    private final int cursor;

    public CommandSyntaxException(String message) {
        this(message, null, -1);
    }

    public CommandSyntaxException(String message, String input, int cursor) {
        // Stack traces are always off here; Brigadier enables them by default.
        super(message, null, false, false);
        this.input = input;
        this.cursor = cursor;
    }

    public String getRawMessage() { return super.getMessage(); }

    @Override
    public String getMessage() {
        if (input == null || cursor < 0) return getRawMessage();
        int end = Math.min(input.length(), cursor);
        String context = (end > 10 ? "..." : "") + input.substring(Math.max(0, end - 10), end) + "<--[HERE]";
        return getRawMessage() + " at position " + cursor + ": " + context;
    }
}
