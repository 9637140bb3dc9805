/*
 * Answers bow ownership on the client from the value stored for the connection that is currently
 * open. The message handler uses currentChannel to find that same connection.
 */
package com.veldemex.jawmsintegrations.client;

import com.veldemex.jawmsintegrations.CommonProxy;

import io.netty.channel.Channel;

import net.minecraft.client.Minecraft;
import net.minecraft.client.network.NetHandlerPlayClient;

/** Client side: bow ownership follows what the server sent to the current connection. */
public class ClientProxy extends CommonProxy {
    @Override
    public boolean isClientBowOwnershipEnabled() {
        return ClientBowOwnership.isEnabled(currentChannel());
    }

    static Channel currentChannel() {
        NetHandlerPlayClient connection = Minecraft.func_71410_x().func_147114_u();
        // With no connection, for example before joining a server, the channel is null.
        return connection == null ? null : connection.func_147298_b().channel();
    }
}
