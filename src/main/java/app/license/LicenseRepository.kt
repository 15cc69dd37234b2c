package app.license

import android.content.Context
import com.zenterex.automation.license.LicenseManager
import com.zenterex.automation.license.model.LicenseStatus

object LicenseRepository {

    /** The device's licence status for the enforcement check (blocking; call off the main thread). */
    @JvmStatic
    fun checkDeviceStatus(context: Context, isOnline: Boolean): LicenseStatus {
        val manager = LicenseManager.getInstance(context.applicationContext)
        return if (isOnline) manager.syncWithServerOnResume() else manager.validate()
    }
}
