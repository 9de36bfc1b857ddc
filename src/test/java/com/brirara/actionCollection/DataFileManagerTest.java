package com.brirara.actionCollection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;
import android.database.Cursor;

import com.brirara.SdkTestCase;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

/** The clock is real (System.currentTimeMillis): time passes by setting preTime back. */
public class DataFileManagerTest extends SdkTestCase {

    private static void back(long ms) throws Exception {
        setStatic(DataFileManager.class, "preTime", System.currentTimeMillis() - ms);
    }

    private List<String> rows() {
        List<String> l = new ArrayList<String>();
        DBHelper h = new DBHelper(game);
        Cursor c = h.query();
        while (c.moveToNext()) {
            l.add(c.getString(1));
        }
        c.close();
        h.close();
        return l;
    }

    private SharedPreferences prefs() {
        return game.getSharedPreferences("DataFileManager", 0);
    }

    /** While playing: plays on for the given seconds, stays away over 30 s, comes back; the row. */
    private String session(int seconds) throws Exception {
        back(seconds * 1000L + 500);
        DataFileManager.pause(game);
        back(31000);
        DataFileManager.resume(game);
        List<String> r = rows();
        return r.get(r.size() - 1);
    }

    @Test
    public void aLongPauseClosesTheSessionAndItsRowIsUploadedThenDeleted() throws Exception {
        DataFileManager.resume(game);
        String row = session(95);
        String device = DataFileManager.getDeviceID(game);
        assertTrue(row, row.matches("\\d{4}-\\d\\d-\\d\\d," + GAME_ID + "," + device + ",\\d\\d:\\d\\d:\\d\\d,95"));

        DataFileManager.uploadData();
        waitFor(() -> server.recorderRows().contains(row) && rows().isEmpty());
    }

    @Test
    public void shortPausesCountAndOnlyAPauseOver30sSavesARow() throws Exception {
        DataFileManager.resume(game);
        back(20000);
        DataFileManager.pause(game);
        back(12000);
        DataFileManager.resume(game);
        back(10000);
        DataFileManager.pause(game);
        assertEquals(42, prefs().getLong("lastTime", -1) / 1000);
        assertTrue(rows().isEmpty());

        back(31000);
        DataFileManager.resume(game);
        assertEquals(1, rows().size());
        assertTrue(rows().get(0).endsWith(",42"));
        assertEquals(0, prefs().getLong("lastTime", -1));

        // A second pause in a row is a wrong state: the open session is dropped unsaved.
        back(5000);
        DataFileManager.pause(game);
        DataFileManager.pause(game);
        assertEquals(0, prefs().getLong("lastTime", -1));
        assertEquals(1, rows().size());

        // So is a second resume in a row: a new session starts then and is saved as usual.
        DataFileManager.resume(game);
        DataFileManager.resume(game);
        DataFileManager.pause(game);
        back(31000);
        DataFileManager.resume(game);
        assertEquals(2, rows().size());
    }

    @Test
    public void rowsStayUntilA200AndOnlyTheUploadedOnesAreDeleted() throws Exception {
        DataFileManager.resume(game);
        String first = session(41);
        server.failRecorder(true);
        try {
            DataFileManager.uploadData();
            waitFor(() -> ShadowLog.getLogsForTag("request").stream()
                    .anyMatch(l -> l.msg.contains("ServiceUnavailableError")));
        } finally {
            server.failRecorder(false);
        }
        assertEquals(1, rows().size());

        DataFileManager.uploadData();
        String second = session(7);
        waitFor(() -> server.recorderRows().contains(first) && rows().size() == 1);
        assertEquals(second, rows().get(0));
    }

    @Test
    public void twoUploadsInFlightOfTheSameRowsDeleteOnlyThose() throws Exception {
        DataFileManager.resume(game);
        session(41);
        int replies = ShadowLog.getLogsForTag("request").size();
        DataFileManager.uploadData();
        DataFileManager.Open();
        String second = session(7);
        waitFor(() -> ShadowLog.getLogsForTag("request").size() == replies + 2);
        assertEquals(Arrays.asList(second), rows());
    }

    @Test
    public void aSessionLeftByARunThatEndedIsSavedAtTheNextStartAndUploadedAtTheOneAfter() throws Exception {
        DataFileManager.resume(game);
        back(50500);
        DataFileManager.pause(game);

        closeDatabases();
        startSdk();
        DataFileManager.resume(game);
        String row = rows().get(0);
        assertTrue(row, row.endsWith(",50"));

        closeDatabases();
        startSdk();
        waitFor(() -> server.recorderRows().contains(row) && rows().isEmpty());
    }

    @Test
    public void dates() {
        assertEquals(LocalDate.now().minusDays(1).toString(), DataFileManager.getNextDay("-1"));
        assertEquals(LocalDate.now().plusDays(1).toString(), DataFileManager.getNextDay("1"));
        assertEquals("", DataFileManager.getNextDay("x"));
        assertEquals(LocalDateTime.now().plusHours(4).toLocalDate().toString(),
                DataFileManager.getFormatTimeOndayLastString());
        String now = DataFileManager.getFormatTimeString();
        assertTrue(now, now.matches(DataFileManager.getFormatTimeOndayString() + ",\\d\\d:\\d\\d:\\d\\d"));
    }
}
