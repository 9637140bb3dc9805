// Stand-in for Forge's MinecraftForge: the game's event bus, made anew by the Loader stand-in at each launch.
package net.minecraftforge.common;

import net.minecraftforge.fml.common.eventhandler.EventBus;

public class MinecraftForge {
    public static EventBus EVENT_BUS = new EventBus();
}
