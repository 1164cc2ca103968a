// Stand-in for Minecraft's EntityArgument (player argument: a name, @s or @p); not the real class.
package net.minecraft.commands.arguments;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.server.level.ServerPlayer;

/**
 * Takes only a player name or an @ word, unlike Minecraft's EntityArgument, which reads full
 * selectors into an EntitySelector.
 */
public final class EntityArgument implements ArgumentType<String> {
    private EntityArgument() {
    }

    public static EntityArgument m_91466_() {
        return new EntityArgument();
    }

    @Override
    public String parse(StringReader reader) throws CommandSyntaxException {
        int start = reader.getCursor();
        if (reader.canRead() && reader.peek() == '@') reader.skip();
        String word = reader.readUnquotedString();
        if (word.isEmpty()) throw reader.error("Expected a player");
        return reader.getString().substring(start, reader.getCursor());
    }

    public static ServerPlayer m_91474_(CommandContext<CommandSourceStack> ctx, String name) throws CommandSyntaxException {
        String selector = ctx.getArgument(name, String.class);
        CommandSourceStack source = ctx.getSource();
        ServerPlayer found;
        if (selector.equals("@s")) {
            found = source.m_230896_();
        } else if (selector.equals("@p")) {
            found = source.m_230896_() != null ? source.m_230896_()
                    : source.m_81377_().m_6846_().getPlayers().stream().findFirst().orElse(null);
        } else {
            found = source.m_81377_().m_6846_().getPlayerByName(selector);
        }
        if (found == null) throw new CommandSyntaxException("No player was found");
        return found;
    }
}
