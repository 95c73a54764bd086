// Stand-in for the host (Forge 47 for Minecraft 1.20.1): only the members the mod calls.
package net.minecraftforge.fml.config;

/** A registered config: its spec and its file name under config/. */
public class ModConfig {
    private final IConfigSpec<?> spec;
    private final String fileName;

    public ModConfig(IConfigSpec<?> spec, String fileName) {
        this.spec = spec;
        this.fileName = fileName;
    }

    public IConfigSpec<?> getSpec() { return spec; }

    public String getFileName() { return fileName; }

    public enum Type { CLIENT }
}
