/*
 * Maps the bottom-navigation item ids to MainActivity's three tab fragments and shows the chosen
 * one.
 */
package app.activation

import android.view.MenuItem
import androidx.fragment.app.Fragment
import com.google.android.material.navigation.NavigationBarView
import com.zenterex.automation.R
import com.zenterex.automation.ui.MainActivity

/** Bottom navigation of MainActivity: each item shows its tab; reselecting an item does nothing. */
class MainActivityExitHandler(
    private val activity: MainActivity,
) : NavigationBarView.OnItemSelectedListener, NavigationBarView.OnItemReselectedListener {

    override fun onNavigationItemSelected(item: MenuItem): Boolean {
        // An id without a tab returns false at once, which leaves both the selection and the shown
        // fragment unchanged.
        val fragment: Fragment = when (item.itemId) {
            R.id.navigation_log -> activity.defaultFragment
            R.id.navigation_settings -> activity.firstFragment
            R.id.navigation_service_settings -> activity.lastFragment
            else -> return false
        }
        // showFragment receives one of the activity's existing fragment instances, not a new one.
        activity.showFragment(fragment)
        return true
    }

    override fun onNavigationItemReselected(item: MenuItem) = Unit
}
