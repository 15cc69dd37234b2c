/*
 * Activity lifecycle listener with two behaviours, chosen by mode. In mode 0 it feeds a shared
 * enforcement component: on resume it stores the activity as the current one and, for a non-exempt
 * activity, increments a shared counter and sends an activity_resumed event with 800 as its second
 * argument; on pause it decrements the same counter. Any other mode sets FLAG_SECURE on each
 * activity's window at creation and again at resume, which blocks screenshots of it. The remaining
 * callbacks only check their arguments for null.
 */
package app.license;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.view.WindowManager;

import kotlin.jvm.internal.Intrinsics;

import java.lang.ref.WeakReference;

public final class LicenseLifecycleCallbacks implements Application.ActivityLifecycleCallbacks {

    /**
     * 0 selects the enforcement behaviour; every other value selects the secure-window behaviour.
     */
    public final int mode;

    public LicenseLifecycleCallbacks(int i) {
        this.mode = i;
    }

    @Override
    public final void onActivityCreated(Activity activity, Bundle bundle) {
        switch (this.mode) {
            case 0:
                Intrinsics.checkNotNullParameter(activity, "activity");
                break;
            default:
                Intrinsics.checkNotNullParameter(activity, "activity");
                // Setting the flag at creation covers the window before its first draw, and resume
                // sets it again, so a window whose flag was cleared in between is covered once
                // more.
                activity.getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
                break;
        }
    }

    @Override
    public final void onActivityDestroyed(Activity activity) {
        switch (this.mode) {
            case 0:
                Intrinsics.checkNotNullParameter(activity, "activity");
                break;
            default:
                Intrinsics.checkNotNullParameter(activity, "activity");
                break;
        }
    }

    @Override
    public final void onActivityPaused(Activity activity) {
        int i = this.mode;
        // Unlike the other callbacks, the null check runs before the switch, so it applies in
        // every mode.
        Intrinsics.checkNotNullParameter(activity, "activity");
        switch (i) {
            case 0:
                LicenseEnforcement licenseEnforcement = LicenseEnforcement.INSTANCE;
                // Uses the same exempt test as resume, so with paired calls each pause undoes the
                // increment made by its matching resume.
                if (!LicenseEnforcement.isExemptActivity(activity)) {
                    LicenseEnforcement.failureCount.decrementAndGet();
                }
                break;
        }
    }

    @Override
    public final void onActivityResumed(Activity activity) {
        int i = this.mode;
        Intrinsics.checkNotNullParameter(activity, "activity");
        switch (i) {
            case 0:
                LicenseEnforcement licenseEnforcement = LicenseEnforcement.INSTANCE;
                // The activity is stored for every resume, exempt or not; the weak reference lets
                // a destroyed activity be collected.
                LicenseEnforcement.activityRef = new WeakReference(activity);
                if (!LicenseEnforcement.isExemptActivity(activity)) {
                    LicenseEnforcement.failureCount.incrementAndGet();
                    LicenseEnforcement.sendLicenseEvent("activity_resumed", 800L);
                }
                break;
            default:
                activity.getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
                break;
        }
    }

    @Override
    public final void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        switch (this.mode) {
            case 0:
                Intrinsics.checkNotNullParameter(activity, "activity");
                Intrinsics.checkNotNullParameter(outState, "outState");
                break;
            default:
                Intrinsics.checkNotNullParameter(activity, "activity");
                Intrinsics.checkNotNullParameter(outState, "outState");
                break;
        }
    }

    @Override
    public final void onActivityStarted(Activity activity) {
        switch (this.mode) {
            case 0:
                Intrinsics.checkNotNullParameter(activity, "activity");
                break;
            default:
                Intrinsics.checkNotNullParameter(activity, "activity");
                break;
        }
    }

    @Override
    public final void onActivityStopped(Activity activity) {
        switch (this.mode) {
            case 0:
                Intrinsics.checkNotNullParameter(activity, "activity");
                break;
            default:
                Intrinsics.checkNotNullParameter(activity, "activity");
                break;
        }
    }
}
