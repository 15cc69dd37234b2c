package app.activation;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageButton;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.LifecycleOwnerKt;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBindings;

import app.automation.log.AutomationLogDao;
import app.main.MainBinding;

import com.zenterex.automation.R;
import com.zenterex.automation.data.AppDatabase;

import kotlin.coroutines.EmptyCoroutineContext;
import kotlin.jvm.internal.Intrinsics;

import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.CoroutineStart;

/**
 * Shows the automation log list. binding is non-null only between onCreateView and onDestroyView.
 */
public final class LogFragment extends Fragment {
    public MainBinding binding;

    public final LogAdapter adapter = new LogAdapter();

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Intrinsics.checkNotNullParameter(inflater, "inflater");
        View inflate = inflater.inflate(R.layout.main, container, false);
        // i tracks the ID being checked, so the exception names the first missing view.
        // buttonContainer, buttonRow, statusText and subtitleText must exist but are not kept in
        // the binding.
        int i = R.id.addButton;
        AppCompatImageButton appCompatImageButton = (AppCompatImageButton) ViewBindings.findChildViewById(inflate, R.id.addButton);
        if (appCompatImageButton != null) {
            i = R.id.buttonContainer;
            if (((LinearLayout) ViewBindings.findChildViewById(inflate, R.id.buttonContainer)) != null) {
                i = R.id.buttonRow;
                if (((LinearLayout) ViewBindings.findChildViewById(inflate, R.id.buttonRow)) != null) {
                    i = R.id.statusText;
                    if (((TextView) ViewBindings.findChildViewById(inflate, R.id.statusText)) != null) {
                        i = R.id.subtitleText;
                        if (((TextView) ViewBindings.findChildViewById(inflate, R.id.subtitleText)) != null) {
                            i = R.id.recyclerView;
                            RecyclerView recyclerView = (RecyclerView) ViewBindings.findChildViewById(inflate, R.id.recyclerView);
                            if (recyclerView != null) {
                                ConstraintLayout constraintLayout = (ConstraintLayout) inflate;
                                this.binding = new MainBinding(constraintLayout, appCompatImageButton, recyclerView);
                                Intrinsics.checkNotNullExpressionValue(constraintLayout, "getRoot(...)");
                                return constraintLayout;
                            }
                        }
                    }
                }
            }
        }
        throw new NullPointerException("Missing required view with ID: ".concat(inflate.getResources().getResourceName(i)));
    }

    @Override
    public final void onViewCreated(View view, Bundle savedInstanceState) {
        Intrinsics.checkNotNullParameter(view, "view");
        MainBinding mainBinding = this.binding;
        Intrinsics.checkNotNull(mainBinding);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(requireContext());
        RecyclerView recyclerView = mainBinding.recyclerView;
        recyclerView.setLayoutManager(linearLayoutManager);
        recyclerView.setAdapter(this.adapter);
        AutomationLogDao automationLogDao = AppDatabase.getInstance(requireContext()).getLogDao();
        // Log observation is launched from the view lifecycle owner, once for each view created.
        BuildersKt.launch(LifecycleOwnerKt.getLifecycleScope(getViewLifecycleOwner()), EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT, new ObserveLogs(this, null, automationLogDao));
        LogButtonListener listener = new LogButtonListener(this, 3, automationLogDao);
        mainBinding.addButton.setOnClickListener(listener);
    }

    @Override
    public final void onDestroyView() {
        super.onDestroyView();
        // Dropping the binding stops the fragment holding the destroyed view tree. onViewCreated
        // relies on it being set again by onCreateView.
        binding = null;
    }
}
