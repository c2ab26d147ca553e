/*
 * Binds a password keypad of twelve buttons and two text views to a PasswordDialog and sends each
 * button click to that dialog. The constructor reads the inflated layout into fifteen slots, keeps
 * the buttons, and passes the two text views up to DialogPasswordBinding. It then creates one
 * OnClickListener per button, each with its own source id, and calls invalidateAll so the first
 * executeBindings attaches them. Clicks then arrive in handleClick, which reads mDialog at click
 * time, so a later setDialog does not need to re-attach the listeners. mDirtyFlags, guarded by
 * synchronized(this), is the state shared between the setters and executeBindings.
 */
package org.rennodor.scanshop.databinding;

import android.util.SparseIntArray;
import android.view.View;

import androidx.databinding.ViewDataBinding;

import org.rennodor.scanshop.my.BR;

/**
 * Implements Listener so that each per-button OnClickListener can call back into handleClick with
 * the source id it was built with.
 */
public class DialogPasswordBindingImpl extends DialogPasswordBinding implements org.rennodor.scanshop.generated.callback.OnClickListener.Listener {

    /**
     * Null because the layout includes no other layouts.
     */
    private static final ViewDataBinding.IncludedLayouts sIncludes;
    private static final SparseIntArray sViewsWithIds;
    static {
        sIncludes = null;
        // Maps the view ids that mapBindings looks up directly to their slots in the bindings
        // array; slots 13 and 14 become the two TextViews handed to the superclass, while slots 0
        // to 12 are the root and the buttons.
        sViewsWithIds = new SparseIntArray();
        sViewsWithIds.put(org.rennodor.scanshop.my.R.id.password_input, 13);
        sViewsWithIds.put(org.rennodor.scanshop.my.R.id.password_wrong, 14);
    }
    // views
    private final android.widget.LinearLayout mboundView0;
    /**
     * Buttons occupy slots 1 to 12, and each slot number equals the source id of the listener
     * attached to it in executeBindings, e.g. mboundView1 gets mCallback1.
     */
    private final android.widget.Button mboundView1;
    private final android.widget.Button mboundView10;
    private final android.widget.Button mboundView11;
    private final android.widget.Button mboundView12;
    private final android.widget.Button mboundView2;
    private final android.widget.Button mboundView3;
    private final android.widget.Button mboundView4;
    private final android.widget.Button mboundView5;
    private final android.widget.Button mboundView6;
    private final android.widget.Button mboundView7;
    private final android.widget.Button mboundView8;
    private final android.widget.Button mboundView9;
    // listeners
    private final android.view.View.OnClickListener mCallback9;
    private final android.view.View.OnClickListener mCallback7;
    private final android.view.View.OnClickListener mCallback8;
    private final android.view.View.OnClickListener mCallback5;
    private final android.view.View.OnClickListener mCallback6;
    private final android.view.View.OnClickListener mCallback3;
    private final android.view.View.OnClickListener mCallback4;
    private final android.view.View.OnClickListener mCallback1;
    private final android.view.View.OnClickListener mCallback12;
    private final android.view.View.OnClickListener mCallback2;
    private final android.view.View.OnClickListener mCallback10;
    private final android.view.View.OnClickListener mCallback11;

    /**
     * Reads the root's view hierarchy into a 15-slot array (indexes 0 to 14) with mapBindings and
     * hands it to the private constructor.
     */
    public DialogPasswordBindingImpl(androidx.databinding.DataBindingComponent bindingComponent, View root) {
        this(bindingComponent, root, mapBindings(bindingComponent, root, 15, sIncludes, sViewsWithIds));
    }
    private DialogPasswordBindingImpl(androidx.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // No observable local fields are registered, so property changes inside the PasswordDialog
        // never reach onFieldChange and never trigger a rebind here.
        super(bindingComponent, root, 0
            , (android.widget.TextView) bindings[13]
            , (android.widget.TextView) bindings[14]
            );
        this.mboundView0 = (android.widget.LinearLayout) bindings[0];
        // Each bound view's tag is reset to null once it has been read out of the bindings array;
        // setRootTag then marks the root as belonging to this binding.
        this. mboundView0.setTag(null);
        this.mboundView1 = (android.widget.Button) bindings[1];
        this.mboundView1.setTag(null);
        this.mboundView10 = (android.widget.Button) bindings[10];
        this.mboundView10.setTag(null);
        this.mboundView11 = (android.widget.Button) bindings[11];
        this.mboundView11.setTag(null);
        this.mboundView12 = (android.widget.Button) bindings[12];
        this.mboundView12.setTag(null);
        this.mboundView2 = (android.widget.Button) bindings[2];
        this.mboundView2.setTag(null);
        this.mboundView3 = (android.widget.Button) bindings[3];
        this.mboundView3.setTag(null);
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
        mCallback9 = new org.rennodor.scanshop.generated.callback.OnClickListener(this, 9);
        // The listeners must exist before invalidateAll schedules the first executeBindings,
        // because that pass attaches them; each one passes this binding and a fixed source id back
        // to handleClick.
        mCallback7 = new org.rennodor.scanshop.generated.callback.OnClickListener(this, 7);
        mCallback8 = new org.rennodor.scanshop.generated.callback.OnClickListener(this, 8);
        mCallback5 = new org.rennodor.scanshop.generated.callback.OnClickListener(this, 5);
        mCallback6 = new org.rennodor.scanshop.generated.callback.OnClickListener(this, 6);
        mCallback3 = new org.rennodor.scanshop.generated.callback.OnClickListener(this, 3);
        mCallback4 = new org.rennodor.scanshop.generated.callback.OnClickListener(this, 4);
        mCallback1 = new org.rennodor.scanshop.generated.callback.OnClickListener(this, 1);
        mCallback12 = new org.rennodor.scanshop.generated.callback.OnClickListener(this, 12);
        mCallback2 = new org.rennodor.scanshop.generated.callback.OnClickListener(this, 2);
        mCallback10 = new org.rennodor.scanshop.generated.callback.OnClickListener(this, 10);
        mCallback11 = new org.rennodor.scanshop.generated.callback.OnClickListener(this, 11);
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                // Plain assignment rather than OR: it replaces the all-ones initial value and any
                // pending 0x1 dialog bit with the single 0x2 flag, the only bit executeBindings
                // acts on in this class.
                mDirtyFlags = 0x2L;
        }
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized(this) {
            // Any set bit counts as pending, including 0x1 from setDialog alone, even though
            // executeBindings does nothing for that bit.
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean setVariable(int variableId, Object variable)  {
        boolean variableSet = true;
        // Only the dialog variable is accepted; any other id returns false and leaves the binding
        // unchanged.
        if (BR.dialog == variableId) {
            // A value that is not a PasswordDialog throws ClassCastException here; null passes the
            // cast and clears the dialog, after which clicks are ignored.
            setDialog((org.rennodor.scanshop.util.PasswordDialog) variable);
        }
        else {
            variableSet = false;
        }
            return variableSet;
    }

    @Override
    public void setDialog(org.rennodor.scanshop.util.PasswordDialog Dialog) {
        // The field is written outside the lock; handleClick copies it into a local before
        // checking and using it.
        this.mDialog = Dialog;
        synchronized(this) {
            // Flag 0x1 marks the dialog as changed, but executeBindings only reacts to 0x2, so the
            // requested rebind leaves the listeners as they are; the new dialog takes effect
            // because handleClick reads mDialog when each click runs.
            mDirtyFlags |= 0x1L;
        }
        notifyPropertyChanged(BR.dialog);
        super.requestRebind();
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // Always false because no observable fields are registered, so no field change can request
        // a rebind.
        return false;
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags = 0;
        synchronized(this) {
            // Flags are copied and cleared in one locked step, so a setter running meanwhile sets
            // a fresh bit for the next pass instead of having it wiped after this pass has read
            // the old value.
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        // Listeners are attached only on a full invalidation (0x2), which the constructor ensures
        // for the first pass; a pass caused only by setDialog (0x1) skips this block.
        if ((dirtyFlags & 0x2L) != 0) {
            this.mboundView1.setOnClickListener(mCallback1);
            this.mboundView10.setOnClickListener(mCallback10);
            this.mboundView11.setOnClickListener(mCallback11);
            this.mboundView12.setOnClickListener(mCallback12);
            this.mboundView2.setOnClickListener(mCallback2);
            this.mboundView3.setOnClickListener(mCallback3);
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
    public final void handleClick(int sourceId , android.view.View callbackArg_0) {
        // Source ids map to actions as follows: 7, 8, 9 append 1, 2, 3; 4, 5, 6 append 4, 5, 6; 1,
        // 2, 3 append 7, 8, 9; 11 appends 0; 10 deletes the last digit; 12 verifies the password.
        // For example, tapping mboundView1 fires mCallback1, so sourceId is 1 and appendDigit(7)
        // is called. Any other id matches no case and does nothing.
        switch(sourceId) {
            case 7: {
                // localize variables for thread safety
                // dialog
                org.rennodor.scanshop.util.PasswordDialog dialog = mDialog;
                // dialog != null
                boolean dialogJavaLangObjectNull = false;

                // With no dialog set, the click is dropped silently; every case below uses the
                // same local copy and null check.
                dialogJavaLangObjectNull = (dialog) != (null);
                if (dialogJavaLangObjectNull) {



                    dialog.appendDigit(1);
                }
                break;
            }
            case 8: {
                // localize variables for thread safety
                // dialog
                org.rennodor.scanshop.util.PasswordDialog dialog = mDialog;
                // dialog != null
                boolean dialogJavaLangObjectNull = false;

                dialogJavaLangObjectNull = (dialog) != (null);
                if (dialogJavaLangObjectNull) {



                    dialog.appendDigit(2);
                }
                break;
            }
            case 9: {
                // localize variables for thread safety
                // dialog
                org.rennodor.scanshop.util.PasswordDialog dialog = mDialog;
                // dialog != null
                boolean dialogJavaLangObjectNull = false;

                dialogJavaLangObjectNull = (dialog) != (null);
                if (dialogJavaLangObjectNull) {



                    dialog.appendDigit(3);
                }
                break;
            }
            case 4: {
                // localize variables for thread safety
                // dialog
                org.rennodor.scanshop.util.PasswordDialog dialog = mDialog;
                // dialog != null
                boolean dialogJavaLangObjectNull = false;

                dialogJavaLangObjectNull = (dialog) != (null);
                if (dialogJavaLangObjectNull) {



                    dialog.appendDigit(4);
                }
                break;
            }
            case 5: {
                // localize variables for thread safety
                // dialog
                org.rennodor.scanshop.util.PasswordDialog dialog = mDialog;
                // dialog != null
                boolean dialogJavaLangObjectNull = false;

                dialogJavaLangObjectNull = (dialog) != (null);
                if (dialogJavaLangObjectNull) {



                    dialog.appendDigit(5);
                }
                break;
            }
            case 6: {
                // localize variables for thread safety
                // dialog
                org.rennodor.scanshop.util.PasswordDialog dialog = mDialog;
                // dialog != null
                boolean dialogJavaLangObjectNull = false;

                dialogJavaLangObjectNull = (dialog) != (null);
                if (dialogJavaLangObjectNull) {



                    dialog.appendDigit(6);
                }
                break;
            }
            case 1: {
                // localize variables for thread safety
                // dialog
                org.rennodor.scanshop.util.PasswordDialog dialog = mDialog;
                // dialog != null
                boolean dialogJavaLangObjectNull = false;

                dialogJavaLangObjectNull = (dialog) != (null);
                if (dialogJavaLangObjectNull) {



                    dialog.appendDigit(7);
                }
                break;
            }
            case 2: {
                // localize variables for thread safety
                // dialog
                org.rennodor.scanshop.util.PasswordDialog dialog = mDialog;
                // dialog != null
                boolean dialogJavaLangObjectNull = false;

                dialogJavaLangObjectNull = (dialog) != (null);
                if (dialogJavaLangObjectNull) {



                    dialog.appendDigit(8);
                }
                break;
            }
            case 3: {
                // localize variables for thread safety
                // dialog
                org.rennodor.scanshop.util.PasswordDialog dialog = mDialog;
                // dialog != null
                boolean dialogJavaLangObjectNull = false;

                dialogJavaLangObjectNull = (dialog) != (null);
                if (dialogJavaLangObjectNull) {



                    dialog.appendDigit(9);
                }
                break;
            }
            case 12: {
                // localize variables for thread safety
                // dialog
                org.rennodor.scanshop.util.PasswordDialog dialog = mDialog;
                // dialog != null
                boolean dialogJavaLangObjectNull = false;

                dialogJavaLangObjectNull = (dialog) != (null);
                if (dialogJavaLangObjectNull) {



                    // Verification comes from the button in slot 12, mboundView12, not from any
                    // digit key.
                    dialog.verifyPassword();
                }
                break;
            }
            case 10: {
                // localize variables for thread safety
                // dialog
                org.rennodor.scanshop.util.PasswordDialog dialog = mDialog;
                // dialog != null
                boolean dialogJavaLangObjectNull = false;

                dialogJavaLangObjectNull = (dialog) != (null);
                if (dialogJavaLangObjectNull) {



                    // Slot 10 removes the last digit instead of appending one.
                    dialog.deleteLastDigit();
                }
                break;
            }
            case 11: {
                // localize variables for thread safety
                // dialog
                org.rennodor.scanshop.util.PasswordDialog dialog = mDialog;
                // dialog != null
                boolean dialogJavaLangObjectNull = false;

                dialogJavaLangObjectNull = (dialog) != (null);
                if (dialogJavaLangObjectNull) {



                    // Slot 11 is the zero key, even though id 0 is the root layout and has no
                    // listener.
                    dialog.appendDigit(0);
                }
                break;
            }
        }
    }
    // dirty flag
    private  long mDirtyFlags = 0xffffffffffffffffL;
    /* flag mapping
        flag 0 (0x1L): dialog
        flag 1 (0x2L): null
    flag mapping end*/
}
