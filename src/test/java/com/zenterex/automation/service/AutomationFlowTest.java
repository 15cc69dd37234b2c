/*
 * Runs the whole path from an incoming SMS to a dialled USSD code and a row in automation_logs.
 * receive() broadcasts through the receiver and builds AutomationForegroundService on the intent
 * it started; UssdDialogStandIn then answers the call through the accessibility service. Room's
 * disk work is sent to one counted executor, so settle() can wait until both it and the main
 * looper are drained. setUp resets licence and automation state and seeds a running trial and
 * saved settings (code 123, merchant 634000000, pins 1234 and 5678).
 */
package com.zenterex.automation.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.os.Handler;
import android.os.Looper;

import androidx.arch.core.executor.ArchTaskExecutor;
import androidx.arch.core.executor.TaskExecutor;

import app.license.AutomationState;

import com.zenterex.automation.accessibility.UssdAutomationAccessibilityService;
import com.zenterex.automation.data.AppDatabase;
import com.zenterex.automation.license.LicenseManagerTest;
import com.zenterex.automation.sms.ReceiverTest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.Arrays;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import phone.UssdDialogStandIn;

@RunWith(RobolectricTestRunner.class)
public class AutomationFlowTest {
    private Application app;
    private UssdAutomationAccessibilityService accessibility;
    /**
     * One thread runs Room's tasks in the order given, and ioQueued counts how many were handed
     * over.
     */
    private final ExecutorService io = Executors.newSingleThreadExecutor();
    private final AtomicInteger ioQueued = new AtomicInteger();

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        LicenseManagerTest.freshManager();
        AutomationState.clearPolicy();
        AutomationState.clearStatus();
        ReceiverTest.seedTrial(app, true);
        ReceiverTest.saveSettings(app, true);
        accessibility = Robolectric.setupService(UssdAutomationAccessibilityService.class);
        // Room's background work goes to one counted thread, so settle() knows when all is done.
        ArchTaskExecutor.getInstance().setDelegate(new TaskExecutor() {
            @Override
            public void executeOnDiskIO(Runnable runnable) {
                ioQueued.incrementAndGet();
                io.execute(runnable);
            }

            @Override
            public void postToMainThread(Runnable runnable) {
                new Handler(Looper.getMainLooper()).post(runnable);
            }

            @Override
            public boolean isMainThread() {
                // Answers from the real main looper, so Room's main-thread checks agree with
                // Robolectric's.
                return Looper.getMainLooper().isCurrentThread();
            }
        });
    }

    @After
    public void tearDown() {
        // Restores Room's default executor and stops the thread, so neither carries into the next
        // test.
        ArchTaskExecutor.getInstance().setDelegate(null);
        io.shutdown();
    }

    /** Runs the main looper and Room's queued work until neither has anything left (no sleeps). */
    private void settle() throws Exception {
        int queued;
        do {
            // The count is taken before this round, so work queued during the round forces another
            // round.
            queued = ioQueued.get();
            shadowOf(Looper.getMainLooper()).idle();
            // The empty task can only run after everything queued before it on the single thread,
            // so waiting on it drains that queue. After 5 s get throws and the test fails.
            io.submit(() -> { }).get(5, TimeUnit.SECONDS);
        } while (queued != ioQueued.get() || !shadowOf(Looper.getMainLooper()).isIdle());
    }

    private static String transfer(String reference) {
        // Swaps in a new reference, so each test has its own log row.
        return ReceiverTest.TRANSFER.replace("7654321", reference);
    }

    /** SMS broadcast from 898, then the service runs on the intent the receiver started. */
    private void receive(String body) throws Exception {
        ReceiverTest.deliver(app, ReceiverTest.smsIntent("898", body));
        Intent started = shadowOf(app).getNextStartedService();
        // The service runs on exactly the intent the receiver started, with flags 0 and start id
        // 1.
        Robolectric.buildService(AutomationForegroundService.class, started).create().startCommand(0, 1);
        settle();
    }

    private String[] logRow(String reference) {
        try (Cursor cursor = AppDatabase.getInstance(app).getOpenHelper().getReadableDatabase().query(
                "SELECT amount, status, detail FROM automation_logs WHERE reference = ?", new Object[]{reference})) {
            // Exactly one row per reference; a missing or repeated row fails here.
            assertEquals(1, cursor.getCount());
            cursor.moveToFirst();
            return new String[]{cursor.getString(0), cursor.getString(1), cursor.getString(2)};
        }
    }

    @Test
    public void transferSmsIsDialledAnsweredWithBothPinsAndLogged() throws Exception {
        UssdDialogStandIn phone = new UssdDialogStandIn(accessibility, true);
        receive(transfer("5550001"));

        Intent call = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        // Built as *code*merchant*amount#: "123", "634000000" and "12.50" give
        // "*123*634000000*12.50#".
        assertEquals("*123*634000000*12.50#", call.getData().getSchemeSpecificPart());
        phone.dial(call);
        // Lets the service handle what the dialog returned and write its log row.
        settle();

        // pin1 then pin2 are typed, each confirmed with "Dir", then the last screen with "OK".
        assertEquals(Arrays.asList("1234", "5678"), phone.typed);
        assertEquals(Arrays.asList("Dir", "Dir", "OK"), phone.clicked);
        String[] row = logRow("5550001");
        assertEquals("12.50", row[0]);
        assertEquals(AutomationForegroundService.STATUS_SUCCESS, row[1]);
        assertTrue(row[2], row[2].startsWith("attempts=1;sms_received_at="));
    }

    @Test
    public void sameReferenceAgainIsNotDialledTwice() throws Exception {
        UssdDialogStandIn phone = new UssdDialogStandIn(accessibility, true);
        receive(transfer("5550002"));
        phone.dial(shadowOf(app).getNextStartedActivity());
        settle();

        // The same reference arrives again after a successful run.
        receive(transfer("5550002"));

        assertNull(shadowOf(app).getNextStartedActivity());
        // Still exactly one row, so the repeat was neither dialled nor logged again.
        logRow("5550002");
    }

    @Test
    public void dialogThatNeverAnswersGivesThreeAttemptsAndAFailedRow() throws Exception {
        UssdDialogStandIn phone = new UssdDialogStandIn(accessibility, false);
        receive(transfer("5550003"));
        // Each round dials the call the service started and moves the virtual clock past
        // RESULT_TIMEOUT_MS so the timeout fires. settle() then lets the service record the
        // attempt and start the next one.
        for (int attempt = 0; attempt < AutomationForegroundService.MAX_ATTEMPTS; attempt++) {
            phone.dial(shadowOf(app).getNextStartedActivity());
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(AutomationForegroundService.RESULT_TIMEOUT_MS));
            settle();
        }

        assertEquals(3, phone.dialled.size());
        // After the last attempt no further call is started.
        assertNull(shadowOf(app).getNextStartedActivity());
        String[] row = logRow("5550003");
        assertEquals(AutomationForegroundService.STATUS_FAILED, row[1]);
        assertTrue(row[2], row[2].startsWith("attempts=3;"));
    }
}
