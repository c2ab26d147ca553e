/*
 * Keeps the labels of the analytics screen's two buttons in step with an observable setting.
 * setKeepOnSetting registers the ObservableBoolean in observer slot 0 and marks bit 0x1 dirty.
 * When the flag later changes, onFieldChange routes the notification to onSettingChanged, which
 * sets the same bit. executeBindings then reads the flag and picks one string resource for each
 * button, while bit 0x2 marks the full refresh that the constructor requests through
 * invalidateAll.
 */
package org.rennodor.scanshop.databinding;

import android.util.SparseIntArray;
import android.view.View;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ObservableBoolean;
import androidx.databinding.ViewDataBinding;

import org.rennodor.scanshop.my.BR;
import org.rennodor.scanshop.my.R;

public class ActivityAnalyticsBindingImpl extends ActivityAnalyticsBinding {

    private static final ViewDataBinding.IncludedLayouts sIncludes = null;

    /**
     * Slots 3 to 8 are found by id; slots 0 to 2, the root and the two buttons, are not listed
     * here.
     */
    private static final SparseIntArray sViewsWithIds = new SparseIntArray();
    static {
        sViewsWithIds.put(R.id.analytics_top_bar, 3);
        sViewsWithIds.put(R.id.analytics_close, 4);
        sViewsWithIds.put(R.id.analytics_icon, 5);
        sViewsWithIds.put(R.id.analytics_webview, 6);
        sViewsWithIds.put(R.id.analytics_layout_buttons, 7);
        sViewsWithIds.put(R.id.analytics_shadow, 8);
    }

    private final ConstraintLayout mboundView0;

    /**
     * All bits stay set until the constructor's invalidateAll narrows the mask to 0x2.
     */
    private long mDirtyFlags = -1L;

    public ActivityAnalyticsBindingImpl(DataBindingComponent bindingComponent, View root) {
        this(bindingComponent, root, mapBindings(bindingComponent, root, 9, sIncludes, sViewsWithIds));
    }

    private ActivityAnalyticsBindingImpl(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // One local field slot is reserved: slot 0, under which keepOnSetting is registered.
        super(bindingComponent, root, 1
            , (android.widget.Button) bindings[2]
            , (android.widget.Button) bindings[1]
            , (android.widget.ImageButton) bindings[4]
            , (android.widget.ImageView) bindings[5]
            , (android.widget.LinearLayout) bindings[7]
            , (android.widget.ImageView) bindings[8]
            , (androidx.constraintlayout.widget.ConstraintLayout) bindings[3]
            , (android.webkit.WebView) bindings[6]
            );
        this.primaryButton.setTag(null);
        this.secondaryButton.setTag(null);
        this.mboundView0 = (androidx.constraintlayout.widget.ConstraintLayout) bindings[0];
        this.mboundView0.setTag(null);
        setRootTag(root);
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
        // Any other id returns false and changes nothing.
        if (BR.keepOnSetting == variableId) {
            setKeepOnSetting((androidx.databinding.ObservableBoolean) variable);
        }
        else {
            variableSet = false;
        }
            return variableSet;
    }

    @Override
    public void setKeepOnSetting(ObservableBoolean KeepOnSetting) {
        // Registering in slot 0 first drops observation of any previous flag, so only the current
        // one can mark the binding dirty; passing null leaves nothing observed.
        updateRegistration(0, KeepOnSetting);
        this.mKeepOnSetting = KeepOnSetting;
        synchronized(this) {
            mDirtyFlags |= 0x1L;
        }
        notifyPropertyChanged(BR.keepOnSetting);
        super.requestRebind();
    }

    public void invalidateAll() {
        synchronized(this) {
            mDirtyFlags = 0x2L;
        }
        requestRebind();
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // Slot 0 is the only registered observable; any other slot id reports no change.
        switch (localFieldId) {
            case 0 :
                return onSettingChanged((androidx.databinding.ObservableBoolean) object, fieldId);
        }
        return false;
    }
    private boolean onSettingChanged(androidx.databinding.ObservableBoolean Setting, int fieldId) {
        // Only a whole-object notification counts; other field ids return false and leave the
        // flags alone.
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
            // Snapshot and clear under the lock, so a flag change during this pass schedules
            // another one.
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        boolean androidxDatabindingViewDataBindingSafeUnboxKeepOnSettingC = false;
        // The flag is read from a local copy; if it is null, the boolean above stays false.
        androidx.databinding.ObservableBoolean keepOnSetting = mKeepOnSetting;
        java.lang.String primaryButtonAndroidStringAnalyticsTurnOnPrimaryButtonAndroidStringAnalyticsKeepOn = null;
        java.lang.String secondaryButtonAndroidStringAnalyticsKeepOffSecondaryButtonAndroidStringAnalyticsTurnOff = null;

        // A new setting object, a change in its value or a full refresh each recompute both
        // labels.
        if ((dirtyFlags & 0x3L) != 0) {



                    // read keepOnSetting.get()
            if (keepOnSetting != null) {
                    androidxDatabindingViewDataBindingSafeUnboxKeepOnSettingC = keepOnSetting.get();
            }
            if((dirtyFlags & 0x3L) != 0) {
                if(androidxDatabindingViewDataBindingSafeUnboxKeepOnSettingC) {
                        dirtyFlags |= 0x8L;
                        dirtyFlags |= 0x20L;
                }
                else {
                        dirtyFlags |= 0x4L;
                        dirtyFlags |= 0x10L;
                }
            }


            // Example: with the flag true the primary label is analytics_keep_on and the secondary
            // analytics_turn_off; with it false or null they are analytics_turn_on and
            // analytics_keep_off.
            primaryButtonAndroidStringAnalyticsTurnOnPrimaryButtonAndroidStringAnalyticsKeepOn = this.primaryButton.getResources().getString(androidxDatabindingViewDataBindingSafeUnboxKeepOnSettingC ? R.string.analytics_keep_on : R.string.analytics_turn_on);

            secondaryButtonAndroidStringAnalyticsKeepOffSecondaryButtonAndroidStringAnalyticsTurnOff = this.secondaryButton.getResources().getString(androidxDatabindingViewDataBindingSafeUnboxKeepOnSettingC ? R.string.analytics_turn_off : R.string.analytics_keep_off);
        }
        // Same guard as the computation above, so the null starting values of the two labels are
        // never written to the buttons.
        if ((dirtyFlags & 0x3L) != 0) {

            androidx.databinding.adapters.TextViewBindingAdapter.setText(this.primaryButton, primaryButtonAndroidStringAnalyticsTurnOnPrimaryButtonAndroidStringAnalyticsKeepOn);
            androidx.databinding.adapters.TextViewBindingAdapter.setText(this.secondaryButton, secondaryButtonAndroidStringAnalyticsKeepOffSecondaryButtonAndroidStringAnalyticsTurnOff);
        }
    }
}
