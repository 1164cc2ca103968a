// Stand-in for the Changed mod's start-up (registers its entities, forms, items, attribute, game rule and the
// death rule for forms); called once by the console host. Not part of the real mod.
package net.ltxprogrammer.changed;

import net.ltxprogrammer.changed.entity.ChangedEntity;
import net.ltxprogrammer.changed.entity.variant.TransfurVariant;
import net.ltxprogrammer.changed.init.ChangedAttributes;
import net.ltxprogrammer.changed.init.ChangedEntities;
import net.ltxprogrammer.changed.init.ChangedGameRules;
import net.ltxprogrammer.changed.init.ChangedItems;
import net.ltxprogrammer.changed.process.ProcessTransfur;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.eventbus.api.EventPriority;

public final class ChangedStandIn {
    private static boolean done;

    private ChangedStandIn() {
    }

    public static synchronized void bootstrap() {
        if (done) return;
        done = true;
        ChangedEntities.register();
        if (ChangedAttributes.ENTITY_SIZE == null || ChangedGameRules.RULE_KEEP_FORM == null) {
            throw new IllegalStateException("Changed registrations failed");
        }
        // A player who really dies goes back to human form unless changed:keepForm is on; a human killed by a
        // latex creature is devoured instead and takes the killer's form.
        MinecraftForge.EVENT_BUS.addListener(EventPriority.LOWEST, false, LivingDeathEvent.class, event -> {
            if (!(event.getEntity() instanceof Player player) || player.m_9236_() == null) return;
            TransfurVariant devourer = event.getSource().m_7639_() instanceof ChangedEntity latex
                    ? TransfurVariant.getEntityVariant(latex) : null;
            if (devourer != null && ProcessTransfur.getPlayerTransfurVariantSafe(player).isEmpty()) {
                ProcessTransfur.setPlayerTransfurVariant(player, devourer);
            } else if (!player.m_9236_().m_46469_().m_46207_(ChangedGameRules.RULE_KEEP_FORM)) {
                ProcessTransfur.revertTransfur(player);
            }
        });
        ChangedItems.register();
    }
}
