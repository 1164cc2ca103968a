// Stand-in for Forge's DeferredRegister: entries are created when the register is added to the mod bus; not the real class.
package net.minecraftforge.registries;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Supplier;

import net.minecraft.core.MappedRegistry;
import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.eventbus.api.IEventBus;

/**
 * register(bus) ignores the bus and writes every entry into the game's registry at once, whereas
 * Forge waits for the bus's registry event.
 */
public final class DeferredRegister<T> {
    private final ResourceKey<? extends Registry<T>> key;
    private final String modId;
    private final Map<RegistryObject<T>, Map.Entry<String, Supplier<? extends T>>> entries = new LinkedHashMap<>();

    private DeferredRegister(ResourceKey<? extends Registry<T>> key, String modId) {
        this.key = key;
        this.modId = modId;
    }

    public static <T> DeferredRegister<T> create(ResourceKey<? extends Registry<T>> key, String modId) {
        return new DeferredRegister<>(key, modId);
    }

    public <I extends T> RegistryObject<I> register(String name, Supplier<? extends I> supplier) {
        RegistryObject<I> obj = new RegistryObject<>();
        @SuppressWarnings("unchecked")
        RegistryObject<T> raw = (RegistryObject<T>) obj;
        entries.put(raw, Map.entry(name, supplier));
        return obj;
    }

    public void register(IEventBus bus) {
        MappedRegistry<T> registry = ForgeRegistries.byKey(key);
        entries.forEach((obj, e) -> obj.set(registry.register(new ResourceLocation(modId, e.getKey()), e.getValue().get())));
    }
}
