// Stand-in for Minecraft 1.12.2's INetHandler: what handles one end of a connection.
package net.minecraft.network;

public interface INetHandler {
}
