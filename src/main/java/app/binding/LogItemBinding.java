/*
 * Holds references to a log row's views, which are assigned from outside after construction.
 */
package app.binding;

import android.view.View;

import androidx.viewbinding.ViewBinding;

/** View binding of the log row layout (2131427383): the root LinearLayout and its six TextViews. */
public final class LogItemBinding implements ViewBinding {
    public final int kind;

    public View root;
    public View attemptsText;
    public View durationText;
    public View loggerText;
    public View bodyText;
    public View titleText;
    public View timestampText;

    public LogItemBinding(int kind) {
        this.kind = kind;
    }

    @Override
    public View getRoot() {
        // Returns null until root has been assigned.
        return root;
    }
}
