// Stand-in for the JAWMS mana mod: binds a fresh ManaState per launch, opens a profile for each new
// server player object (login, respawn), closes it on logout; server start freezes registration.
package com.veldemex.jawms;

import com.veldemex.jawms.api.ManaApi;
import com.veldemex.jawms.api.ManaState;

import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.common.event.FMLServerStartingEvent;
import net.minecraftforge.fml.common.eventhandler.EventPriority;
import net.minecraftforge.fml.common.eventhandler.SubscribeEvent;
import net.minecraftforge.fml.common.gameevent.PlayerEvent;

@Mod(modid = "jawms", name = "JAWMS", version = "1.5.0")
public class Jawms {
    private final ManaState state = new ManaState();

    public Jawms() {
        ManaApi.bind(state);
        MinecraftForge.EVENT_BUS.register(this);
    }

    @Mod.EventHandler
    public void serverStarting(FMLServerStartingEvent event) { state.freeze(); }

    // HIGHEST, so the profile exists before other mods' handlers of the same event run.
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public void login(PlayerEvent.PlayerLoggedInEvent event) { state.join(event.player); }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public void respawn(PlayerEvent.PlayerRespawnEvent event) { state.join(event.player); }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public void logout(PlayerEvent.PlayerLoggedOutEvent event) { state.leave(event.player); }
}
