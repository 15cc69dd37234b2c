package blockinglayout;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.zenterex.automation.R;

/** View binding of AppBlockingActivity's screen (R.layout.activity_app_blocking). */
public final class BlockingBinding implements ViewBinding {
    public final LinearLayout rootView;
    public final TextView messageView;
    public final MaterialButton actionButton;
    public final TextView versionBadge;

    private BlockingBinding(LinearLayout rootView, TextView messageView, MaterialButton actionButton,
                            TextView versionBadge) {
        this.rootView = rootView;
        this.messageView = messageView;
        this.actionButton = actionButton;
        this.versionBadge = versionBadge;
    }

    @Override
    public LinearLayout getRoot() {
        return rootView;
    }

    public static BlockingBinding inflate(LayoutInflater inflater) {
        View view = inflater.inflate(R.layout.activity_app_blocking, null, false);
        return new BlockingBinding((LinearLayout) view,
                ViewBindings.findChildViewById(view, R.id.blockingMessage),
                ViewBindings.findChildViewById(view, R.id.blockingAction),
                ViewBindings.findChildViewById(view, R.id.blockingVersionBadge));
    }
}
