// Stand-in for Minecraft 1.12.2's NetHandlerPlayClient: the client end of a connection.
package net.minecraft.client.network;

import net.minecraft.network.INetHandler;
import net.minecraft.network.NetworkManager;

public class NetHandlerPlayClient implements INetHandler {
    private final NetworkManager manager;

    public NetHandlerPlayClient(NetworkManager manager) {
        this.manager = manager;
    }

    public NetworkManager func_147298_b() {
        return manager;
    }
}
