// Stand-in for FML's ModContainer: one loaded mod, its id, version and instance.
package net.minecraftforge.fml.common;

public class ModContainer {
    private final String modId;
    private final String version;
    private final Object mod;

    ModContainer(String modId, String version, Object mod) {
        this.modId = modId;
        this.version = version;
        this.mod = mod;
    }

    public String getModId() {
        return modId;
    }

    public String getVersion() {
        return version;
    }

    public Object getMod() {
        return mod;
    }
}
