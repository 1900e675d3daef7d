package cn.jiguang.identity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import java.io.File;
import java.lang.reflect.Method;
import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

/**
 * Checks the identity file written beside the preferences: its snapshot, generations, owner-only
 * writes and retried publish.
 */
@RunWith(RobolectricTestRunner.class)
public class IdentityFileProbeTest {
    private Application app;

    @Before
    public void setUp() throws Exception {
        // Resets the static caches and the process name, so the file and its cache start empty.
        app = IdentityStoreTest.coldStart();
    }

    @Test
    public void commitRegisterAndClearWriteTheFile() {
        assertFalse(IdentityFileProbe.loadSnapshot(app).ok);
        // uid 0 is refused and nothing is written, so the snapshot stays not ok.
        assertFalse(IdentityFileProbe.commitRegister(app, 0, "p", "r", "d", 0, 1, "e0", 1));

        assertTrue(IdentityFileProbe.commitRegister(app, 9, "p", "r", "d", 5, 1, "e1", 11));
        IdentityFileProbe.LoadSnapshot snap = IdentityFileProbe.loadSnapshot(app);
        assertTrue(snap.ok);
        IdentityFileProbe.Identity first = snap.identity;
        assertEquals(IdentityFileProbe.Identity.STATE_READY, first.state);
        assertEquals(9, first.uid);
        assertEquals("p", first.password);
        assertEquals("r", first.regId);
        assertEquals("d", first.deviceId);
        assertEquals("e1", first.eid);
        assertEquals(1, first.expVer);

        assertTrue(IdentityFileProbe.commitClear(app, false, 2, "e2", 12));
        IdentityFileProbe.Identity cleared = IdentityFileProbe.loadSnapshot(app).identity;
        assertEquals(IdentityFileProbe.Identity.STATE_CLEARED, cleared.state);
        // Each register or clear adds one to the generation. Register, clear, register, clear
        // gives first + 3.
        assertEquals(first.generation + 1, cleared.generation);
        assertEquals(0, cleared.uid);
        assertEquals("", cleared.regId);
        assertEquals("d", cleared.deviceId);

        // A register without a device id keeps the stored one; clearing it drops it.
        assertTrue(IdentityFileProbe.commitRegister(app, 9, "p", "r", "", 5, 3, "e3", 13));
        assertEquals("d", IdentityFileProbe.loadSnapshot(app).identity.deviceId);
        assertTrue(IdentityFileProbe.commitClear(app, true, 4, "e4", 14));
        assertEquals("", IdentityFileProbe.loadSnapshot(app).identity.deviceId);
        assertEquals(first.generation + 3, IdentityFileProbe.loadSnapshot(app).identity.generation);

        // Only the owner process may write. Under ":remote" the commit returns false.
        ShadowApplication.setProcessName(app.getPackageName() + ":remote");
        assertFalse(IdentityFileProbe.commitClear(app, true, 5, "e5", 15));
        ShadowApplication.setProcessName(app.getPackageName());
    }

    @Test
    public void coldCompareReportsFileAndPreferencesDifferenceOnce() {
        assertTrue(IdentityFileProbe.commitRegister(app, 9, "p", "r", "d", 5, 1, "e1", 11));
        // The owner's first read compares the file with the (empty) preferences.
        assertEquals(0, IdentityStore.getUid(app));
        assertTrue(diagLines(), diagLines().contains(
                "module:identity_file_v1,node:cold,kind:before,size:"));
        assertTrue(diagLines().contains("detail:st,uid,pwd,rid,did,"));
        assertTrue(IdentityStore.commitClear(app, false));
        // One DiagReporter line only, because the cold compare runs once per process and the later
        // clear adds none.
        assertEquals(1, ShadowLog.getLogsForTag("DiagReporter").size());
    }

    private File commitWithFileBlocked() throws Exception {
        // The identity file's directory is blocked by a plain file, so the first publish fails.
        File block = ProbeRecordFile.resolveFile(app, "jcore_sp_diag_v1");
        assertTrue(block.createNewFile());
        assertTrue(IdentityStore.commitRegister(app, 42, "pwd", "rid", "dev"));
        // Publishing runs on the "jg_task" looper. Idling it runs the first attempt.
        shadowOf(taskLooper()).idle();
        return block;
    }

    private static Looper taskLooper() {
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            if (looper.getThread().getName().equals("jg_task")) {
                return looper;
            }
        }
        // Null when no jg_task thread exists; shadowOf would then fail.
        return null;
    }

    private static String diagLines() {
        StringBuilder sb = new StringBuilder();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("DiagReporter")) {
            sb.append(item.msg).append('\n');
        }
        return sb.toString();
    }

    @Test
    public void storeCommitWritesFileAndFailedPublishRetriesAfter5s() throws Exception {
        File block = commitWithFileBlocked();
        Looper task = taskLooper();
        assertNull(IdentityFileProbe.loadSnapshot(app).identity);
        // The failed first attempt is reported with the preferences' result.
        assertTrue(diagLines(), diagLines().contains(
                "module:identity_file_v1,node:publish,kind:mid"));
        assertTrue(diagLines().contains("tag:commitRegister"));

        assertTrue(block.delete());
        // At 4999 ms the retry is not yet due. One more millisecond reaches the 5 s delay.
        shadowOf(task).idleFor(Duration.ofMillis(4999));
        assertFalse(diagLines().contains("kind:ok"));
        shadowOf(task).idleFor(Duration.ofMillis(1));
        IdentityFileProbe.Identity identity = IdentityFileProbe.loadSnapshot(app).identity;
        assertEquals(42, identity.uid);
        assertEquals("rid", identity.regId);
        // expVer equals the preferences' "ver" at the time of the commit.
        assertEquals(IdentityStore.getPreferences(app).getLong("ver", 0), identity.expVer);
        // The final result reaches the recorder's report.
        assertTrue(diagLines(), diagLines().contains("module:identity_file_v1,node:publish,kind:ok"));
        assertTrue(diagLines().contains("extra:sp1|final"));
    }

    @Test
    public void retryFindingItsWriteOnDiskCachesTheReadyIdentity() throws Exception {
        File block = commitWithFileBlocked();
        // After the failed publish, the cache holds the identity in the logged-in state, not
        // ready.
        IdentityFileProbe.Identity demoted = IdentityFileProbe.getCache().get();
        assertEquals(IdentityFileProbe.Identity.STATE_LOGGED_IN, demoted.state);

        // The failed write did reach the disk after all.
        assertTrue(block.delete());
        // encodeIdentity is private, so it is reached by reflection.
        Method encode = IdentityFileProbe.class.getDeclaredMethod("encodeIdentity",
                IdentityFileProbe.Identity.class);
        encode.setAccessible(true);
        IdentityFileProbe.Identity ready = new IdentityFileProbe.Identity(
                IdentityFileProbe.Identity.STATE_READY, demoted.uid, demoted.password, demoted.regId,
                demoted.runtime, demoted.deviceId, demoted.generation, demoted.eid,
                demoted.timestamp, demoted.expVer);
        // Writes the ready record directly, as if the failed write had landed.
        assertTrue(IdentityFileProbe.getStore(app).writeVerified((byte[]) encode.invoke(null, ready)));
        shadowOf(taskLooper()).idleFor(Duration.ofSeconds(5));
        assertTrue(diagLines().contains("kind:ok"));
        assertEquals(IdentityFileProbe.Identity.STATE_READY, IdentityFileProbe.getCache().get().state);
    }
}
