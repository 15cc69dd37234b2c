package app.activation

import android.view.View
import com.zenterex.automation.R
import com.zenterex.automation.ui.AppBlockingActivity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Reads the installed version name off-thread and shows it on the blocking screen. */
suspend fun AppBlockingActivity.versionBadgeCoroutine() {
    val versionName = withContext(Dispatchers.IO) { readVersionName() }
    if (!versionName.isNullOrBlank()) {
        binding.versionBadge.apply {
            visibility = View.VISIBLE
            text = getString(R.string.app_version, versionName)
        }
    }
}
