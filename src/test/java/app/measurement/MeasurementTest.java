/*
 * Exercises the measurement code under Robolectric: numeric and string audience filters, an event
 * batch bounded by flag values, preference-backed health state and a cached string preference, app
 * config built from a remote bundle, task runnables with their service, and flag suppliers. The
 * helpers num and str build a filter object, fill its fields and call the static evaluators, so
 * each assertion reads as input, operation code and expected result. A null result is asserted
 * wherever an operand, bound or operation code cannot be used. Flag values are static and are set
 * inside the tests that read them.
 */
package app.measurement;

import static org.junit.Assert.*;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.google.android.gms.internal.measurement.*;

import java.math.BigDecimal;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class MeasurementTest {
    /**
     * v is parsed as a BigDecimal; value holds the operand for single comparisons, and low and
     * high hold the bounds used by op 5 below.
     */
    private static Boolean num(String v, int op, String value, String low, String high, double tolerance) {
        p1_2 c = new p1_2();
        c.type = op;
        c.value = value;
        c.low = low;
        c.high = high;
        return AudienceFilter.evaluateNumeric(new BigDecimal(v), c, tolerance);
    }

    /**
     * A fresh Logger is passed, so a rejected pattern's message lands in ShadowLog under the
     * Measurement tag checked below.
     */
    private static Boolean str(String in, int op, String expr, boolean caseSensitive, String... list) {
        t1_2 c = new t1_2();
        c.type = op;
        c.expression = expr;
        c.caseSensitive = caseSensitive;
        c.list.addAll(Arrays.asList(list));
        return AudienceFilter.evaluateString(in, c, new Logger());
    }

    @Test
    public void numericFilter() {
        // Op 2 behaves as less-than: 9 < 10 holds, 10 < 10 does not.
        assertEquals(true, num("9", 2, "10", null, null, 0));
        assertEquals(false, num("10", 2, "10", null, null, 0));
        // Op 3 behaves as greater-than, and the operand is read in exponent form: 1.1e1 is 11, so
        // 12 passes and 11 fails even with a leading plus sign.
        assertEquals(true, num("12", 3, "1.1e1", null, null, 0));
        assertEquals(false, num("11", 3, "+1.1e1", null, null, 0));
        // Op 4 compares by value, so 10.00 equals 10, while 10.5 does not with zero tolerance.
        assertEquals(true, num("10.00", 4, "10", null, null, 0));
        assertEquals(false, num("10.5", 4, "10", null, null, 0));
        // With tolerance 0.5, 10.9 still counts as equal to 10 but 11 does not.
        assertEquals(true, num("10.9", 4, "10", null, null, 0.5));
        assertEquals(false, num("11", 4, "10", null, null, 0.5));
        // Op 5 is an inclusive range: 3 lies in 1..3, 3.1 falls outside.
        assertEquals(true, num("3", 5, null, "1", "3", 0));
        assertEquals(false, num("3.1", 5, null, "1", "3", 0));
        // A missing or unparsable bound or operand, and op 1, give null rather than false.
        assertNull(num("2", 5, null, "1", null, 0));
        assertNull(num("2", 5, null, "1", "x", 0));
        assertNull(num("2", 2, "ten", null, null, 0));
        assertNull(num("2", 1, "3", null, null, 0));
    }

    @Test
    public void stringFilter() {
        // Op 2 matches the whole input against the regex: abb matches ab+, xabb does not; with
        // caseSensitive false the input's case is ignored.
        assertEquals(true, str("abb", 2, "ab+", true));
        assertEquals(false, str("xabb", 2, "ab+", true));
        assertEquals(true, str("ABB", 2, "ab+", false));
        assertEquals(false, str("ABB", 2, "ab+", true));
        // An invalid pattern gives null and logs a message quoting the expression.
        assertNull(str("a", 2, "(", true));
        assertTrue(ShadowLog.getLogsForTag("Measurement").get(0).msg.contains("expression: ("));
        // Ops 3, 4 and 5 succeed here as prefix, suffix and substring tests, folding case only
        // when caseSensitive is false; op 6 fails for abc against ab.
        assertEquals(true, str("abc", 3, "AB", false));
        assertEquals(false, str("abc", 3, "AB", true));
        assertEquals(true, str("abc", 4, "bc", true));
        assertEquals(true, str("abc", 5, "B", false));
        assertEquals(false, str("abc", 6, "ab", true));
        // Op 7 looks the input up in the list, ignoring case only when caseSensitive is false; an
        // empty list gives null.
        assertEquals(true, str("ONE", 7, null, false, "one", "two"));
        assertEquals(false, str("ONE", 7, null, true, "one", "two"));
        assertNull(str("one", 7, null, true));
        // A null input gives null.
        assertNull(str(null, 6, "a", true));
        // With true, negate passes null through and flips a Boolean.
        assertNull(AudienceFilter.negate(null, true));
        assertEquals(false, AudienceFilter.negate(true, true));
        assertEquals(true, AudienceFilter.negate(false, true));
    }

    /**
     * Only the time and size are filled in; the batch outcomes below rest on these two fields.
     */
    private static i2_2 event(long time, int size) {
        i2_2 e = new i2_2();
        e.time = time;
        e.size = size;
        return e;
    }

    @Test
    public void batchKeepsOneHourUnderFlagLimits() {
        // The outcomes follow the 100 and 3 set here: the kept events are 1, 4 and 5, whose sizes
        // sum to 40 + 50 + 9 = 99, while event 3 would bring the sum to 40 + 60 = 100 and is
        // refused.
        n7.y.value = 100L;
        n7.A.value = 3L;
        long hour = 3600_000L;
        EglState batch = new EglState(new UploadManager());
        assertTrue(batch.addMonitorEvent(1, event(5 * hour, 40)));
        // Event 2 lies a full hour after event 1 and is refused.
        assertFalse(batch.addMonitorEvent(2, event(6 * hour, 10)));
        assertFalse(batch.addMonitorEvent(3, event(5 * hour + 1, 60)));
        assertTrue(batch.addMonitorEvent(4, event(5 * hour + 2, 50)));
        // Event 5 is kept, as context shows, yet the call returns false, so a true return is not
        // the same as acceptance.
        assertFalse(batch.addMonitorEvent(5, event(5 * hour + 3, 9)));
        assertEquals(Arrays.asList(1L, 4L, 5L), batch.context);
        // eventTimestamp ends at 99, the summed size of the kept events.
        assertEquals(99L, batch.eventTimestamp);
    }

    @Test
    public void healthMonitorAndCachedPreference() {
        Context context = RuntimeEnvironment.getApplication();
        PreferenceStore store = new PreferenceStore(new MeasurementService(), context);
        SharedPreferences prefs = store.getPreferences();
        // persistState must remove the counters stored here and write a start time no earlier than
        // the clock read just before it.
        prefs.edit().putLong("health_monitor:count", 4).putLong("health_monitor:value", 9).apply();
        long before = System.currentTimeMillis();
        new EglState(store, 1000).persistState();
        assertFalse(prefs.contains("health_monitor:count") || prefs.contains("health_monitor:value"));
        assertTrue(prefs.getLong("health_monitor:start", 0) >= before);

        // The value is read once and cached: a string written straight to prefs after the first
        // read stays unseen, while a new StringPreference reads x; setValue updates both the cache
        // and the stored string.
        StringPreference name = new StringPreference(store, "name");
        assertNull(name.getValue());
        prefs.edit().putString("name", "x").apply();
        assertNull(name.getValue());
        assertEquals("x", new StringPreference(store, "name").getValue());
        name.setValue("y");
        assertEquals("y", name.getValue());
        assertEquals("y", prefs.getString("name", null));
    }

    @Test
    public void appConfigFromRemoteConfigOrDefaults() {
        Context context = RuntimeEnvironment.getApplication();
        p0_2 remote = new p0_2();
        remote.q = "app";
        remote.r = new Bundle();
        // With a remote bundle present, appName comes from remote, measurementEnabled is false,
        // and dataCollectionEnabled is true until dataCollectionDefaultEnabled is stored as false;
        // with the bundle set to null the flag is null.
        AppConfig config = new AppConfig(context, remote, 7L);
        assertEquals("app", config.appName);
        assertFalse(config.measurementEnabled);
        assertEquals(true, config.dataCollectionEnabled);
        remote.r.putBoolean("dataCollectionDefaultEnabled", false);
        assertEquals(false, new AppConfig(context, remote, 7L).dataCollectionEnabled);
        remote.r = null;
        assertNull(new AppConfig(context, remote, 7L).dataCollectionEnabled);
        // Without remote config, measurementEnabled is true and appName is null.
        config = new AppConfig(context, null, null);
        assertTrue(config.measurementEnabled);
        assertNull(config.appName);
    }

    @Test
    public void tasksRunAndStopThroughTheirService() {
        long[] ran = {0};
        // run hands the runnable's time to onTime, here 5.
        new TaskRunnable(new TimedTask() {
            @Override
            public void onTime(long time) {
                ran[0] = time;
            }
        }, 5, 0).run();
        assertEquals(5, ran[0]);

        MeasurementService service = new MeasurementService();
        DeferredTask task = new DeferredTask();
        task.host = service;
        // A pending runnable run through DeferredTask records its time on the service's tracker
        // and clears pending.
        task.pending = new TaskRunnable(task, 9, 1);
        task.pending.run();
        assertEquals(9, service.getTracker().lastTime);
        assertNull(task.pending);

        int[] stops = {0};
        // onStop reaches the service's scheduler exactly once; with no scheduler it throws
        // IllegalStateException.
        service.scheduler = new Scheduler(service) {
            @Override
            public void onStop() {
                stops[0]++;
            }
        };
        task.onStop();
        assertEquals(1, stops[0]);
        service.scheduler = null;
        assertThrows(IllegalStateException.class, task::onStop);
    }

    @Test
    public void flagSuppliersReadTheRegistry() {
        k9.a.value = true;
        ia.a.value = false;
        assertEquals(Boolean.TRUE, BooleanFlagT0.INSTANCE.get());
        assertEquals(Boolean.FALSE, BooleanFlagT1.INSTANCE.get());
        // Each supplier is paired by index with the flag value it must return.
        FlagSupplier[] longs = {LongFlagQ.INSTANCE, LongFlagS.INSTANCE, LongFlagR.INSTANCE, LongFlagS0.INSTANCE};
        FlagValue[] longValues = {n7.b, n7.g, n7.p, n7.u};
        FlagSupplier[] ints = {IntFlagR1.INSTANCE, IntFlagR2.INSTANCE, IntFlagS2.INSTANCE};
        FlagValue[] intValues = {n7.A, n7.y, n7.C};
        for (int i = 0; i < 4; i++) longValues[i].value = 10L + i;
        // Each int value carries bit 32: (1L << 32) + 20 is 4294967316, which must read back as
        // 20.
        for (int i = 0; i < 3; i++) intValues[i].value = (1L << 32) + 20 + i;
        for (int i = 0; i < 4; i++) assertEquals(Long.valueOf(10L + i), longs[i].get());
        // The long is narrowed to its low 32 bits.
        for (int i = 0; i < 3; i++) assertEquals(Integer.valueOf(20 + i), ints[i].get());
    }
}
