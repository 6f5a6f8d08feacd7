// Stand-in for Minecraft's PathPackResources: a resource pack read from a folder.
package net.minecraft.server.packs;

import java.nio.file.Path;

/**
 * Unlike Minecraft's, this stub reads no files; it keeps the root.
 */
public class PathPackResources {
    private final PackLocationInfo location;
    private final Path root;

    public PathPackResources(PackLocationInfo location, Path root) {
        this.location = location;
        this.root = root;
    }

    public PackLocationInfo location() { return location; }
    public Path getRoot() { return root; }

    public static class PathResourcesSupplier {
        private final Path root;

        public PathResourcesSupplier(Path root) { this.root = root; }

        public PathPackResources openPrimary(PackLocationInfo location) { return new PathPackResources(location, root); }
    }
}
