package app.automation.log;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.Context;
import android.database.Cursor;

import org.robolectric.RuntimeEnvironment;

import com.zenterex.automation.data.AppDatabase;

import kotlin.coroutines.EmptyCoroutineContext;
import kotlinx.coroutines.BuildersKt;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ProcessedReferenceDaoTest {
    private final Context context = RuntimeEnvironment.getApplication();

    private long rows(String reference) {
        try (Cursor cursor = AppDatabase.getInstance(context).getOpenHelper().getReadableDatabase()
                .query("SELECT COUNT(*) FROM processed_references WHERE reference = ?", new Object[]{reference})) {
            cursor.moveToFirst();
            return cursor.getLong(0);
        }
    }

    @Test
    public void aReferenceInsertedTwiceIsStoredOnceAndReportedProcessed() throws Exception {
        ProcessedReferenceDao dao = AppDatabase.getInstance(context).getProcessedReferenceDao();
        String reference = "TX" + System.nanoTime();
        assertEquals(Boolean.FALSE, BuildersKt.runBlocking(EmptyCoroutineContext.INSTANCE,
                (scope, cont) -> dao.isReferenceProcessed(reference, cont)));

        BuildersKt.runBlocking(EmptyCoroutineContext.INSTANCE, (scope, cont) -> dao.insert(new ProcessedReferenceEntity(reference, 1L), cont));
        Object second = BuildersKt.runBlocking(EmptyCoroutineContext.INSTANCE,
                (scope, cont) -> dao.insert(new ProcessedReferenceEntity(reference, 2L), cont));

        assertEquals(-1L, second);
        assertEquals(1, rows(reference));
        assertEquals(Boolean.TRUE, BuildersKt.runBlocking(EmptyCoroutineContext.INSTANCE,
                (scope, cont) -> dao.isReferenceProcessed(reference, cont)));
    }
}
