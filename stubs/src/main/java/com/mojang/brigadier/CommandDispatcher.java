// Stand-in for Brigadier's CommandDispatcher: holds the command tree, parses a typed line and runs it.
package com.mojang.brigadier;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;
import com.mojang.brigadier.tree.ArgumentCommandNode;
import com.mojang.brigadier.tree.CommandNode;
import com.mojang.brigadier.tree.LiteralCommandNode;
import com.mojang.brigadier.tree.RootCommandNode;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Parses by depth-first search that tries each usable literal child, then each argument child, and
 * takes the first branch that reads the whole line. Brigadier differs: when a literal matches the
 * next word it tries only that literal, and it weighs all candidate parses and follows redirects
 * and forks, none of which this stub does. Completion here splits the line on single spaces and
 * takes a plain string instead of parse results, so quoted arguments holding spaces are not
 * walked. knows is not part of Brigadier.
 */
public class CommandDispatcher<S> {
    private final RootCommandNode<S> root = new RootCommandNode<>();

    public LiteralCommandNode<S> register(LiteralArgumentBuilder<S> command) {
        LiteralCommandNode<S> node = command.build();
        root.addChild(node);
        return (LiteralCommandNode<S>) root.getChild(node.getName());
    }

    public RootCommandNode<S> getRoot() {
        return root;
    }

    /** True when the first word of the line names a command of this tree that the source may use. */
    public boolean knows(String input, S source) {
        String first = input.split(" ", 2)[0];
        CommandNode<S> node = root.getChild(first);
        return node != null && node.canUse(source);
    }

    public int execute(String input, S source) throws CommandSyntaxException {
        StringReader reader = new StringReader(input);
        Parsed<S> parsed = parse(root, reader, source, new HashMap<>());
        if (parsed.error != null) {
            throw parsed.error;
        }
        return parsed.node.getCommand().run(new CommandContext<>(source, input, parsed.arguments));
    }

    private record Parsed<S>(CommandNode<S> node, Map<String, Object> arguments, CommandSyntaxException error) {
    }

    private Parsed<S> parse(CommandNode<S> node, StringReader reader, S source, Map<String, Object> arguments) {
        if (!reader.canRead()) {
            if (node.getCommand() == null) {
                return new Parsed<>(null, null, CommandSyntaxException.of(node == root ? "Unknown command" : "Unknown or incomplete command", reader));
            }
            return new Parsed<>(node, arguments, null);
        }
        if (node != root) {
            if (reader.peek() != ' ') {
                return new Parsed<>(null, null, CommandSyntaxException.of("Expected whitespace to end one argument, but found trailing data", reader));
            }
            reader.skip();
        }
        int start = reader.getCursor();
        CommandSyntaxException best = null;
        List<CommandNode<S>> candidates = new ArrayList<>();
        for (CommandNode<S> child : node.getChildren()) {
            if (child instanceof LiteralCommandNode<S>) {
                candidates.add(child);
            }
        }
        for (CommandNode<S> child : node.getChildren()) {
            if (!(child instanceof LiteralCommandNode<S>)) {
                candidates.add(child);
            }
        }
        for (CommandNode<S> child : candidates) {
            if (!child.canUse(source)) {
                continue;
            }
            reader.setCursor(start);
            Object value;
            try {
                value = child.parse(reader);
            } catch (CommandSyntaxException e) {
                if (child instanceof ArgumentCommandNode<S, ?> && (best == null || best.getMessage().startsWith("Expected literal"))) {
                    best = e;
                }
                continue;
            }
            Map<String, Object> next = new HashMap<>(arguments);
            if (child instanceof ArgumentCommandNode<S, ?>) {
                next.put(child.getName(), value);
            }
            Parsed<S> result = parse(child, reader, source, next);
            if (result.error == null) {
                return result;
            }
            if (best == null || best.getMessage().startsWith("Expected literal") || best.getMessage().startsWith("Unknown")) {
                best = result.error;
            }
        }
        reader.setCursor(start);
        if (best == null || best.getMessage().startsWith("Expected literal")) {
            best = CommandSyntaxException.of(node == root ? "Unknown command" : "Incorrect argument for command", reader);
        }
        return new Parsed<>(null, null, best);
    }

    /** Completions for the last word of a partly typed line, from the literals and suggestion providers. */
    public List<String> getCompletionSuggestions(String input, S source) throws CommandSyntaxException {
        String[] words = input.split(" ", -1);
        CommandNode<S> node = root;
        Map<String, Object> arguments = new HashMap<>();
        for (int i = 0; i < words.length - 1 && node != null; i++) {
            CommandNode<S> next = null;
            for (CommandNode<S> child : node.getChildren()) {
                try {
                    StringReader reader = new StringReader(words[i]);
                    Object value = child.parse(reader);
                    if (!reader.canRead()) {
                        if (child instanceof ArgumentCommandNode<S, ?>) {
                            arguments.put(child.getName(), value);
                        }
                        next = child;
                        break;
                    }
                } catch (CommandSyntaxException ignored) {
                }
            }
            node = next;
        }
        List<String> out = new ArrayList<>();
        if (node == null) {
            return out;
        }
        String last = words[words.length - 1];
        for (CommandNode<S> child : node.getChildren()) {
            if (child instanceof LiteralCommandNode<S> literal && literal.getLiteral().startsWith(last)) {
                out.add(literal.getLiteral());
            } else if (child instanceof ArgumentCommandNode<S, ?> argument && argument.getCustomSuggestions() != null) {
                Suggestions suggestions = argument.getCustomSuggestions()
                        .getSuggestions(new CommandContext<>(source, input, arguments), new SuggestionsBuilder(last)).join();
                out.addAll(suggestions.getList());
            }
        }
        return out;
    }
}
