/*
 * Holds the splash screen's root frame and its label. The public constructor takes views that were
 * already found, because there is no inflate method here.
 */
package splashlayout;

import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.viewbinding.ViewBinding;

/** View binding of the splash screen (layout 0x7f0b001e). */
public final class SplashBinding implements ViewBinding {
    public final FrameLayout rootView;
    public final TextView splashLabel;

    public SplashBinding(FrameLayout rootView, TextView splashLabel) {
        this.rootView = rootView;
        this.splashLabel = splashLabel;
    }

    @Override
    public FrameLayout getRoot() {
        return rootView;
    }
}
