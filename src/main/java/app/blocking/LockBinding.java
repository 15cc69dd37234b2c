/*
 * Binds the PIN keypad layout: the PIN display, the error text, ten digit keys and backspace. bind
 * looks up each view through required, which AppBlockingBinding also uses.
 */
package app.blocking;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.zenterex.automation.R;

/** View binding of the app-lock PIN screen (R.layout.activity_lock). */
public final class LockBinding implements ViewBinding {
    public final LinearLayout root;
    public final TextView pinDisplay;
    public final TextView errorText;
    /** Digit keys 0 to 9, by digit. */
    public final MaterialButton[] digitKeys;
    public final MaterialButton backspaceKey;

    private LockBinding(LinearLayout root, TextView pinDisplay, TextView errorText,
            MaterialButton[] digitKeys, MaterialButton backspaceKey) {
        this.root = root;
        this.pinDisplay = pinDisplay;
        this.errorText = errorText;
        this.digitKeys = digitKeys;
        this.backspaceKey = backspaceKey;
    }

    @Override
    public LinearLayout getRoot() {
        return root;
    }

    public static LockBinding inflate(LayoutInflater inflater) {
        // Inflated without a parent, so the root gets no layout params from a container.
        return bind(inflater.inflate(R.layout.activity_lock, null, false));
    }

    /**
     * The order matters: each index holds its own digit's id, so digitKeys[7] is the key7 button.
     */
    private static final int[] DIGIT_IDS = {
            R.id.key0, R.id.key1, R.id.key2, R.id.key3, R.id.key4,
            R.id.key5, R.id.key6, R.id.key7, R.id.key8, R.id.key9,
    };

    public static LockBinding bind(View view) {
        MaterialButton[] keys = new MaterialButton[10];
        for (int d = 0; d < 10; d++) {
            // One missing digit key aborts the whole bind with the exception from required.
            keys[d] = required(view, DIGIT_IDS[d]);
        }
        return new LockBinding((LinearLayout) view, required(view, R.id.pinDisplay),
                required(view, R.id.errorText), keys, required(view, R.id.backspaceKey));
    }

    /**
     * The cast to T is unchecked. A view of another type passes here and fails with a
     * ClassCastException where the result is assigned.
     */
    static <T extends View> T required(View root, int id) {
        T found = ViewBindings.findChildViewById(root, id);
        if (found == null) {
            // The message names the missing view by its resource name rather than by its number.
            throw new NullPointerException("Missing required view with ID: " + root.getResources().getResourceName(id));
        }
        return found;
    }
}
