/*
 * Robolectric tests that drive MainActivity with the same broadcasts the scan service uses, then
 * read back what it shows, sends and writes. scan() delivers a read and drains the main looper.
 * rows() and cell() read the list adapter, whose items are maps keyed "no", "data" and "date".
 * triggers() collects the "scan" extra of every trigger broadcast the app has sent. log() locates
 * the log file in the app's external DCIM directory. Each test gets a fresh activity from start().
 */
package jp.co.miralia.android.mgbarcodesample_unitech_ea630;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Before
    public void start() {
        // setup() takes the activity through create, start and resume, so it is in the resumed
        // state a scan arrives in; pausedActivityMissesScans steps it back with the controller.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
    }

    /** A read as the scan service sends it. */
    private void scan(String text) {
        activity.getApplicationContext().sendBroadcast(new Intent("unitech.scanservice.data").putExtra("text", text));
        // Running the queued main-looper work delivers the broadcast before the caller asserts;
        // without it the list would still look unchanged.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private ListAdapter rows() {
        // The adapter is null until the first row is added, so callers check getCount() only after
        // at least one scan.
        return ((ListView) activity.findViewById(R.id.listView)).getAdapter();
    }

    private Object cell(int position, String key) {
        return ((Map<?, ?>) rows().getItem(position)).get(key);
    }

    /** The scan extra of each trigger broadcast sent so far. */
    private List<Boolean> triggers() {
        // The recorded broadcasts include the data intents scan() sends, so only the trigger
        // action is kept; an intent without the extra counts as false.
        return shadowOf(activity.getApplication()).getBroadcastIntents().stream()
                .filter(intent -> "unitech.scanservice.software_scankey".equals(intent.getAction()))
                .map(intent -> intent.getBooleanExtra("scan", false)).collect(Collectors.toList());
    }

    private File log() {
        return new File(activity.getExternalFilesDir(Environment.DIRECTORY_DCIM), "Barcodescan_Log.txt");
    }

    private void drag(int dx) {
        View title = activity.findViewById(R.id.title);
        // Both events share x-independent y=10, so only the horizontal distance dx differs between
        // down (x=100) and up (x=100+dx).
        title.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 100, 10, 0));
        title.dispatchTouchEvent(MotionEvent.obtain(0, 1, MotionEvent.ACTION_UP, 100 + dx, 10, 0));
    }

    @Test
    public void opensWithTitleAndEmptyList() {
        assertEquals(View.VISIBLE, activity.findViewById(R.id.title).getVisibility());
        assertNull(rows());
    }

    @Test
    public void triggerKeyPressStartsScanOthersPassOn() {
        // Key code 288 is the trigger: only its press is consumed and sends scan=true, its release
        // and other keys go back unconsumed, hence exactly one entry in triggers().
        assertTrue(activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, 288)));
        assertFalse(activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, 288)));
        assertFalse(activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A)));
        assertEquals(List.of(true), triggers());
    }

    @Test
    public void scansAddNumberedRowsAndStopTheScan() {
        scan("4901234567894");
        scan("ABC-123");
        assertEquals(2, rows().getCount());
        assertEquals("1", cell(0, "no"));
        assertEquals("4901234567894", cell(0, "data"));
        assertEquals("2", cell(1, "no"));
        assertEquals("ABC-123", cell(1, "data"));
        // The date cell follows yyyy/MM/dd HH:mm:ss, e.g. 2024/01/31 09:05:07 matches.
        assertTrue(cell(1, "date").toString().matches("\\d{4}/\\d\\d/\\d\\d \\d\\d:\\d\\d:\\d\\d"));
        // No key was pressed, so the only triggers are the scan=false sent after each read, one
        // per scan.
        assertEquals(List.of(false, false), triggers());
    }

    @Test
    public void emptyTextAddsNothingYetStopsTheScan() {
        scan("");
        assertNull(rows());
        assertFalse(log().exists());
        assertEquals(List.of(false), triggers());
    }

    @Test
    public void logKeepsEveryScan() throws Exception {
        scan("4901234567894");
        scan("ABC-123");
        // Each read is appended with a trailing newline, in arrival order.
        assertEquals("4901234567894\nABC-123\n", Files.readString(log().toPath()));
    }

    @Test
    public void rightDragOverFiftyResetsTheList() {
        scan("A");
        scan("B");
        drag(50);
        // A drag of exactly 50 and a leftward drag of 80 leave both rows, so only a rightward move
        // strictly above 50 resets.
        drag(-80);
        assertEquals(2, rows().getCount());
        drag(51);
        assertEquals(0, rows().getCount());
        assertEquals("データをリセットしました", ShadowToast.getTextOfLatestToast());
        scan("C");
        // After the reset, numbering restarts at 1 rather than continuing at 3.
        assertEquals("1", cell(0, "no"));
    }

    @Test
    public void pausedActivityMissesScans() {
        controller.pause();
        scan("A");
        // A read sent while paused adds no row and is not replayed on resume; B becomes the first
        // row.
        assertNull(rows());
        controller.resume();
        scan("B");
        assertEquals("B", cell(0, "data"));
    }
}
