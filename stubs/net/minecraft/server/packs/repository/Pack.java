// Stand-in for Minecraft's Pack: a resource pack offered to the game, made only when its pack.mcmeta reads.
package net.minecraft.server.packs.repository;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.nio.file.Files;
import java.nio.file.Path;
import net.minecraft.server.packs.PackLocationInfo;
import net.minecraft.server.packs.PackSelectionConfig;
import net.minecraft.server.packs.PackType;
import net.minecraft.server.packs.PathPackResources;
import org.jetbrains.annotations.Nullable;

public record Pack(PackLocationInfo location, PathPackResources resources, PackType type, PackSelectionConfig selectionConfig, String description) {
    @Nullable
    public static Pack readMetaAndCreate(PackLocationInfo location, PathPackResources.PathResourcesSupplier supplier,
                                         PackType type, PackSelectionConfig selectionConfig) {
        PathPackResources resources = supplier.openPrimary(location);
        Path meta = resources.getRoot().resolve("pack.mcmeta");
        try {
            // Only the description string is read here; Minecraft also reads the pack format and
            // checks compatibility before making a Pack.
            JsonObject pack = JsonParser.parseString(Files.readString(meta)).getAsJsonObject().getAsJsonObject("pack");
            return new Pack(location, resources, type, selectionConfig, pack.get("description").getAsString());
        } catch (Exception e) {
            System.out.println("Couldn't read pack metadata " + meta + ": " + e);
            return null;
        }
    }

    public String getId() { return location.id(); }

    public PathPackResources open() { return resources; }

    public enum Position { TOP, BOTTOM }
}
