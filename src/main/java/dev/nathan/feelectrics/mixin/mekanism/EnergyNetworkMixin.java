/*
 * Decides whether a Mekanism energy network may emit this tick. Before the network's emit step
 * runs, it walks every cable in the network and looks for blocks registered as external cables. If
 * any such cable is missing its level or position, or ExternalCableTracker says it may not
 * transfer, emission is cancelled and reports 0 sent. If external cables are present and all may
 * transfer, the network's capacity is recomputed and stored energy is trimmed to the new maximum
 * before Mekanism's own emit continues.
 */
package dev.nathan.feelectrics.mixin.mekanism;

import dev.nathan.feelectrics.config.ElectricsRegistry;
import dev.nathan.feelectrics.network.ExternalCableTracker;

import mekanism.common.content.network.EnergyNetwork;
import mekanism.common.content.network.transmitter.UniversalCable;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(value = EnergyNetwork.class, remap = false)
public abstract class EnergyNetworkMixin {
    /**
     * Runs at HEAD and is cancellable, so setting a return value skips Mekanism's emission for the
     * whole network.
     */
    @Inject(method = "tickEmit", at = @At("HEAD"), cancellable = true)
    private void feElectrics$gateEmit(long energyToSend, CallbackInfoReturnable<Long> cir) {
        EnergyNetwork network = (EnergyNetwork) (Object) this;
        boolean externalPartOfNetwork = false;

        for (UniversalCable pipe : network.getTransmitters()) {
            if (pipe == null || pipe.getTransmitterTile() == null) continue;
            Block block = pipe.getTransmitterTile().getBlockState().getBlock();
            if (!ElectricsRegistry.isExternalCable(block)) continue;

            externalPartOfNetwork = true;

            Level level = pipe.getTransmitterTile().getLevel();
            BlockPos pos = pipe.getTransmitterTile().getBlockPos();

            // A single blocked external cable stops the whole network this tick. A missing level
            // or position counts as blocked.
            if (level == null || pos == null || !ExternalCableTracker.canTransfer(level, pos)) {
                cir.setReturnValue(0L);
                return;
            }
        }

        if (externalPartOfNetwork) {
            // Recomputes capacity from the cables' current values. Stored energy above the new
            // maximum is then cut down to it, so the buffer never holds more than its capacity.
            network.updateCapacity();
            if (network.energyContainer != null) {
                long cap = network.energyContainer.getMaxEnergy();
                if (network.energyContainer.getEnergy() > cap) {
                    network.energyContainer.setEnergy(cap);
                }
            }
        }
    }
}
