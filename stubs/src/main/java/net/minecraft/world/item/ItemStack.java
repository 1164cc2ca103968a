// Stand-in for Minecraft's ItemStack (item, count, NBT tag, enchantments); not the real class.
package net.minecraft.world.item;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.food.FoodProperties;
import net.minecraft.world.item.enchantment.Enchantment;

public final class ItemStack {
    public static final ItemStack f_41583_ = new ItemStack(null, 0);
    private final Item item;
    private int count;
    private CompoundTag tag;
    /**
     * Enchantments are kept in this map, not in the tag as Minecraft stores them, so getTag never
     * shows them.
     */
    private final Map<Enchantment, Integer> enchantments = new LinkedHashMap<>();

    public ItemStack(Item item) {
        this(item, 1);
    }

    public ItemStack(Item item, int count) {
        this.item = item;
        this.count = count;
    }

    public Item m_41720_() {
        return m_41619_() ? Items.f_41852_ : item;
    }

    public int m_41613_() {
        return m_41619_() ? 0 : count;
    }

    public void setCount(int count) {
        if (this != f_41583_) this.count = count;
    }

    public boolean m_41619_() {
        return this == f_41583_ || item == null || item == Items.f_41852_ || count <= 0;
    }

    public void m_41774_(int n) {
        setCount(count - n);
    }

    public ItemStack m_41777_() {
        if (m_41619_()) return f_41583_;
        ItemStack copy = new ItemStack(item, count);
        if (tag != null) copy.tag = tag.m_6426_();
        copy.enchantments.putAll(enchantments);
        return copy;
    }

    public boolean m_150930_(Item other) {
        return m_41720_() == other;
    }

    public CompoundTag getTag() {
        return tag;
    }

    public CompoundTag getOrCreateTag() {
        if (tag == null) tag = new CompoundTag();
        return tag;
    }

    public static boolean m_41656_(ItemStack a, ItemStack b) {
        return a.m_41720_() == b.m_41720_();
    }

    public static boolean m_150942_(ItemStack a, ItemStack b) {
        return m_41656_(a, b) && java.util.Objects.equals(a.tag, b.tag) && a.enchantments.equals(b.enchantments);
    }

    /** The stack's own enchantment map (read and written by EnchantmentHelper). */
    public Map<Enchantment, Integer> enchantmentMap() {
        return enchantments;
    }

    public void m_41663_(Enchantment ench, int level) {
        enchantments.put(ench, level);
    }

    public boolean m_41792_() {
        // Minecraft also requires the item to have durability. Here any item that stacks to one,
        // such as splash_potion, counts as enchantable.
        return !m_41619_() && enchantments.isEmpty()
                && (item instanceof ArmorItem || item instanceof DiggerItem || item.maxStack() == 1);
    }

    public Component m_41786_() {
        if (tag != null && tag.m_128441_("display")) {
            String name = tag.m_128469_("display").m_128461_("Name");
            // Minecraft parses the display Name as a JSON text component, but this stub shows the
            // raw string as literal text.
            if (!name.isEmpty()) return Component.m_237113_(name);
        }
        return Component.m_237115_(m_41720_().descriptionId());
    }

    public FoodProperties getFoodProperties(LivingEntity entity) {
        return m_41720_().food();
    }

    public CompoundTag m_41739_(CompoundTag out) {
        ResourceLocation id = BuiltInRegistries.f_257033_.m_7981_(m_41720_());
        out.m_128359_("id", id == null ? "minecraft:air" : id.toString());
        out.m_128344_("Count", (byte) m_41613_());
        if (tag != null) out.m_128365_("tag", tag.m_6426_());
        // Enchantments are written as a top-level compound mapping id to level, not as Minecraft's
        // list inside tag.
        if (!enchantments.isEmpty()) {
            CompoundTag ench = new CompoundTag();
            enchantments.forEach((e, lvl) -> ench.m_128405_(String.valueOf(BuiltInRegistries.ENCHANTMENT.m_7981_(e)), lvl));
            out.m_128365_("Enchantments", ench);
        }
        return out;
    }

    public static ItemStack m_41712_(CompoundTag in) {
        Item item = BuiltInRegistries.f_257033_.m_7745_(ResourceLocation.m_135820_(in.m_128461_("id")));
        if (item == null || item == Items.f_41852_) return f_41583_;
        ItemStack stack = new ItemStack(item, in.m_128445_("Count"));
        if (in.m_128441_("tag")) stack.tag = in.m_128469_("tag").m_6426_();
        CompoundTag ench = in.m_128469_("Enchantments");
        for (String key : ench.m_128431_()) {
            Enchantment e = BuiltInRegistries.ENCHANTMENT.m_7745_(ResourceLocation.m_135820_(key));
            if (e != null) stack.enchantments.put(e, ench.m_128451_(key));
        }
        return stack;
    }

    @Override
    public String toString() {
        return m_41613_() + " " + m_41720_();
    }
}
