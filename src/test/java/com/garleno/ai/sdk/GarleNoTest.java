/*
 * Robolectric tests of how GarleNo follows the activity lifecycle. setUp initialises it with the
 * application, and the tests drive Game and Other activities through ActivityController. Each test
 * then reads the "ForegroundMonitor" log to see the state the monitor verified. Each test ends by
 * asserting whether GarleNo.getInstance() is still set or has become null after cleanup.
 */
package com.garleno.ai.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class GarleNoTest {
    /**
     * Two Activity classes let a test tell a later, different activity apart from Game.
     */
    public static class Game extends Activity {}
    public static class Other extends Activity {}

    @Before
    public void setUp() {
        GarleNo.init(RuntimeEnvironment.getApplication());
    }

    @After
    public void tearDown() {
        // The instance may already be null when the test's own activity teardown cleaned up the
        // SDK.
        if (GarleNo.getInstance() != null) GarleNo.getInstance().cleanup();
    }

    private static List<String> monitorLog() {
        // Idling 600 ms lets delayed main-thread checks run before the log is read. Clearing the
        // log afterwards makes each call return only lines logged since the previous one.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        List<String> lines = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("ForegroundMonitor")) lines.add(item.msg);
        ShadowLog.clear();
        return lines;
    }

    @Test
    public void destroyingLastActivityCleansUp() {
        ActivityController<Game> game = Robolectric.buildActivity(Game.class).setup();
        monitorLog();
        game.pause().stop().destroy();
        List<String> lines = monitorLog();
        // After the only activity is destroyed, the final verified state is 3 and the instance is
        // gone.
        assertEquals("On state verified 3", lines.get(lines.size() - 1));
        assertNull(GarleNo.getInstance());

        // Once cleaned up, a new activity produces no monitor lines and does not bring the
        // instance back.
        Robolectric.buildActivity(Other.class).setup().pause();
        assertEquals(0, monitorLog().size());
        assertNull(GarleNo.getInstance());
    }

    @Test
    public void pausedActivityKeepsSdk() {
        ActivityController<Game> game = Robolectric.buildActivity(Game.class).setup();
        // The second logged line carries the verified state: 1 while resumed and 2 once paused.
        assertEquals("On state verified 1", monitorLog().get(1));
        game.pause();
        assertEquals("On state verified 2", monitorLog().get(1));
        assertNotNull(GarleNo.getInstance());
    }

    @Test
    public void rotationKeepsSdk() {
        ActivityController<Game> game = Robolectric.buildActivity(Game.class).setup();
        monitorLog();
        // recreate destroys the Game and builds a new one. The third line is the destroy event,
        // yet the final state returns to 1 and the SDK stays.
        game.recreate();
        List<String> lines = monitorLog();
        assertEquals("onActivityDestroyed", lines.get(2));
        assertEquals("On state verified 1", lines.get(lines.size() - 1));
        assertNotNull(GarleNo.getInstance());
    }

    @Test
    public void closingTopOfTwoSameClassActivitiesKeepsSdk() {
        // Two Game instances exist. Closing the top one after the lower one resumes must not count
        // as leaving the app.
        ActivityController<Game> lower = Robolectric.buildActivity(Game.class).setup().pause();
        ActivityController<Game> top = Robolectric.buildActivity(Game.class).setup();
        monitorLog();
        top.pause();
        lower.resume();
        top.stop().destroy();
        monitorLog();
        assertNotNull(GarleNo.getInstance());
    }
}
