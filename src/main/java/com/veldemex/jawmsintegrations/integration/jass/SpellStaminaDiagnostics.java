/*
 * Writes log lines that describe stamina, mana and hunger payments for wand casts, and limits how
 * often they are written. begin records a pending Attempt keyed by attempt ID, permission fills in
 * its permission and payable amount, and resolved consumes it against this integration's receipt
 * in the cast outcome. Discrete casts log one line each. Continuous casts are added up per player
 * in a Channel until the use changes, the settlement ends, the cast is refused, the player stops
 * producing outcomes or logs out. Pending attempts are cleared at the end of every server tick, so
 * an attempt only gets detail if it resolves in the tick it began. Fault warnings are written even
 * when verbose is off, because they do not need a recorded attempt.
 */
package com.veldemex.jawmsintegrations.integration.jass;

import com.veldemex.jass.api.IStaminaService;
import com.veldemex.jass.api.StaminaPublicState;
import com.veldemex.jawms.api.CastAttemptContext;
import com.veldemex.jawms.api.CastAttemptOutcome;
import com.veldemex.jawms.api.CastParticipantOutcome;
import com.veldemex.jawms.api.ManaApi;
import com.veldemex.jawmsintegrations.JawmsIntegrationsMod;

import java.util.EnumMap;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.server.MinecraftServer;
import net.minecraftforge.fml.common.FMLCommonHandler;
import net.minecraftforge.fml.common.eventhandler.SubscribeEvent;
import net.minecraftforge.fml.common.gameevent.PlayerEvent;
import net.minecraftforge.fml.common.gameevent.TickEvent;

/** Rate-limited stamina accounting logs for wand casts. */
public final class SpellStaminaDiagnostics
{
	private final IStaminaService stamina;
	private final boolean verbose;
	/**
	 * Pending attempts keyed by attempt ID; filled only when verbose.
	 */
	private final Map<String, Attempt> attempts = new HashMap<>();
	private final Map<UUID, Channel> channels = new HashMap<>();
	/**
	 * Per-player value of the tick when the last detail line was allowed, used for the 20-tick
	 * limit.
	 */
	private final Map<UUID, Integer> lastDetail = new HashMap<>();
	/**
	 * Rate limit for fault warnings, kept separately for each outcome status, so different
	 * statuses never suppress one another.
	 */
	private final Map<CastAttemptOutcome.Status, Integer> lastWarning =
		new EnumMap<>(CastAttemptOutcome.Status.class);
	private Integer lastSettlementWarning;

	SpellStaminaDiagnostics(IStaminaService stamina, boolean verbose)
	{
		this.stamina = stamina;
		this.verbose = verbose;
	}

	Attempt begin(CastAttemptContext context)
	{
		// Returning null makes permission a no-op and leaves resolved with no attempt, so only
		// warnings are logged.
		if(!verbose) return null;
		EntityPlayer player = context.getPlayer();
		int tick = player.func_184102_h().func_71259_af();
		UUID playerId = player.func_110124_au();
		Channel previous = channels.get(playerId);
		// A continuous attempt with the same use ID as the player's open channel skips the
		// resource snapshot and stores a null before, because the channel already keeps the
		// snapshot taken at its start.
		boolean continuation = context.isContinuous() && previous != null
			&& previous.useId.equals(context.getUseId());
		Attempt attempt = new Attempt(player, tick, context.isContinuous(),
			continuation ? null : resources(player));
		attempts.put(context.getAttemptId(), attempt);
		return attempt;
	}

	void permission(Attempt attempt, String permission, double payable)
	{
		if(attempt != null)
		{
			attempt.permission = permission;
			attempt.payable = payable;
		}
	}

	/** Warns about an inconsistent settlement, at most once every 200 ticks. */
	void unexpectedSettlement(String attemptId, String detail)
	{
		MinecraftServer server = FMLCommonHandler.instance().getMinecraftServerInstance();
		int tick = server == null ? 0 : server.func_71259_af();
		// One stamp is shared by all attempts, so after a warning at tick 1000 the next one is
		// logged no sooner than tick 1200; with no server the tick is 0.
		if(lastSettlementWarning == null || tick - lastSettlementWarning >= 200)
		{
			lastSettlementWarning = tick;
			JawmsIntegrationsMod.LOGGER.warn(
				"Spell stamina inconsistent settlement attempt={} {}", attemptId, detail);
		}
	}

	void resolved(CastAttemptOutcome outcome)
	{
		CastParticipantOutcome receipt = null;
		for(CastParticipantOutcome candidate : outcome.getParticipants())
		{
			if(SpellStaminaBowOwnership.ID.equals(candidate.getParticipantId()))
			{
				receipt = candidate;
				break;
			}
		}
		// Outcomes with no receipt from this integration, or a NOT_APPLICABLE one, produce neither
		// warnings nor detail.
		if(receipt == null || receipt.getStatus() == CastParticipantOutcome.Status.NOT_APPLICABLE)
			return;

		// The attempt is removed before the warning check, so the warning can still use its
		// permission and payable values; a null attempt means verbose is off or the attempt was
		// cleared at a tick end.
		Attempt attempt = attempts.remove(outcome.getAttemptId());
		warnIfFault(outcome, receipt, attempt);
		if(attempt == null) return;
		if(attempt.continuous)
		{
			Channel channel = channels.get(outcome.getPlayerId());
			// A new use ID closes the old channel as superseded, and the new channel starts from
			// this attempt's snapshot.
			if(channel != null && !channel.useId.equals(outcome.getUseId()))
			{
				closeChannel(outcome.getPlayerId(), channel, "superseded", attempt.player);
				channel = null;
			}
			if(channel == null)
			{
				channel = new Channel(outcome.getUseId(), attempt.before);
				channels.put(outcome.getPlayerId(), channel);
			}
			channel.lastTick = attempt.tick;
			channel.last = outcome;
			channel.receipt = receipt;
			channel.permission = attempt.permission;
			channel.payable = attempt.payable;
			// Totals grow with each outcome; for example, three successful ticks that each pay a
			// known 2.0 leave effects=3, paid=6.0 and unknown=0.
			if(outcome.wasEffectSuccessful()) channel.effects++;
			if(receipt.isAmountKnown()) channel.paid += receipt.getAmount();
			else channel.unknown++;
			// A terminal settlement closes with "terminal_settlement"; otherwise a refused outcome
			// closes with its status name.
			if(receipt.mustStopAfterSuccess() || !outcome.isAccepted())
				closeChannel(outcome.getPlayerId(), channel,
					receipt.mustStopAfterSuccess() ? "terminal_settlement" : outcome.getStatus().name(),
					attempt.player);
		}
		else if(allowDetail(outcome.getPlayerId(), attempt.tick))
		{
			JawmsIntegrationsMod.LOGGER.info("Spell stamina discrete {} before=[{}] after=[{}]",
				describe(outcome, receipt, attempt.permission, attempt.payable),
				attempt.before, resources(attempt.player));
		}
	}

	private void warnIfFault(CastAttemptOutcome outcome, CastParticipantOutcome receipt,
		Attempt attempt)
	{
		// The three fault statuses always warn; any other status warns only when the receipt
		// reports a failure.
		switch(outcome.getStatus())
		{
			case INVALID_AFTER_EFFECT:
			case SETTLEMENT_FAULT:
			case CLEANUP_FAULT:
				break;
			default:
				if(receipt.getFailure() == CastParticipantOutcome.Failure.NONE) return;
		}
		MinecraftServer server = FMLCommonHandler.instance().getMinecraftServerInstance();
		int tick = server == null ? 0 : server.func_71259_af();
		Integer previous = lastWarning.get(outcome.getStatus());
		// Limited per status to one warning every 200 ticks: a SETTLEMENT_FAULT at 1000 logs, one
		// at 1150 is dropped, and one at 1200 logs.
		if(previous == null || tick - previous >= 200)
		{
			lastWarning.put(outcome.getStatus(), tick);
			JawmsIntegrationsMod.LOGGER.warn("Spell stamina cast fault {}", describe(outcome,
				receipt, attempt == null ? "unavailable" : attempt.permission,
				attempt == null ? Double.NaN : attempt.payable));
		}
	}

	/**
	 * Allows at most one detail line per player every 20 ticks, and moves the stamp only when it
	 * allows one: allowed at 100, refused at 119, allowed at 120.
	 */
	private boolean allowDetail(UUID player, int tick)
	{
		Integer previous = lastDetail.get(player);
		if(previous != null && tick - previous < 20) return false;
		lastDetail.put(player, tick);
		return true;
	}

	/**
	 * A NaN payable prints as "unavailable", and amounts the receipt or outcome marks unknown
	 * print as "unknown".
	 */
	private static String describe(CastAttemptOutcome outcome, CastParticipantOutcome receipt,
		String permission, double payable)
	{
		return "player=" + outcome.getPlayerId() + " source=wand spell="
			+ outcome.getSpellId() + " hand=" + outcome.getHand() + " use="
			+ outcome.getUseId() + " attempt=" + outcome.getAttemptId() + " result="
			+ outcome.getStatus() + " effectInvoked=" + outcome.wasEffectInvoked()
			+ " effectSuccessful=" + outcome.wasEffectSuccessful() + " permission=" + permission
			+ " payable=" + (Double.isNaN(payable) ? "unavailable" : payable)
			+ " staminaResult=" + receipt.getStatus() + " fault=" + receipt.getFailure()
			+ " staminaPaid="
			+ (receipt.isAmountKnown() ? receipt.getAmount() : "unknown")
			+ " manaPaid="
			+ (outcome.isLocalAmountKnown() ? outcome.getPaidMana() : "unknown")
			+ " hungerPaid="
			+ (outcome.isLocalAmountKnown() ? outcome.getPaidHunger() : "unknown");
	}

	/**
	 * Stamina and mana are read separately, and a failure in either shows that value as
	 * "unavailable" instead of letting the exception stop the log call.
	 */
	private String resources(EntityPlayer player)
	{
		String staminaValue;
		try
		{
			StaminaPublicState state = stamina.getState(player);
			staminaValue = state == null ? "unavailable" : Double.toString(state.getStamina());
		}
		catch(RuntimeException | LinkageError unavailable)
		{
			staminaValue = "unavailable";
		}
		String manaValue;
		try
		{
			ManaApi.explainManaProfile(player);
			manaValue = Integer.toString(ManaApi.getManaService().getCurrentMana(player));
		}
		catch(RuntimeException | LinkageError unavailable)
		{
			manaValue = "unavailable";
		}
		return "mana=" + manaValue + ", stamina=" + staminaValue;
	}

	@SubscribeEvent
	public void onPlayerTick(TickEvent.PlayerTickEvent event)
	{
		// Nothing is done when verbose is off, outside the END phase, or when field_72995_K of the
		// player's field_70170_p is true.
		if(!verbose || event.player.field_70170_p.field_72995_K
			|| event.phase != TickEvent.Phase.END) return;
		EntityPlayer player = event.player;
		UUID id = player.func_110124_au();
		Channel channel = channels.get(id);
		// A channel stays open only while outcomes keep arriving on consecutive ticks: with
		// lastTick 500 it survives tick 501 and closes at 502.
		if(channel != null && player.func_184102_h().func_71259_af() - channel.lastTick > 1)
			closeChannel(id, channel, "no_further_effect", player);
	}

	@SubscribeEvent
	public void onServerTick(TickEvent.ServerTickEvent event)
	{
		// Attempts that never resolved within this tick are dropped, so a late outcome finds no
		// attempt and logs no detail.
		if(event.phase == TickEvent.Phase.END) attempts.clear();
	}

	@SubscribeEvent
	public void onLogout(PlayerEvent.PlayerLoggedOutEvent event)
	{
		UUID id = event.player.func_110124_au();
		// Pending attempts are matched by player object identity, not UUID.
		attempts.values().removeIf(attempt -> attempt.player == event.player);
		Channel channel = channels.get(id);
		if(channel != null) closeChannel(id, channel, "logout", event.player);
		lastDetail.remove(id);
	}

	private void closeChannel(UUID id, Channel channel, String stop, EntityPlayer player)
	{
		channels.remove(id);
		// Channels with at least one effect always log; an empty channel logs only if the player's
		// detail limit allows it, and allowDetail is not called when there were effects.
		if(channel.effects > 0 || allowDetail(id, player.func_184102_h().func_71259_af()))
			JawmsIntegrationsMod.LOGGER.info("Spell stamina continuous stop={} effects={} "
				+ "knownStaminaPaid={} unknownAmounts={} {} before=[{}] after=[{}]", stop,
				channel.effects, channel.paid, channel.unknown, describe(channel.last,
					channel.receipt, channel.permission, channel.payable),
				channel.before, resources(player));
	}

	/**
	 * Clears every channel and rate-limit stamp, so nothing carries over from one server run to
	 * the next.
	 */
	void serverStopped()
	{
		attempts.clear();
		channels.clear();
		lastDetail.clear();
		lastWarning.clear();
		lastSettlementWarning = null;
	}

	/**
	 * Per-attempt record; before is null for a continuation, and permission and payable stay
	 * "unavailable" and NaN unless permission was called.
	 */
	static final class Attempt
	{
		final EntityPlayer player;
		final int tick;
		final boolean continuous;
		final String before;
		String permission = "unavailable";
		double payable = Double.NaN;

		Attempt(EntityPlayer player, int tick, boolean continuous, String before)
		{
			this.player = player;
			this.tick = tick;
			this.continuous = continuous;
			this.before = before;
		}
	}

	/**
	 * Totals for one continuous use, holding the snapshot from its first attempt and the latest
	 * outcome, receipt, permission and payable, which the closing line reports.
	 */
	private static final class Channel
	{
		final String useId;
		final String before;
		int lastTick;
		int effects;
		double paid;
		int unknown;
		CastAttemptOutcome last;
		CastParticipantOutcome receipt;
		String permission;
		double payable;

		Channel(String useId, String before)
		{
			this.useId = useId;
			this.before = before;
		}
	}
}
