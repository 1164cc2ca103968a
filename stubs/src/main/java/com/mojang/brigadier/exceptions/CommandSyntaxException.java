// Stand-in for brigadier's CommandSyntaxException (a command that cannot be parsed or run); not the real class.
package com.mojang.brigadier.exceptions;

public class CommandSyntaxException extends Exception {
    private static final long serialVersionUID = 1L;

    public CommandSyntaxException(String message) {
        super(message, null, false, false);
    }
}
