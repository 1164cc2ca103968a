// Stand-in for Changed's ChangedEntities: latex entity types under changed:, each with its transfur form, and the
// #changed:latexes hunter tag; not the real class.
package net.ltxprogrammer.changed.init;

import net.ltxprogrammer.changed.entity.ChangedEntity;
import net.ltxprogrammer.changed.entity.variant.TransfurVariant;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.entity.ai.attributes.Attributes;

public final class ChangedEntities {
    /** Latexes that hunt players (the tag the squads are drawn from). */
    public static final TagKey<EntityType<?>> LATEXES =
            TagKey.m_203882_(Registries.f_256939_, new ResourceLocation("changed", "latexes"));

    private static boolean done;

    private ChangedEntities() {
    }

    /** Registers Changed's latex types (once). */
    public static synchronized void register() {
        if (done) return;
        done = true;
        // dark latex
        latex("changed:dark_latex_wolf_male", 0.7f, 1.93f, 24, 3, true);
        latex("changed:dark_latex_wolf_female", 0.7f, 1.93f, 24, 3, true);
        latex("changed:phage_latex_wolf_male", 0.7f, 1.93f, 26, 4, true);
        // white latex
        latex("changed:white_latex_wolf_male", 0.7f, 1.93f, 24, 3, true);
        latex("changed:pure_white_latex_wolf", 0.7f, 1.93f, 24, 3, true);
        latex("changed:white_latex_knight", 0.7f, 1.93f, 30, 4, true);
        // aquatic
        latex("changed:latex_shark", 0.7f, 1.93f, 24, 4, true);
        latex("changed:latex_orca", 0.9f, 2.2f, 32, 5, true);
        // others
        latex("changed:latex_white_tiger", 0.7f, 1.93f, 24, 4, true);
        latex("changed:latex_purple_fox", 0.7f, 1.93f, 20, 3, true);
        latex("changed:latex_snow_leopard_male", 0.7f, 1.93f, 24, 3, true);
        // a latex that does not hunt players
        latex("changed:latex_human", 0.6f, 1.8f, 20, 2, false);
    }

    /**
     * Registers one latex entity type with its form (same id); hunters join #changed:latexes.
     * Used by Changed and by its addon.
     */
    public static EntityType<ChangedEntity> latex(String id, float width, float height, double health,
                                                  double attack, boolean hunter) {
        EntityType<ChangedEntity> type = EntityType.register(id, ChangedEntity::new, MobCategory.MONSTER, width, height);
        type.withAttribute(Attributes.f_22276_, health)
                .withAttribute(Attributes.f_22279_, 0.3)
                .withAttribute(Attributes.f_22281_, attack);
        ResourceLocation rl = new ResourceLocation(id);
        TransfurVariant.register(rl, type);
        if (hunter) {
            BuiltInRegistries.f_256780_.addToTag(LATEXES, rl);
        }
        return type;
    }
}
