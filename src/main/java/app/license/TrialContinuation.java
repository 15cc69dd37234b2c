/*
 * Holds the suspended state of the checkLicense coroutine: its saved context, text, flag, last
 * result and resume label.
 */
package app.license;

import android.content.Context;

import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.ContinuationImpl;

public final class TrialContinuation extends ContinuationImpl {

    public Context context;

    public String text;

    public boolean done;

    public Object result;

    public int label;

    public TrialContinuation(Continuation continuation) {
        super(continuation);
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        this.result = obj;
        // Sets the top bit of label to mark this frame as resuming, then re-enters checkLicense
        // with this continuation.
        this.label |= Integer.MIN_VALUE;
        return LicenseEnforcement.checkLicense(null, null, this);
    }
}
