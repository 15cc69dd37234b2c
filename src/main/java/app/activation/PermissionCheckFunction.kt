package app.activation

import android.Manifest
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.PowerManager
import android.provider.Settings
import android.text.TextUtils
import com.zenterex.automation.accessibility.UssdAutomationAccessibilityService
import com.zenterex.automation.license.LicenseManager
import app.automation.AutomationSettings
import androidx.core.content.ContextCompat

/**
 * Lazy initializer / action shared by the fragment, split by [kind] (0 license manager, 1 permission setup, otherwise automation settings).
 */
class PermissionCheckFunction(
    private val kind: Int,
    private val owner: AutomationSettingsFragment,
) : () -> Any {

    override fun invoke(): Any {
        return when (kind) {
            0 -> LicenseManager.getInstance(owner.requireContext().applicationContext)
            1 -> {
                // Overlay permission first, then runtime permissions, accessibility and battery optimisation.
                val ctx = owner.requireContext()
                when {
                    !Settings.canDrawOverlays(ctx) -> owner.requestOverlayPermission()
                    ContextCompat.checkSelfPermission(ctx, Manifest.permission.RECEIVE_SMS) != PackageManager.PERMISSION_GRANTED ||
                    ContextCompat.checkSelfPermission(ctx, Manifest.permission.READ_SMS) != PackageManager.PERMISSION_GRANTED ||
                    ContextCompat.checkSelfPermission(ctx, Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED ||
                    (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && ContextCompat.checkSelfPermission(ctx, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) -> {
                        owner.requestRuntimePermissions()
                    }
                    else -> {
                        val expectedComponent = ComponentName(ctx, UssdAutomationAccessibilityService::class.java).flattenToString()
                        var accessibilityEnabled = false
                        val enabledServices = Settings.Secure.getString(ctx.contentResolver, Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES)
                        if (enabledServices != null) {
                            val splitter = TextUtils.SimpleStringSplitter(':')
                            splitter.setString(enabledServices)
                            while (splitter.hasNext()) {
                                if (splitter.next().contains(expectedComponent)) {
                                    accessibilityEnabled = true
                                    break
                                }
                            }
                        }
                        if (!accessibilityEnabled) {
                            owner.launchSettings(Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS))
                        } else {
                            val pm = ctx.getSystemService(Context.POWER_SERVICE) as PowerManager
                            val isIgnoringBatteryOptimizations = pm.isIgnoringBatteryOptimizations(ctx.packageName)
                            if (!isIgnoringBatteryOptimizations) {
                                val batteryIntent = Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS).apply {
                                    data = Uri.parse("package:${ctx.packageName}")
                                }
                                owner.launchSettings(batteryIntent)
                            } else {
                                val appDetailsIntent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS).apply {
                                    data = Uri.fromParts("package", ctx.packageName, null)
                                }
                                owner.launchSettings(appDetailsIntent)
                            }
                        }
                    }
                }
            }
            else -> AutomationSettings(owner.requireContext().applicationContext)
        }
    }
}
