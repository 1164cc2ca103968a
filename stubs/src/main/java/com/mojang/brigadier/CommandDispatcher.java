// Stand-in for brigadier's CommandDispatcher (a command tree that parses and runs command lines); not the real class.
package com.mojang.brigadier;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.tree.CommandNode;
import com.mojang.brigadier.tree.LiteralCommandNode;
import com.mojang.brigadier.tree.RootCommandNode;

public class CommandDispatcher<S> {
    static final String UNKNOWN_COMMAND = "Unknown or incomplete command, see below for error";
    static final String INCORRECT_ARGUMENT = "Incorrect argument for command";
    static final String TRAILING_DATA = "Expected whitespace to end one argument, but found trailing data";

    private final RootCommandNode<S> root = new RootCommandNode<>();

    public CommandDispatcher() {
    }

    // Adds the literal's tree under the root (merged with an earlier one of the same name); returns the
    // node now in the tree.
    public LiteralCommandNode<S> register(LiteralArgumentBuilder<S> command) {
        LiteralCommandNode<S> node = command.build();
        root.addChild(node);
        return (LiteralCommandNode<S>) root.getChild(node.getName());
    }

    // Parses the whole input (no leading '/') as the source and runs the command of the last node reached.
    // Words are separated by one space. A node the source may not use is treated as absent.
    public int execute(String input, S source) throws CommandSyntaxException {
        Walk<S> walk = walk(root, input, 0, source, new Path<>(List.of(), Map.of()));
        if (walk.stop < input.length()) {
            if (walk.errors.size() == 1) {
                throw walk.errors.get(0);
            }
            String message = walk.path.nodes.isEmpty() ? UNKNOWN_COMMAND : INCORRECT_ARGUMENT;
            throw new CommandSyntaxException(message);
        }
        Command<S> command = walk.path.nodes.isEmpty() ? null : walk.path.nodes.get(walk.path.nodes.size() - 1)
                .getCommand();
        if (command == null) {
            throw new CommandSyntaxException(UNKNOWN_COMMAND);
        }
        return command.run(new CommandContext<>(source, walk.path.arguments));
    }

    // The nodes matched so far and the argument values they gave.
    private record Path<S>(List<CommandNode<S>> nodes, Map<String, Object> arguments) {
        Path<S> with(CommandNode<S> node, Map<String, Object> newArguments) {
            List<CommandNode<S>> longer = new ArrayList<>(nodes);
            longer.add(node);
            return new Path<>(longer, newArguments);
        }
    }

    // Where a walk stopped: the input is fully parsed when stop == input.length(); errors are the parse
    // errors of the children tried at the stop position.
    private record Walk<S>(Path<S> path, int stop, List<CommandSyntaxException> errors) {
    }

    // Tries the node's children at the cursor, depth first. The first walk that parses the whole input wins;
    // otherwise the one that got furthest; when no child parses, the errors of the children tried.
    private Walk<S> walk(CommandNode<S> node, String input, int cursor, S source, Path<S> path) {
        StringReader at = new StringReader(input);
        at.setCursor(cursor);
        List<CommandSyntaxException> errors = new ArrayList<>();
        Walk<S> best = null;
        for (CommandNode<S> child : node.candidates(at)) {
            if (!child.canUse(source)) {
                continue;
            }
            StringReader reader = new StringReader(at);
            Map<String, Object> arguments = new LinkedHashMap<>(path.arguments);
            try {
                child.parse(reader, arguments);
                if (reader.canRead() && reader.peek() != ' ') {
                    throw reader.error(TRAILING_DATA);
                }
            } catch (CommandSyntaxException e) {
                errors.add(e);
                continue;
            }
            Path<S> next = path.with(child, arguments);
            Walk<S> result;
            if (reader.canRead(2)) {
                reader.skip(); // the separating space
                result = walk(child, input, reader.getCursor(), source, next);
            } else {
                result = new Walk<>(next, reader.getCursor(), List.of());
            }
            if (result.stop >= input.length()) {
                return result;
            }
            if (best == null || result.stop > best.stop) {
                best = result;
            }
        }
        return best != null ? best : new Walk<>(path, cursor, errors);
    }
}
