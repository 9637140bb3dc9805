package com.veldemex.jawmsintegrations.integration.jass;

import net.minecraft.entity.player.EntityPlayer;

/** Server runtime operations with no direct JASS or JAWMS type references. */
public interface SpellStaminaAccess
{
	/** Returns a readable summary for the given player. */
	String inspect(EntityPlayer player);

	/** Called when the server stops. */
	void serverStopped();
}
