/*
 * Drives SetworksPlayerGroup through a fake slot that replays real JAWMS publication results. Each
 * test checks which slot calls follow from its apply, finish, bind and publish steps, and what
 * inspect reports afterward. harvestResults runs once and collects one genuine result per status
 * from a live readiness provider. FakeSlot then hands those results back in the order each test
 * queues their statuses. The change and publish helpers queue answers before acting, so every slot
 * call needs a queued answer, and warnings are collected so tests can count them.
 */
package com.veldemex.jawmsintegrations.integration.setworks;

import static com.veldemex.jawms.api.ManaContributionPublicationStatus.*;
import static com.veldemex.jawms.api.ManaProfileReadiness.*;
import static com.veldemex.jawmsintegrations.integration.setworks.SetworksManaEffectTest.params;
import static org.junit.Assert.*;

import com.veldemex.jawms.Jawms;
import com.veldemex.jawms.api.*;

import java.nio.file.Files;
import java.util.*;

import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.server.management.PlayerList;
import net.minecraft.util.ResourceLocation;
import net.minecraftforge.fml.common.Loader;
import net.minecraftforge.fml.relauncher.Side;
import org.junit.BeforeClass;
import org.junit.Test;

public class SetworksPlayerGroupTest {
    /** One real result per status, from a JAWMS readiness provider: the constructors are JAWMS's own. */
    private static final Map<ManaContributionPublicationStatus, ManaContributionPublicationResult> RESULTS =
            new EnumMap<>(ManaContributionPublicationStatus.class);
    private static ManaProfileGeneration first, second;

    /**
     * JUnit builds a new instance per test, so each test starts with an empty warning list, a
     * fresh slot and an unbound group.
     */
    private final List<String> warnings = new ArrayList<>();
    private final FakeSlot slot = new FakeSlot();
    private final SetworksPlayerGroup group = new SetworksPlayerGroup(slot, warnings::add);

    @BeforeClass
    public static void harvestResults() throws Exception {
        Loader loader = Loader.load(Side.SERVER, Files.createTempDirectory("setworks").toFile(), Jawms.class);
        // The one-element array lets the verification callback reach the provider that
        // registration is about to return.
        ManaReadinessProvider[] provider = new ManaReadinessProvider[1];
        // While JAWMS verifies, the callback suspends the same player and generation and keeps
        // that result too.
        provider[0] = ManaApi.registerReadinessProvider(new ResourceLocation("test", "slot"), (p, g, r, c) -> {
            keep(provider[0].suspend(p, g, r));
            return true;
        });
        PlayerList players = loader.startServer().func_184103_al();
        EntityPlayerMP player = players.login("A");
        first = provider[0].getGeneration(player).get();
        second = provider[0].getGeneration(players.login("B")).get();
        // Each keep records the result under its status and feeds its revision, or 0 when it has
        // none, into the next call; the update with B's generation targets player A.
        long revision = keep(provider[0].completeInitial(player, first, ManaContribution.EMPTY));
        keep(provider[0].update(player, second, revision, ManaContribution.EMPTY));
        revision = keep(provider[0].suspend(player, first, revision));
        revision = keep(provider[0].update(player, first, revision, ManaContribution.EMPTY));
        ManaApi.getProfileReadiness(player);
        keep(provider[0].suspend(player, first, revision));
        // The map keeps one result per status, so six entries means six distinct statuses were
        // produced; a repeated status only replaces the earlier result.
        assertEquals(6, RESULTS.size());
    }

    private static long keep(ManaContributionPublicationResult result) {
        RESULTS.put(result.getStatus(), result);
        return result.getRevision().orElse(0L);
    }

    /** Answers each call with the next queued status's result, or throws the queued exception. */
    private static final class FakeSlot implements SetworksPlayerGroup.Slot {
        final List<String> calls = new ArrayList<>();
        final Deque<Object> answers = new ArrayDeque<>();
        /**
         * Tests set READY to change what the group sees from the slot; it starts PENDING.
         */
        ManaProfileReadiness readiness = PENDING;

        @Override
        public ManaProfileReadiness readiness() {
            return readiness;
        }

        @Override
        public ManaContributionPublicationResult suspend(ManaProfileGeneration generation, long revision) {
            return answer("suspend " + revision);
        }

        @Override
        public ManaContributionPublicationResult complete(ManaProfileGeneration generation, ManaContribution contribution) {
            return answer("complete " + contribution);
        }

        @Override
        public ManaContributionPublicationResult update(ManaProfileGeneration generation, long revision,
                ManaContribution contribution) {
            return answer("update " + revision + " " + contribution);
        }

        private ManaContributionPublicationResult answer(String call) {
            calls.add(call);
            // remove throws NoSuchElementException when nothing is queued, so an unexpected slot
            // call fails the test; queued exceptions are rethrown, and queued statuses are swapped
            // for the harvested results.
            Object next = answers.remove();
            if (next instanceof RuntimeException) throw (RuntimeException) next;
            return RESULTS.get(next);
        }
    }

    /**
     * Answers are queued first because apply may call the slot at once; the instance id keys the
     * effect, so reapplying an id replaces its amount rather than adding to it.
     */
    private void change(String instanceId, String amount, Object... answers) {
        slot.answers.addAll(Arrays.asList(answers));
        group.apply(instanceId, params("max_mana", "flat", amount));
    }

    /**
     * finish(false) comes before publish because after finish(true) on a changed group, publish
     * makes no call.
     */
    private void publish(ManaProfileGeneration generation, Object... answers) {
        slot.answers.addAll(Arrays.asList(answers));
        group.finish(false);
        group.publish(generation);
    }

    /** Without an applied contribution the profile is PENDING, with one READY. */
    private String inspect(Integer applied) {
        return (applied == null ? group.inspect(PENDING, null)
                : group.inspect(READY, ManaContribution.builder().flatMaximumMana(applied).build())).getDetail();
    }

    @Test
    public void changeBeforeAcceptanceSuspendsAndIsThenUpdated() {
        // Trace: complete 10 takes INITIAL_RECORDED, and reapplying a at 10 makes no call. Adding
        // b suspends at revision 1, and the next publish updates at revision 2 with 10 + 5 = 15.
        group.bind(first);
        change("a", "10");
        publish(first, INITIAL_RECORDED);
        change("a", "10");
        change("b", "5", SUSPENDED);
        assertEquals("awaiting verified acceptance (PENDING)", inspect(null));
        publish(first, UPDATE_RECORDED);
        // Nothing is queued here, so this step passing proves the group makes no further call once
        // the update is recorded.
        publish(first);
        assertEquals(Arrays.asList("complete ManaContribution{flatMaximumMana=10}", "suspend 1",
                "update 2 ManaContribution{flatMaximumMana=15}"), slot.calls);
        assertEquals("applied contribution", inspect(15));
        // inspect judges the applied contribution it is given against the group's own total, so 10
        // is stale against 15.
        assertEquals("stale applied contribution (replacement pending)", inspect(10));

        // b at 6 suspends at revision 3 and gets ALREADY_ACCEPTED, and b at 7 then makes no call.
        // The update stays at revision 3 with 10 + 7 = 17.
        change("b", "6", ALREADY_ACCEPTED);
        change("b", "7");
        group.finish(false);
        assertEquals("stale applied contribution (replacement pending)", inspect(15));
        publish(first, UPDATE_RECORDED);
        assertEquals(Arrays.asList("suspend 3", "update 3 ManaContribution{flatMaximumMana=17}"),
                slot.calls.subList(3, 5));
        assertTrue(warnings.isEmpty());
    }

    @Test
    public void rejectedPublicationsRetryOrWaitForANewGeneration() {
        // BUSY and STALE_GENERATION leave the initial publication to be retried on the next
        // publish. SUSPENDED warns and stops retries on this generation, giving three calls and
        // one warning.
        group.bind(first);
        change("a", "10");
        publish(first, BUSY);
        assertEquals("unresolved (PENDING): initial returned BUSY", inspect(null));
        publish(first, STALE_GENERATION);
        publish(first, SUSPENDED);
        publish(first);
        assertEquals(3, slot.calls.size());
        assertEquals(Arrays.asList("initial returned SUSPENDED"), warnings);
        assertEquals("stale applied contribution (READY): initial returned SUSPENDED", inspect(10));
        // Once second is bound, publishing with first makes no call; only the matching generation
        // completes.
        group.bind(second);
        publish(first);
        publish(second, INITIAL_RECORDED);
        assertEquals(4, slot.calls.size());
        assertEquals("applied contribution", inspect(10));

        // A thrown suspend leaves the group unresolved, and publishing on second then makes no
        // call. Rebinding first restarts with a complete of 10 + 5 = 15, which also throws, for
        // three warnings in all.
        change("b", "5", new IllegalStateException("lost"));
        assertEquals("unresolved (PENDING): suspend threw IllegalStateException", inspect(null));
        publish(second);
        group.bind(first);
        publish(first, new IllegalStateException("lost"));
        publish(first);
        assertEquals(Arrays.asList("suspend 1", "complete ManaContribution{flatMaximumMana=15}"), slot.calls.subList(4, 6));
        assertEquals("unresolved (PENDING): publication threw IllegalStateException", inspect(null));
        assertEquals(3, warnings.size());
    }

    @Test
    public void reapplyingNullParamsIsNoChange() {
        group.bind(first);
        change("a", "10");
        publish(first, INITIAL_RECORDED);
        // The first null apply of b leads to a suspend answered BUSY; the second null apply adds
        // no call, and the detail reports that the group could not be verified.
        slot.answers.add(BUSY);
        group.apply("b", null);
        group.finish(false);
        group.apply("b", null);
        group.finish(true);
        assertEquals(Arrays.asList("complete ManaContribution{flatMaximumMana=10}", "suspend 1"), slot.calls);
        assertEquals("stale applied contribution (READY): could not verify the complete effect group "
                + "(IllegalArgumentException)", inspect(10));
    }

    @Test
    public void lifecycleFinishWhileDirtyBlocksAndInvalidFieldsAreOmitted() {
        group.bind(first);
        change("a", "10");
        // finish(true) while a change is pending blocks publication: no slot call, one warning and
        // an unresolved detail.
        group.finish(true);
        group.publish(first);
        assertTrue(slot.calls.isEmpty());
        assertEquals("unresolved (PENDING): effect changes did not reach the native group boundary", inspect(null));
        assertEquals(1, warnings.size());

        // Each -60 percent entry is valid alone, but together they total -120, which is left out
        // as BELOW_MINIMUM while the flat 10 is still published.
        group.apply("b", params("max_mana", "percent", "-60"));
        group.apply("c", params("max_mana", "percent", "-60"));
        publish(first, INITIAL_RECORDED);
        assertEquals("applied contribution; invalid fields omitted: jawmsintegrations:max_mana percent BELOW_MINIMUM",
                inspect(10));
        slot.readiness = READY;
        // A mana stat on a READY profile brings no publication, and the detail reports that the
        // group could not be verified.
        group.apply("d", params("mana", "flat", "1"));
        publish(first);
        assertEquals(1, slot.calls.size());
        assertEquals("stale applied contribution (READY): could not verify the complete effect group "
                + "(IllegalArgumentException)", inspect(10));
    }
}
