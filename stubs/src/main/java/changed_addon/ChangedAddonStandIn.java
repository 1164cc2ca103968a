// Stand-in for the Changed addon's start-up (changed_addon: latex types, the experiment 009 boss and its form,
// the soften ability); called once by the console host. Not part of the real addon.
package changed_addon;

import net.ltxprogrammer.changed.ChangedStandIn;
import net.ltxprogrammer.changed.init.ChangedAbilities;
import net.ltxprogrammer.changed.init.ChangedEntities;
import net.minecraft.resources.ResourceLocation;

public final class ChangedAddonStandIn {
    public static final ResourceLocation SOFTEN = new ResourceLocation("changed_addon", "soften");
    private static boolean done;

    private ChangedAddonStandIn() {
    }

    /** Registers the addon (and Changed first, which it builds on). */
    public static synchronized void bootstrap() {
        if (done) return;
        done = true;
        ChangedStandIn.bootstrap();
        ChangedEntities.latex("changed_addon:latex_calico_cat", 0.7f, 1.93f, 22, 3, true);
        ChangedEntities.latex("changed_addon:latex_kitsune_male", 0.7f, 1.93f, 24, 4, true);
        ChangedEntities.latex("changed_addon:latex_snow_fox_female", 0.7f, 1.93f, 22, 3, true);
        // The boss: not a hunter, so it never joins squads. Its form has the same id.
        ChangedEntities.latex("changed_addon:form_experiment009_boss", 0.9f, 2.6f, 400, 10, false);
        ChangedAbilities.register(SOFTEN, new SoftenAbility());
    }
}
