// Stand-in for Minecraft 1.12.2's client: its main thread and its current server connection.
package net.minecraft.client;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import net.minecraft.client.network.NetHandlerPlayClient;

public class Minecraft {
    private static final Minecraft INSTANCE = new Minecraft();
    private final ExecutorService thread = Executors.newSingleThreadExecutor(task -> {
        Thread client = new Thread(task, "Client thread");
        client.setDaemon(true);
        return client;
    });
    private volatile NetHandlerPlayClient connection;

    public static Minecraft func_71410_x() {
        return INSTANCE;
    }

    public NetHandlerPlayClient func_147114_u() {
        return connection;
    }

    /** Stand-in entry: the client joins a server through this connection. */
    public void setConnection(NetHandlerPlayClient connection) {
        this.connection = connection;
    }

    /** Runs the task on the client's main thread. */
    public Future<?> func_152344_a(Runnable task) {
        // Always queues the task on this daemon thread, even when already called from it, where
        // Minecraft runs it at once and returns a finished future.
        return thread.submit(task);
    }
}
