// Stand-in for FML's MessageContext: the side and connection a message arrived on.
package net.minecraftforge.fml.common.network.simpleimpl;

import net.minecraft.client.network.NetHandlerPlayClient;
import net.minecraft.network.INetHandler;
import net.minecraftforge.fml.relauncher.Side;

public class MessageContext {
    public final Side side;
    private final INetHandler handler;

    public MessageContext(INetHandler handler, Side side) {
        this.handler = handler;
        this.side = side;
    }

    /**
     * FML's MessageContext also offers getServerHandler, which this one does not.
     */
    public NetHandlerPlayClient getClientHandler() {
        return (NetHandlerPlayClient) handler;
    }
}
