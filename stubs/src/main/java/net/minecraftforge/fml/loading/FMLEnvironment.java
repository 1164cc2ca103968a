// Stand-in for Forge's FMLEnvironment (the physical side the game runs on); not the real class.
package net.minecraftforge.fml.loading;

import net.minecraftforge.api.distmarker.Dist;

public class FMLEnvironment {
    // The console host plays single-player: a client with its integrated server.
    public static Dist dist = Dist.CLIENT;

    private FMLEnvironment() {
    }
}
