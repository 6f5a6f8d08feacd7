// Stand-in for NeoForge's FMLEnvironment: the stand-in is a single-player game, so the client side.
package net.neoforged.fml.loading;

import net.neoforged.api.distmarker.Dist;

public final class FMLEnvironment {
    public static final Dist dist = Dist.CLIENT;

    private FMLEnvironment() {}
}
