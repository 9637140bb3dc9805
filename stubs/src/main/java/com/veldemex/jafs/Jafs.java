// Stand-in for the JAFS food properties mod: binds a fresh FoodService per launch;
// server start freezes registration.
package com.veldemex.jafs;

import com.veldemex.jafs.api.JafsApi;

import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.common.event.FMLServerStartingEvent;

@Mod(modid = "jafs", name = "JAFS", version = "1.0.0")
public final class Jafs {
    private final FoodService service = new FoodService();

    public Jafs() {
        JafsApi.bind(service);
    }

    @Mod.EventHandler
    public void serverStarting(FMLServerStartingEvent event) {
        service.freeze();
    }
}
