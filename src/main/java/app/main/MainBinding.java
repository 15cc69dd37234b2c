package app.main;

import android.view.View;

import androidx.appcompat.widget.AppCompatImageButton;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;

/** View binding of R.layout.main, the log screen: the clear button and the log list. */
public final class MainBinding implements ViewBinding {
    public final ConstraintLayout rootView;
    public final AppCompatImageButton addButton;
    public final RecyclerView recyclerView;

    public MainBinding(ConstraintLayout rootView, AppCompatImageButton addButton, RecyclerView recyclerView) {
        this.rootView = rootView;
        this.addButton = addButton;
        this.recyclerView = recyclerView;
    }

    @Override
    public ConstraintLayout getRoot() {
        return rootView;
    }
}
