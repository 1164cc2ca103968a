// Stand-in for Minecraft's InventoryScreen (the player's own inventory); nothing but its title. Not the real class.
package net.minecraft.client.gui.screens.inventory;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Player;

public class InventoryScreen extends Screen {
    private final Player player;

    public InventoryScreen(Player player) {
        super(Component.m_237115_("container.crafting"));
        this.player = player;
    }

    public Player player() {
        return player;
    }
}
