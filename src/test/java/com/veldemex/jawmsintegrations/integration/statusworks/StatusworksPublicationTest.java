/*
 * Checks StatusworksPublication's receipt handling with genuine JAWMS results. acknowledge accepts
 * a result only when its status is the expected one and it advances the bound generation's
 * revision. verifies confirms the bound candidate, reading the projection only after the
 * generation, revision and candidate all match. An unconfirmed receipt makes the publication
 * uncertain until another generation is bound, and while it is uncertain nothing verifies.
 */
package com.veldemex.jawmsintegrations.integration.statusworks;

import static com.veldemex.jawms.api.ManaContributionPublicationStatus.*;
import static java.util.Arrays.asList;
import static org.junit.Assert.*;

import com.veldemex.jawms.api.ManaApi;
import com.veldemex.jawms.api.ManaContribution;
import com.veldemex.jawms.api.ManaContributionPublicationResult;
import com.veldemex.jawms.api.ManaProfileGeneration;
import com.veldemex.jawms.api.ManaReadinessProvider;
import com.veldemex.jawms.api.ManaState;
import com.veldemex.jawmsintegrations.Game;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.server.management.PlayerList;
import net.minecraft.util.ResourceLocation;
import org.junit.Test;

public class StatusworksPublicationTest {
    private static final ManaContribution FIVE = ManaContribution.builder().flatMaximumMana(5).build();
    private static final ManaContribution SIX = ManaContribution.builder().flatMaximumMana(6).build();

    @Test
    public void acknowledgeAcceptsOnlyIncreasingExpectedReceiptsAndVerifiesCheapFirst() throws Exception {
        // Real receipts from a fresh JAWMS state whose only provider answers BUSY while it verifies.
        PlayerList players = Game.start().server.func_184103_al();
        EntityPlayerMP a = players.login("A");
        EntityPlayerMP b = players.login("B");
        ManaState state = new ManaState();
        ManaApi.bind(state);
        state.join(a);
        state.join(b);
        List<ManaContributionPublicationResult> busy = new ArrayList<>();
        // The one-element array lets the verification callback use the provider before
        // registration returns; every result the callback gets while suspending lands in busy.
        ManaReadinessProvider[] provider = new ManaReadinessProvider[1];
        provider[0] = ManaApi.registerReadinessProvider(new ResourceLocation("test", "receipts"),
                (player, generation, revision, candidate) -> busy.add(provider[0].suspend(player, generation, revision)));
        ManaProfileGeneration generation = provider[0].getGeneration(a).get();
        ManaProfileGeneration other = provider[0].getGeneration(b).get();
        // The update and the suspend each pass the previous result's revision; the update with B's
        // generation on player A gives the result held in stale.
        ManaContributionPublicationResult initial = provider[0].completeInitial(a, generation, FIVE);
        ManaApi.getProfileReadiness(a);
        ManaContributionPublicationResult update = provider[0].update(a, generation, initial.getRevision().getAsLong(), SIX);
        ManaContributionPublicationResult accepted = provider[0].suspend(a, generation, update.getRevision().getAsLong());
        ManaContributionPublicationResult stale = provider[0].update(a, other, update.getRevision().getAsLong(), SIX);

        StatusworksPublication publication = new StatusworksPublication();
        publication.bind(generation);
        // The initial result and then the update advance the revision and are accepted; the busy
        // and stale results are refused even when UPDATE_RECORDED is expected.
        assertTrue(publication.acknowledge(initial, INITIAL_RECORDED, FIVE));
        assertTrue(publication.acknowledge(update, UPDATE_RECORDED, SIX));
        for (ManaContributionPublicationResult untouched : asList(busy.get(0), stale)) {
            assertFalse(publication.acknowledge(untouched, UPDATE_RECORDED, FIVE));
        }
        // An ALREADY_ACCEPTED result refused against an expected SUSPENDED becomes the outcome
        // without making the publication uncertain, and the revision and candidate stay at the
        // update's.
        assertFalse(publication.acknowledge(accepted, SUSPENDED, null));
        assertEquals("ALREADY_ACCEPTED", publication.outcome);
        assertFalse(publication.uncertain);
        long revision = update.getRevision().getAsLong();
        assertEquals(revision, publication.revision);
        assertSame(SIX, publication.candidate);

        // verifies needs the read to return the same candidate; an unverified read or a different
        // contribution fails.
        assertTrue(publication.verifies(generation, revision, SIX,
                () -> new StatusworksProjection.Read(SIX, null, Collections.emptyList())));
        assertFalse(publication.verifies(generation, revision, SIX,
                () -> StatusworksProjection.Read.unverified("UPDATING x")));
        assertFalse(publication.verifies(generation, revision, SIX,
                () -> new StatusworksProjection.Read(FIVE, null, Collections.emptyList())));
        // Each row mismatches the generation, the revision or the candidate, and the supplier
        // throws, so these pass only if the read is never made.
        for (Object[] mismatch : new Object[][] {{other, revision, SIX}, {generation, revision - 1, SIX},
                {generation, revision, FIVE}}) {
            assertFalse(publication.verifies((ManaProfileGeneration) mismatch[0], (Long) mismatch[1],
                    (ManaContribution) mismatch[2], () -> { throw new AssertionError("read on a mismatch"); }));
        }

        // The same ALREADY_ACCEPTED result against an expected UPDATE_RECORDED is an unconfirmed
        // receipt. It makes the publication uncertain and blocks verification even with a matching
        // read.
        assertFalse(publication.acknowledge(accepted, UPDATE_RECORDED, SIX));
        assertEquals("unconfirmed UPDATE_RECORDED receipt: ALREADY_ACCEPTED", publication.outcome);
        assertTrue(publication.uncertain);
        assertFalse(publication.verifies(generation, revision, SIX,
                () -> new StatusworksProjection.Read(SIX, null, Collections.emptyList())));
        // Rebinding the same generation keeps the uncertainty; a different generation clears it
        // and resets the revision to 0 and the candidate to null.
        publication.bind(generation);
        assertTrue(publication.uncertain);
        publication.bind(other);
        assertFalse(publication.uncertain);
        assertEquals(0, publication.revision);
        assertNull(publication.candidate);

        publication.bind(generation);
        // After the reset the initial receipt is accepted again, but repeating it without a higher
        // revision is invalid and makes the publication uncertain.
        assertTrue(publication.acknowledge(initial, INITIAL_RECORDED, FIVE));
        assertFalse(publication.acknowledge(initial, INITIAL_RECORDED, SIX));
        assertEquals("invalid INITIAL_RECORDED receipt", publication.outcome);
        assertTrue(publication.uncertain);
    }
}
