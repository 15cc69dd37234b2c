/*
 * Activation screen: it shows the device id, fingerprint, version and a status message taken from
 * the license_status extra, and fits the key entry to connectivity. Two intent flags decide its
 * behaviour. In the required flow, automation is paused on create and the status coroutine runs on
 * each resume. The optional flow runs the resume coroutine instead and returns a result when done.
 * The running coroutine is held in activeJob, so every resume and destroy cancels the previous one
 * first.
 */
package com.zenterex.automation.ui;

import app.activation.ActivationClickListener;
import app.activation.ActivationResumeCoroutine;
import app.activation.ActivationStatusCoroutine;
import app.activation.BackPressCallback;

import bindings.ActivationBinding;

import kotlin.coroutines.EmptyCoroutineContext;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

import kotlinx.coroutines.Job;
import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.CoroutineStart;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.Bundle;
import android.view.View;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.lifecycle.LifecycleOwnerKt;

import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.zenterex.automation.license.LicenseManager;
import com.zenterex.automation.license.model.LicenseStatus;

import androidx.appcompat.app.AppCompatActivity;

import app.license.AutomationState;

public final class ActivationActivity extends AppCompatActivity {
    public static final int DEFAULT_STATE = 0;
    /**
     * Set once in onCreate after every view is found; the other methods dereference it directly,
     * so they must not run before onCreate has finished.
     */
    public ActivationBinding binding;
    /**
     * Holds the coroutine started by onResume, so the next resume or onDestroy can cancel it; at
     * most one runs at a time.
     */
    public Job activeJob;

    /**
     * Obtained from the shared instance in onCreate and used only for the device id and
     * fingerprint shown on screen.
     */
    public LicenseManager licenseManager;
    /**
     * True when the screen was opened by the service lock. It is read again on each new intent and
     * cleared when activation completes or the blocked status is handled.
     */
    public boolean openedFromServiceLock;
    /**
     * Read only in onCreate, so a later intent cannot switch this instance between the optional
     * and required flows.
     */
    public boolean optionalFlow;

    /**
     * Completes a successful activation: it clears the service-lock flag, marks activation done in
     * the shared state and clears the pending lock, then leaves the screen by one of two routes.
     */
    public static final void proceedAfterActivation(ActivationActivity activity) {
        activity.openedFromServiceLock = false;
        AutomationState automationState = AutomationState.INSTANCE;
        AutomationState.markActivationDone();
        AutomationState.clearPendingLock();
        // The optional flow reports RESULT_OK (-1) to the activity that started it and simply
        // closes.
        if (activity.optionalFlow) {
            activity.setResult(-1);
            activity.finish();
            return;
        }
        // The required flow starts MainActivity in a new task and clears the old one, so back
        // navigation cannot return to this screen; no transition animation is played.
        Intent intent = new Intent(activity, MainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NO_ANIMATION);
        activity.startActivity(intent);
        activity.finish();
    }

    /**
     * Maps a LicenseStatus simple class name to a display string by exact comparison. A null, an
     * unknown name, or a status without its own branch, such as TrialExpired, gets the final
     * default string. For example, the extra "LicenseExpired" selects the third resource.
     */
    public final String getStatusMessage(String str) {
        String string;
        if (Intrinsics.areEqual(str, LicenseStatus.NetworkRequiredForRestore.class.getSimpleName())) {
            string = getString(2131820655);
        } else if (Intrinsics.areEqual(str, LicenseStatus.TrialActive.class.getSimpleName())) {
            string = getString(2131820663);
        } else if (Intrinsics.areEqual(str, LicenseStatus.LicenseExpired.class.getSimpleName())) {
            string = getString(2131820660);
        } else if (Intrinsics.areEqual(str, LicenseStatus.TrialAlreadyUsed.class.getSimpleName())) {
            string = getString(2131820664);
        } else if (Intrinsics.areEqual(str, LicenseStatus.TimeTampered.class.getSimpleName())) {
            string = getString(2131820661);
        } else if (Intrinsics.areEqual(str, LicenseStatus.SecurityBlocked.class.getSimpleName())) {
            string = getString(2131820658);
        } else if (Intrinsics.areEqual(str, LicenseStatus.DeviceRevoked.class.getSimpleName())) {
            string = getString(2131820647);
        } else {
            string = getString(2131820666);
        }
        return string;
    }

    /**
     * Handles leaving while blocked. Outside the service-lock flow it only finishes. Otherwise it
     * clears the flag, marks activation done and rebuilds the LicenseStatus from the intent extra
     * before deciding where to go.
     */
    public final void showBlockedStatus() {
        if (!openedFromServiceLock) {
            finish();
            return;
        }
        openedFromServiceLock = false;
        AutomationState automationState = AutomationState.INSTANCE;
        AutomationState.markActivationDone();
        // The extra is matched by simple class name, as in getStatusMessage, but only five
        // outcomes are possible here.
        String stringExtra = getIntent().getStringExtra("license_status");
        LicenseStatus licenseStatus;
        if (Intrinsics.areEqual(stringExtra, LicenseStatus.DeviceRevoked.class.getSimpleName())) {
            licenseStatus = LicenseStatus.DeviceRevoked.INSTANCE;
        } else if (Intrinsics.areEqual(stringExtra, LicenseStatus.LicenseExpired.class.getSimpleName())) {
            licenseStatus = LicenseStatus.LicenseExpired.INSTANCE;
        } else if (Intrinsics.areEqual(stringExtra, LicenseStatus.TrialAlreadyUsed.class.getSimpleName())) {
            licenseStatus = LicenseStatus.TrialAlreadyUsed.INSTANCE;
        } else if (Intrinsics.areEqual(stringExtra, LicenseStatus.NetworkRequiredForRestore.class.getSimpleName())) {
            licenseStatus = LicenseStatus.NetworkRequiredForRestore.INSTANCE;
        } else {
            // Any other value falls back to TrialExpired, including null and statuses such as
            // TimeTampered or TrialActive.
            licenseStatus = LicenseStatus.TrialExpired.INSTANCE;
        }
        // If the activity is already finishing, nothing more is done. When other activities sit
        // below it in the task, the lock is dismissed and this screen closes. As the task root, it
        // passes the status to the lock screen instead.
        if (!isFinishing()) {
            if (!isTaskRoot()) {
                AutomationState.dismissLock();
                finish();
            } else {
                automationState.showLockScreen(this, licenseStatus);
            }
        }
    }

    /**
     * Recomputes whether the restore card, the key field and the activate button are visible, from
     * current connectivity and intent extras; onCreate and every onResume call it.
     */
    public final void updateNetworkViews() {
        final int i;
        // i is 1 when the configured backend address is non-blank after trimming, and 0 otherwise.
        // It controls both the restore card and whether connectivity is checked at all.
        if (StringsKt.trim((CharSequence) "https://backend.example/api").toString().length() > 0) {
            i = 1;
        } else {
            i = 0;
        }
        // The key entry depends on connectivity when offline or while a server restore is pending
        boolean networkRestorePending;
        if (i != 0) {
            Object systemService = getSystemService("connectivity");
            ConnectivityManager connectivityManager;
            if (systemService instanceof ConnectivityManager) {
                connectivityManager = (ConnectivityManager) systemService;
            } else {
                connectivityManager = null;
            }
            boolean z2;
            Network activeNetwork;
            NetworkCapabilities networkCapabilities;
            // The device counts as online only when an active network exists and has Wi-Fi,
            // cellular or Ethernet transport (constants 1, 0 and 3); a network with only other
            // transports counts as offline.
            if (connectivityManager != null && (activeNetwork = connectivityManager.getActiveNetwork()) != null
                    && (networkCapabilities = connectivityManager.getNetworkCapabilities(activeNetwork)) != null
                    && (networkCapabilities.hasTransport(1) || networkCapabilities.hasTransport(0)
                    || networkCapabilities.hasTransport(3))) {
                z2 = true;
            } else {
                z2 = false;
            }
            // Pending when the device is offline, or when the intent asks to wait for a server
            // restore; with no backend address it is always false.
            networkRestorePending = !z2 || getIntent().getBooleanExtra("awaiting_server_restore", false);
        } else {
            networkRestorePending = false;
        }

        ActivationBinding activationBinding = binding;
        // The restore card's visibility follows only whether a backend address is set, not
        // connectivity.
        final MaterialCardView materialCardView = (MaterialCardView) activationBinding.cardNetworkRestore;
        materialCardView.setVisibility(i != 0 ? View.VISIBLE : View.GONE);
        ActivationBinding activationBinding2 = binding;
        final TextInputLayout textInputLayout = (TextInputLayout) activationBinding2.layoutActivationKey;

        boolean showKeyInput;
        // Traced: online without the restore extra gives pending false, so the field is shown.
        // Online with the extra gives pending true, but the device is online, so the field is
        // still shown. Offline gives pending true and no connection, so the field is hidden. The
        // field is hidden only when a backend address is set and the device is offline.
        if (networkRestorePending) {
            Object systemService = getSystemService("connectivity");
            ConnectivityManager connectivityManager;
            if (systemService instanceof ConnectivityManager) {
                connectivityManager = (ConnectivityManager) systemService;
            } else {
                connectivityManager = null;
            }
            boolean z5;
            Network activeNetwork;
            NetworkCapabilities networkCapabilities;
            if (connectivityManager != null && (activeNetwork = connectivityManager.getActiveNetwork()) != null
                    && (networkCapabilities = connectivityManager.getNetworkCapabilities(activeNetwork)) != null
                    && (networkCapabilities.hasTransport(1) || networkCapabilities.hasTransport(0)
                    || networkCapabilities.hasTransport(3))) {
                z5 = true;
            } else {
                z5 = false;
            }
            showKeyInput = z5;
        } else {
            showKeyInput = true;
        }

        textInputLayout.setVisibility(showKeyInput ? View.VISIBLE : View.GONE);

        ActivationBinding activationBinding3 = binding;
        final MaterialButton materialButton = (MaterialButton) activationBinding3.buttonActivate;
        ActivationBinding activationBinding4 = binding;
        final TextInputLayout keyLayout = (TextInputLayout) activationBinding4.layoutActivationKey;

        // The activate button copies the key field's visibility as just set, so this method never
        // leaves the button visible while the field is hidden.
        materialButton.setVisibility(keyLayout.getVisibility() == View.VISIBLE ? View.VISIBLE : View.GONE);
    }

    @Override
    public final void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // Inflates the layout and looks up each required view in turn. i is updated before each
        // lookup, so if one is missing the exception after the nested checks names that view's
        // resource.
        final View inflate = getLayoutInflater().inflate(2131427356, null, false);
        int i = 2131230822;
        final MaterialButton materialButton = (MaterialButton) ViewBindings.findChildViewById(inflate, 2131230822);
        if (materialButton != null) {
            i = 2131230823;
            final MaterialButton materialButton2 = (MaterialButton) ViewBindings.findChildViewById(inflate, 2131230823);
            if (materialButton2 != null) {
                i = 2131230825;
                final MaterialButton materialButton3 = (MaterialButton) ViewBindings.findChildViewById(inflate, 2131230825);
                if (materialButton3 != null) {
                    i = 2131230829;
                    final MaterialButton materialButton4 = (MaterialButton) ViewBindings.findChildViewById(inflate, 2131230829);
                    if (materialButton4 != null) {
                        i = 2131230837;
                        final MaterialCardView materialCardView = (MaterialCardView) ViewBindings.findChildViewById(inflate, 2131230837);
                        if (materialCardView != null) {
                            i = 2131230969;
                            final TextInputEditText textInputEditText = (TextInputEditText) ViewBindings.findChildViewById(inflate, 2131230969);
                            if (textInputEditText != null) {
                                i = 2131230996;
                                final TextInputLayout textInputLayout = (TextInputLayout) ViewBindings.findChildViewById(inflate, 2131230996);
                                if (textInputLayout != null) {
                                    i = 2131231247;
                                    final TextView textView = (TextView) ViewBindings.findChildViewById(inflate, 2131231247);
                                    if (textView != null) {
                                        i = 2131231249;
                                        final TextView textView2 = (TextView) ViewBindings.findChildViewById(inflate, 2131231249);
                                        if (textView2 != null) {
                                            i = 2131231250;
                                            final TextView textView3 = (TextView) ViewBindings.findChildViewById(inflate, 2131231250);
                                            if (textView3 != null) {
                                                i = 2131231256;
                                                final TextView textView4 = (TextView) ViewBindings.findChildViewById(inflate, 2131231256);
                                                if (textView4 != null) {
                                                    // The inflated root is the ScrollView itself, and it
                                                    // becomes both the binding root and the content
                                                    // view.
                                                    final ScrollView scrollView = (ScrollView)inflate;
                                                    final ActivationBinding activationBinding = new ActivationBinding(0);
                                                    activationBinding.root = scrollView;
                                                    activationBinding.buttonActivate = materialButton;
                                                    activationBinding.buttonBackHome = materialButton2;
                                                    activationBinding.buttonSecondary = materialButton3;
                                                    activationBinding.buttonTertiary = materialButton4;
                                                    activationBinding.cardNetworkRestore = materialCardView;
                                                    activationBinding.activationKeyInput = textInputEditText;
                                                    activationBinding.layoutActivationKey = textInputLayout;
                                                    activationBinding.textAppVersion = textView;
                                                    activationBinding.textDeviceFingerprint = textView2;
                                                    activationBinding.textDeviceId = textView3;
                                                    activationBinding.textStatusMessage = textView4;
                                                    // The binding must be stored before any call below
                                                    // that reads it, such as updateNetworkViews and the
                                                    // text setters.
                                                    this.binding = activationBinding;
                                                    setContentView(scrollView);
                                                    this.licenseManager = LicenseManager.Companion.getInstance(this);
                                                    // Both flags come from the launching intent; when
                                                    // the extras are missing, the screen runs the
                                                    // required flow, not opened from the service lock.
                                                    this.optionalFlow = getIntent().getBooleanExtra("optional_flow", false);
                                                    this.openedFromServiceLock = getIntent().getBooleanExtra("opened_from_service_lock", false);
                                                    // In the required flow, automation is paused as soon
                                                    // as the screen is created; the optional flow leaves
                                                    // it running.
                                                    if (!this.optionalFlow) {
                                                        AutomationState.INSTANCE.pauseAutomation();
                                                    }
                                                    // The back-press callback is registered against this
                                                    // activity's lifecycle, so the dispatcher removes it
                                                    // when the activity is destroyed.
                                                    final BackPressCallback backPressCallback = new BackPressCallback(this, 0);
                                                    getOnBackPressedDispatcher().addCallback(this, backPressCallback);
                                                    final ActivationBinding binding2 = this.binding;
                                                    // The version text is formatted into the resource's
                                                    // placeholder.
                                                    final String string = this.getString(2131820581, "1.15");
                                                    ((TextView) binding2.textAppVersion).setText(string);
                                                    final ActivationBinding binding3 = this.binding;
                                                    final LicenseManager licenseManager = this.licenseManager;
                                                    final String displayDeviceId = licenseManager.displayDeviceId();
                                                    ((TextView) binding3.textDeviceId).setText(displayDeviceId);
                                                    final ActivationBinding binding4 = this.binding;
                                                    final LicenseManager licenseManager2 = this.licenseManager;
                                                    final String deviceFingerprint = licenseManager2.deviceFingerprint();
                                                    ((TextView) binding4.textDeviceFingerprint).setText(deviceFingerprint);
                                                    // A missing status extra gives null, which
                                                    // getStatusMessage maps to its default message.
                                                    final String stringExtra = this.getIntent().getStringExtra("license_status");
                                                    final ActivationBinding binding5 = this.binding;

                                                    final String statusMessage = this.getStatusMessage(stringExtra);
                                                    ((TextView) binding5.textStatusMessage).setText(statusMessage);
                                                    // This runs only after the binding is complete,
                                                    // because it reads the restore card, the key layout
                                                    // and the activate button.
                                                    this.updateNetworkViews();
                                                    final ActivationBinding binding6 = this.binding;
                                                    int n2;
                                                    // The back-home button is shown (VISIBLE, 0) only in
                                                    // the optional flow or when opened from the service
                                                    // lock, and is otherwise hidden (GONE, 8). Its label
                                                    // depends only on the service-lock flag.
                                                    if (this.optionalFlow || this.openedFromServiceLock) {
                                                        n2 = 0;
                                                    }
                                                    else {
                                                        n2 = 8;
                                                    }

                                                    final MaterialButton c = (MaterialButton) binding6.buttonBackHome;
                                                    c.setVisibility(n2);
                                                    final ActivationBinding binding7 = this.binding;
                                                    String s;

                                                    if (this.openedFromServiceLock) {
                                                        s = this.getString(2131820574);
                                                    }
                                                    else {
                                                        s = this.getString(2131820573);
                                                    }

                                                    ((MaterialButton) binding7.buttonBackHome).setText((CharSequence)s);
                                                    final ActivationBinding binding8 = this.binding;
                                                    // All four buttons share one listener class, told
                                                    // apart by the index 0 to 3: back-home gets 0,
                                                    // secondary 1, tertiary 2 and activate 3.
                                                    final ActivationClickListener activationClickListener = new ActivationClickListener(this, 0);
                                                    ((MaterialButton) binding8.buttonBackHome).setOnClickListener((View.OnClickListener)activationClickListener);
                                                    final ActivationBinding binding9 = this.binding;
                                                    final ActivationClickListener activationClickListener2 = new ActivationClickListener(this, 1);
                                                    ((MaterialButton) binding9.buttonSecondary).setOnClickListener((View.OnClickListener)activationClickListener2);
                                                    final ActivationBinding binding10 = this.binding;
                                                    final ActivationClickListener activationClickListener3 = new ActivationClickListener(this, 2);
                                                    ((MaterialButton) binding10.buttonTertiary).setOnClickListener((View.OnClickListener)activationClickListener3);
                                                    final ActivationBinding binding11 = this.binding;
                                                    final ActivationClickListener activationClickListener4 = new ActivationClickListener(this, 3);
                                                    ((MaterialButton) binding11.buttonActivate).setOnClickListener((View.OnClickListener)activationClickListener4);
                                                    // Returning here skips the throw below, which is
                                                    // reached only when one of the lookups returned
                                                    // null.
                                                    return;
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        throw new NullPointerException("Missing required view with ID: " + inflate.getResources().getResourceName(i));
    }

    @Override
    public final void onDestroy() {
        // The stored job is cancelled before the activity goes away, so its coroutine does not
        // keep working on this screen.
        final Job activeJob = this.activeJob;
        if (activeJob != null) {
            activeJob.cancel(null);
        }
        this.isFinishing();
        super.onDestroy();
    }

    @Override
    public final void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replacing the stored intent makes later getIntent reads see the new extras: in
        // updateNetworkViews, in showBlockedStatus and for the status message below.
        setIntent(intent);
        // Only the service-lock flag is read again; optionalFlow keeps its value from onCreate.
        // The back-home button's visibility and label and the status text are then refreshed to
        // match.
        this.openedFromServiceLock = intent.getBooleanExtra("opened_from_service_lock", false);
        final ActivationBinding binding = this.binding;
        final MaterialButton c = (MaterialButton) binding.buttonBackHome;
        c.setVisibility((this.optionalFlow || this.openedFromServiceLock) ? View.VISIBLE : View.GONE);
        final ActivationBinding binding2 = this.binding;
        final MaterialButton c2 = (MaterialButton) binding2.buttonBackHome;
        String s;
        if (this.openedFromServiceLock) {
            s = this.getString(2131820574);
        } else {
            s = this.getString(2131820573);
        }
        c2.setText((CharSequence)s);
        final String stringExtra = this.getIntent().getStringExtra("license_status");
        final ActivationBinding binding3 = this.binding;
        ((TextView) binding3.textStatusMessage).setText(this.getStatusMessage(stringExtra));
    }

    @Override
    public final void onResume() {
        super.onResume();
        // The network views are refreshed on every resume, because connectivity may have changed
        // while the screen was hidden.
        this.updateNetworkViews();
        // Any earlier job is cancelled before a new one starts, so repeated resumes never stack
        // coroutines. The required flow runs the status coroutine and the optional flow runs the
        // resume coroutine, both in the lifecycle scope.
        if (!this.optionalFlow) {
            final Job activeJob = this.activeJob;
            if (activeJob != null) {
                activeJob.cancel(null);
            }
            this.activeJob = BuildersKt.launch(LifecycleOwnerKt.getLifecycleScope(this), EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT, (scope, cont) -> ActivationStatusCoroutine.activationStatusCoroutine(this, cont));
        }
        else {
            final Job activeJob2 = this.activeJob;
            if (activeJob2 != null) {
                activeJob2.cancel(null);
            }
            this.activeJob = BuildersKt.launch(LifecycleOwnerKt.getLifecycleScope(this), EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT, (scope, cont) -> ActivationResumeCoroutine.activationResumeCoroutine(this, cont));
        }
    }
}
