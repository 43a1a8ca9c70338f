// Stand-in for Brigadier's CommandSyntaxException: bad or unknown command input; the source sees its message.
package com.mojang.brigadier.exceptions;

public class CommandSyntaxException extends Exception {
    public CommandSyntaxException(String message) {
        super(message);
    }
}
