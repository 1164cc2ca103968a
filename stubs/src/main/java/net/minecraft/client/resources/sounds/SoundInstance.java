// Stand-in for Minecraft's SoundInstance (one sound to play on the client); not the real interface.
package net.minecraft.client.resources.sounds;

import net.minecraft.resources.ResourceLocation;

public interface SoundInstance {
    /** sound id */
    ResourceLocation m_7904_();
}
