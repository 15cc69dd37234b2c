package com.zenterex.automation.service

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.IBinder
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import app.automation.AutomationSettings
import app.automation.log.AutomationLogEntity
import app.automation.log.ProcessedReferenceEntity
import app.device.PendingSms
import app.device.PendingSmsStore
import app.device.SmsParser
import app.notification.ForegroundServiceHelper
import app.ussd.awaitDeferred
import app.ussd.batchProcessor
import app.ussd.handleMessageTask
import com.zenterex.automation.R
import com.zenterex.automation.data.AppDatabase
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Foreground service that turns an incoming transfer SMS into a USSD transfer and a log row.
 * SmsReceiver starts it with [ACTION_PROCESS_SMS]; the USSD dialogs are answered by
 * UssdAutomationAccessibilityService through [activeSession].
 */
class AutomationForegroundService : Service() {

    /** One USSD session at a time: batches run under this lock. */
    val dialMutex = Mutex()

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        ForegroundServiceHelper.startForeground(this, buildNotification())
        val body = intent?.getStringExtra(EXTRA_BODY)
        if (intent?.action == ACTION_PROCESS_SMS && body != null) {
            scope.launch(block = handleMessageTask(intent.getStringExtra(EXTRA_SENDER) ?: "", body))
        }
        return START_STICKY
    }

    override fun onDestroy() {
        scope.cancel()
        activeSession = null
        super.onDestroy()
    }

    private fun buildNotification(): Notification {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channel = NotificationChannel(
                CHANNEL_ID,
                getString(R.string.service_channel_name),
                NotificationManager.IMPORTANCE_LOW
            )
            getSystemService(NotificationManager::class.java)?.createNotificationChannel(channel)
        }
        return NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(android.R.drawable.sym_action_call)
            .setContentTitle(getString(R.string.app_name))
            .setContentText(getString(R.string.service_notification_text))
            .setOngoing(true)
            .build()
    }

    /** Queues the message and runs every queued message as one batch. */
    suspend fun handleMessage(sender: String, body: String) {
        val pending = PendingSms(System.currentTimeMillis(), sender, body)
        val batch = synchronized(PendingSmsStore.entries) {
            @Suppress("UNCHECKED_CAST")
            (PendingSmsStore.entries as LinkedHashMap<PendingSms, PendingSms>)[pending] = pending
            val queued = PendingSmsStore.entries.values.toList()
            PendingSmsStore.entries.clear()
            queued
        }
        if (batch.isNotEmpty()) {
            batchProcessor()(batch)
        }
    }

    suspend fun processBatch(batch: List<*>) {
        for (item in batch) {
            if (item is PendingSms) {
                processSms(item)
            }
        }
    }

    private suspend fun processSms(sms: PendingSms) {
        val database = AppDatabase.getInstance(applicationContext)
        val amount = SmsParser.parseAmount(sms.body)
        val reference = SmsParser.extractReference(sms.body)
        if (amount == null) {
            insertLog(database, sms, reference, null, STATUS_NOT_PROCESSED, "reason=no_amount")
            return
        }
        if (reference != null && isReferenceProcessed(database, reference)) {
            Log.i(TAG, "Reference already processed, skipped")
            return
        }
        val settings = AutomationSettings(applicationContext)
        val serviceCode = settings.plainPrefs.getString("service_code", null).orEmpty()
        val merchant = settings.plainPrefs.getString("merchant", null).orEmpty()
        val pin1 = settings.securePrefs.getString("pin1", null).orEmpty()
        val pin2 = settings.securePrefs.getString("pin2", null).orEmpty()
        if (serviceCode.isEmpty() || merchant.isEmpty() || pin1.isEmpty() || pin2.isEmpty()) {
            insertLog(database, sms, reference, amount, STATUS_FAILED, "reason=settings_incomplete")
            return
        }
        val ussd = "*$serviceCode*$merchant*$amount#"
        var attempts = 0
        var finalText: String? = null
        while (finalText == null && attempts < MAX_ATTEMPTS) {
            attempts++
            val session = UssdSession(pin1, pin2)
            activeSession = session
            try {
                dial(ussd)
                finalText = withTimeoutOrNull(RESULT_TIMEOUT_MS, awaitDeferred(session.result))
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                Log.w(TAG, "USSD attempt $attempts failed", e)
            } finally {
                activeSession = null
            }
        }
        val completedAt = System.currentTimeMillis()
        if (reference != null) {
            database.getProcessedReferenceDao().insert(ProcessedReferenceEntity(reference, completedAt))
        }
        val detail = "attempts=$attempts;sms_received_at=${sms.receivedAtMillis};" +
            "send_completed_at=$completedAt;duration_ms=${completedAt - sms.receivedAtMillis}"
        insertLog(database, sms, reference, amount, if (finalText != null) STATUS_SUCCESS else STATUS_FAILED, detail)
    }

    private fun dial(ussd: String) {
        val call = Intent(Intent.ACTION_CALL, Uri.parse("tel:" + Uri.encode(ussd)))
        call.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        startActivity(call)
    }

    // The DAOs' Java methods that take a Continuation are suspend functions to Kotlin.
    private suspend fun isReferenceProcessed(database: AppDatabase, reference: String): Boolean =
        database.getProcessedReferenceDao().isReferenceProcessed(reference) == true

    private suspend fun insertLog(
        database: AppDatabase,
        sms: PendingSms,
        reference: String?,
        amount: String?,
        status: String,
        detail: String
    ) {
        val entity = AutomationLogEntity(System.currentTimeMillis(), sms.body, sms.sender, reference, amount, status, detail)
        database.getLogDao().insert(entity)
    }

    /** The PINs for one dialled USSD session and the final dialog text once it arrives. */
    class UssdSession(val pin1: String, val pin2: String) {
        var pinsSent = 0
        val result = CompletableDeferred<String>()
    }

    companion object {
        const val ACTION_PROCESS_SMS = "com.zenterex.automation.PROCESS_SMS"
        const val EXTRA_SENDER = "sender"
        const val EXTRA_BODY = "body"
        const val CHANNEL_ID = "automation_service"
        const val MAX_ATTEMPTS = 3
        const val RESULT_TIMEOUT_MS = 60_000L
        const val STATUS_SUCCESS = "success"
        const val STATUS_FAILED = "failed"
        const val STATUS_NOT_PROCESSED = "not_processed"
        private const val TAG = "AutomationFgService"

        /** The USSD session being dialled, answered by the accessibility service. */
        @Volatile
        @JvmStatic
        var activeSession: UssdSession? = null

        @JvmStatic
        fun startService(context: Context) {
            ContextCompat.startForegroundService(context, Intent(context, AutomationForegroundService::class.java))
        }
    }
}
