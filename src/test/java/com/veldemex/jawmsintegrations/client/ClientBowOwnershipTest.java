/*
 * Checks on the client side that bow ownership follows the server's message for the current
 * connection only. Server messages are simulated by calling the handler directly with a chosen
 * connection. The client thread is held with a latch, so a message can be queued for a connection
 * that is replaced or closed before the message runs. Ownership is read on the client thread
 * through the JASS API with a wand stack.
 */
package com.veldemex.jawmsintegrations.client;

import static org.junit.Assert.*;

import com.veldemex.jass.api.JassApi;
import com.veldemex.jawmsintegrations.Game;

import electroblob.wizardry.item.ItemWand;

import io.netty.util.AttributeKey;

import java.lang.reflect.Field;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import net.minecraft.client.Minecraft;
import net.minecraft.client.network.NetHandlerPlayClient;
import net.minecraft.item.ItemStack;
import net.minecraft.server.management.PlayerList;
import net.minecraftforge.fml.common.network.simpleimpl.MessageContext;
import net.minecraftforge.fml.relauncher.Side;

import org.junit.Test;

public class ClientBowOwnershipTest {
    private static final ItemStack WAND = new ItemStack(new ItemWand());
    private static final Minecraft CLIENT = Minecraft.func_71410_x();

    private static boolean ownedOnClient() throws Exception {
        boolean[] owned = new boolean[1];
        // Reads ownership on the client thread, where the handler applies received values, and
        // waits up to 10 seconds for the answer.
        CLIENT.func_152344_a(() -> owned[0] = JassApi.isBowUseOwned(WAND)).get(10, TimeUnit.SECONDS);
        return owned[0];
    }

    /** What a remote server's channel hands to the client end of a connection. */
    private static void serverSays(boolean owned, NetHandlerPlayClient connection) {
        // The given connection becomes the arrival connection the handler reports for the message.
        new BowOwnershipMessage.Handler().onMessage(new BowOwnershipMessage(owned),
                new MessageContext(connection, Side.CLIENT));
    }

    /** Holds the client thread until the returned latch is counted down. */
    private static CountDownLatch holdClient() {
        CountDownLatch hold = new CountDownLatch(1);
        // Tasks scheduled after this one wait until the latch is released or 10 seconds pass.
        CLIENT.func_152344_a(() -> {
            try {
                hold.await(10, TimeUnit.SECONDS);
            } catch (InterruptedException interrupted) {
                Thread.currentThread().interrupt();
            }
        });
        return hold;
    }

    @Test
    public void clientOwnsWandBowUseAsTheServerSaid() throws Exception {
        Game.start(Side.CLIENT, "", Game.ALL_MODS).server.func_184103_al().login("Player");
        // On the integrated server spell stamina is ACTIVE, so the login message grants ownership.
        assertTrue(ownedOnClient());
        Game.start(Side.CLIENT, "integrations { B:spell_stamina=false }", Game.ALL_MODS)
                .server.func_184103_al().login("Player");
        assertFalse(ownedOnClient());
        // a remote server whose integration is active: the client-only registration follows its word
        serverSays(true, CLIENT.func_147114_u());
        assertTrue(ownedOnClient());
        assertFalse(JassApi.isBowUseOwned(WAND));
    }

    @Test
    @SuppressWarnings("unchecked")
    public void serverValueIsKeptOnlyForTheOpenCurrentConnection() throws Exception {
        PlayerList players = Game.start(Side.CLIENT, "integrations { B:spell_stamina=false }", Game.ALL_MODS)
                .server.func_184103_al();
        players.login("First");
        NetHandlerPlayClient first = CLIENT.func_147114_u();
        CountDownLatch hold = holdClient();
        try {
            // arrives while First is current, handled on the client thread after Second replaced it
            serverSays(true, first);
            players.login("Second");
        } finally {
            hold.countDown();
        }
        // The queued true belonged to First's connection, which is no longer current, so it was
        // not applied even though that channel is still open.
        assertFalse(ownedOnClient());
        assertTrue(first.func_147298_b().channel().isOpen());
        assertFalse(ClientBowOwnership.isEnabled(first.func_147298_b().channel()));
        // A message on the current connection does take effect.
        serverSays(true, CLIENT.func_147114_u());
        assertTrue(ownedOnClient());
        players.login("Third");
        NetHandlerPlayClient third = CLIENT.func_147114_u();
        assertFalse(ownedOnClient()); // nothing carries over to a new connection
        hold = holdClient();
        try {
            serverSays(true, third);
            // Third logs out while its true is still queued, so its connection is closed before
            // the handler runs.
            players.logout(players.func_152612_a("Third"));
        } finally {
            hold.countDown();
        }
        assertFalse(ownedOnClient());
        // The attribute key is private, so it is read by reflection to inspect what the closed
        // channel stored.
        Field key = ClientBowOwnership.class.getDeclaredField("ENABLED");
        key.setAccessible(true);
        // the closed connection keeps the login's false, not the later true
        assertEquals(Boolean.FALSE, third.func_147298_b().channel().attr((AttributeKey<Boolean>) key.get(null)).get());
    }
}
