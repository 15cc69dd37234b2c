/*
 * Holds a set of constraint widgets that share a horizontal or vertical group id, and measures how
 * much space they need together. mergeMatching folds a group into the group whose id equals its
 * targetId and drops empty groups from the list. assignTo does the folding and tags each widget
 * with the receiving id. measure feeds the parent and this group's widgets into a LinearSystem,
 * solves it, and returns the parent's extent along one axis.
 */
package app.layout2;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;

import q0.LicenseManagerFactory;
import androidx.constraintlayout.core.LinearSystem;
import androidx.constraintlayout.core.widgets.ConstraintWidget;
import androidx.constraintlayout.core.widgets.ConstraintWidgetContainer;
import androidx.constraintlayout.core.widgets.Chain;

public final class ChainGroup {
    public static int nextId;
    public ArrayList widgets;
    public ArrayList savedStates;
    /**
     * -1 means there is no merge target; assignTo sets it to the id of the group it last merged
     * into.
     */
    public int targetId;
    /**
     * 0 is horizontal, 1 is vertical and 2 is both, as toString spells them out.
     */
    public int orientation;
    public int groupId;

    @Override
    public final String toString() {
        // For example, orientation 1, id 3 and widgets named a and b print as "Vertical [3] < a b
        // >".
        String out = (this.orientation == 0 ? "Horizontal" : this.orientation == 1 ? "Vertical" : this.orientation == 2 ? "Both" : "Unknown") + " [" + this.groupId + "] <";
        Iterator iterator = this.widgets.iterator();

        while(iterator.hasNext()) {
            ConstraintWidget item = (ConstraintWidget)iterator.next();
            out = out + " " + item.getDebugName();
        }

        return out.concat(" >");
    }

    public final void mergeMatching(ArrayList chains) {
        int numWidgets = this.widgets.size();
        // The size is taken before any merge; assignTo only adds to the other group, so this group
        // keeps its own widgets.
        if (this.targetId != -1 && numWidgets > 0) {
            for(int i = 0; i < chains.size(); ++i) {
                ChainGroup g = (ChainGroup)chains.get(i);
                if (this.targetId == g.groupId) {
                    this.assignTo(this.orientation, g);
                }
            }
        }

        if (numWidgets == 0) {
            chains.remove(this);
        }

    }

    public final int measure(LinearSystem system, int orientation) {
        ArrayList widgets = this.widgets;
        int count = widgets.size();
        if (count == 0) {
            return 0;
        } else {
            ConstraintWidgetContainer parent = (ConstraintWidgetContainer)((ConstraintWidget)widgets.get(0)).mParent;
            // The solver is cleared first so rows from an earlier call do not mix in; only the
            // parent and this group's widgets are added.
            system.reset();
            parent.addToSolver(system, false);

            int i;
            for(i = 0; i < widgets.size(); ++i) {
                ConstraintWidget widget = (ConstraintWidget)widgets.get(i);
                widget.addToSolver(system, false);
            }

            if (orientation == 0 && parent.mHorizontalChainsSize > 0) {
                Chain.applyChainConstraints(parent, system, widgets, 0);
            }

            if (orientation == 1 && parent.mVerticalChainsSize > 0) {
                Chain.applyChainConstraints(parent, system, widgets, 1);
            }

            // A failed solve is printed and ignored, so the edges read below hold whatever values
            // the solver has at that point.
            try {
                system.minimize();
            } catch (Exception e) {
                e.printStackTrace();
            }

            // Replaced on every call, with one entry per widget in list order.
            this.savedStates = new ArrayList();

            for(i = 0; i < widgets.size(); ++i) {
                ConstraintWidget w = (ConstraintWidget)widgets.get(i);
                LicenseManagerFactory vs = new LicenseManagerFactory(12);
                WeakReference ref = new WeakReference(w);
                system.getObjectVariableValue(w.mLeft);
                system.getObjectVariableValue(w.mTop);
                system.getObjectVariableValue(w.mRight);
                system.getObjectVariableValue(w.mBottom);
                system.getObjectVariableValue(w.mBaseline);
                this.savedStates.add(vs);
            }

            i = 0;
            int size = 0;
            if (orientation == 0) {
                i = system.getObjectVariableValue(parent.mLeft);
                size = system.getObjectVariableValue(parent.mRight);
                system.reset();
            } else {
                i = system.getObjectVariableValue(parent.mTop);
                size = system.getObjectVariableValue(parent.mBottom);
                system.reset();
            }

            // The extent is end minus start; for example, left 0 and right 720 give 720. The
            // solver has already been reset, so it is left empty for the next caller.
            return size - i;
        }
    }

    public final void assignTo(int orientation, ChainGroup group) {
        Iterator iterator = this.widgets.iterator();

        while(iterator.hasNext()) {
            ConstraintWidget w = (ConstraintWidget)iterator.next();
            // contains keeps a widget from being listed twice when groups merge more than once.
            if (!group.widgets.contains(w)) {
                group.widgets.add(w);
            }

            if (orientation == 0) {
                w.horizontalGroup = group.groupId;
            } else {
                w.verticalGroup = group.groupId;
            }
        }

        this.targetId = group.groupId;
    }
}
