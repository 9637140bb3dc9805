// Stand-in for FML's SimpleNetworkWrapper: sendTo writes the message to a ByteBuf and has the
// client end of that player's connection read it into a new message and handle it.
package net.minecraftforge.fml.common.network.simpleimpl;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.network.NetworkManager;
import net.minecraftforge.fml.relauncher.Side;

public class SimpleNetworkWrapper {
    private final String name;
    private final Map<Integer, Registration> byDiscriminator = new HashMap<>();
    private final Map<Class<?>, Integer> discriminators = new HashMap<>();

    public SimpleNetworkWrapper(String name) {
        this.name = name;
    }

    public <REQ extends IMessage, REPLY extends IMessage> void registerMessage(
            Class<? extends IMessageHandler<REQ, REPLY>> handler, Class<REQ> type,
            int discriminator, Side side) {
        byDiscriminator.put(discriminator, new Registration(handler, type, side));
        discriminators.put(type, discriminator);
    }

    /**
     * Handles the message at once on the calling thread, builds a new handler for each message and
     * drops any reply, while FML builds the handler once at registration, sends through the netty
     * pipeline and returns replies to the sender.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public void sendTo(IMessage message, EntityPlayerMP player) {
        NetworkManager client = player.field_71135_a.func_147362_b().peer;
        if (client == null || !client.func_150724_d()) return;
        ByteBuf buf = Unpooled.buffer();
        buf.writeByte(discriminators.get(message.getClass()));
        message.toBytes(buf);
        Registration registration = byDiscriminator.get((int) buf.readByte());
        if (registration.side != Side.CLIENT) return;
        try {
            IMessage received = registration.type.getConstructor().newInstance();
            received.fromBytes(buf);
            ((IMessageHandler) registration.handler.getConstructor().newInstance())
                    .onMessage(received, new MessageContext(client.func_150729_e(), Side.CLIENT));
        } catch (ReflectiveOperationException exception) {
            throw new IllegalStateException("Channel " + name + " cannot handle " + registration.type, exception);
        } finally {
            buf.release();
        }
    }

    private static final class Registration {
        final Class<?> handler;
        final Class<? extends IMessage> type;
        final Side side;

        Registration(Class<?> handler, Class<? extends IMessage> type, Side side) {
            this.handler = handler;
            this.type = type;
            this.side = side;
        }
    }
}
