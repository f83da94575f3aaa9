// Stand-in for the host (Brigadier): only the members this mod calls.
package com.mojang.brigadier;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.tree.CommandNode;
import com.mojang.brigadier.tree.LiteralCommandNode;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class CommandDispatcher<S> {
    /**
     * Brigadier roots the tree in a RootCommandNode; here the root is a plain node named "" whose
     * requirement always passes.
     */
    private final CommandNode<S> root = new CommandNode<>("", null, null, s -> true);

    /** One way through the tree: arguments read, command of the last node, nodes matched, where reading stopped. */
    private record Parse<S>(Map<String, Object> arguments, Command<S> command, int depth, int cursor,
                            List<CommandSyntaxException> errors) {}

    public LiteralCommandNode<S> register(LiteralArgumentBuilder<S> command) {
        LiteralCommandNode<S> node = command.build();
        root.addChild(node);
        return node;
    }

    public int execute(String input, S source) throws CommandSyntaxException {
        StringReader reader = new StringReader(input);
        Parse<S> parse = parse(root, reader, source, new LinkedHashMap<>(), null, 0);
        reader.setCursor(parse.cursor());
        if (reader.canRead()) {
            if (parse.errors().size() == 1) throw parse.errors().get(0);
            throw reader.error(parse.depth() == 0 ? "Unknown command" : "Incorrect argument for command");
        }
        if (parse.command() == null) throw reader.error("Unknown command");
        // The matched command runs once with a context holding only the source and the arguments;
        // Brigadier's redirects, forks and result callbacks are not handled.
        return parse.command().run(new CommandContext<>(source, parse.arguments()));
    }

    private Parse<S> parse(CommandNode<S> node, StringReader reader, S source, Map<String, Object> arguments,
                           Command<S> command, int depth) {
        int start = reader.getCursor();
        List<Parse<S>> found = new ArrayList<>();
        List<CommandSyntaxException> errors = new ArrayList<>();
        for (CommandNode<S> child : relevant(node, reader)) {
            if (!child.canUse(source)) continue;
            reader.setCursor(start);
            Map<String, Object> args = new LinkedHashMap<>(arguments);
            try {
                child.parse(reader, args);
                if (reader.canRead() && reader.peek() != ' ') {
                    throw reader.error("Expected whitespace to end one argument, but found trailing data");
                }
            } catch (CommandSyntaxException e) {
                errors.add(e);
                continue;
            }
            if (reader.canRead(2)) {
                reader.skip();
                found.add(parse(child, reader, source, args, child.getCommand(), depth + 1));
            } else {
                found.add(new Parse<>(args, child.getCommand(), depth + 1, reader.getCursor(), List.of()));
            }
        }
        reader.setCursor(start);
        if (found.isEmpty()) return new Parse<>(arguments, command, depth, start, errors);
        int length = reader.getString().length();
        found.sort(Comparator.<Parse<S>>comparingInt(p -> p.cursor() < length ? 1 : 0)
                .thenComparingInt(p -> p.errors().isEmpty() ? 0 : 1));
        return found.get(0);
    }

    /** A word naming a literal child selects only that literal; otherwise the argument children are tried. */
    private List<CommandNode<S>> relevant(CommandNode<S> node, StringReader reader) {
        List<CommandNode<S>> literals = new ArrayList<>();
        List<CommandNode<S>> others = new ArrayList<>();
        for (CommandNode<S> child : node.getChildren()) (child.isLiteral() ? literals : others).add(child);
        if (literals.isEmpty()) return others;
        String rest = reader.getRemaining();
        int space = rest.indexOf(' ');
        CommandNode<S> literal = node.getChild(space < 0 ? rest : rest.substring(0, space));
        return literal != null && literal.isLiteral() ? List.of(literal) : others;
    }
}
