/*
 * Binds the about screen layout to its title variable. The constructor locates eight views, stores
 * them and marks everything dirty. setTitle or setVariable records a new title and sets a dirty
 * bit, and executeBindings later copies that title into titleView. Dirty state lives in one long
 * guarded by the binding's own monitor: bit 0x1 means the title changed, and bit 0x2 means a full
 * refresh was requested.
 */
package org.rennodor.scanshop.databinding;

import android.util.SparseIntArray;
import android.view.View;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import org.rennodor.scanshop.my.BR;
import org.rennodor.scanshop.my.R;

public class ActivityAboutWebviewBindingImpl extends ActivityAboutWebviewBinding {

    private static final ViewDataBinding.IncludedLayouts sIncludes = null;

    /**
     * Maps layout ids to slots in the bindings array for views found by id; the root in slot 0 and
     * titleView in slot 1 are not in this table.
     */
    private static final SparseIntArray sViewsWithIds = new SparseIntArray();
    static {
        sViewsWithIds.put(R.id.about_webview_toolbar, 2);
        sViewsWithIds.put(R.id.about_webview_top_bar, 3);
        sViewsWithIds.put(R.id.about_webview_back, 4);
        sViewsWithIds.put(R.id.about_webview_locale_select, 5);
        sViewsWithIds.put(R.id.about_webview_webview, 6);
        sViewsWithIds.put(R.id.about_webview_shadow, 7);
    }

    private final ConstraintLayout mboundView0;

    /**
     * Starts with every bit set, so hasPendingBindings reports true even before the constructor's
     * invalidateAll narrows it to 0x2.
     */
    private long mDirtyFlags = -1L;

    public ActivityAboutWebviewBindingImpl(DataBindingComponent bindingComponent, View root) {
        // Eight slots cover indexes 0 to 7, the highest index read below being 7.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 8, sIncludes, sViewsWithIds));
    }

    private ActivityAboutWebviewBindingImpl(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        super(bindingComponent, root, 0
            , (android.widget.ImageButton) bindings[4]
            , (android.widget.ImageView) bindings[5]
            , (android.widget.ImageView) bindings[7]
            , (android.widget.TextView) bindings[1]
            , (androidx.appcompat.widget.Toolbar) bindings[2]
            , (androidx.constraintlayout.widget.ConstraintLayout) bindings[3]
            , (android.webkit.WebView) bindings[6]
            );
        // Once mapBindings has located the title view and the root, their tags are reset to null;
        // setRootTag then associates the root with this binding.
        this.titleView.setTag(null);
        this.mboundView0 = (androidx.constraintlayout.widget.ConstraintLayout) bindings[0];
        this.mboundView0.setTag(null);
        setRootTag(root);
        // Schedules the first pass, so the title view receives mTitle, which is still null at this
        // point.
        invalidateAll();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized(this) {
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean setVariable(int variableId, Object variable) {
        boolean variableSet = true;
        // Only the title variable is accepted; any other id leaves state untouched and returns
        // false.
        if (BR.title == variableId) {
            setTitle((java.lang.String) variable);
        }
        else {
            variableSet = false;
        }
            return variableSet;
    }

    @Override
    public void setTitle(String Title) {
        this.mTitle = Title;
        synchronized(this) {
            // The title is stored before the bit is set, so the next executeBindings sees the new
            // value.
            mDirtyFlags |= 0x1L;
        }
        notifyPropertyChanged(BR.title);
        super.requestRebind();
    }

    public void invalidateAll() {
        synchronized(this) {
            // Replaces rather than ORs the flags; 0x2 alone is enough because executeBindings acts
            // on either bit.
            mDirtyFlags = 0x2L;
        }
        requestRebind();
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        return false;
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags = 0;
        synchronized(this) {
            // Snapshot and clear under the lock, so a setTitle arriving during this pass sets a
            // fresh bit and triggers another rebind instead of being lost.
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        java.lang.String titleObj = mTitle;

        // Example: after setTitle("Help") the flags are 0x1, 0x1 & 0x3 is nonzero, and the text is
        // written; with flags 0 the view is not touched.
        if ((dirtyFlags & 0x3L) != 0) {
            androidx.databinding.adapters.TextViewBindingAdapter.setText(this.titleView, titleObj);
        }
    }
}
