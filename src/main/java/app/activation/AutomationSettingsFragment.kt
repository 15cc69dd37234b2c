/*
 * Holds the automation on/off switch and a status line listing which permission steps are still
 * missing. The switch value is saved under automation_enabled in plain prefs, and it starts or
 * stops AutomationForegroundService. Turning it on first requires LicenseManager.validate() to
 * allow automation; otherwise the switch reverts and ActivationActivity opens for a result. The
 * status line is recomputed in every onResume, so coming back from a system settings page or a
 * permission dialog shows the new state. requestOverlayPermission, requestRuntimePermissions and
 * launchSettings start the individual setup steps.
 */
package app.activation

import android.Manifest
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.PowerManager
import android.provider.Settings
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat
import androidx.fragment.app.Fragment
import app.automation.AutomationSettings
import app.license.AutomationState
import com.google.android.material.button.MaterialButton
import com.google.android.material.materialswitch.MaterialSwitch
import com.zenterex.automation.R
import com.zenterex.automation.accessibility.UssdAutomationAccessibilityService
import com.zenterex.automation.license.LicenseManager
import com.zenterex.automation.service.AutomationForegroundService
import com.zenterex.automation.ui.ActivationActivity

/**
 * The automation-settings tab: the automation switch and the step-by-step permission setup
 * (PermissionCheckFunction kind 1). Both result launchers report to MainActivityCallback.
 */
class AutomationSettingsFragment : Fragment() {

    /**
     * Both lazies are built from PermissionCheckFunction, with kinds 0 and 2. Their values are
     * cast to LicenseManager and AutomationSettings below, so each kind must produce that type or
     * the cast throws.
     */
    private val licenseManagerLazy = lazy(PermissionCheckFunction(0, this))
    private val prefsLazy = lazy(PermissionCheckFunction(2, this))
    private val permissionSetup = PermissionCheckFunction(1, this)

    // Registered in onCreate: MainActivity re-adds this one instance, and a registration made only
    // on the first attach is gone once the tab has been replaced.
    private lateinit var permissionLauncher: ActivityResultLauncher<Array<String>>
    private lateinit var activationLauncher: ActivityResultLauncher<Intent>

    /**
     * These view references are nulled in onDestroyView, so any code that runs after the view is
     * gone sees null.
     */
    private var automationSwitch: MaterialSwitch? = null
    private var permissionStatusText: TextView? = null

    private val licenseManager: LicenseManager
        get() = licenseManagerLazy.value as LicenseManager

    fun getPrefs(): AutomationSettings = prefsLazy.value as AutomationSettings

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        permissionLauncher = registerForActivityResult(
            ActivityResultContracts.RequestMultiplePermissions(),
            MainActivityCallback(0, this)::onActivityResult,
        )
        activationLauncher = registerForActivityResult(
            ActivityResultContracts.StartActivityForResult(),
            MainActivityCallback(1, this)::onActivityResult,
        )
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.fragment_automation_settings, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        permissionStatusText = view.findViewById(R.id.permissionStatusText)
        ViewCompat.requireViewById<MaterialButton>(view, R.id.permissionsButton).setOnClickListener { permissionSetup() }
        val switch = ViewCompat.requireViewById<MaterialSwitch>(view, R.id.automationSwitch)
        automationSwitch = switch
        // The saved state is set before the listener is attached, so loading it is not treated as
        // a user toggle.
        switch.isChecked = getPrefs().isAutomationEnabled
        switch.setOnCheckedChangeListener { _, checked -> onAutomationSwitched(checked) }
    }

    override fun onResume() {
        super.onResume()
        refreshPermissionState()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        automationSwitch = null
        permissionStatusText = null
    }

    // Turning automation on needs a licence that allows it; otherwise the activation screen opens.
    private fun onAutomationSwitched(checked: Boolean) {
        val ctx = requireContext()
        if (checked && !licenseManager.validate().allowsAutomationFeatures) {
            // Reverting the switch fires its listener again with false. That call saves
            // automation_enabled as false and stops the service before the activation screen
            // opens.
            automationSwitch?.isChecked = false
            // The result of this launch goes to the callback registered in onCreate.
            activationLauncher.launch(Intent(ctx, ActivationActivity::class.java).putExtra("optional_flow", true))
            return
        }
        // apply() writes to disk asynchronously, while readers of the same prefs see the new value
        // at once.
        getPrefs().plainPrefs.edit().putBoolean("automation_enabled", checked).apply()
        if (checked) {
            // Started through the application context, so the service is not tied to this
            // fragment's activity.
            AutomationForegroundService.startService(ctx.applicationContext)
        } else {
            ctx.stopService(Intent(ctx, AutomationForegroundService::class.java))
        }
    }

    /** Shows which of the steps the permission button walks through are still missing. */
    fun refreshPermissionState() {
        // Returns early when no view exists, for example when called between onDestroyView and the
        // next onCreateView.
        val text = permissionStatusText ?: return
        val ctx = requireContext()
        val missing = mutableListOf<String>()
        if (!Settings.canDrawOverlays(ctx)) missing += getString(R.string.perm_overlay)
        // All runtime permissions share one entry: one missing permission or all of them adds the
        // same single line.
        if (runtimePermissions().any {
                ContextCompat.checkSelfPermission(ctx, it) != PackageManager.PERMISSION_GRANTED
            }) missing += getString(R.string.perm_runtime)
        if (!isAccessibilityEnabled(ctx)) missing += getString(R.string.perm_accessibility)
        val pm = ctx.getSystemService(Context.POWER_SERVICE) as PowerManager
        if (!pm.isIgnoringBatteryOptimizations(ctx.packageName)) missing += getString(R.string.perm_battery)
        // perm_missing receives the missing steps joined by newlines; for example, a missing
        // overlay and battery step gives two lines.
        text.text = if (missing.isEmpty()) getString(R.string.perm_all_granted)
        else getString(R.string.perm_missing, missing.joinToString("\n"))
    }

    fun requestOverlayPermission() {
        val ctx = requireContext()
        // The package: URI opens this app's own overlay page rather than the list of all apps.
        launchSettings(Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:${ctx.packageName}")))
    }

    fun requestRuntimePermissions() {
        // Requests the whole set at once, already granted permissions included; the result goes to
        // the callback registered in onCreate.
        permissionLauncher.launch(runtimePermissions())
    }

    fun launchSettings(intent: Intent) {
        startActivity(intent)
    }

    private fun runtimePermissions(): Array<String> {
        val permissions = mutableListOf(
            Manifest.permission.RECEIVE_SMS,
            Manifest.permission.READ_SMS,
            Manifest.permission.CALL_PHONE,
        )
        // POST_NOTIFICATIONS is a runtime permission only from API 33, so older devices request
        // three permissions and newer ones four.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            permissions += Manifest.permission.POST_NOTIFICATIONS
        }
        return permissions.toTypedArray()
    }

    private fun isAccessibilityEnabled(ctx: Context): Boolean {
        val expected = ComponentName(ctx, UssdAutomationAccessibilityService::class.java).flattenToString()
        // An unset setting reads as null, which counts as not enabled.
        val enabled = Settings.Secure.getString(ctx.contentResolver, Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES)
            ?: return false
        // Entries are separated by colons, and an entry matches when it contains the flattened
        // name; for example, "pkg/pkg.Svc" matches inside "pkg/pkg.Svc:other/.X".
        return enabled.split(':').any { it.contains(expected) }
    }
}
