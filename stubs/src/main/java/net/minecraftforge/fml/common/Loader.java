// Stand-in for FML's Loader: loads the given @Mod classes as FML does (a fresh event bus, each mod
// constructed, @SidedProxy fields injected for the side, pre-init then init), then starts and stops
// the server with the server-starting and server-stopped events.
package net.minecraftforge.fml.common;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.server.MinecraftServer;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.fml.common.event.FMLInitializationEvent;
import net.minecraftforge.fml.common.event.FMLPreInitializationEvent;
import net.minecraftforge.fml.common.event.FMLServerStartingEvent;
import net.minecraftforge.fml.common.event.FMLServerStoppedEvent;
import net.minecraftforge.fml.common.eventhandler.EventBus;
import net.minecraftforge.fml.relauncher.Side;

public class Loader {
    private static Loader instance = new Loader();
    private final Map<String, ModContainer> mods = new LinkedHashMap<>();

    public static Loader instance() {
        return instance;
    }

    public static boolean isModLoaded(String modId) {
        return instance.mods.containsKey(modId);
    }

    public Map<String, ModContainer> getIndexedModList() {
        return mods;
    }

    /** Stand-in entry: launches the game on the side with these mods, through init. */
    public static Loader load(Side side, File configDir, Class<?>... modClasses) throws Exception {
        instance = new Loader();
        MinecraftForge.EVENT_BUS = new EventBus();
        FMLCommonHandler.instance().side = side;
        FMLCommonHandler.instance().server = null;
        for (Class<?> type : modClasses) {
            Mod mod = type.getAnnotation(Mod.class);
            // A repeated modid replaces the earlier entry here, while FML stops with a
            // duplicate-mods error.
            instance.mods.put(mod.modid(), new ModContainer(mod.modid(), mod.version(),
                    type.getConstructor().newInstance()));
            // Only public fields are scanned here, while FML also fills non-public proxy fields.
            for (Field field : type.getFields()) {
                SidedProxy proxy = field.getAnnotation(SidedProxy.class);
                if (proxy != null && Modifier.isStatic(field.getModifiers())) {
                    field.set(null, Class.forName(side.isClient() ? proxy.clientSide()
                            : proxy.serverSide()).getConstructor().newInstance());
                }
            }
        }
        for (ModContainer mod : instance.mods.values()) {
            instance.fire(mod, new FMLPreInitializationEvent(configDir, mod.getModId()));
        }
        instance.fireAll(new FMLInitializationEvent());
        return instance;
    }

    /** Stand-in entry: starts a server on this thread. */
    public MinecraftServer startServer() throws Exception {
        // Only the starting event fires here, while FML also fires about-to-start before it and
        // started after it.
        MinecraftServer server = new MinecraftServer();
        FMLCommonHandler.instance().server = server;
        fireAll(new FMLServerStartingEvent(server));
        return server;
    }

    /** Stand-in entry: the server has stopped. */
    public void stopServer() throws Exception {
        // FML fires a stopping event before this one, but here only stopped fires.
        fireAll(new FMLServerStoppedEvent());
        FMLCommonHandler.instance().server = null;
    }

    private void fireAll(Object event) throws Exception {
        for (ModContainer mod : mods.values()) fire(mod, event);
    }

    private void fire(ModContainer mod, Object event) throws Exception {
        for (Method method : mod.getMod().getClass().getMethods()) {
            if (method.isAnnotationPresent(Mod.EventHandler.class)
                    && method.getParameterTypes()[0].isInstance(event)) {
                try {
                    method.invoke(mod.getMod(), event);
                } catch (InvocationTargetException exception) {
                    throw exception.getCause() instanceof Exception
                            ? (Exception) exception.getCause() : exception;
                }
            }
        }
    }
}
