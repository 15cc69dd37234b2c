/*
 * Tests the log tab against the real Room database, hosted in a bare FragmentActivity. Each test
 * starts from an empty log table and inserts rows through the DAO with runBlocking. It then opens
 * the tab and uses awaitMain to wait until the adapter reaches the expected size. Rows are read
 * back by laying out the RecyclerView at a fixed size. The bind helper drives LogAdapter directly
 * to check how a row's detail text becomes the attempts and duration labels.
 */
package app.activation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;
import org.robolectric.RuntimeEnvironment;

import app.automation.log.AutomationLogDao;
import app.automation.log.AutomationLogEntity;

import com.zenterex.automation.R;
import com.zenterex.automation.data.AppDatabase;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.function.BooleanSupplier;

import kotlin.coroutines.EmptyCoroutineContext;
import kotlinx.coroutines.BuildersKt;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedLooper;

/** The log tab hosted in a plain activity, behind the licence gate. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class LogFragmentTest {
    public static class HostActivity extends FragmentActivity {
        @Override
        protected void onCreate(Bundle savedInstanceState) {
            // The theme is set before super.onCreate, so views the fragment inflates get the app's
            // theme attributes.
            setTheme(R.style.Theme_Automation);
            super.onCreate(savedInstanceState);
        }
    }

    private final Context context = RuntimeEnvironment.getApplication();
    private AutomationLogDao dao;
    private ActivityController<HostActivity> controller;
    private LogFragment fragment;

    @Before
    public void setUp() throws Exception {
        // Every test starts from an empty log table, so item counts depend only on that test's own
        // inserts.
        dao = AppDatabase.getInstance(context).getLogDao();
        // runBlocking lets plain Java call the suspend DAO method and wait until it finishes.
        BuildersKt.runBlocking(EmptyCoroutineContext.INSTANCE, (scope, cont) -> dao.deleteAll(cont));
    }

    @After
    public void tearDown() {
        if (controller != null) {
            // Destroying the activity ends the fragment's work before the next test runs.
            controller.pause().stop().destroy();
        }
    }

    private void insert(long createdAt, String body, String detail) throws Exception {
        // The time also makes the reference unique, so 1000 gives REF1000; the status is success
        // in every row.
        AutomationLogEntity log = new AutomationLogEntity(createdAt, body, "898", "REF" + createdAt, "5", "success", detail);
        BuildersKt.runBlocking(EmptyCoroutineContext.INSTANCE, (scope, cont) -> dao.insert(log, cont));
    }

    /** Runs the main looper until the condition holds, waiting for posts from background threads. */
    public static void awaitMain(BooleanSupplier condition) {
        // The limit is ten seconds in all, counted across every poll.
        long deadline = System.currentTimeMillis() + 10_000;
        while (true) {
            // idle runs everything already queued on the main looper, including results posted
            // there from background threads.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            long left = deadline - System.currentTimeMillis();
            // Fails the test once the deadline passes instead of waiting forever.
            assertTrue("timed out", left > 0);
            ((ShadowPausedLooper) shadowOf(Looper.getMainLooper())).poll(left);
        }
    }

    private void openLogTab() {
        controller = Robolectric.buildActivity(HostActivity.class).setup();
        fragment = new LogFragment();
        // commitNow attaches the fragment and creates its view before returning, so
        // fragment.binding is set when the test goes on.
        controller.get().getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
    }

    private RecyclerView list() {
        RecyclerView recyclerView = fragment.binding.recyclerView;
        // Measuring and laying out at a fixed 1080 by 2400 makes RecyclerView create and bind
        // holders for the visible positions before they are looked up.
        recyclerView.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2400, View.MeasureSpec.EXACTLY));
        recyclerView.layout(0, 0, 1080, 2400);
        return recyclerView;
    }

    private LogViewHolder row(int position) {
        // Gives null for a position that was not laid out.
        return (LogViewHolder) list().findViewHolderForAdapterPosition(position);
    }

    private static String text(View view) {
        return ((TextView) view).getText().toString();
    }

    private long tableCount() {
        // Counts rows with SQL directly, so the check does not depend on the adapter.
        try (Cursor cursor = AppDatabase.getInstance(context).getOpenHelper().getReadableDatabase()
                .query("SELECT COUNT(*) FROM automation_logs")) {
            cursor.moveToFirst();
            return cursor.getLong(0);
        }
    }

    @Test
    public void insertedLogsShowNewestFirst() throws Exception {
        // The second row is 100 seconds newer; it is inserted last but must be shown first.
        insert(1_700_000_000_000L, "older", null);
        insert(1_700_000_100_000L, "  newer body  ", null);
        openLogTab();
        awaitMain(() -> fragment.adapter.getItemCount() == 2);

        LogViewHolder first = row(0);
        assertEquals(context.getString(R.string.log_title_success), text(first.binding.titleText));
        assertEquals(context.getString(R.string.log_logger_success), text(first.binding.loggerText));
        // The expected time is formatted in the default locale and time zone, so the check holds
        // wherever the test runs.
        assertEquals(new SimpleDateFormat("dd/MM/yyyy HH:mm:ss", Locale.getDefault()).format(new Date(1_700_000_100_000L)),
                text(first.binding.timestampText));
        // Spaces around the body are trimmed for display.
        assertEquals("newer body", text(first.binding.bodyText));
        assertEquals("older", text(row(1).binding.bodyText));
    }

    @Test
    public void aNewInsertShowsUpWithoutReopening() throws Exception {
        insert(1_000L, "first", null);
        openLogTab();
        awaitMain(() -> fragment.adapter.getItemCount() == 1);

        // This row is inserted after the tab is open, so the list must update from the database
        // without being reopened.
        insert(2_000L, "second", null);
        awaitMain(() -> fragment.adapter.getItemCount() == 2);
        assertEquals("second", text(row(0).binding.bodyText));
    }

    private AlertDialog clickClear() {
        // addButton opens the clear confirmation; idle lets the dialog show before it is read.
        fragment.binding.addButton.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        return dialog;
    }

    @Test
    public void clearThenConfirmEmptiesListAndTable() throws Exception {
        insert(1_000L, "a", null);
        insert(2_000L, "b", null);
        openLogTab();
        awaitMain(() -> fragment.adapter.getItemCount() == 2);

        // Confirming must empty both the adapter and the table.
        clickClear().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        awaitMain(() -> fragment.adapter.getItemCount() == 0);
        assertEquals(0, tableCount());
    }

    @Test
    public void clearThenCancelRemovesNothing() throws Exception {
        insert(1_000L, "a", null);
        openLogTab();
        awaitMain(() -> fragment.adapter.getItemCount() == 1);

        AlertDialog dialog = clickClear();
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(!dialog.isShowing());
        assertEquals(1, fragment.adapter.getItemCount());
        // Cancelling leaves the single row in both the list and the table.
        assertEquals(1, tableCount());
    }

    /** Binds one row for a log with this detail, through the adapter as the list does. */
    private static LogViewHolder bind(String detail) {
        // The row layout is inflated in a context that carries the app theme.
        Context themed = new android.view.ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.Theme_Automation);
        LogAdapter adapter = new LogAdapter();
        // The row is bound straight after submitList, so position 0 is expected to be present
        // already.
        adapter.differ.submitList(java.util.Collections.singletonList(
                new AutomationLogEntity(5L, 0L, "body", null, null, null, null, "success", detail)));
        LogViewHolder holder = adapter.onCreateViewHolder(new FrameLayout(themed), 0);
        adapter.onBindViewHolder(holder, 0);
        return holder;
    }

    @Test
    public void attemptsComeFromKeyThenRegexThenOneAndAreClamped() {
        // In order, the expected results are: the key form gives 3, zero is raised to 1, the loose
        // form with spaces is still found, and a non-number or a null detail gives 1.
        assertEquals("Isku-dayay: 3", text(bind("Attempts=3").binding.attemptsText));
        assertEquals("Isku-dayay: 1", text(bind("attempts=0").binding.attemptsText));
        assertEquals("Isku-dayay: 4", text(bind("note attempts = 4 done").binding.attemptsText));
        assertEquals("Isku-dayay: 1", text(bind("attempts=x").binding.attemptsText));
        assertEquals("Isku-dayay: 1", text(bind(null).binding.attemptsText));
    }

    @Test
    public void durationComesFromTimesThenDurationMsElseIsHidden() {
        TextView fromTimes = (TextView) bind("sms_received_at=1000; send_completed_at=3500").binding.durationText;
        // 2500 ms between receipt and completion shows as 2.5s.
        assertEquals("Muddo: 2.5s", fromTimes.getText().toString());
        assertEquals(View.VISIBLE, fromTimes.getVisibility());
        // Completion before receipt gives a negative span, so duration_ms 1500 is used instead and
        // shows as 1.5s.
        TextView fromMs = (TextView) bind("sms_received_at=5000;send_completed_at=1000;duration_ms=1500").binding.durationText;
        assertEquals("Muddo: 1.5s", fromMs.getText().toString());
        // A zero duration and a null detail both hide the label.
        assertEquals(View.GONE, bind("duration_ms=0").binding.durationText.getVisibility());
        assertEquals(View.GONE, bind(null).binding.durationText.getVisibility());
    }
}
