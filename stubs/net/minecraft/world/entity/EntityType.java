// Stand-in for Minecraft's EntityType: makes entities of one kind, found by id.
package net.minecraft.world.entity;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.BiFunction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.Level;
import org.jetbrains.annotations.Nullable;

public record EntityType<T extends Entity>(ResourceLocation id, BiFunction<EntityType<T>, Level, T> factory, float width, float height) {
    private static final Map<ResourceLocation, EntityType<?>> BY_ID = new LinkedHashMap<>();

    /**
     * Only these three types exist here, kept in this map rather than in the game's entity
     * registry.
     */
    public static final EntityType<LightningBolt> LIGHTNING_BOLT = register("lightning_bolt", LightningBolt::new, 0, 0);
    public static final EntityType<LivingEntity> ZOMBIE = register("zombie", (t, l) -> new LivingEntity(t, l, 20), 0.6f, 1.95f);
    public static final EntityType<LivingEntity> PIG = register("pig", (t, l) -> new LivingEntity(t, l, 10), 0.9f, 0.9f);

    private static <T extends Entity> EntityType<T> register(String name, BiFunction<EntityType<T>, Level, T> factory, float width, float height) {
        EntityType<T> type = new EntityType<>(ResourceLocation.withDefaultNamespace(name), factory, width, height);
        BY_ID.put(type.id, type);
        return type;
    }

    @Nullable
    public static EntityType<?> byId(ResourceLocation id) { return BY_ID.get(id); }

    @Nullable
    public T create(Level level) { return factory.apply(this, level); }
}
