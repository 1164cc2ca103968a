// Console host (stand-in for the mod loader's view of the outside mods): registers the Changed, Changed addon and
// TaCZ stand-ins before the mod loads, and loads Jade plugins on the client side. Not part of the mod.
package host;

import java.util.List;

import changed_addon.ChangedAddonStandIn;
import com.tacz.guns.TaczStandIn;
import snownee.jade.JadeStandIn;

final class OutsideMods {
    private OutsideMods() {
    }

    static void register() {
        ChangedAddonStandIn.bootstrap();
        TaczStandIn.bootstrap();
    }

    static void loadClientPlugins(List<Class<?>> modClasses) {
        JadeStandIn.loadPlugins(modClasses);
    }
}
