/*
 * Lowers a universal cable's reported capacity to the buffer set in its external-cable definition.
 * The FE figure is converted to Mekanism's energy unit, and the change is applied after
 * getCapacity has computed its own value. Cables without a definition, and definitions with no
 * positive buffer, keep Mekanism's figure.
 */
package dev.nathan.feelectrics.mixin.mekanism;

import dev.nathan.feelectrics.config.ElectricsRegistry;
import dev.nathan.feelectrics.config.ExternalCableDefinition;

import mekanism.common.content.network.transmitter.UniversalCable;
import mekanism.common.util.UnitDisplayUtils;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(value = UniversalCable.class, remap = false)
public abstract class UniversalCableMixin {
    @Inject(method = "getCapacity()J", at = @At("RETURN"), cancellable = true, require = 0)
    private void feElectrics$capBuffer(CallbackInfoReturnable<Long> cir) {
        UniversalCable transmitter = (UniversalCable) (Object) this;
        if (transmitter.getTransmitterTile() == null) return;

        ExternalCableDefinition def = ElectricsRegistry.externalCable(
                transmitter.getTransmitterTile().getBlockState().getBlock()
        );
        if (def == null) return;

        long mekanismCapacity = cir.getReturnValue();
        long configuredCapacity = feToJoules(def.maxBufferFe());
        // Only ever lowers capacity. Mekanism 8000 with configured 2000 gives 2000. Configured
        // 10000, or a non-positive configured value, leaves 8000.
        if (configuredCapacity > 0L && configuredCapacity < mekanismCapacity) {
            cir.setReturnValue(configuredCapacity);
        }
    }

    /**
     * A value of zero or less gives 0, which the caller reads as "no cap". If the unit conversion
     * yields nothing positive, the raw FE count is used one-to-one.
     */
    private static long feToJoules(int fe) {
        if (fe <= 0) return 0L;

        long joules = UnitDisplayUtils.EnergyUnit.FORGE_ENERGY.convertFrom(fe);
        if (joules > 0L) return joules;

        return fe;
    }
}
