// Stand-in for Minecraft 1.12.2's NetworkManager: one end of a connection over a netty channel;
// peer (the other end) and handler are the stand-in's plain links.
package net.minecraft.network;

import io.netty.channel.Channel;

public class NetworkManager {
    private final Channel channel;
    public NetworkManager peer;
    public INetHandler handler;

    public NetworkManager(Channel channel) {
        this.channel = channel;
    }

    public boolean func_150724_d() {
        return channel.isOpen();
    }

    public Channel channel() {
        return channel;
    }

    public INetHandler func_150729_e() {
        return handler;
    }
}
