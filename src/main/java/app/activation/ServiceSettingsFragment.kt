/*
 * Loads the saved service settings into the form and hands saving to ActionClickListener. The
 * service code and merchant come from plainPrefs, and the two USSD PINs from securePrefs. The row
 * for removing the app lock appears only when a lock PIN is already set.
 */
package app.activation

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import app.applock.AppLockManager
import app.automation.AutomationSettings
import app.blocking.AppBlockingBinding

/**
 * The service-settings tab: USSD service code, merchant, the two USSD PINs and the app-lock PIN.
 * The save button is ActionClickListener type 1, which reads [binding], [appLock] and
 * [servicePrefs].
 */
class ServiceSettingsFragment : Fragment() {

    @JvmField
    var binding: AppBlockingBinding? = null

    /**
     * This lazy and servicePrefs both call requireContext on first use, so the first access must
     * happen while the fragment is attached.
     */
    @JvmField
    val appLock: Lazy<AppLockManager> = lazy { AppLockManager.forContext(requireContext()) }

    val servicePrefs: AutomationSettings by lazy { AutomationSettings(requireContext().applicationContext) }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val b = AppBlockingBinding.inflate(inflater, container, false)
        binding = b
        return b.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val b = binding ?: return
        val prefs = servicePrefs
        // Missing keys read as empty strings, so a first launch shows a blank form.
        b.serviceCodeInput.setText(prefs.plainPrefs.getString("service_code", ""))
        b.merchantInput.setText(prefs.plainPrefs.getString("merchant", ""))
        b.pin1Input.setText(prefs.securePrefs.getString("pin1", ""))
        b.pin2Input.setText(prefs.securePrefs.getString("pin2", ""))
        // Checked once per view; the row keeps this visibility until the view is recreated.
        b.layoutRemoveAppLock.visibility = if (appLock.value.hasPin()) View.VISIBLE else View.GONE
        // Removing the app lock makes the new-PIN fields meaningless.
        b.removeAppLockSwitch.setOnCheckedChangeListener { _, checked ->
            b.newPinInput.isEnabled = !checked
            b.confirmPinInput.isEnabled = !checked
        }
        b.saveButton.setOnClickListener(ActionClickListener(1, this))
    }

    override fun onDestroyView() {
        super.onDestroyView()
        binding = null
    }
}
