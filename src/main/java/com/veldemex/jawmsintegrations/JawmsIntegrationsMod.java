/*
 * Drives the integration mod through the loader's lifecycle. preInit loads the config and
 * registers the bow ownership message. init builds the coordinator from installed mods and config,
 * then threads it through the four bootstraps, each returning the next coordinator and an access
 * object. Failures, whether thrown or reported later through callbacks, replace the coordinator
 * with one holding a FAILED entry. Login tells each player the spell stamina state, the status
 * command reads the coordinator, and server stop lets each access object drop its per-player
 * state.
 */
package com.veldemex.jawmsintegrations;

import com.veldemex.jawmsintegrations.client.BowOwnershipMessage;
import com.veldemex.jawmsintegrations.config.IntegrationConfigSnapshot;
import com.veldemex.jawmsintegrations.integration.IntegrationCoordinator;
import com.veldemex.jawmsintegrations.integration.IntegrationId;
import com.veldemex.jawmsintegrations.integration.IntegrationState;
import com.veldemex.jawmsintegrations.integration.IntegrationStatusView;
import com.veldemex.jawmsintegrations.integration.JawmsCompatibility;
import com.veldemex.jawmsintegrations.integration.jafs.FoodSourceAccess;
import com.veldemex.jawmsintegrations.integration.jafs.JafsRegistrationBootstrap;
import com.veldemex.jawmsintegrations.integration.jass.SpellStaminaAccess;
import com.veldemex.jawmsintegrations.integration.jass.SpellStaminaBootstrap;
import com.veldemex.jawmsintegrations.integration.setworks.SetworksBootstrap;
import com.veldemex.jawmsintegrations.integration.setworks.SetworksSourceAccess;
import com.veldemex.jawmsintegrations.integration.statusworks.StatusworksBootstrap;
import com.veldemex.jawmsintegrations.integration.statusworks.StatusworksSourceAccess;

import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.fml.common.Loader;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.common.SidedProxy;
import net.minecraftforge.fml.common.event.FMLInitializationEvent;
import net.minecraftforge.fml.common.event.FMLPreInitializationEvent;
import net.minecraftforge.fml.common.event.FMLServerStartingEvent;
import net.minecraftforge.fml.common.event.FMLServerStoppedEvent;
import net.minecraftforge.fml.common.eventhandler.SubscribeEvent;
import net.minecraftforge.fml.common.gameevent.PlayerEvent;
import net.minecraftforge.fml.common.network.NetworkRegistry;
import net.minecraftforge.fml.common.network.simpleimpl.SimpleNetworkWrapper;
import net.minecraftforge.fml.relauncher.Side;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

@Mod(modid = Tags.MOD_ID, name = Tags.MOD_NAME, version = Tags.VERSION)
public class JawmsIntegrationsMod {
    public static final Logger LOGGER = LogManager.getLogger(Tags.MOD_ID);

    /**
     * The loader fills this with a ClientProxy or a CommonProxy depending on the side, and callers
     * ask it whether the client owns bow use.
     */
    @SidedProxy(clientSide = "com.veldemex.jawmsintegrations.client.ClientProxy",
            serverSide = "com.veldemex.jawmsintegrations.CommonProxy")
    public static CommonProxy PROXY;

    /**
     * Created in preInit; onLogin sends through it, so login handling relies on preInit having
     * run.
     */
    private SimpleNetworkWrapper network;
    private IntegrationConfigSnapshot config;
    /** Replaced whenever a bootstrap or a later failure changes a status. */
    volatile IntegrationCoordinator coordinator;
    /**
     * Each access object stays null if its bootstrap never assigned it, for example food after a
     * thrown JAFS failure; serverStopped null-checks them for that reason.
     */
    FoodSourceAccess food;
    SpellStaminaAccess spellStamina;
    SetworksSourceAccess setworks;
    StatusworksSourceAccess statusworks;

    @Mod.EventHandler
    public void preInit(FMLPreInitializationEvent event) {
        config = IntegrationConfigSnapshot.load(event.getSuggestedConfigurationFile());
        network = NetworkRegistry.INSTANCE.newSimpleChannel(Tags.MOD_ID);
        // Discriminator 0, with Side.CLIENT as the receiving side: this message only travels from
        // server to client.
        network.registerMessage(BowOwnershipMessage.Handler.class, BowOwnershipMessage.class, 0, Side.CLIENT);
    }

    /** Runs the four bootstraps in turn while the other mods' registration windows are open. */
    @Mod.EventHandler
    public void init(FMLInitializationEvent event) {
        // Installation is tested by mod id through the loader, so every integration is already
        // ABSENT, DISABLED or READY before any bootstrap runs.
        coordinator = IntegrationCoordinator.create(config, Loader::isModLoaded);
        // Detected once and shared by the three bootstraps that receive it.
        JawmsCompatibility.Status jawms = JawmsCompatibility.detect();
        // JAFS alone is wrapped. A thrown RuntimeException or LinkageError is recorded as FAILED,
        // and init continues with the other three bootstraps.
        try {
            // The callback reports a failure that arrives later; failed reads the coordinator
            // field at that time and builds on whatever it then holds.
            JafsRegistrationBootstrap.Result jafs = JafsRegistrationBootstrap.initialize(
                    coordinator, getClass().getClassLoader(), detail -> failed(IntegrationId.JAFS, detail, null));
            // Order matters here: each bootstrap receives the coordinator produced by the previous
            // one, so reassigning the field after each call keeps the earlier results.
            coordinator = jafs.getCoordinator();
            food = jafs.getFoodSource();
        } catch (RuntimeException | LinkageError failure) {
            failed(IntegrationId.JAFS, "JAFS initialization failed: " + failure, failure);
        }
        // The lost contract is passed as the cause, so failed logs it together with its stack
        // trace.
        SpellStaminaBootstrap.Result stamina = SpellStaminaBootstrap.initialize(coordinator, config, jawms,
                loss -> failed(IntegrationId.SPELL_STAMINA, "Spell stamina contract lost: " + loss, loss));
        coordinator = stamina.getCoordinator();
        spellStamina = stamina.getAccess();
        SetworksBootstrap.Result sets = SetworksBootstrap.initialize(coordinator, jawms);
        coordinator = sets.getCoordinator();
        setworks = sets.getSource();
        // Only the Statusworks bootstrap receives the diagnostics switch.
        StatusworksBootstrap.Result statuses =
                StatusworksBootstrap.initialize(coordinator, jawms, config.getDiagnostics().isEnabled());
        coordinator = statuses.coordinator;
        statusworks = statuses.source;
        // Logged after all four bootstraps, so each line shows the final state; for example,
        // "Integration SETWORKS: ACTIVE - ...".
        for (IntegrationId id : IntegrationId.values()) {
            IntegrationStatusView status = coordinator.getStatus(id);
            LOGGER.info("Integration {}: {} - {}", id, status.getState(), status.getDetail());
        }
        // Registered last, so login events reach onLogin only after init has built the
        // coordinator.
        MinecraftForge.EVENT_BUS.register(this);
    }

    /**
     * Logs first, then swaps in a copy marked FAILED; the field is volatile, so other threads see
     * the new coordinator once it is stored.
     */
    private void failed(IntegrationId id, String detail, Throwable cause) {
        LOGGER.error(detail, cause);
        coordinator = coordinator.withFailure(id, detail);
    }

    @Mod.EventHandler
    public void serverStarting(FMLServerStartingEvent event) {
        event.registerServerCommand(new IntegrationStatusCommand(this));
    }

    /** Tells each joining client whether wand bow use is owned on this server. */
    @SubscribeEvent
    public void onLogin(PlayerEvent.PlayerLoggedInEvent event) {
        if (event.player instanceof EntityPlayerMP) {
            // True only when SPELL_STAMINA is ACTIVE at login; any other state, including FAILED,
            // tells the client it does not own bow use.
            network.sendTo(new BowOwnershipMessage(coordinator.getStatus(IntegrationId.SPELL_STAMINA).getState()
                    == IntegrationState.ACTIVE), (EntityPlayerMP) event.player);
        }
    }

    @Mod.EventHandler
    public void serverStopped(FMLServerStoppedEvent event) {
        // Each call is guarded because its bootstrap may never have assigned the access object.
        if (food != null) food.clearWarnings();
        if (spellStamina != null) spellStamina.serverStopped();
        if (setworks != null) setworks.serverStopped();
        if (statusworks != null) statusworks.serverStopped();
    }
}
