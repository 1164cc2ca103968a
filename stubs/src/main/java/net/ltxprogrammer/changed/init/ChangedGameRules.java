// Stand-in for Changed's game rules: changed:keepForm (keep the transfurred form through death); not the real class.
package net.ltxprogrammer.changed.init;

import net.minecraft.world.level.GameRules;

public final class ChangedGameRules {
    public static final GameRules.Key<GameRules.BooleanValue> RULE_KEEP_FORM = GameRules.register("changed:keepForm", false);

    private ChangedGameRules() {
    }
}
