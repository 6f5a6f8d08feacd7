/*
 * Intercepts energy insertion into Mekanism tiles whose block is registered as a known machine or
 * battery. The sided overload and the container-indexed overload both go through handle. A null
 * result lets Mekanism run normally. A value cancels the call and is returned as the amount not
 * accepted. On the server, a closed MachineEnergyGate rejects all energy. Open-gate machines of
 * the electric-machine type get energy put straight into their energy container.
 */
package dev.nathan.feelectrics.mixin.mekanism;

import dev.nathan.feelectrics.config.ElectricsRegistry;
import dev.nathan.feelectrics.network.MachineEnergyGate;

import mekanism.api.Action;
import mekanism.api.AutomationType;
import mekanism.common.capabilities.energy.MachineEnergyContainer;
import mekanism.common.tile.base.TileEntityMekanism;
import mekanism.common.tile.prefab.TileEntityElectricMachine;

import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.Level;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(value = TileEntityMekanism.class, remap = false)
public abstract class TileEntityMekanismEnergyMixin {
    /**
     * require = 0 lets the mixin load even if this overload cannot be matched.
     */
    @Inject(
            method = "insertEnergy(JLnet/minecraft/core/Direction;Lmekanism/api/Action;)J",
            at = @At("HEAD"),
            cancellable = true,
            require = 0)
    private void feElectrics$gateInsert(long amount, Direction side, Action action,
                                        CallbackInfoReturnable<Long> cir) {
        Long returned = handle(amount, action);
        if (returned != null) {
            cir.setReturnValue(returned);
        }
    }

    @Inject(
            method = "insertEnergy(IJLnet/minecraft/core/Direction;Lmekanism/api/Action;)J",
            at = @At("HEAD"),
            cancellable = true,
            require = 0)
    private void feElectrics$gateInsertIndexed(int container, long amount, Direction side, Action action,
                                               CallbackInfoReturnable<Long> cir) {
        Long returned = handle(amount, action);
        if (returned != null) {
            cir.setReturnValue(returned);
        }
    }

    /**
     * Returns null to leave the original method in charge, or the leftover amount to cancel it.
     * Returning the full amount means nothing was taken. For example, offering 500 while the gate
     * is closed returns 500.
     */
    private Long handle(long amount, Action action) {
        if (amount <= 0L) return null;

        TileEntityMekanism self = (TileEntityMekanism) (Object) this;
        Level level = self.getLevel();
        // Client-side tiles and unplaced tiles are never gated.
        if (level == null || level.isClientSide) return null;

        ResourceLocation id = self.getBlockState().getBlock().builtInRegistryHolder().key().location();

        boolean isMachine = ElectricsRegistry.isKnownMachine(id);
        boolean isBattery = ElectricsRegistry.isKnownBattery(id);
        if (!isMachine && !isBattery) {
            return null;
        }

        // The gate applies to batteries as well as machines. A closed gate rejects everything,
        // whatever the action.
        if (!MachineEnergyGate.isAllowed(level, self.getBlockPos())) {
            return amount;
        }

        // A battery that passes the gate uses Mekanism's normal insertion path.
        if (isBattery) {
            return null;
        }

        if (self instanceof TileEntityElectricMachine machine) {
            MachineEnergyContainer container = machine.getEnergyContainer();
            if (container == null) {
                return amount;
            }

            // The container's own remainder is returned unchanged. For example, offering 500 to a
            // container with 200 free returns 300. setChanged runs only on execute, because a
            // simulation changes nothing.
            long remainder = container.insert(amount, action, AutomationType.INTERNAL);
            if (action.execute()) {
                self.setChanged();
            }

            return remainder;
        }

        // Known machines of other tile types that pass the gate fall through to Mekanism's normal
        // handling.
        return null;
    }
}
