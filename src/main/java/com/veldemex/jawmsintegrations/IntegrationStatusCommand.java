/*
 * Implements a console command that prints one line per integration, in IntegrationId order. With
 * no argument, each line shows the state and detail from the mod's current coordinator. With a
 * player name, inactive integrations show only their state, and ACTIVE ones report that player's
 * live data through the mod's access objects. Argument errors are thrown as WrongUsageException
 * before any line is sent.
 */
package com.veldemex.jawmsintegrations;

import com.veldemex.jawmsintegrations.integration.IntegrationId;
import com.veldemex.jawmsintegrations.integration.IntegrationState;
import com.veldemex.jawmsintegrations.integration.IntegrationStatusView;
import com.veldemex.jawmsintegrations.integration.stat.ManaStatProjection;
import com.veldemex.jawmsintegrations.integration.setworks.SetworksSourceAccess;
import com.veldemex.jawmsintegrations.integration.statusworks.StatusworksSourceAccess;

import net.minecraft.command.CommandBase;
import net.minecraft.command.CommandException;
import net.minecraft.command.ICommandSender;
import net.minecraft.command.WrongUsageException;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.server.MinecraftServer;
import net.minecraft.util.text.TextComponentString;

/** /jawmsintegrations [player]: each integration's status, or what each reports for an online player. */
final class IntegrationStatusCommand extends CommandBase {
    private static final String USAGE = "/" + Tags.MOD_ID + " [player]";
    /**
     * Its fields are read at each execution, so the command sees whichever coordinator and access
     * objects the mod holds at that moment, not those it held when the command was registered.
     */
    private final JawmsIntegrationsMod mod;

    IntegrationStatusCommand(JawmsIntegrationsMod mod) {
        this.mod = mod;
    }

    @Override
    public String func_71517_b() {
        return Tags.MOD_ID;
    }

    @Override
    public String func_71518_a(ICommandSender sender) {
        return USAGE;
    }

    @Override
    public int func_82362_a() {
        return 2;
    }

    @Override
    public void func_184881_a(MinecraftServer server, ICommandSender sender, String[] args) throws CommandException {
        // Too many arguments are rejected before any lookup; for example, "Player Other" yields
        // only the usage message and no status lines.
        if (args.length > 1) throw new WrongUsageException("Usage: " + USAGE);
        EntityPlayerMP player = args.length == 0 ? null : server.func_184103_al().func_152612_a(args[0]);
        // A name that finds no player is an error rather than a fallback to the plain listing.
        if (args.length == 1 && player == null) {
            throw new WrongUsageException("Unknown player " + args[0] + ". Usage: " + USAGE);
        }
        for (IntegrationId id : IntegrationId.values()) {
            IntegrationStatusView status = mod.coordinator.getStatus(id);
            // There are three cases per line. With no player the line is "STATE - detail". With a
            // player and a non-ACTIVE integration it is the bare state, for example "JAFS:
            // DISABLED". With a player and an ACTIVE integration it is the text from report.
            sender.func_145747_a(new TextComponentString(id + ": " + (player == null
                    ? status.getState() + " - " + status.getDetail()
                    : status.getState() != IntegrationState.ACTIVE ? status.getState().toString()
                    : report(id, player))));
        }
    }

    /**
     * Builds the player line for one ACTIVE integration; the default branch serves STATUSWORKS,
     * the only id not matched above.
     */
    private String report(IntegrationId id, EntityPlayerMP player) {
        switch (id) {
            case JAFS:
                // Only the JAFS inspection is guarded: a RuntimeException becomes "unavailable:
                // message", so the lines for the other integrations still print.
                try {
                    ManaStatProjection.Result food = mod.food.inspect(player);
                    // Omitted food fields are appended only when there are some; for example,
                    // "contribution=ManaContribution{flatMaximumMana=10}" has nothing after it.
                    return "contribution=" + food.getContribution()
                            + (food.getProblems().isEmpty() ? "" : "; omitted=" + food.getProblems());
                } catch (RuntimeException unavailable) {
                    return "unavailable: " + unavailable.getMessage();
                }
            case SPELL_STAMINA:
                return mod.spellStamina.inspect(player);
            case SETWORKS:
                SetworksSourceAccess.PlayerStatus sets = mod.setworks.inspect(player);
                return sets.getDetail() + "; applied=" + sets.getApplied();
            default:
                StatusworksSourceAccess.PlayerStatus statuses = mod.statusworks.inspect(player);
                return statuses.detail + "; expected=" + statuses.expected + "; applied=" + statuses.applied;
        }
    }
}
