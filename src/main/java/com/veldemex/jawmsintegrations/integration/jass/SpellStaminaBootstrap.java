/*
 * Decides whether the spell stamina integration may start and, if so, reaches its JASS-facing
 * classes only by reflection, so this class names no JASS type and a missing or mismatched JASS
 * surfaces as a caught exception here. initialize reads the coordinator's current state, checks
 * the JAWMS and JASS API versions, then either registers client-side bow ownership alone or calls
 * the server entry's static initialize. Each returned outcome is a Result pairing the coordinator
 * to keep using with a runtime access that is non-null only when the integration became active.
 */
package com.veldemex.jawmsintegrations.integration.jass;

import com.veldemex.jawmsintegrations.JawmsIntegrationsMod;
import com.veldemex.jawmsintegrations.config.IntegrationConfigSnapshot;
import com.veldemex.jawmsintegrations.integration.IntegrationCoordinator;
import com.veldemex.jawmsintegrations.integration.IntegrationId;
import com.veldemex.jawmsintegrations.integration.IntegrationState;
import com.veldemex.jawmsintegrations.integration.JawmsCompatibility;

import java.lang.reflect.InvocationTargetException;
import java.util.function.Consumer;

import net.minecraftforge.fml.common.FMLCommonHandler;

/** Isolates direct JASS API usage behind one reflective initialization boundary. */
public final class SpellStaminaBootstrap
{
	private static final IntegrationId ID = IntegrationId.SPELL_STAMINA;
	private static final String ENTRY =
		"com.veldemex.jawmsintegrations.integration.jass.SpellStaminaIntegration";
	private static final String BOW_OWNERSHIP =
		"com.veldemex.jawmsintegrations.integration.jass.SpellStaminaBowOwnership";
	private static final String MINIMUM_JAWMS = "1.2.0";
	private static final String MINIMUM_MANA_API = "1.7";
	private static final String MINIMUM_STAMINA_API = "1.2";

	private SpellStaminaBootstrap()
	{
	}

	public static Result initialize(IntegrationCoordinator coordinator,
		IntegrationConfigSnapshot config, JawmsCompatibility.Status jawms,
		Consumer<LinkageError> contractLoss)
	{
		IntegrationState state = coordinator.getStatus(ID).getState();
		// A disabled integration on a client still takes the client-only path, which registers bow
		// ownership but never creates server access or marks the integration active.
		boolean clientOnly = state == IntegrationState.DISABLED
			&& FMLCommonHandler.instance().getSide().isClient();
		// Any other non-READY state is returned untouched, with the same coordinator and no
		// access.
		if(state != IntegrationState.READY && !clientOnly)
			return new Result(coordinator, null);
		// The JAWMS checks are skipped on the client-only path, but the JASS API check below
		// applies to both paths.
		if(!clientOnly && (!JawmsCompatibility.meetsMinimum(jawms.getModVersion(), MINIMUM_JAWMS)
			|| !JawmsCompatibility.meetsMinimum(jawms.getApiVersion(), MINIMUM_MANA_API)))
			return new Result(coordinator.withUnsupported(ID,
				"Requires JAWMS 1.2.0 or newer with casting API 1.7 or newer"), null);

		try
		{
			ClassLoader loader = SpellStaminaBootstrap.class.getClassLoader();
			// The class is looked up by name because this class holds no compile-time JASS
			// reference; when JASS is absent this throws ClassNotFoundException, caught below as a
			// failure.
			Class<?> api = Class.forName("com.veldemex.jass.api.JassApi", false, loader);
			Object version = api.getField("API_VERSION").get(null);
			// A non-String API_VERSION counts as unsupported, and the message then shows whatever
			// value was read, possibly null.
			if(!(version instanceof String)
				|| !JawmsCompatibility.meetsMinimum((String) version, MINIMUM_STAMINA_API))
				return new Result(coordinator.withUnsupported(ID,
					"Requires JASS API " + MINIMUM_STAMINA_API + " or newer; detected " + version),
					null);
			if(clientOnly)
			{
				// The coordinator is returned unchanged here, so the state stays DISABLED even
				// though the bow provider is registered.
				Class.forName(BOW_OWNERSHIP, true, loader).getMethod("registerClientOnly").invoke(null);
				return new Result(coordinator, null);
			}
			// The entry's static initialize(IntegrationConfigSnapshot, Consumer) must return a
			// SpellStaminaAccess; any other type throws ClassCastException, which is handled as a
			// failure below.
			SpellStaminaAccess access =
				(SpellStaminaAccess) Class.forName(ENTRY, true, loader)
					.getMethod("initialize", IntegrationConfigSnapshot.class, Consumer.class)
					.invoke(null, config, contractLoss);
			return new Result(coordinator.withActive(ID,
				"JASS API " + version + "; wand casting and server bow ownership registered"), access);
		}
		catch(InvocationTargetException exception)
		{
			Throwable cause = exception.getCause();
			// Errors thrown inside the invoked code, other than linkage errors, are rethrown;
			// linkage errors and exceptions, such as registerClientOnly's NoSuchMethodException,
			// become a recorded failure.
			if(cause instanceof Error && !(cause instanceof LinkageError)) throw (Error) cause;
			return failed(coordinator, cause);
		}
		catch(ReflectiveOperationException | RuntimeException | LinkageError exception)
		{
			return failed(coordinator, exception);
		}
	}

	/**
	 * Logs the cause with its stack trace and records a failure whose detail is the simple
	 * exception class name followed by its message.
	 */
	private static Result failed(IntegrationCoordinator coordinator, Throwable cause)
	{
		String detail = "Spell stamina initialization failed: " + cause.getClass().getSimpleName()
			+ ": " + cause.getMessage();
		JawmsIntegrationsMod.LOGGER.warn(detail, cause);
		return new Result(coordinator.withFailure(ID, detail), null);
	}

	/**
	 * Holds the coordinator to use after initialization together with the runtime access, which is
	 * null unless the server entry was initialized successfully.
	 */
	public static final class Result
	{
		private final IntegrationCoordinator coordinator;
		private final SpellStaminaAccess access;

		private Result(IntegrationCoordinator coordinator, SpellStaminaAccess access)
		{
			this.coordinator = coordinator;
			this.access = access;
		}

		public IntegrationCoordinator getCoordinator() { return coordinator; }
		public SpellStaminaAccess getAccess() { return access; }
	}
}
