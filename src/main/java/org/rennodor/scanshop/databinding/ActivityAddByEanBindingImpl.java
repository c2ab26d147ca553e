/*
 * Wires fourteen clickable views of the add-by-EAN layout to methods of an AddByEanActivity. The
 * constructor locates twenty-three views, creates one click listener for each source id from 1 to
 * 14, and marks the binding dirty. The first executeBindings attaches those listeners, and each
 * click lands in handleClick, which switches on the source id and calls whatever activity is held
 * at that moment. Dirty bit 0x1 records a new activity and 0x2 a full refresh; only the refresh
 * bit attaches listeners, because the listeners read mActivity at click time rather than at bind
 * time.
 */
package org.rennodor.scanshop.databinding;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.Button;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import org.rennodor.scanshop.generated.callback.OnClickListener;
import org.rennodor.scanshop.my.BR;
import org.rennodor.scanshop.my.R;
import org.rennodor.scanshop.shopping.AddByEanActivity;

public class ActivityAddByEanBindingImpl extends ActivityAddByEanBinding implements org.rennodor.scanshop.generated.callback.OnClickListener.Listener {

    private static final ViewDataBinding.IncludedLayouts sIncludes = null;

    /**
     * Views found by layout id take slots 15 to 22; slots 0 to 14 hold the root and the views that
     * receive listeners, and these are not listed here.
     */
    private static final SparseIntArray sViewsWithIds = new SparseIntArray();
    static {
        sViewsWithIds.put(R.id.ean_logo, 15);
        sViewsWithIds.put(R.id.ean_title, 16);
        sViewsWithIds.put(R.id.ean_edit, 17);
        sViewsWithIds.put(R.id.ean_digits_row0, 18);
        sViewsWithIds.put(R.id.ean_digits_row1, 19);
        sViewsWithIds.put(R.id.ean_digits_row2, 20);
        sViewsWithIds.put(R.id.ean_digits_row3, 21);
        sViewsWithIds.put(R.id.ean_clr_button, 22);
    }

    /**
     * Root and the eleven buttons in slots 4 to 14; they have no public field but need references
     * here so that listeners can be attached to them.
     */
    private final ConstraintLayout mboundView0;
    private final Button mboundView10;
    private final Button mboundView11;
    private final Button mboundView12;
    private final Button mboundView13;
    private final Button mboundView14;
    private final Button mboundView4;
    private final Button mboundView5;
    private final Button mboundView6;
    private final Button mboundView7;
    private final Button mboundView8;
    private final Button mboundView9;

    /**
     * One listener per source id; the number in each field name matches both the id it passes to
     * handleClick and the binding slot of the view it is attached to, e.g. mCallback7 goes on the
     * button in slot 7 and reports id 7.
     */
    private final android.view.View.OnClickListener mCallback5;
    private final android.view.View.OnClickListener mCallback13;
    private final android.view.View.OnClickListener mCallback3;
    private final android.view.View.OnClickListener mCallback11;
    private final android.view.View.OnClickListener mCallback1;
    private final android.view.View.OnClickListener mCallback9;
    private final android.view.View.OnClickListener mCallback7;
    private final android.view.View.OnClickListener mCallback8;
    private final android.view.View.OnClickListener mCallback4;
    private final android.view.View.OnClickListener mCallback2;
    private final android.view.View.OnClickListener mCallback14;
    private final android.view.View.OnClickListener mCallback12;
    private final android.view.View.OnClickListener mCallback10;
    private final android.view.View.OnClickListener mCallback6;

    /**
     * Starts with every bit set, so bindings count as pending until the first executeBindings
     * clears them.
     */
    private long mDirtyFlags = -1L;

    public ActivityAddByEanBindingImpl(DataBindingComponent bindingComponent, View root) {
        // Twenty-three slots cover indexes 0 to 22, matching the highest slot in sViewsWithIds.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 23, sIncludes, sViewsWithIds));
    }

    private ActivityAddByEanBindingImpl(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // Public views are passed in by slot: logo 3, title container 1, clear button 22, digit
        // rows 18 to 21, scan container 2, EAN field 17, icon 15 and title 16.
        super(bindingComponent, root, 0
            , (android.widget.ImageView) bindings[3]
            , (android.widget.FrameLayout) bindings[1]
            , (android.widget.Button) bindings[22]
            , (android.widget.LinearLayout) bindings[18]
            , (android.widget.LinearLayout) bindings[19]
            , (android.widget.LinearLayout) bindings[20]
            , (android.widget.LinearLayout) bindings[21]
            , (android.widget.FrameLayout) bindings[2]
            , (android.widget.EditText) bindings[17]
            , (android.widget.ImageView) bindings[15]
            , (android.widget.TextView) bindings[16]
            );
        // Only views in slots 0 to 14 have their tags reset; the views found by id in slots 15 to
        // 22 are left as they are.
        this.logoView.setTag(null);
        this.titleContainer.setTag(null);
        this.scanContainer.setTag(null);
        this.mboundView0 = (androidx.constraintlayout.widget.ConstraintLayout) bindings[0];
        this.mboundView0.setTag(null);
        this.mboundView10 = (android.widget.Button) bindings[10];
        this.mboundView10.setTag(null);
        this.mboundView11 = (android.widget.Button) bindings[11];
        this.mboundView11.setTag(null);
        this.mboundView12 = (android.widget.Button) bindings[12];
        this.mboundView12.setTag(null);
        this.mboundView13 = (android.widget.Button) bindings[13];
        this.mboundView13.setTag(null);
        this.mboundView14 = (android.widget.Button) bindings[14];
        this.mboundView14.setTag(null);
        this.mboundView4 = (android.widget.Button) bindings[4];
        this.mboundView4.setTag(null);
        this.mboundView5 = (android.widget.Button) bindings[5];
        this.mboundView5.setTag(null);
        this.mboundView6 = (android.widget.Button) bindings[6];
        this.mboundView6.setTag(null);
        this.mboundView7 = (android.widget.Button) bindings[7];
        this.mboundView7.setTag(null);
        this.mboundView8 = (android.widget.Button) bindings[8];
        this.mboundView8.setTag(null);
        this.mboundView9 = (android.widget.Button) bindings[9];
        this.mboundView9.setTag(null);
        setRootTag(root);
        // listeners
        mCallback5 = new OnClickListener(this, 5);
        mCallback13 = new OnClickListener(this, 13);
        mCallback3 = new OnClickListener(this, 3);
        mCallback11 = new OnClickListener(this, 11);
        mCallback1 = new OnClickListener(this, 1);
        mCallback9 = new OnClickListener(this, 9);
        mCallback7 = new OnClickListener(this, 7);
        mCallback8 = new OnClickListener(this, 8);
        mCallback4 = new OnClickListener(this, 4);
        mCallback2 = new OnClickListener(this, 2);
        mCallback14 = new OnClickListener(this, 14);
        mCallback12 = new OnClickListener(this, 12);
        mCallback10 = new OnClickListener(this, 10);
        mCallback6 = new OnClickListener(this, 6);
        // Leaves only bit 0x2 set, so the first executeBindings attaches all fourteen listeners.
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
        // Only the activity variable is accepted; other ids return false without changing
        // anything.
        if (BR.activity == variableId) {
            setActivity((org.rennodor.scanshop.shopping.AddByEanActivity) variable);
        }
        else {
            variableSet = false;
        }
            return variableSet;
    }

    @Override
    public void setActivity(AddByEanActivity Activity) {
        this.mActivity = Activity;
        synchronized(this) {
            // Sets only bit 0x1, which executeBindings does not act on; listeners already attached
            // still reach the new activity because handleClick reads mActivity on each click.
            mDirtyFlags |= 0x1L;
        }
        notifyPropertyChanged(BR.activity);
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
        return false;
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags = 0;
        synchronized(this) {
            // Snapshot and clear under the lock; a change made while listeners are being attached
            // sets a new bit for a later pass.
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }

        // Listeners are attached only on a full refresh, and the same listener objects are reused
        // each time, so repeated refreshes create no new ones.
        if ((dirtyFlags & 0x2L) != 0) {
            this.logoView.setOnClickListener(mCallback3);
            this.titleContainer.setOnClickListener(mCallback1);
            this.scanContainer.setOnClickListener(mCallback2);
            this.mboundView10.setOnClickListener(mCallback10);
            this.mboundView11.setOnClickListener(mCallback11);
            this.mboundView12.setOnClickListener(mCallback12);
            this.mboundView13.setOnClickListener(mCallback13);
            this.mboundView14.setOnClickListener(mCallback14);
            this.mboundView4.setOnClickListener(mCallback4);
            this.mboundView5.setOnClickListener(mCallback5);
            this.mboundView6.setOnClickListener(mCallback6);
            this.mboundView7.setOnClickListener(mCallback7);
            this.mboundView8.setOnClickListener(mCallback8);
            this.mboundView9.setOnClickListener(mCallback9);
        }
    }
    // callback impls
    @Override
    public final void handleClick(int sourceId, android.view.View callbackArg_0) {
        // Source ids 4 to 12 append the digit id minus 3, and id 13 appends 0, so slots 4 to 13
        // form a keypad of 1 to 9 then 0. Ids 1, 2 and 3 go back, submit and clear, and id 14 also
        // submits. An id outside 1 to 14 matches no case and is ignored.
        switch(sourceId) {
            // Example: a tap on the button in slot 5 arrives with sourceId 5, and 5 minus 3 gives
            // digit 2.
            case 5: {
                // activity
                org.rennodor.scanshop.shopping.AddByEanActivity activity = mActivity;
                // activity != null
                boolean activityJavaLangObjectNull = false;



                // The activity is read once into a local, so the check and the call below use the
                // same reference even if mActivity is replaced meanwhile.
                activityJavaLangObjectNull = (activity) != (null);
                if (activityJavaLangObjectNull) {




                    activity.appendDigit(2);
                }
                break;
            }
            // Slot 13 breaks the minus-3 pattern: it appends 0 rather than 10.
            case 13: {
                // activity != null
                boolean activityJavaLangObjectNull = false;
                // activity
                org.rennodor.scanshop.shopping.AddByEanActivity activity = mActivity;


                activityJavaLangObjectNull = (activity) != (null);
                if (activityJavaLangObjectNull) {




                    activity.appendDigit(0);
                }
                break;
            }
            // A click on the view held in logoView empties the entered digits through the
            // activity.
            case 3: {
                // activity != null
                boolean activityJavaLangObjectNull = false;
                // activity
                org.rennodor.scanshop.shopping.AddByEanActivity activity = mActivity;


                activityJavaLangObjectNull = (activity) != (null);
                if (activityJavaLangObjectNull) {




                    activity.clearInput();
                }
                break;
            }
            // Example: sourceId 11 minus 3 gives digit 8.
            case 11: {
                // activity
                org.rennodor.scanshop.shopping.AddByEanActivity activity = mActivity;
                // activity != null
                boolean activityJavaLangObjectNull = false;



                activityJavaLangObjectNull = (activity) != (null);
                if (activityJavaLangObjectNull) {




                    activity.appendDigit(8);
                }
                break;
            }
            // A click on the view held in titleContainer hands off to the activity's back
            // handling.
            case 1: {
                // activity != null
                boolean activityJavaLangObjectNull = false;
                // activity
                org.rennodor.scanshop.shopping.AddByEanActivity activity = mActivity;


                activityJavaLangObjectNull = (activity) != (null);
                if (activityJavaLangObjectNull) {




                    activity.onBackPressed();
                }
                break;
            }
            case 9: {
                // activity
                org.rennodor.scanshop.shopping.AddByEanActivity activity = mActivity;
                // activity != null
                boolean activityJavaLangObjectNull = false;



                activityJavaLangObjectNull = (activity) != (null);
                if (activityJavaLangObjectNull) {




                    activity.appendDigit(6);
                }
                break;
            }
            case 7: {
                // activity
                org.rennodor.scanshop.shopping.AddByEanActivity activity = mActivity;
                // activity != null
                boolean activityJavaLangObjectNull = false;



                activityJavaLangObjectNull = (activity) != (null);
                if (activityJavaLangObjectNull) {




                    activity.appendDigit(4);
                }
                break;
            }
            // Slot 8 is the middle key: 8 minus 3 gives digit 5.
            case 8: {
                // activity != null
                boolean activityJavaLangObjectNull = false;
                // activity
                org.rennodor.scanshop.shopping.AddByEanActivity activity = mActivity;


                activityJavaLangObjectNull = (activity) != (null);
                if (activityJavaLangObjectNull) {




                    activity.appendDigit(5);
                }
                break;
            }
            case 4: {
                // activity
                org.rennodor.scanshop.shopping.AddByEanActivity activity = mActivity;
                // activity != null
                boolean activityJavaLangObjectNull = false;



                activityJavaLangObjectNull = (activity) != (null);
                if (activityJavaLangObjectNull) {




                    activity.appendDigit(1);
                }
                break;
            }
            // A click on the view held in scanContainer submits the entered EAN; case 14 reaches
            // the same call from the button in slot 14.
            case 2: {
                // activity != null
                boolean activityJavaLangObjectNull = false;
                // activity
                org.rennodor.scanshop.shopping.AddByEanActivity activity = mActivity;


                activityJavaLangObjectNull = (activity) != (null);
                if (activityJavaLangObjectNull) {




                    activity.submitEan();
                }
                break;
            }
            // Same action as case 2, reached from the button in slot 14, so two views submit.
            case 14: {
                // activity != null
                boolean activityJavaLangObjectNull = false;
                // activity
                org.rennodor.scanshop.shopping.AddByEanActivity activity = mActivity;


                activityJavaLangObjectNull = (activity) != (null);
                if (activityJavaLangObjectNull) {




                    activity.submitEan();
                }
                break;
            }
            case 12: {
                // activity
                org.rennodor.scanshop.shopping.AddByEanActivity activity = mActivity;
                // activity != null
                boolean activityJavaLangObjectNull = false;



                activityJavaLangObjectNull = (activity) != (null);
                if (activityJavaLangObjectNull) {




                    activity.appendDigit(9);
                }
                break;
            }
            // Example: sourceId 10 minus 3 gives digit 7.
            case 10: {
                // activity
                org.rennodor.scanshop.shopping.AddByEanActivity activity = mActivity;
                // activity != null
                boolean activityJavaLangObjectNull = false;



                activityJavaLangObjectNull = (activity) != (null);
                if (activityJavaLangObjectNull) {




                    activity.appendDigit(7);
                }
                break;
            }
            case 6: {
                // activity != null
                boolean activityJavaLangObjectNull = false;
                // activity
                org.rennodor.scanshop.shopping.AddByEanActivity activity = mActivity;


                activityJavaLangObjectNull = (activity) != (null);
                if (activityJavaLangObjectNull) {




                    activity.appendDigit(3);
                }
                break;
            }
        }
    }
}
