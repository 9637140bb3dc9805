// Stand-in for the Setworks mod: binds a fresh state behind SetworksApi at each game launch and
// registers it on the Forge event bus for logouts.
package com.veldemex.setworks;

import com.veldemex.setworks.api.SetworksApi;

import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.common.event.FMLServerStoppedEvent;

@Mod(modid = "setworks", name = "Setworks", version = "1.0.0")
public final class Setworks {
    private final SetworksState state = new SetworksState();

    public Setworks() {
        SetworksApi.bind(state);
        MinecraftForge.EVENT_BUS.register(state);
    }

    @Mod.EventHandler
    public void serverStopped(FMLServerStoppedEvent event) {
        state.forgetPlayers();
    }
}
