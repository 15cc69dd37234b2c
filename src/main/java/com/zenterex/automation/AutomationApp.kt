package com.zenterex.automation

import android.app.Application
import android.net.ConnectivityManager
import app.license.LicenseEnforcement
import app.license.LicenseLifecycleCallbacks
import app.license.NetworkChangeCallback

/** Wires the licence enforcement: activity and network events reach LicenseEnforcement. */
class AutomationApp : Application() {

    override fun onCreate() {
        super.onCreate()
        LicenseEnforcement.appContext = applicationContext
        registerActivityLifecycleCallbacks(LicenseLifecycleCallbacks(0))
        registerActivityLifecycleCallbacks(LicenseLifecycleCallbacks(1))
        val connectivity = getSystemService(ConnectivityManager::class.java)
        connectivity?.registerDefaultNetworkCallback(NetworkChangeCallback(0))
        connectivity?.registerDefaultNetworkCallback(NetworkChangeCallback(1))
    }
}
