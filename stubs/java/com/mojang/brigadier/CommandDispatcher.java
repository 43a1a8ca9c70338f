// Stand-in for Brigadier's CommandDispatcher: parses a command line against the registered tree
// and runs the command of the node it ends on.
package com.mojang.brigadier;

import com.mojang.brigadier.builder.ArgumentBuilder;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CommandDispatcher<S> {
    private final List<ArgumentBuilder<S, ?>> roots = new ArrayList<>();

    /**
     * Nothing is returned here, whereas Brigadier's register returns the built LiteralCommandNode.
     */
    public void register(LiteralArgumentBuilder<S> command) {
        roots.add(command);
    }

    public int execute(String input, S source) throws CommandSyntaxException {
        Map<String, Object> arguments = new HashMap<>();
        List<ArgumentBuilder<S, ?>> options = roots;
        ArgumentBuilder<S, ?> node = null;
        // Trimming and splitting on runs of spaces ignores extra spaces. Brigadier's parser does
        // not trim and expects a single space between arguments.
        for (String word : input.trim().split(" +")) {
            ArgumentBuilder<S, ?> next = null;
            CommandSyntaxException error = null;
            // Literals are tried before arguments; a node whose requirement fails does not exist.
            for (boolean literals : new boolean[] {true, false}) {
                for (ArgumentBuilder<S, ?> child : options) {
                    if (next != null || literals != child instanceof LiteralArgumentBuilder
                            || !child.getRequirement().test(source)) continue;
                    try {
                        Object value = child.match(word);
                        if (value != null) {
                            next = child;
                            if (child instanceof RequiredArgumentBuilder<?, ?> argument) {
                                arguments.put(argument.getName(), value);
                            }
                        }
                    } catch (CommandSyntaxException e) {
                        error = e;
                    }
                }
            }
            if (next == null) {
                throw error != null ? error : new CommandSyntaxException("Unknown or incomplete command: " + input);
            }
            node = next;
            options = next.getChildren();
        }
        if (node == null || node.getCommand() == null) {
            throw new CommandSyntaxException("Unknown or incomplete command: " + input);
        }
        return node.getCommand().run(new CommandContext<>(source, arguments));
    }
}
