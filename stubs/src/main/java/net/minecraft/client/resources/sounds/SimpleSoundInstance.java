// Stand-in for Minecraft's SimpleSoundInstance (a sound id played at a position); not the real class.
package net.minecraft.client.resources.sounds;

import net.minecraft.resources.ResourceLocation;

public class SimpleSoundInstance extends AbstractSoundInstance {
    public SimpleSoundInstance(ResourceLocation id, double x, double y, double z) {
        super(id, x, y, z);
    }
}
