// Stand-in for the Statusworks mod: binds a fresh state behind StatusworksApi at each game launch and
// registers it on the Forge event bus for server ticks, where waiting group changes are retried.
package com.veldemex.statusworks;

import com.veldemex.statusworks.api.StatusworksApi;

import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.fml.common.Mod;

@Mod(modid = "statusworks", name = "Statusworks", version = "1.0.0")
public final class Statusworks {
    public Statusworks() {
        StatusworksState state = new StatusworksState();
        StatusworksApi.bind(state);
        MinecraftForge.EVENT_BUS.register(state);
    }
}
