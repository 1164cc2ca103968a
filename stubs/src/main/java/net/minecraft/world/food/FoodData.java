// Stand-in for Minecraft's FoodData (a player's hunger); not the real class.
package net.minecraft.world.food;

public final class FoodData {
    private int foodLevel = 20;
    private float saturation = 5f;

    public void m_38707_(int food, float saturationMod) {
        foodLevel = Math.min(20, foodLevel + food);
        saturation = Math.min(foodLevel, saturation + food * saturationMod * 2f);
    }

    public int getFoodLevel() {
        return foodLevel;
    }

    public void setFoodLevel(int level) {
        foodLevel = level;
    }
}
