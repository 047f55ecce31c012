// Stand-in for Brigadier's com.mojang.brigadier.CommandDispatcher, written from DLC Manager's callers.
// Literal trees only: the input is walked word by word (single spaces), the deepest node's command runs.
package com.mojang.brigadier;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.tree.CommandNode;
import com.mojang.brigadier.tree.LiteralCommandNode;
import com.mojang.brigadier.tree.RootCommandNode;

public class CommandDispatcher<S> {
    private final RootCommandNode<S> root = new RootCommandNode<>();

    public CommandDispatcher() {
    }

    public RootCommandNode<S> getRoot() {
        return root;
    }

    public LiteralCommandNode<S> register(LiteralArgumentBuilder<S> command) {
        LiteralCommandNode<S> node = command.build();
        root.addChild(node);
        return node;
    }

    /**
     * Unlike Brigadier, which first parses the input into ParseResults and follows redirects and
     * forks, this walks the tree directly and runs a single command.
     */
    public int execute(String input, S source) throws CommandSyntaxException {
        CommandNode<S> node = root;
        int cursor = 0;
        for (String word : input.split(" ", -1)) {
            CommandNode<S> child = node.getChild(word);
            if (child == null || word.isEmpty() || !child.canUse(source)) {
                String text = node == root ? "Unknown or incomplete command" : "Incorrect argument for command";
                throw new CommandSyntaxException(() -> text, input, cursor);
            }
            node = child;
            cursor += word.length() + 1;
        }
        Command<S> command = node.getCommand();
        if (command == null) {
            throw new CommandSyntaxException(() -> "Unknown or incomplete command", input, input.length());
        }
        return command.run(new CommandContext<>(source, input));
    }
}
