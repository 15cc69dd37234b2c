package app.activation;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageButton;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.automation.log.AutomationLogDao;
import app.coroutines.CoroutineLauncher;
import app.fragment.BaseFragment;
import app.fragment.ViewFinder;
import app.main.MainBinding;

import com.zenterex.automation.R;
import com.zenterex.automation.data.AppDatabase;

import kotlin.jvm.internal.Intrinsics;

/**
 * Shows the automation log list. binding is non-null only between onCreateView and onDestroyView.
 */
public final class LogFragment extends BaseFragment {
    public MainBinding binding;

    public final LogAdapter adapter = new LogAdapter();

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container) {
        Intrinsics.checkNotNullParameter(inflater, "inflater");
        View inflate = inflater.inflate(R.layout.main, container, false);
        // i tracks the ID being checked, so the exception names the first missing view.
        // buttonContainer, buttonRow, statusText and subtitleText must exist but are not kept in
        // the binding.
        int i = R.id.addButton;
        AppCompatImageButton appCompatImageButton = (AppCompatImageButton) ViewFinder.findChildViewById(inflate, R.id.addButton);
        if (appCompatImageButton != null) {
            i = R.id.buttonContainer;
            if (((LinearLayout) ViewFinder.findChildViewById(inflate, R.id.buttonContainer)) != null) {
                i = R.id.buttonRow;
                if (((LinearLayout) ViewFinder.findChildViewById(inflate, R.id.buttonRow)) != null) {
                    i = R.id.statusText;
                    if (((TextView) ViewFinder.findChildViewById(inflate, R.id.statusText)) != null) {
                        i = R.id.subtitleText;
                        if (((TextView) ViewFinder.findChildViewById(inflate, R.id.subtitleText)) != null) {
                            i = R.id.recyclerView;
                            RecyclerView recyclerView = (RecyclerView) ViewFinder.findChildViewById(inflate, R.id.recyclerView);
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
    public final void onViewCreated(View view) {
        Intrinsics.checkNotNullParameter(view, "view");
        MainBinding mainBinding = this.binding;
        Intrinsics.checkNotNull(mainBinding);
        requireContext();
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(1);
        RecyclerView recyclerView = (RecyclerView) mainBinding.recyclerView;
        recyclerView.setLayoutManager(linearLayoutManager);
        MainBinding mainBinding2 = this.binding;
        Intrinsics.checkNotNull(mainBinding2);
        ((RecyclerView) mainBinding2.recyclerView).setAdapter(this.adapter);
        AutomationLogDao automationLogDao = AppDatabase.migrationPool.getInstance(requireContext()).getLogDao();
        // Log observation is launched from the view lifecycle owner, once for each view created.
        CoroutineLauncher.launch(androidx.lifecycle.M_2.e(getViewLifecycleOwner()), null, new ObserveLogs(this, null, automationLogDao), 3);
        MainBinding mainBinding3 = this.binding;
        Intrinsics.checkNotNull(mainBinding3);
        LogButtonListener listener = new LogButtonListener(this, 3, automationLogDao);
        ((AppCompatImageButton) mainBinding3.addButton).setOnClickListener(listener);
    }

    @Override
    public final void onDestroyView() {
        called = true;
        // Dropping the binding stops the fragment holding the destroyed view tree. onViewCreated
        // relies on it being set again by onCreateView.
        binding = null;
    }
}
