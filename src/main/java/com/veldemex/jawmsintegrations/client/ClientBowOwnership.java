package com.veldemex.jawmsintegrations.client;

import com.veldemex.jawmsintegrations.Tags;

import io.netty.channel.Channel;
import io.netty.util.AttributeKey;

import java.util.function.Consumer;
import java.util.function.Supplier;

/** Client connection predicate whose state is valid only for one live Netty channel. */
public final class ClientBowOwnership {
    /**
     * The value lives on the channel itself, so it disappears with the connection and never
     * carries over to a new one.
     */
    private static final AttributeKey<Boolean> ENABLED =
            AttributeKey.valueOf(Tags.MOD_ID + ".bowOwnership");

    private ClientBowOwnership() {}

    /** Schedules storing the server value; ignored unless the origin channel is still current and open. */
    public static void receive(Channel origin, boolean enabled, Supplier<Channel> current,
                               Consumer<Runnable> schedule) {
        if (origin == null) return;
        schedule.accept(() -> {
            // Checked again when the task runs, because the connection may have been replaced or
            // closed after the packet arrived.
            if (origin == current.get() && origin.isOpen()) {
                origin.attr(ENABLED).set(enabled);
            }
        });
    }

    /** Returns only the currently open channel's most recent server value. */
    public static boolean isEnabled(Channel connection) {
        return connection != null && connection.isOpen()
                && Boolean.TRUE.equals(connection.attr(ENABLED).get());
    }
}
