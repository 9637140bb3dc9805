/*
 * Tells JASS through IItemValueProvider whether a stack's bow use is owned here, answering true
 * only for non-empty ItemWand stacks and only while the relevant setting allows it. Calls on the
 * server thread consult the server setting, and calls on any other thread consult the client
 * setting. The shared ID also names this integration among cast participants, which the
 * diagnostics use to find their own receipt.
 */
package com.veldemex.jawmsintegrations.integration.jass;

import com.veldemex.jass.api.IItemValueProvider;
import com.veldemex.jass.api.JassApi;
import com.veldemex.jawmsintegrations.JawmsIntegrationsMod;
import com.veldemex.jawmsintegrations.Tags;

import electroblob.wizardry.item.ItemWand;

import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import net.minecraft.item.ItemStack;
import net.minecraft.server.MinecraftServer;
import net.minecraft.util.ResourceLocation;
import net.minecraftforge.fml.common.FMLCommonHandler;

/** Tells JASS that bow use of a wand belongs to this integration. */
public final class SpellStaminaBowOwnership implements IItemValueProvider
{
	/**
	 * Used both as the key for the JASS registration and as the participant ID matched in cast
	 * outcomes.
	 */
	static final ResourceLocation ID = new ResourceLocation(Tags.MOD_ID, "spell_stamina");

	private final BooleanSupplier onServerThread;
	private final BooleanSupplier serverEnabled;
	private final BooleanSupplier clientEnabled;
	private final Consumer<LinkageError> serverContractLoss;
	/**
	 * Volatile because ownsBowUse may be called from threads other than the one that registered;
	 * the flag is set only after registration has run.
	 */
	private volatile boolean registered;

	SpellStaminaBowOwnership(BooleanSupplier onServerThread, BooleanSupplier serverEnabled,
		BooleanSupplier clientEnabled, Consumer<LinkageError> serverContractLoss)
	{
		this.onServerThread = onServerThread;
		this.serverEnabled = serverEnabled;
		this.clientEnabled = clientEnabled;
		this.serverContractLoss = serverContractLoss;
	}

	public static void registerClientOnly() throws NoSuchMethodException
	{
		// Checks the callback first, so an incompatible JASS throws NoSuchMethodException before
		// this object is handed to JassApi.
		verifyContract();
		SpellStaminaBowOwnership ownership = new SpellStaminaBowOwnership(
			SpellStaminaBowOwnership::isServerThread, () -> false,
			JawmsIntegrationsMod.PROXY::isClientBowOwnershipEnabled, contractLoss -> {});
		ownership.register(provider -> JassApi.registerItemValueProvider(ID, provider));
	}

	/** Verifies the JASS callback interface before its bytecode is required. */
	static void verifyContract() throws NoSuchMethodException
	{
		// getMethod throws NoSuchMethodException when ownsBowUse(ItemStack) is missing; a present
		// method with a non-boolean return type is rejected the same way.
		if(IItemValueProvider.class.getMethod("ownsBowUse", ItemStack.class).getReturnType()
			!= boolean.class)
			throw new NoSuchMethodException("IItemValueProvider.ownsBowUse");
	}

	void register(Consumer<IItemValueProvider> registerItems)
	{
		// Until this call returns, the flag is still false, so any callback arriving while JASS is
		// registering this object answers false.
		registerItems.accept(this);
		registered = true;
	}

	@Override
	public boolean ownsBowUse(ItemStack stack)
	{
		if(!registered) return false;
		// Off the server thread, only the client setting applies; linkage errors are caught only
		// on the server path.
		if(!onServerThread.getAsBoolean())
			return clientEnabled.getAsBoolean() && isWand(stack);
		try
		{
			return serverEnabled.getAsBoolean() && isWand(stack);
		}
		catch(LinkageError incompatible)
		{
			// A linkage error from the server check is reported through the callback and answered
			// as not owned, so JASS still gets an answer.
			serverContractLoss.accept(incompatible);
			return false;
		}
	}

	static boolean isServerThread()
	{
		MinecraftServer server = FMLCommonHandler.instance().getMinecraftServerInstance();
		// False when no server instance exists, so with no server every call takes the client
		// path.
		return server != null && server.func_152345_ab();
	}

	static boolean isWand(ItemStack stack)
	{
		// Null stacks are rejected, and so are stacks for which func_190926_b is true.
		return stack != null && !stack.func_190926_b() && stack.func_77973_b() instanceof ItemWand;
	}
}
