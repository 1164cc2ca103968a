// Stand-in for Forge's ModConfig; only its Type is used. Not the real class.
package net.minecraftforge.fml.config;

public class ModConfig {

    public enum Type { COMMON, CLIENT, SERVER }
}
