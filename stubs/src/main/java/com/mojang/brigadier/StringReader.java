// Stand-in for brigadier's StringReader (a cursor over command text); not the real class.
package com.mojang.brigadier;

import com.mojang.brigadier.exceptions.CommandSyntaxException;

public class StringReader {
    private final String string;
    private int cursor;

    public StringReader(String string) {
        this.string = string;
    }

    public StringReader(StringReader other) {
        this.string = other.string;
        this.cursor = other.cursor;
    }

    public String getString() {
        return string;
    }

    public int getCursor() {
        return cursor;
    }

    public void setCursor(int cursor) {
        this.cursor = cursor;
    }

    public boolean canRead() {
        return cursor < string.length();
    }

    public boolean canRead(int length) {
        return cursor + length <= string.length();
    }

    public char peek() {
        return string.charAt(cursor);
    }

    public char read() {
        return string.charAt(cursor++);
    }

    public void skip() {
        cursor++;
    }

    public void skipWhitespace() {
        while (canRead() && Character.isWhitespace(peek())) {
            cursor++;
        }
    }

    public String getRemaining() {
        return string.substring(cursor);
    }

    // Reads an optional '-' and digits.
    public int readInt() throws CommandSyntaxException {
        // Brigadier reads the whole run of digits, '.' and '-' and rejects "1.5" as an invalid
        // integer; this stops at any other character, so it reads 1 and leaves ".5".
        int start = cursor;
        if (canRead() && peek() == '-') {
            cursor++;
        }
        while (canRead() && peek() >= '0' && peek() <= '9') {
            cursor++;
        }
        String number = string.substring(start, cursor);
        if (number.isEmpty()) {
            throw error("Expected integer");
        }
        try {
            return Integer.parseInt(number);
        } catch (NumberFormatException e) {
            cursor = start;
            throw error("Invalid integer '" + number + "'");
        }
    }

    // Reads letters, digits and the characters _ - . + (a plain word).
    public String readUnquotedString() {
        int start = cursor;
        while (canRead() && isUnquotedChar(peek())) {
            cursor++;
        }
        return string.substring(start, cursor);
    }

    public static boolean isUnquotedChar(char c) {
        return c >= '0' && c <= '9' || c >= 'A' && c <= 'Z' || c >= 'a' && c <= 'z'
                || c == '_' || c == '-' || c == '.' || c == '+';
    }

    // A syntax error at the current position.
    public CommandSyntaxException error(String message) {
        // Carries only the message, without the input and cursor context that brigadier's syntax
        // exceptions hold.
        return new CommandSyntaxException(message);
    }
}
