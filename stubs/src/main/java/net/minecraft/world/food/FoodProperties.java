// Stand-in for Minecraft's FoodProperties (nutrition); not the real class.
package net.minecraft.world.food;

public record FoodProperties(int nutrition, float saturation) {
    public int m_38744_() {
        return nutrition;
    }
}
