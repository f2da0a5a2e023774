/*
 * Checks the pure decision and parsing helpers with plain JUnit, without a database or a server.
 * It covers how SyncMerge picks an action for a pulled exercise or session, when a row counts as
 * deleted, and which refs are missing. It also covers how SyncProtocol reads upload replies and
 * how UTC times are converted.
 */
package com.obnonix.recorder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;

import org.junit.Test;

public class SyncRulesTest {

    @Test
    public void decidesHowServerExerciseMerges() {
        // Among the rows with the first argument false, all false means insert. With the second
        // true, the third chooses between the plain actions and the adopt ones, and the fourth
        // chooses overwrite over keep.
        assertEquals(SyncMerge.Action.DELETE_LOCAL, SyncMerge.decide(true, true, true, false));
        assertEquals(SyncMerge.Action.NOTHING, SyncMerge.decide(true, false, false, false));
        assertEquals(SyncMerge.Action.INSERT_FROM_SERVER, SyncMerge.decide(false, false, false, false));
        assertEquals(SyncMerge.Action.OVERWRITE_FROM_SERVER, SyncMerge.decide(false, true, true, true));
        assertEquals(SyncMerge.Action.KEEP_LOCAL, SyncMerge.decide(false, true, true, false));
        assertEquals(SyncMerge.Action.ADOPT_AND_OVERWRITE, SyncMerge.decide(false, true, false, true));
        assertEquals(SyncMerge.Action.ADOPT_AND_KEEP, SyncMerge.decide(false, true, false, false));
    }

    @Test
    public void settlesTombstonesSessionsAndMissingRefs() {
        // isDeleted is true for NO_ROW and when the second value is later than the first; equal
        // values, 1000 and 1000, count as not deleted.
        assertTrue(SyncMerge.isDeleted(SyncMerge.NO_ROW, 5));
        assertFalse(SyncMerge.isDeleted(1000, 1000));
        assertTrue(SyncMerge.isDeleted(1000, 1001));
        // A session with no local row is inserted. With a local row, equal times skip it and a
        // later time, 5001 against 5000, updates it.
        assertEquals(SyncMerge.SessionAction.INSERT, SyncMerge.decideSession(false, 0, 1));
        assertEquals(SyncMerge.SessionAction.SKIP, SyncMerge.decideSession(true, 5000, 5000));
        assertEquals(SyncMerge.SessionAction.UPDATE, SyncMerge.decideSession(true, 5000, 5001));
        // missingRefs drops null, empty and already-known refs but keeps order and duplicates, so
        // b appears twice. A null list gives an empty result.
        assertEquals(Arrays.asList("b", "b"), SyncMerge.missingRefs(
                Arrays.asList("a", "", null, "b", "b"), new HashSet<>(Arrays.asList("a"))));
        assertTrue(SyncMerge.missingRefs(null, Collections.<String>emptySet()).isEmpty());
    }

    @Test
    public void readsConfirmedInvalidAndServerRefsFromReplies() throws Exception {
        // Entries without a usable ref are skipped: the empty client_ref, the bare number 7 and
        // the empty invalid object.
        String reply = "{\"created\": [{\"client_ref\": \"a\"}, {\"client_ref\": \"\"}, 7],"
                + " \"updated\": [{\"client_ref\": \"b\", \"server_client_ref\": \"s9\"},"
                + " {\"client_ref\": \"c\", \"server_client_ref\": \"c\"}],"
                + " \"duplicates\": [{\"client_ref\": \"d\"}],"
                + " \"invalid\": [{\"client_ref\": \"e\"}, {}]}";
        assertEquals(Arrays.asList("a", "b", "c"),
                SyncProtocol.toList(SyncProtocol.parseExercisesResponse(reply)));
        // Session replies also treat duplicates as confirmed, so d appears here but not in the
        // exercise list.
        assertEquals(Arrays.asList("a", "b", "c", "d"),
                SyncProtocol.toList(SyncProtocol.parseSessionsResponse(reply)));
        assertEquals(Collections.singleton("e"), SyncProtocol.parseInvalidRefs(reply));
        // Only b's server ref differs from its own, so only b is mapped; c, which the server holds
        // under the same ref, is left out.
        assertEquals(Collections.singletonMap("b", "s9"),
                SyncProtocol.parseSessionServerRefs(reply));
        // A reply with no invalid key gives an empty set rather than throwing.
        assertTrue(SyncProtocol.parseInvalidRefs("{}").isEmpty());
    }

    @Test
    public void convertsUtcTimes() {
        // 1500 ms formats as one whole second, so the milliseconds are dropped rather than
        // rounded.
        assertEquals("1970-01-01T00:00:01Z", SyncProtocol.formatUtc(1500));
        assertEquals(1000, SyncProtocol.parseIsoToMillis("1970-01-01T00:00:01Z"));
        // An offset is folded into UTC, surrounding spaces are trimmed, a time without a zone
        // reads as UTC, and text that does not parse, or null, gives 0.
        assertEquals(1000, SyncProtocol.parseIsoToMillis("1970-01-01T01:00:01+01:00"));
        assertEquals(1000, SyncProtocol.parseIsoToMillis(" 1970-01-01T00:00:01 "));
        assertEquals(0, SyncProtocol.parseIsoToMillis("yesterday"));
        assertEquals(0, SyncProtocol.parseIsoToMillis(null));
    }
}
