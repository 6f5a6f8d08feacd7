// Stand-in for other mods' FE blocks the game can place: stand_in:generator (makes FE into its
// buffer while it has room, lit while it does), stand_in:machine (takes FE and uses some each
// tick) and stand_in:battery (stores FE). Each exposes its buffer through Capabilities.EnergyStorage.BLOCK.
package standin;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.capabilities.RegisterCapabilitiesEvent;
import net.neoforged.neoforge.energy.EnergyStorage;

public final class StandInBlocks {
    public static final int GENERATION = 40;
    public static final int MACHINE_USE = 10;

    private static BlockEntityType<StoreEntity> storeType;
    private static BlockEntityType<GeneratorEntity> generatorType;

    private StandInBlocks() {}

    /** Registers the blocks, their items and block entity types under the stand_in namespace. */
    public static void register() {
        FeBlock generator = register("generator", new FeBlock(Kind.GENERATOR));
        FeBlock machine = register("machine", new FeBlock(Kind.MACHINE));
        FeBlock battery = register("battery", new FeBlock(Kind.BATTERY));
        generatorType = cast(BuiltInRegistries.BLOCK_ENTITY_TYPE.register(id("generator"),
                BlockEntityType.Builder.of(GeneratorEntity::new, generator).build(null)));
        storeType = cast(BuiltInRegistries.BLOCK_ENTITY_TYPE.register(id("store"),
                BlockEntityType.Builder.of(StoreEntity::new, machine, battery).build(null)));
    }

    public static void registerCapabilities(RegisterCapabilitiesEvent event) {
        event.registerBlockEntity(Capabilities.EnergyStorage.BLOCK, storeType, (be, side) -> be.energy);
        event.registerBlockEntity(Capabilities.EnergyStorage.BLOCK, generatorType, (be, side) -> be.energy);
    }

    @SuppressWarnings("unchecked")
    private static <T extends BlockEntity> BlockEntityType<T> cast(BlockEntityType<?> type) { return (BlockEntityType<T>) type; }

    private static ResourceLocation id(String name) { return ResourceLocation.fromNamespaceAndPath("stand_in", name); }

    private static FeBlock register(String name, FeBlock block) {
        BuiltInRegistries.BLOCK.register(id(name), block);
        BuiltInRegistries.ITEM.register(id(name), new BlockItem(block, new Item.Properties()));
        return block;
    }

    public enum Kind {
        GENERATOR(8_000, 0, 1_000), MACHINE(4_000, 1_000, 0), BATTERY(100_000, 1_000, 1_000);

        final int capacity, maxReceive, maxExtract;

        Kind(int capacity, int maxReceive, int maxExtract) {
            this.capacity = capacity;
            this.maxReceive = maxReceive;
            this.maxExtract = maxExtract;
        }
    }

    public static class FeBlock extends Block implements EntityBlock {
        private final Kind kind;

        FeBlock(Kind kind) {
            super(BlockBehaviour.Properties.of());
            this.kind = kind;
            registerDefaultState(stateDefinition.any().setValue(BlockStateProperties.LIT, false));
        }

        @Override
        protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
            builder.add(BlockStateProperties.LIT);
        }

        @Override
        public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
            return kind == Kind.GENERATOR ? new GeneratorEntity(pos, state) : new StoreEntity(pos, state);
        }

        @Override
        @SuppressWarnings("unchecked")
        public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state, BlockEntityType<T> type) {
            return kind == Kind.BATTERY ? null : (l, pos, s, be) -> ((StoreEntity) be).tick();
        }
    }

    public static class StoreEntity extends BlockEntity {
        final Kind kind;
        final Buffer energy;

        StoreEntity(BlockPos pos, BlockState state) { this(storeType, pos, state); }

        StoreEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
            super(type, pos, state);
            kind = ((FeBlock) state.getBlock()).kind;
            energy = new Buffer(kind);
        }

        /** A machine uses some FE each tick while it has some, lit while it works. */
        void tick() {
            int used = Math.min(MACHINE_USE, energy.getEnergyStored());
            energy.add(-used);
            setLit(used > 0);
        }

        void setLit(boolean lit) {
            BlockState state = level.getBlockState(worldPosition);
            if (state.getValue(BlockStateProperties.LIT) != lit) level.setBlock(worldPosition, state.setValue(BlockStateProperties.LIT, lit), 3);
        }

        @Override
        protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) { tag.putInt("Energy", energy.getEnergyStored()); }

        @Override
        protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) { energy.add(tag.getInt("Energy")); }
    }

    public static class GeneratorEntity extends StoreEntity {
        private int generation;

        GeneratorEntity(BlockPos pos, BlockState state) { super(generatorType, pos, state); }

        /** FE made in the last tick. */
        public int getGeneration() { return generation; }

        @Override
        void tick() {
            generation = Math.min(GENERATION, energy.getMaxEnergyStored() - energy.getEnergyStored());
            energy.add(generation);
            setLit(generation > 0);
        }
    }

    static final class Buffer extends EnergyStorage {
        Buffer(Kind kind) { super(kind.capacity, kind.maxReceive, kind.maxExtract); }

        /**
         * Changes the stored FE directly, with no check against capacity, maxReceive or
         * maxExtract, unlike EnergyStorage's receiveEnergy and extractEnergy, which clamp to those
         * limits.
         */
        void add(int amount) { energy += amount; }
    }
}
