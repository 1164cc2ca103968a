// Stand-in for Minecraft's client (Minecraft): the client half of the single-player console host, with the local
// level and player, the open screen, mouse input, sounds and chat; not the real class.
package net.minecraft.client;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ServerboundSetCarriedItemPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.InputEvent;
import net.minecraftforge.client.event.ScreenEvent;
import net.minecraftforge.client.event.sound.PlaySoundEvent;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.network.simple.SimpleChannel;

public class Minecraft {
    /** GUI size: an 854x480 window at GUI scale 2. */
    public static final int GUI_WIDTH = 427;
    public static final int GUI_HEIGHT = 240;

    private static final Minecraft INSTANCE = new Minecraft();

    public ClientLevel f_91073_;
    public LocalPlayer f_91074_;
    public Screen f_91080_;

    private final Font font = new Font();
    private Consumer<Component> chatListener;
    private ServerPlayer serverPlayer;
    private ClientPacketListener connection;

    private Minecraft() {
    }

    /** getInstance */
    public static Minecraft m_91087_() {
        return INSTANCE;
    }

    public Font font() {
        return font;
    }

    // ---- screens ----

    /**
     * setScreen. Opening a screen posts ScreenEvent.Opening: canceled, or its new screen set to null, leaves
     * everything as it was. Closing (null) posts nothing.
     */
    public void m_91152_(Screen screen) {
        if (screen != null) {
            ScreenEvent.Opening event = new ScreenEvent.Opening(f_91080_, screen);
            if (MinecraftForge.EVENT_BUS.post(event)) return;
            screen = event.getNewScreen();
            if (screen == null) return;
        }
        f_91080_ = screen;
        if (screen != null) screen.init(this, GUI_WIDTH, GUI_HEIGHT);
    }

    public void openInventory() {
        if (f_91074_ != null) m_91152_(new InventoryScreen(f_91074_));
    }

    // ---- world ----

    /**
     * Joins the server player's level: a client level mirroring it, a local player with the same profile,
     * and the server player's connection delivering its packets to this client.
     */
    public void joinWorld(ServerPlayer player) {
        ServerLevel serverLevel = player.serverLevel();
        serverPlayer = player;
        f_91073_ = new ClientLevel(serverLevel.m_46472_());
        f_91073_.syncTime(serverLevel.m_46467_(), serverLevel.m_46468_());
        f_91074_ = new LocalPlayer(f_91073_, player.m_36316_());
        f_91074_.m_6034_(player.m_20185_(), player.m_20186_(), player.m_20189_());
        f_91074_.m_150109_().f_35977_ = player.m_150109_().f_35977_;
        f_91073_.addPlayer(f_91074_);
        connection = new ClientPacketListener(this);
        player.f_8906_.setClientSink(packet -> connection.handle(packet));
        SimpleChannel.setLocalPlayer(this::serverPlayer);
        // Packets sent before the client was attached are delivered now.
        List<Packet<?>> queued = new ArrayList<>(player.f_8906_.sent());
        player.f_8906_.sent().clear();
        for (Packet<?> packet : queued) connection.handle(packet);
    }

    /** The server-side player behind the local player (the current one after a respawn), or null. */
    public ServerPlayer serverPlayer() {
        if (serverPlayer != null) {
            ServerPlayer current = serverPlayer.server().m_6846_().m_11259_(serverPlayer.m_20148_());
            if (current != null) serverPlayer = current;
        }
        return serverPlayer;
    }

    /** One client tick: START, the level time and the player position follow the server, END. */
    public void tick() {
        MinecraftForge.EVENT_BUS.post(new TickEvent.ClientTickEvent(TickEvent.Phase.START));
        ServerPlayer sp = serverPlayer();
        if (sp != null && f_91073_ != null && f_91074_ != null) {
            ServerLevel serverLevel = sp.serverLevel();
            f_91073_.syncTime(serverLevel.m_46467_(), serverLevel.m_46468_());
            f_91074_.m_6034_(sp.m_20185_(), sp.m_20186_(), sp.m_20189_());
        }
        MinecraftForge.EVENT_BUS.post(new TickEvent.ClientTickEvent(TickEvent.Phase.END));
    }

    /** Leaves the world: posts ClientPlayerNetworkEvent.LoggingOut, then drops the level, player and screen. */
    public void logout() {
        MinecraftForge.EVENT_BUS.post(new ClientPlayerNetworkEvent.LoggingOut());
        ServerPlayer sp = serverPlayer();
        if (sp != null) sp.f_8906_.setClientSink(null);
        SimpleChannel.setLocalPlayer(() -> null);
        serverPlayer = null;
        connection = null;
        f_91080_ = null;
        f_91074_ = null;
        f_91073_ = null;
    }

    // ---- mouse ----

    public boolean mouseClick(double x, double y, int button) {
        return f_91080_ != null && f_91080_.m_6375_(x, y, button);
    }

    public boolean mouseRelease(double x, double y, int button) {
        return f_91080_ != null && f_91080_.mouseReleased(x, y, button);
    }

    /**
     * The wheel: with a screen open it scrolls the screen; otherwise InputEvent.MouseScrollingEvent is posted
     * and, unless canceled, the hotbar slot moves (up = previous slot) and the server is told.
     */
    public boolean mouseScroll(double x, double y, double delta) {
        if (f_91080_ != null) return f_91080_.m_6050_(x, y, delta);
        if (f_91074_ == null || delta == 0) return false;
        if (MinecraftForge.EVENT_BUS.post(new InputEvent.MouseScrollingEvent(delta, x, y))) return false;
        Inventory inventory = f_91074_.m_150109_();
        inventory.f_35977_ = Math.floorMod(inventory.f_35977_ - (int) Math.signum(delta), 9);
        ServerPlayer sp = serverPlayer();
        if (sp != null) sp.f_8906_.handleSetCarriedItem(new ServerboundSetCarriedItemPacket(inventory.f_35977_));
        return true;
    }

    // ---- sounds ----

    /** Plays a sound: PlaySoundEvent may replace it, or null it to silence it. Returns what played. */
    public SoundInstance playSound(SoundInstance sound) {
        PlaySoundEvent event = new PlaySoundEvent(sound);
        MinecraftForge.EVENT_BUS.post(event);
        return event.getSound();
    }

    // ---- chat ----

    public void addChat(Component line) {
        if (chatListener != null) chatListener.accept(line);
    }

    public void setChatListener(Consumer<Component> listener) {
        chatListener = listener;
    }
}
