/*
 * Tests the FE buffer of ElectricCableBlockEntity without a running game, building entities from a
 * cable block carrying a CableDefinition or from a plain block without one. setElectrical sets the
 * voltage, and capacity is that voltage (raised to at least 120) times the definition's maxAmps
 * (32 without a definition), rounded up and raised to at least 256. Stored energy is cut back
 * whenever capacity falls. The tests also cover loading saved energy and the voltage gate on
 * extraction.
 */
package dev.nathan.feelectrics.block;

import static org.junit.jupiter.api.Assertions.assertEquals;

import dev.nathan.feelectrics.config.CableDefinition;
import dev.nathan.feelectrics.registry.ModBlockEntities;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.registries.DeferredHolder;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** FE limits of a cable's buffer: capacity from voltage and ampacity, and when it may give energy. */
class CableEnergyStorageTest {

    @BeforeAll
    static void bindCableType() {
        // Without a booted game the cable's block entity type is unbound; any type will do here.
        BlockEntityType<ElectricCableBlockEntity> type = new BlockEntityType<>(ElectricCableBlockEntity::new);
        // The holder returns the locally built type, so constructors that read CABLE get a bound
        // value.
        ModBlockEntities.CABLE = new DeferredHolder<>(ResourceLocation.fromNamespaceAndPath("fe_electrics", "cable")) {
            @Override
            public BlockEntityType<ElectricCableBlockEntity> get() {
                return type;
            }
        };
    }

    private static ElectricCableBlockEntity cable(double maxAmps) {
        // A cable with id "wire", the given ampacity, 0.05 Ω per block and shock 1; the block
        // state carries this definition into the entity.
        CableDefinition def = CableDefinition.create("wire", null, null, maxAmps, 0.05, null, 1, true);
        return new ElectricCableBlockEntity(BlockPos.ZERO, new ElectricCableBlock(BlockBehaviour.Properties.of(), def).defaultBlockState());
    }

    private static ElectricCableBlockEntity cableWithoutDefinition() {
        // A plain block's state has no cable definition, which selects the 32 A fallback.
        BlockState notACable = new Block(BlockBehaviour.Properties.of()).defaultBlockState();
        return new ElectricCableBlockEntity(BlockPos.ZERO, notACable);
    }

    @Test
    void capacityIsVoltageTimesAmpsWithFloors() {
        ElectricCableBlockEntity tenAmps = cable(10);
        // The second argument plays no part in capacity: with 3 passed, the result is still 240 ×
        // 10.
        tenAmps.setElectrical(240, 3);
        assertEquals(2400, tenAmps.energyCapacity(), "240 V x 10 A");
        tenAmps.setElectrical(0, 0);
        // 0 V is raised to 120, giving 120 × 10.
        assertEquals(1200, tenAmps.energyCapacity(), "voltage floored at 120");

        ElectricCableBlockEntity twoAmps = cable(2);
        twoAmps.setElectrical(120, 1);
        assertEquals(256, twoAmps.energyCapacity(), "120 x 2 = 240 is raised to 256");

        ElectricCableBlockEntity fractional = cable(2.001);
        fractional.setElectrical(200, 1);
        // 200 × 2.001 = 400.2, taken up to the next whole FE.
        assertEquals(401, fractional.energyCapacity(), "rounded up");

        ElectricCableBlockEntity plain = cableWithoutDefinition();
        plain.setElectrical(0, 0);
        assertEquals(3840, plain.energyCapacity(), "no definition: 120 x 32");
    }

    @Test
    void shrinkingCapacityDropsTheExcess() {
        ElectricCableBlockEntity cable = cable(10);
        cable.setElectrical(240, 0);
        cable.setEnergyStored(5000);
        // Capacity at 240 V is 2400, so 5000 is cut to 2400.
        assertEquals(2400, cable.energyStored(), "set is clamped to capacity");
        // At 100 V the 120 V floor applies: 120 × 10 = 1200, and stored drops to match.
        cable.setElectrical(100, 0);
        assertEquals(1200, cable.energyStored());
    }

    @Test
    void savedEnergyIsClampedAgainstTheRealCapacity() {
        CompoundTag tag = new CompoundTag();
        tag.putInt("Energy", 3000);
        ElectricCableBlockEntity cable = cableWithoutDefinition();
        cable.loadWithComponents(tag, HolderLookup.Provider.EMPTY);
        // Without a definition capacity is 3840, so 3000 fits and is kept.
        assertEquals(3000, cable.energyStored(), "not the constructor's 1000");

        tag.putInt("Energy", 9999);
        ElectricCableBlockEntity full = cableWithoutDefinition();
        full.loadWithComponents(tag, HolderLookup.Provider.EMPTY);
        // 9999 exceeds 3840 and is clamped on load.
        assertEquals(3840, full.energyStored());
    }

    @Test
    void extractingNeedsALiveOrTransferAllowedCableWhileReceivingIsAlwaysOpen() {
        ElectricCableBlockEntity cable = cable(10);
        // The live threshold lies between 0.5 and 0.6 V here, so 0.5 V counts as dead.
        cable.setElectrical(0.5, 0);
        assertEquals(100, cable.insertEnergy(100, false), "a dead cable still receives");
        assertEquals(0, cable.extractEnergy(50, false), "0.5 V is not live");
        // The capability view gives the same refusal as the direct call.
        assertEquals(0, cable.energyStorage(null).extractEnergy(50, false));

        // The third argument allows transfer even below the live voltage.
        cable.setElectrical(0.4, 0, true);
        assertEquals(10, cable.extractEnergy(10, false), "transfer allowed below live voltage");

        cable.setElectrical(0.6, 0, false);
        assertEquals(10, cable.extractEnergy(10, false), "live cable gives energy");
        // 100 received and 10 taken twice leaves 80.
        assertEquals(80, cable.energyStored());
    }

    @Test
    void oneCallMovesUpToTheVoltageScaledCapacity() {
        // NativeCableEnergyTransfer requests up to voltage x maxAmps (e.g. 1920) per call and then
        // inserts what it extracted / extracts what the neighbour accepted, so a per-call limit
        // below the capacity loses or creates energy.
        ElectricCableBlockEntity cable = cable(10);
        // Capacity is 240 × 10 = 2400, so a single call of 2000 must go through whole.
        cable.setElectrical(240, 8);
        assertEquals(2000, cable.insertEnergy(2000, false));
        assertEquals(2000, cable.energyStored());
        assertEquals(1900, cable.extractEnergy(1900, false));
        assertEquals(100, cable.energyStored());
    }
}
