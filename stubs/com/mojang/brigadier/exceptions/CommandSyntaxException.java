// Stand-in for Brigadier's CommandSyntaxException: a parse error with the input and cursor position.
package com.mojang.brigadier.exceptions;

public class CommandSyntaxException extends Exception {
    private final String rawMessage;
    private final String input;
    private final int cursor;

    /**
     * Takes a plain String, where Brigadier takes an exception type and a Message.
     */
    public CommandSyntaxException(String message, String input, int cursor) {
        super(message, null, false, false);
        this.rawMessage = message;
        this.input = input;
        this.cursor = cursor;
    }

    @Override
    public String getMessage() {
        if (input == null || cursor < 0) return rawMessage;
        int c = Math.min(cursor, input.length());
        String before = input.substring(Math.max(0, c - 10), c);
        return rawMessage + " at position " + c + ": " + (c > 10 ? "..." : "") + before + "<--[HERE]";
    }
}
