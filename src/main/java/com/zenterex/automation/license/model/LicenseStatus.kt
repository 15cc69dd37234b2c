/*
 * Models every outcome of license validation as a sealed hierarchy, where the two data classes
 * carry an expiry timestamp and a day count, and the objects mark denied or blocked states. Only
 * those two timed cases can grant access, and only while their expiry still lies ahead.
 */
package com.zenterex.automation.license.model

sealed class LicenseStatus {
    data class TrialActive(
        val expiresAtMillis: Long,
        val daysLeft: Int,
    ) : LicenseStatus()

    data class Licensed(
        val expiresAtMillis: Long,
        val daysLeft: Int,
    ) : LicenseStatus()

    data object TrialExpired : LicenseStatus()
    data object LicenseExpired : LicenseStatus()
    data object TrialAlreadyUsed : LicenseStatus()
    data object InvalidActivation : LicenseStatus()
    data object ActivationAlreadyUsed : LicenseStatus()
    data object ActivationServerRequired : LicenseStatus()
    data object ActivationCodeExpired : LicenseStatus()
    data object NetworkRequiredForRestore : LicenseStatus()
    data object DeviceRevoked : LicenseStatus()
    data object SecurityBlocked : LicenseStatus()
    data object TimeTampered : LicenseStatus()

    /**
     * Reads the system clock on each access, so one instance can flip from true to false: with
     * expiresAtMillis 1000, a read at 999 gives true and a read at 1000 gives false.
     */
    val allowsAppAccess: Boolean
        get() = when (this) {
            is Licensed -> expiresAtMillis > System.currentTimeMillis()
            is TrialActive -> expiresAtMillis > System.currentTimeMillis()
            else -> false
        }

    /**
     * Mirrors app access exactly, so no status allows automation without also allowing the app.
     */
    val allowsAutomationFeatures: Boolean
        get() = allowsAppAccess
}
