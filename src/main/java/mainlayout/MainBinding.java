/*
 * Inflates the main layout with no parent and looks up the bottom navigation view inside it. It
 * fails at once when that view is missing. The private constructor leaves the static factory as
 * the only way to get an instance, so every binding holds a non-null navigation view.
 */
package mainlayout;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.zenterex.automation.R;

/** View binding of MainActivity's screen (R.layout.activity_main). */
public final class MainBinding implements ViewBinding {
    public final LinearLayout root;
    public final BottomNavigationView bottomNavigation;

    private MainBinding(LinearLayout root, BottomNavigationView bottomNavigation) {
        this.root = root;
        this.bottomNavigation = bottomNavigation;
    }

    @Override
    public LinearLayout getRoot() {
        return root;
    }

    public static MainBinding inflate(LayoutInflater inflater) {
        // No parent is passed, so the caller must attach root itself, for example through
        // setContentView.
        View view = inflater.inflate(R.layout.activity_main, null, false);
        BottomNavigationView bottomNavigation = ViewBindings.findChildViewById(view, R.id.bottomNavigation);
        if (bottomNavigation == null) {
            // The message names the missing resource, so a layout that drops the view fails here
            // at inflation.
            throw new NullPointerException("Missing required view with ID: "
                    + view.getResources().getResourceName(R.id.bottomNavigation));
        }
        // The cast assumes the layout's root is a LinearLayout; any other root type fails here.
        return new MainBinding((LinearLayout) view, bottomNavigation);
    }
}
