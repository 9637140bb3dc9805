// Stand-in for the JASS stamina mod: binds a fresh StaminaService per launch; server start freezes registration.
package com.veldemex.jass;

import com.veldemex.jass.api.JassApi;

import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.common.event.FMLServerStartingEvent;

@Mod(modid = "jass", name = "JASS", version = "1.2.0")
public final class Jass {
    private final StaminaService service = new StaminaService();

    public Jass() {
        JassApi.bind(service);
    }

    @Mod.EventHandler
    public void serverStarting(FMLServerStartingEvent event) {
        service.freeze();
    }
}
