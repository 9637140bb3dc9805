/*
 * Carries one boolean from server to client and passes it to ClientBowOwnership together with the
 * channel it arrived on. The codec writes and reads that single boolean in the same order.
 */
package com.veldemex.jawmsintegrations.client;

import io.netty.buffer.ByteBuf;

import net.minecraft.client.Minecraft;
import net.minecraftforge.fml.common.network.simpleimpl.IMessage;
import net.minecraftforge.fml.common.network.simpleimpl.IMessageHandler;
import net.minecraftforge.fml.common.network.simpleimpl.MessageContext;

/** Tells a client whether the server's spell stamina integration owns wand bow use. */
public final class BowOwnershipMessage implements IMessage {
    private boolean enabled;

    /**
     * The no-argument constructor lets the network layer create an empty message before fromBytes
     * fills it.
     */
    public BowOwnershipMessage() {}

    public BowOwnershipMessage(boolean enabled) {
        this.enabled = enabled;
    }

    @Override
    public void fromBytes(ByteBuf buf) {
        enabled = buf.readBoolean();
    }

    @Override
    public void toBytes(ByteBuf buf) {
        buf.writeBoolean(enabled);
    }

    /** Keeps the value on the connection it arrived on, from the client's main thread. */
    public static final class Handler implements IMessageHandler<BowOwnershipMessage, IMessage> {
        @Override
        public IMessage onMessage(BowOwnershipMessage message, MessageContext ctx) {
            // Passes the arrival channel, a way to read the current channel and the client-thread
            // scheduler, so ClientBowOwnership can compare the two channels; the tests show that a
            // value for a replaced connection is not applied.
            ClientBowOwnership.receive(ctx.getClientHandler().func_147298_b().channel(), message.enabled,
                    ClientProxy::currentChannel, Minecraft.func_71410_x()::func_152344_a);
            // No reply message is sent.
            return null;
        }
    }
}
