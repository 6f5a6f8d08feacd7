/*
 * Drives GeneratorThroughput with a bare ServerLevel, a few block entities and definitions that
 * differ only in mode, and checks which FE/t figure it reports: the budget passed through, the
 * extraction recorded since the last update, the rise in stored energy, or a rate the block entity
 * reports itself. Within a test the order of calls matters, because extraction builds up until the
 * next fePerTick, peekFePerTick changes nothing, and each update compares the stored amount with
 * the previous reading. The last test checks on its own how FeNativeProduction reads a reported
 * rate.
 */
package dev.nathan.feelectrics.network;

import static org.junit.jupiter.api.Assertions.assertEquals;

import dev.nathan.feelectrics.config.GeneratorDefinition;
import dev.nathan.feelectrics.config.GeneratorDefinition.Mode;


import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.capabilities.RegisterCapabilitiesEvent;
import net.neoforged.neoforge.energy.EnergyStorage;

import org.junit.jupiter.api.Test;

/**
 * FE/t estimates for generators (GeneratorThroughput, fed by FeNativeProduction). Each test uses
 * its own positions, since the trackers are static.
 */
class GeneratorThroughputTest {
    private static final ResourceLocation GEN = ResourceLocation.fromNamespaceAndPath("mymod", "gen");
    private static final GeneratorDefinition OUTPUT = curve(Mode.FROM_FE_OUTPUT);
    private final ServerLevel level = new ServerLevel(null, Level.OVERWORLD);

    private static GeneratorDefinition curve(Mode mode) {
        // Only the mode varies between the curves the tests build; all the other numbers are
        // shared.
        return new GeneratorDefinition(GEN, mode, 120, 8, 0.1, 0, 0.01, 0, 0, 0, 0, 0);
    }

    /** A generator block entity that reports its own output. */
    static final class Panel extends BlockEntity {
        long generation;
        boolean sky = true;

        Panel(BlockPos pos) {
            super(null, pos, Blocks.AIR.defaultBlockState());
        }

        /**
         * The tests change the field directly, and FeNativeProduction is expected to return what
         * this reports, clamped to the range 0 to Integer.MAX_VALUE.
         */
        private long getGeneration() { return generation; }

        /**
         * When this is false, the reported rate is ignored and the result is forced to 0.
         */
        boolean canSeeSky() { return sky; }
    }

    @Test
    void fixedAndStoredModesPassTheBudgetThrough() {
        BlockPos pos = new BlockPos(0, 0, 0);
        // 500 FE extracted is recorded, yet the FIXED and FROM_STORED modes below still return the
        // 77 passed in as the budget.
        GeneratorThroughput.recordExtract(level, pos, 500);
        assertEquals(77, GeneratorThroughput.fePerTick(level, pos, curve(Mode.FIXED), 77));
        assertEquals(77, GeneratorThroughput.fePerTick(level, pos, curve(Mode.FROM_STORED), 77));
        // Without a definition the result is 0.
        assertEquals(0, GeneratorThroughput.fePerTick(level, pos, null, 77));
    }

    @Test
    void withoutAReportedRateItUsesExtractOrStoredRiseAndHoldsWhileBlocked() {
        BlockPos pos = new BlockPos(10, 0, 0);
        // There is no earlier reading to compare 800 with.
        assertEquals(0, GeneratorThroughput.fePerTick(level, pos, OUTPUT, 800), "a full buffer on first sight is not production");

        GeneratorThroughput.recordExtract(level, pos, 40);
        // Storage rose from the 800 seen before to 1100, and that rise of 300 beats the 40
        // extracted.
        assertEquals(300, GeneratorThroughput.fePerTick(level, pos, OUTPUT, 1100), "max(40 extracted, 300 rise)");

        GeneratorThroughput.recordExtract(level, pos, 60);
        // A negative extraction does not lower the figure, which stays at 60.
        GeneratorThroughput.recordExtract(level, pos, -5);
        assertEquals(60, GeneratorThroughput.peekFePerTick(level, pos, OUTPUT, 1100));
        assertEquals(60, GeneratorThroughput.peekFePerTick(level, pos, OUTPUT, 1100), "a peek resets nothing");
        assertEquals(60, GeneratorThroughput.fePerTick(level, pos, OUTPUT, 1100));

        // No block entity here, so no buffer with room: the last value is held.
        assertEquals(60, GeneratorThroughput.fePerTick(level, pos, OUTPUT, 500), "a fall in storage counts as 0");
        assertEquals(60, GeneratorThroughput.fePerTick(level, pos, OUTPUT, 500));
        assertEquals(60, GeneratorThroughput.fePerTick(level, pos, OUTPUT, 500));
    }

    @Test
    void heldRateIsDroppedOnTheSecondIdleUpdateWithRoom() {
        BlockPos pos = new BlockPos(20, 0, 0);
        BlockEntityType<BlockEntity> type = new BlockEntityType<>((p, s) -> null);
        // This 1000 FE buffer starts empty and is registered as the energy capability of the block
        // entity at pos, so the generator always has room.
        EnergyStorage buffer = new EnergyStorage(1000);
        new RegisterCapabilitiesEvent().registerBlockEntity(Capabilities.EnergyStorage.BLOCK, type, (be, side) -> buffer);
        level.addBlockEntity(new BlockEntity(type, pos, Blocks.AIR.defaultBlockState()) { });

        GeneratorThroughput.recordExtract(level, pos, 40);
        // Stored energy stays at 0, so the recorded 40 is the figure.
        assertEquals(40, GeneratorThroughput.fePerTick(level, pos, OUTPUT, 0));
        assertEquals(40, GeneratorThroughput.peekFePerTick(level, pos, OUTPUT, 0));
        assertEquals(40, GeneratorThroughput.fePerTick(level, pos, OUTPUT, 0), "first idle update still holds");
        assertEquals(40, GeneratorThroughput.peekFePerTick(level, pos, OUTPUT, 0), "a peek does not count as idle");
        // With room in the buffer and nothing extracted, the held 40 is dropped on the second idle
        // update, not on the first.
        assertEquals(0, GeneratorThroughput.fePerTick(level, pos, OUTPUT, 0), "second idle update clears");
        assertEquals(0, GeneratorThroughput.fePerTick(level, pos, OUTPUT, 0));
    }

    @Test
    void reportedRateWinsAndKeepsTheStoredReading() {
        BlockPos pos = new BlockPos(30, 0, 0);
        Panel panel = new Panel(pos);
        level.addBlockEntity(panel);
        panel.generation = 50;
        // Under FROM_BOTH the reported 50 wins over the stored 1000.
        assertEquals(50, GeneratorThroughput.fePerTick(level, pos, curve(Mode.FROM_BOTH), 1000));
        panel.sky = false;
        // With no sky the reported rate becomes 0, and that 0 is used even in FROM_FE_OUTPUT mode.
        assertEquals(0, GeneratorThroughput.fePerTick(level, pos, OUTPUT, 1000));

        level.removeBlockEntity(pos);
        // After removal there is no reported rate, so the figure is 1300 − 1000, which shows the
        // 1000 reading was kept during the rate calls.
        assertEquals(300, GeneratorThroughput.fePerTick(level, pos, OUTPUT, 1300), "rise from the reading taken with the rate");
    }

    @Test
    void nativeProductionReadsGetterAndSky() {
        BlockPos pos = new BlockPos(40, 0, 0);
        // -1 marks a position with no block entity, which sets it apart from the 0 a panel can
        // report.
        assertEquals(-1, FeNativeProduction.fePerTick(level, pos), "no block entity");
        Panel panel = new Panel(pos);
        level.addBlockEntity(panel);

        panel.generation = 50;
        assertEquals(50, FeNativeProduction.fePerTick(level, pos));
        panel.generation = -5;
        assertEquals(0, FeNativeProduction.fePerTick(level, pos));
        panel.generation = 3_000_000_000L;
        // 3,000,000,000 does not fit in an int, so it is clamped to Integer.MAX_VALUE.
        assertEquals(Integer.MAX_VALUE, FeNativeProduction.fePerTick(level, pos));
        panel.sky = false;
        assertEquals(0, FeNativeProduction.fePerTick(level, pos), "no sky forces 0");
    }
}
