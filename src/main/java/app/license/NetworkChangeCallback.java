/*
 * Network listener with two behaviours, chosen by mode. Mode 0 reports network_available when a
 * network appears, and network_validated once it is validated, to the enforcement component, but
 * only while enforcement is not blocking. Any other mode sets a shared readiness flag when a
 * network appears and leaves capability changes to the default handling.
 */
package app.license;

import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;

import kotlin.jvm.internal.Intrinsics;
import policy.PolicyChecker;

public final class NetworkChangeCallback extends ConnectivityManager.NetworkCallback {

    public final int mode;

    public NetworkChangeCallback(int i) {
        this.mode = i;
    }

    @Override
    public final void onAvailable(Network network) {
        int i = this.mode;
        Intrinsics.checkNotNullParameter(network, "network");
        switch (i) {
            case 0:
                if (!LicenseEnforcement.isBlocking()) {
                    LicenseEnforcement.reportEvent("network_available");
                }
                break;
            default:
                // The flag is set on every availability callback and is not cleared here.
                PolicyChecker.policyReady = true;
                break;
        }
    }

    @Override
    public void onCapabilitiesChanged(Network network, NetworkCapabilities networkCapabilities) {
        switch (this.mode) {
            case 0:
                Intrinsics.checkNotNullParameter(network, "network");
                Intrinsics.checkNotNullParameter(networkCapabilities, "caps");
                // 16 is NetworkCapabilities.NET_CAPABILITY_VALIDATED
                if (networkCapabilities.hasCapability(16) && !LicenseEnforcement.isBlocking()) {
                    LicenseEnforcement.reportEvent("network_validated");
                }
                break;
            default:
                super.onCapabilitiesChanged(network, networkCapabilities);
                break;
        }
    }
}
