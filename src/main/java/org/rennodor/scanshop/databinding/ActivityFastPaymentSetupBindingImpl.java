/*
 * Drives the fast payment setup screen from a FastPaymentSetupViewModel: its observable index
 * picks which of two layouts is shown, and two click listeners forward taps to the model.
 * setViewModel and changes of the index only set bits in mDirtyFlags under the lock and request a
 * rebind. executeBindings takes the bits, reads the index, registers it as local field 0 and sets
 * the visibilities. The click listeners are attached only on a pass that includes the
 * invalidate-all bit, which the constructor's final invalidateAll call supplies.
 */
package org.rennodor.scanshop.databinding;

import android.view.View;

import org.rennodor.scanshop.my.BR;
import org.rennodor.scanshop.my.R;

public class ActivityFastPaymentSetupBindingImpl extends ActivityFastPaymentSetupBinding implements org.rennodor.scanshop.generated.callback.OnClickListener.Listener {

    @androidx.annotation.Nullable
    private static final androidx.databinding.ViewDataBinding.IncludedLayouts sIncludes = null;
    /**
     * Only views with no binding expression are listed; slots 0 to 4 hold the root, the two
     * layouts, the button and the close icon, which carry binding tags instead.
     */
    @androidx.annotation.Nullable
    private static final android.util.SparseIntArray sViewsWithIds = new android.util.SparseIntArray();
    static {
        sViewsWithIds.put(R.id.fast_payment_icon, 5);
        sViewsWithIds.put(R.id.fast_payment_title, 6);
        sViewsWithIds.put(R.id.fast_payment_text, 7);
        sViewsWithIds.put(R.id.fast_payment_subtext, 8);
        sViewsWithIds.put(R.id.fast_payment_webview, 9);
    }
    // views
    @androidx.annotation.NonNull
    private final androidx.constraintlayout.widget.ConstraintLayout rootLayout;
    @androidx.annotation.NonNull
    private final android.widget.ImageView closeIconView;
    // listeners
    private final android.view.View.OnClickListener fastPaymentClickListener;
    private final android.view.View.OnClickListener closeClickListener;

    public ActivityFastPaymentSetupBindingImpl(@androidx.annotation.Nullable androidx.databinding.DataBindingComponent bindingComponent, @androidx.annotation.NonNull View root) {
        // Ten slots: 0 root, 1 inactive layout, 2 button, 3 active layout, 4 close icon, and 5 to
        // 9 from the table.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 10, sIncludes, sViewsWithIds));
    }
    private ActivityFastPaymentSetupBindingImpl(androidx.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // The 1 is the single observable local field, the index.
        super(bindingComponent, root, 1
            , (android.widget.Button) bindings[2]
            , (androidx.constraintlayout.widget.ConstraintLayout) bindings[1]
            , (android.widget.ImageView) bindings[5]
            , (androidx.constraintlayout.widget.ConstraintLayout) bindings[3]
            , (android.widget.TextView) bindings[8]
            , (android.widget.TextView) bindings[7]
            , (android.widget.TextView) bindings[6]
            , (android.webkit.WebView) bindings[9]
            );
        this.fastPaymentButton.setTag(null);
        this.inactiveLayout.setTag(null);
        this.rootLayout = (androidx.constraintlayout.widget.ConstraintLayout) bindings[0];
        this.rootLayout.setTag(null);
        this.closeIconView = (android.widget.ImageView) bindings[4];
        this.closeIconView.setTag(null);
        this.activeLayout.setTag(null);
        setRootTag(root);
        // listeners
        this.fastPaymentClickListener = new org.rennodor.scanshop.generated.callback.OnClickListener(this, 1);
        // Each wrapper carries this binding and an id, 1 for the button and 2 for the close icon,
        // matching the cases in handleClick.
        this.closeClickListener = new org.rennodor.scanshop.generated.callback.OnClickListener(this, 2);
        // Called last so the first pass sees bit 0x4 and attaches both listeners created above.
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                // 0x4 alone suffices: it is in mask 0x7 for the visibilities and is the only bit
                // that attaches the listeners.
                mDirtyFlags = 0x4L;
        }
        requestRebind();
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
    public boolean setVariable(int variableId, @androidx.annotation.Nullable Object variable)  {
        boolean variableSet = true;
        // Only the viewModel id is accepted; any other id returns false and the value goes unused.
        if (BR.viewModel == variableId) {
            setViewModel((org.rennodor.scanshop.fastpayment.FastPaymentSetupViewModel) variable);
        }
        else {
            variableSet = false;
        }
            return variableSet;
    }

    @Override
    public void setViewModel(@androidx.annotation.Nullable org.rennodor.scanshop.fastpayment.FastPaymentSetupViewModel ViewModel) {
        this.viewModel = ViewModel;
        synchronized(this) {
            // Bit 0x2 is in mask 0x7, so a new model re-reads its index and resets both
            // visibilities; the listeners are not re-attached, since handleClick reads the model
            // at click time.
            mDirtyFlags |= 0x2L;
        }
        notifyPropertyChanged(BR.viewModel);
        super.requestRebind();
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        switch (localFieldId) {
            case 0 :
                // Local field 0 is the index registered in executeBindings.
                return onChangeModelIndex((androidx.databinding.ObservableInt) object, fieldId);
        }
        return false;
    }
    private boolean onChangeModelIndex(androidx.databinding.ObservableInt ModelIndex, int fieldId) {
        // Only whole-object notifications, such as those sent by ObservableInt.set(), mark bit
        // 0x1.
        if (fieldId == BR._all) {
            synchronized(this) {
                    mDirtyFlags |= 0x1L;
            }
            return true;
        }
        return false;
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags = 0;
        synchronized(this) {
            dirtyFlags = mDirtyFlags;
            // Reading and clearing under the lock means a change during the pass schedules another
            // pass.
            mDirtyFlags = 0;
        }
        int modelIndexInt1 = 0;
        int inactiveLayoutAndroidVisibilityModelIndexInt0Int8 = 0;
        androidx.databinding.ObservableInt modelIndex = null;
        boolean modelIndexInt0 = false;
        boolean modelIndexInt0Int1 = false;
        org.rennodor.scanshop.fastpayment.FastPaymentSetupViewModel viewModel = this.viewModel;
        int modelIndexInt1GetModelIndex = 0;

        // Mask 0x7 combines index, model and invalidate-all; with no model or no index the value
        // read stays 0, so the inactive layout shows.
        if ((dirtyFlags & 0x7L) != 0) {



                if (viewModel != null) {
                    // read viewModel.index
                    modelIndex = viewModel.getIndex();
                }
                // This keeps local field 0 tied to the current model's index, so its changes come
                // back through onChangeModelIndex.
                updateRegistration(0, modelIndex);


                if (modelIndex != null) {
                    // read viewModel.index.get()
                    modelIndexInt1GetModelIndex = modelIndex.get();
                }


                // read (viewModel.index.get()) == (1)
                modelIndexInt0 = (modelIndexInt1GetModelIndex) == (1);
                // read (viewModel.index.get()) == (0)
                modelIndexInt0Int1 = (modelIndexInt1GetModelIndex) == (0);
            if((dirtyFlags & 0x7L) != 0) {
                if(modelIndexInt0) {
                        dirtyFlags |= 0x40L;
                }
                else {
                        dirtyFlags |= 0x20L;
                }
            }
            if((dirtyFlags & 0x7L) != 0) {
                if(modelIndexInt0Int1) {
                        dirtyFlags |= 0x10L;
                }
                else {
                        dirtyFlags |= 0x8L;
                }
            }
                // read (viewModel.index.get()) == (1) ? View.VISIBLE : View.GONE
                modelIndexInt1 = ((modelIndexInt0) ? (android.view.View.VISIBLE) : (android.view.View.GONE));
                // read (viewModel.index.get()) == (0) ? View.VISIBLE : View.GONE
                inactiveLayoutAndroidVisibilityModelIndexInt0Int8 = ((modelIndexInt0Int1) ? (android.view.View.VISIBLE) : (android.view.View.GONE));
        }
        // For example, index 1 makes activeLayout VISIBLE and inactiveLayout GONE, index 0 does
        // the reverse, and any other value, say 2, hides both.
        if ((dirtyFlags & 0x7L) != 0) {

            this.inactiveLayout.setVisibility(inactiveLayoutAndroidVisibilityModelIndexInt0Int8);
            this.activeLayout.setVisibility(modelIndexInt1);
        }
        // The listeners do not depend on the model, so they are set only on invalidate-all passes.
        if ((dirtyFlags & 0x4L) != 0) {

            this.fastPaymentButton.setOnClickListener(fastPaymentClickListener);
            this.closeIconView.setOnClickListener(closeClickListener);
        }
    }
    /**
     * Runs for a click forwarded with the id given to the listener wrapper; the model is read once
     * into a local, and a click with no model does nothing.
     */
    @Override
    public final void handleClick(int sourceViewId, android.view.View view) {
        // localize variables for thread safety
        // viewModel
        org.rennodor.scanshop.fastpayment.FastPaymentSetupViewModel viewModel = this.viewModel;
        // viewModel != null
        boolean viewModelJavaLangObjectNull = false;



        switch(sourceViewId) {
            // Id 1, the fast payment button, calls onSetupClick().
            case 1: {
                // viewModel != null
                viewModelJavaLangObjectNull = (viewModel) != (null);
                if (viewModelJavaLangObjectNull) {



                    // read viewModel.onSetupClick()
                    viewModel.onSetupClick();
                }
                break;
            }
            // Id 2, the close icon, calls onFastPaymentClick(false).
            case 2: {
                // viewModel != null
                viewModelJavaLangObjectNull = (viewModel) != (null);
                if (viewModelJavaLangObjectNull) {



                    // read viewModel.onFastPaymentClick(false)
                    viewModel.onFastPaymentClick(false);
                }
                break;
            }
        }
    }
    // dirty flag
    private  long mDirtyFlags = 0xffffffffffffffffL;
    /* flag mapping
        flag 0 (0x1L): viewModel.index
        flag 1 (0x2L): viewModel
        flag 2 (0x4L): invalidate all
        flag 3 (0x8L): viewModel.index.get() != 0, inactive layout GONE
        flag 4 (0x10L): viewModel.index.get() == 0, inactive layout VISIBLE
        flag 5 (0x20L): viewModel.index.get() != 1, active layout GONE
        flag 6 (0x40L): viewModel.index.get() == 1, active layout VISIBLE
    flag mapping end*/
}
