// Console host (stand-in for the game client and integrated server): loads the mod like a single-player
// game and lets a user drive it with console verbs. Not part of the mod.
package host;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import com.mojang.authlib.GameProfile;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundPlayerChatPacket;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.Bootstrap;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Container;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.projectile.AbstractArrow;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.client.event.RenderNameTagEvent;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.network.simple.SimpleChannel;
import snownee.jade.JadeStandIn;

public final class ConsoleHost {
    private final PrintStream out;
    private final MinecraftServer server;
    private final Minecraft mc;

    private ConsoleHost(PrintStream out) {
        this.out = out;
        Bootstrap.bootStrap();
        OutsideMods.register();
        List<Class<?>> modClasses = ModLoader.loadMods();
        ModLoader.commonSetup();
        OutsideMods.loadClientPlugins(modClasses);
        server = new MinecraftServer();
        ServerLevel level = server.m_129783_();
        ServerPlayer player = new ServerPlayer(server, level, new GameProfile(
                UUID.nameUUIDFromBytes("OfflinePlayer:Dev".getBytes(StandardCharsets.UTF_8)), "Dev"));
        player.setPermissionLevel(4);
        player.m_6034_(0.5, 64, 0.5);
        mc = Minecraft.m_91087_();
        mc.setChatListener(line -> this.out.println("[chat] " + line.getString()));
        SimpleChannel.setLocalPlayer(this::player);
        mc.joinWorld(player);
        server.m_6846_().placeNewPlayer(player, level);
    }

    /** Starts the game: config, mod construction, common setup, server, level and local player. */
    public static ConsoleHost start(PrintStream out) {
        return new ConsoleHost(out);
    }

    public static void main(String[] args) throws Exception {
        ConsoleHost host = start(System.out);
        System.out.println("Console host ready. Verbs: /<command>, tick [n], time <t>, entities, summon <type> [x y z],"
                + " attack <id>, hit <attacker> <target> [amount], use <item> [x y z | id], chat <text>, sound <id> [x y z], tp [id] <x> <y> <z>,"
                + " inventory, jade <id>, screen, click <x> <y> [right], scroll <x> <y> <delta>, close, quit");
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null; ) {
            if (line.isBlank()) continue;
            if (line.trim().equals("quit")) break;
            host.run(line.trim());
        }
        host.mc.logout();
    }

    public MinecraftServer server() {
        return server;
    }

    public ServerPlayer player() {
        return server.m_6846_().getPlayers().get(0);
    }

    public ServerLevel level() {
        return server.m_129783_();
    }

    /** Runs one console line; what it prints goes to the host's output. */
    public void run(String line) {
        try {
            if (line.startsWith("/")) {
                command(line.substring(1));
                return;
            }
            String[] a = line.split("\\s+");
            switch (a[0]) {
                case "tick" -> tick(a.length > 1 ? Integer.parseInt(a[1]) : 1);
                case "time" -> level().setDayTime(Long.parseLong(a[1]));
                case "entities" -> listEntities();
                case "summon" -> summon(a);
                case "attack" -> hit(player(), entity(a[1]), Float.NaN);
                case "hit" -> hit(entity(a[1]), entity(a[2]), a.length > 3 ? Float.parseFloat(a[3]) : Float.NaN);
                case "use" -> use(a);
                case "chat" -> chat(line.substring(5));
                case "sound" -> sound(a);
                case "tp" -> (a.length > 4 ? entity(a[1]) : player()).m_6034_(Double.parseDouble(a[a.length - 3]),
                        Double.parseDouble(a[a.length - 2]), Double.parseDouble(a[a.length - 1]));
                case "inventory" -> mc.openInventory();
                case "screen" -> printScreen();
                case "click" -> click(Double.parseDouble(a[1]), Double.parseDouble(a[2]), a.length > 3 && a[3].equals("right") ? 1 : 0);
                case "scroll" -> {
                    mc.mouseScroll(Double.parseDouble(a[1]), Double.parseDouble(a[2]), Double.parseDouble(a[3]));
                    if (mc.f_91080_ == null && mc.f_91074_ != null) out.println("Hotbar slot " + mc.f_91074_.m_150109_().f_35977_);
                }
                case "jade" -> JadeStandIn.tooltipFor(shown(entity(a[1]))).forEach(c -> out.println("[jade] " + c.getString()));
                case "close" -> {
                    if (mc.f_91080_ != null) mc.f_91080_.m_7379_();
                }
                default -> out.println("Unknown verb: " + a[0]);
            }
        } catch (RuntimeException e) {
            out.println("Error: " + e);
        }
    }

    private void command(String cmd) {
        try {
            server.getCommands().execute(cmd, CommandSourceStack.of(player()));
        } catch (CommandSyntaxException e) {
            out.println("[chat] " + e.getMessage());
        }
    }

    public void tick(int n) {
        for (int i = 0; i < n; i++) {
            server.tick();
            mc.tick();
        }
    }

    private Entity entity(String ref) {
        if (ref.equals("me")) return player();
        Entity e = level().getEntity(Integer.parseInt(ref));
        if (e == null) throw new IllegalArgumentException("no entity " + ref);
        return e;
    }

    private void listEntities() {
        for (Entity e : level().allEntities()) {
            StringBuilder sb = new StringBuilder();
            sb.append('#').append(e.m_19879_()).append(' ').append(e.m_6095_())
                    .append(String.format(Locale.ROOT, " at %.1f %.1f %.1f", e.m_20185_(), e.m_20186_(), e.m_20189_()));
            if (e instanceof LivingEntity le) {
                sb.append(String.format(Locale.ROOT, " hp %.1f/%.1f", le.m_21223_(), le.m_21233_()));
            }
            sb.append(" name ").append(nameTag(e).getString());
            if (e instanceof LivingEntity le && !le.m_21205_().m_41619_()) sb.append(" holding ").append(le.m_21205_().m_41720_());
            CompoundTag data = e.getPersistentData();
            for (String key : new ArrayList<>(data.m_128431_())) {
                if (key.startsWith("changedarmy_")) sb.append(' ').append(key).append('=').append(data.m_128423_(key));
            }
            if (e instanceof LivingEntity le && !le.m_21220_().isEmpty()) sb.append(" effects ").append(le.m_21220_());
            out.println(sb);
        }
    }

    /** The name as the client's name tag shows it (RenderNameTagEvent for the local player's view). */
    private Component nameTag(Entity e) {
        RenderNameTagEvent event = new RenderNameTagEvent(shown(e), e.m_5446_());
        MinecraftForge.EVENT_BUS.post(event);
        return event.getContent();
    }

    /** The entity as the client sees it: the local player for the server player behind it. */
    private Entity shown(Entity e) {
        return e instanceof ServerPlayer sp && sp.m_20148_().equals(mc.f_91074_.m_20148_()) ? mc.f_91074_ : e;
    }

    private void summon(String[] a) {
        EntityType<?> type = BuiltInRegistries.f_256780_.m_7745_(ResourceLocation.m_135820_(a[1]));
        if (type == null) throw new IllegalArgumentException("unknown entity type " + a[1]);
        Entity e = type.m_20615_(level());
        if (e == null) throw new IllegalArgumentException("cannot summon " + a[1]);
        ServerPlayer p = player();
        e.m_6034_(a.length > 4 ? Double.parseDouble(a[2]) : p.m_20185_() + 3,
                a.length > 4 ? Double.parseDouble(a[3]) : p.m_20186_(),
                a.length > 4 ? Double.parseDouble(a[4]) : p.m_20189_());
        if (level().m_7967_(e)) out.println("Summoned " + type + " #" + e.m_19879_());
        else out.println("Summon refused");
    }

    /** A melee hit: a mob uses its own attack (amount omitted), anything else hurts by the amount or its attack damage. */
    private void hit(Entity attacker, Entity target, float amount) {
        boolean hurt;
        if (Float.isNaN(amount) && attacker instanceof Mob mob) {
            hurt = mob.m_7327_(target);
        } else {
            LivingEntity living = (LivingEntity) attacker;
            // For a player, this hurts by the attack damage attribute alone, whereas the game's
            // player attack also adds enchantment bonuses, critical hits and knockback.
            float dmg = Float.isNaN(amount) ? (float) living.m_21133_(Attributes.f_22281_) : amount;
            var sources = level().m_269111_();
            hurt = target.m_6469_(attacker instanceof ServerPlayer sp ? sources.playerAttack(sp) : sources.mobAttack(living), dmg);
        }
        out.println(hurt ? "Hit " + target + (target instanceof LivingEntity le
                ? String.format(Locale.ROOT, " (hp %.1f)", le.m_21223_()) : "") : "No damage to " + target);
    }

    /** A right click with the item in the main hand: on the block or entity given, if any, then with the item;
     *  when no event refused it, what the click does: put the item into a container, place its block, loose a bow's arrow. */
    private void use(String[] a) {
        Item item = BuiltInRegistries.f_257033_.m_7745_(ResourceLocation.m_135820_(a[1]));
        if (item == null) throw new IllegalArgumentException("unknown item " + a[1]);
        ServerPlayer p = player();
        ItemStack held = new ItemStack(item);
        p.m_150109_().m_6836_(p.m_150109_().f_35977_, held);
        BlockPos pos = null;
        Entity target = null;
        boolean allowed = true;
        if (a.length > 4) {
            pos = BlockPos.m_274561_(Double.parseDouble(a[2]), Double.parseDouble(a[3]), Double.parseDouble(a[4]));
            allowed = post(new PlayerInteractEvent.RightClickBlock(p, InteractionHand.MAIN_HAND, pos),
                    item + " on block " + a[2] + " " + a[3] + " " + a[4]);
        } else if (a.length > 2) {
            target = entity(a[2]);
            allowed = post(new PlayerInteractEvent.EntityInteract(p, InteractionHand.MAIN_HAND, target),
                    item + " on entity " + a[2]);
        }
        if (!post(new PlayerInteractEvent.RightClickItem(p, InteractionHand.MAIN_HAND), item.toString()) || !allowed) return;
        if (pos != null && level().m_7702_(pos) instanceof Container container) {
            putIn(container, held, pos);
        } else if (pos != null && item instanceof BlockItem blockItem) {
            // Always places on top of the clicked block and sets the state directly, whereas the
            // game's block item places against the clicked face, uses the block's placement state
            // and runs placement checks.
            level().m_7731_(pos.m_7494_(), blockItem.m_40614_().m_49966_(), 3);
            held.m_41774_(1);
            out.println("Placed " + item + " at " + at(pos.m_7494_()));
        } else if (target != null && item == Items.f_42411_) {
            shoot(p, target);
        }
    }

    /** True when the event was not refused. */
    private boolean post(PlayerInteractEvent event, String use) {
        boolean canceled = MinecraftForge.EVENT_BUS.post(event);
        out.println(canceled ? "Use of " + use + " refused (" + event.getCancellationResult() + ")" : "Used " + use);
        return !canceled;
    }

    /** Moves the held item into the container: onto a stack of the same item with room, else into the first empty slot. */
    private void putIn(Container container, ItemStack held, BlockPos pos) {
        boolean moved = false;
        for (int i = 0; i < container.m_6643_() && !moved; i++) {
            ItemStack slot = container.m_8020_(i);
            if (!slot.m_41619_() && ItemStack.m_150942_(slot, held) && slot.m_41613_() < held.m_41720_().maxStack()) {
                slot.setCount(slot.m_41613_() + 1);
                moved = true;
            }
        }
        for (int i = 0; i < container.m_6643_() && !moved; i++) {
            if (container.m_8020_(i).m_41619_()) {
                container.m_6836_(i, held.m_41777_());
                moved = true;
            }
        }
        if (!moved) return;
        container.m_6596_();
        out.println("Put " + held.m_41720_() + " in " + at(pos));
        held.m_41774_(1);
    }

    /** Looses an arrow from the player's eyes at the entity's middle, at a full draw's speed. */
    private void shoot(ServerPlayer p, Entity target) {
        AbstractArrow arrow = EntityType.f_20548_.m_20615_(level());
        Vec3 eyes = p.m_146892_();
        arrow.m_6034_(eyes.f_82479_, eyes.f_82480_, eyes.f_82481_);
        arrow.m_5602_(p);
        arrow.m_6686_(target.m_20185_() - eyes.f_82479_, target.m_20186_() + target.m_20206_() * 0.5 - eyes.f_82480_,
                target.m_20189_() - eyes.f_82481_, 3.0F, 1.0F);
        level().m_7967_(arrow);
        out.println("Shot " + arrow.m_6095_() + " #" + arrow.m_19879_() + " at " + target);
    }

    private static String at(BlockPos pos) {
        return pos.m_123341_() + " " + pos.m_123342_() + " " + pos.m_123343_();
    }

    private void chat(String text) {
        ServerPlayer p = player();
        Component line = Component.m_237110_("chat.type.text", p.m_5446_(), Component.m_237113_(text));
        for (ServerPlayer other : server.m_6846_().getPlayers()) {
            other.f_8906_.m_9829_(new ClientboundPlayerChatPacket(line, p.m_20148_()));
        }
    }

    private void sound(String[] a) {
        ServerPlayer p = player();
        double x = a.length > 4 ? Double.parseDouble(a[2]) : p.m_20185_();
        double y = a.length > 4 ? Double.parseDouble(a[3]) : p.m_20186_();
        double z = a.length > 4 ? Double.parseDouble(a[4]) : p.m_20189_();
        mc.playSound(new SimpleSoundInstance(new ResourceLocation(a[1]), x, y, z));
    }

    private void click(double x, double y, int button) {
        mc.mouseClick(x, y, button);
        mc.mouseRelease(x, y, button);
    }

    /** Prints the open screen: its title and every text drawn, with its position. */
    public List<String> printScreen() {
        List<String> lines = new ArrayList<>();
        Screen screen = mc.f_91080_;
        if (screen == null) {
            lines.add("No screen open");
        } else {
            lines.add("Screen: " + screen.getTitle().getString() + " (" + screen.getClass().getSimpleName() + ")");
            GuiGraphics g = new GuiGraphics();
            screen.m_88315_(g, -1, -1, 0f);
            for (GuiGraphics.Drawn d : g.drawn()) {
                if (d.text() != null) lines.add(String.format(Locale.ROOT, "  %4d %4d  %s", d.x(), d.y(), d.text()));
            }
        }
        lines.forEach(out::println);
        return lines;
    }
}
