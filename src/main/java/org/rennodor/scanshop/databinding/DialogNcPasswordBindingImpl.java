/*
 * Wires a twelve-button keypad to an NCPasswordDialog. Each button gets a click listener built
 * with this object and a source id, and handleClick maps that id to appendDigit, verifyPassword or
 * deleteLastDigit on the current dialog. Listeners are attached once, on the full pass scheduled
 * by the constructor. Because handleClick reads the dialog field at click time, setDialog needs no
 * view update to take effect. A click while no dialog is set does nothing.
 */
package org.rennodor.scanshop.databinding;

import android.view.View;

import org.rennodor.scanshop.my.BR;
import org.rennodor.scanshop.my.R;

public class DialogNcPasswordBindingImpl extends DialogNcPasswordBinding implements org.rennodor.scanshop.generated.callback.OnClickListener.Listener {

    private static final androidx.databinding.ViewDataBinding.IncludedLayouts sIncludes = null;
    private static final android.util.SparseIntArray sViewsWithIds;
    static {
        // Only the two text views, in slots 13 and 14, are found by id; slots 0 to 12 are the root
        // and the buttons, whose tags the constructor clears.
        sViewsWithIds = new android.util.SparseIntArray();
        sViewsWithIds.put(R.id.password_input, 13);
        sViewsWithIds.put(R.id.password_wrong, 14);
    }
    // views
    private final android.widget.LinearLayout rootLayout;
    private final android.widget.Button digit1Button;
    private final android.widget.Button digit2Button;
    private final android.widget.Button digit3Button;
    private final android.widget.Button digit4Button;
    private final android.widget.Button digit5Button;
    private final android.widget.Button digit6Button;
    private final android.widget.Button digit7Button;
    private final android.widget.Button digit8Button;
    private final android.widget.Button digit9Button;
    private final android.widget.Button digit0Button;
    private final android.widget.Button okButton;
    private final android.widget.Button clearButton;
    // listeners
    private final android.view.View.OnClickListener mCallback12;
    private final android.view.View.OnClickListener mCallback10;
    private final android.view.View.OnClickListener mCallback11;
    private final android.view.View.OnClickListener mCallback9;
    private final android.view.View.OnClickListener mCallback7;
    private final android.view.View.OnClickListener mCallback8;
    private final android.view.View.OnClickListener mCallback5;
    private final android.view.View.OnClickListener mCallback6;
    private final android.view.View.OnClickListener mCallback3;
    private final android.view.View.OnClickListener mCallback4;
    private final android.view.View.OnClickListener mCallback1;
    private final android.view.View.OnClickListener mCallback2;

    public DialogNcPasswordBindingImpl(androidx.databinding.DataBindingComponent bindingComponent, View root) {
        this(bindingComponent, root, mapBindings(bindingComponent, root, 15, sIncludes, sViewsWithIds));
    }
    private DialogNcPasswordBindingImpl(androidx.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // 0 observable fields: the dialog is a plain variable, so onFieldChange returns false.
        super(bindingComponent, root, 0
            , (android.widget.TextView) bindings[13]
            , (android.widget.TextView) bindings[14]
            );
        this.rootLayout = (android.widget.LinearLayout) bindings[0];
        this.rootLayout.setTag(null);
        // Slots run in keypad order: 7 8 9 in slots 1 to 3, 4 5 6 in 4 to 6, 1 2 3 in 7 to 9, then
        // OK, 0 and clear in 10 to 12.
        this.digit7Button = (android.widget.Button) bindings[1];
        this.digit7Button.setTag(null);
        this.okButton = (android.widget.Button) bindings[10];
        this.okButton.setTag(null);
        this.digit0Button = (android.widget.Button) bindings[11];
        this.digit0Button.setTag(null);
        this.clearButton = (android.widget.Button) bindings[12];
        this.clearButton.setTag(null);
        this.digit8Button = (android.widget.Button) bindings[2];
        this.digit8Button.setTag(null);
        this.digit9Button = (android.widget.Button) bindings[3];
        this.digit9Button.setTag(null);
        this.digit4Button = (android.widget.Button) bindings[4];
        this.digit4Button.setTag(null);
        this.digit5Button = (android.widget.Button) bindings[5];
        this.digit5Button.setTag(null);
        this.digit6Button = (android.widget.Button) bindings[6];
        this.digit6Button.setTag(null);
        this.digit1Button = (android.widget.Button) bindings[7];
        this.digit1Button.setTag(null);
        this.digit2Button = (android.widget.Button) bindings[8];
        this.digit2Button.setTag(null);
        this.digit3Button = (android.widget.Button) bindings[9];
        this.digit3Button.setTag(null);
        setRootTag(root);
        // listeners
        mCallback12 = new org.rennodor.scanshop.generated.callback.OnClickListener(this, 12);
        mCallback10 = new org.rennodor.scanshop.generated.callback.OnClickListener(this, 10);
        mCallback11 = new org.rennodor.scanshop.generated.callback.OnClickListener(this, 11);
        mCallback9 = new org.rennodor.scanshop.generated.callback.OnClickListener(this, 9);
        mCallback7 = new org.rennodor.scanshop.generated.callback.OnClickListener(this, 7);
        mCallback8 = new org.rennodor.scanshop.generated.callback.OnClickListener(this, 8);
        mCallback5 = new org.rennodor.scanshop.generated.callback.OnClickListener(this, 5);
        mCallback6 = new org.rennodor.scanshop.generated.callback.OnClickListener(this, 6);
        mCallback3 = new org.rennodor.scanshop.generated.callback.OnClickListener(this, 3);
        mCallback4 = new org.rennodor.scanshop.generated.callback.OnClickListener(this, 4);
        mCallback1 = new org.rennodor.scanshop.generated.callback.OnClickListener(this, 1);
        mCallback2 = new org.rennodor.scanshop.generated.callback.OnClickListener(this, 2);
        invalidateAll();
    }

    public void invalidateAll() {
        synchronized(this) {
                // 0x2 is the only bit executeBindings tests, so this is what attaches the
                // listeners.
                mDirtyFlags = 0x2L;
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
    public boolean setVariable(int variableId, Object variable)  {
        boolean variableSet = true;
        if (BR.dialog == variableId) {
            setDialog((org.rennodor.scanshop.util.NCPasswordDialog) variable);
        }
        else {
            variableSet = false;
        }
            return variableSet;
    }

    @Override
    public void setDialog(org.rennodor.scanshop.util.NCPasswordDialog Dialog) {
        // Sets bit 0x1, which executeBindings never tests, so a new dialog causes no view work;
        // clicks simply read the new field.
        this.dialog = Dialog;
        synchronized(this) {
            mDirtyFlags |= 0x1L;
        }
        notifyPropertyChanged(BR.dialog);
        super.requestRebind();
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        return false;
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags = 0;
        synchronized(this) {
            // The flags are taken and zeroed under the lock so a later invalidateAll schedules a
            // fresh pass.
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        // Runs only on a full pass; e.g. flags 0x1 after setDialog give 0x1 & 0x2 = 0, so nothing
        // is reattached.
        if ((dirtyFlags & 0x2L) != 0) {

            this.digit7Button.setOnClickListener(mCallback1);
            this.okButton.setOnClickListener(mCallback10);
            this.digit0Button.setOnClickListener(mCallback11);
            this.clearButton.setOnClickListener(mCallback12);
            this.digit8Button.setOnClickListener(mCallback2);
            this.digit9Button.setOnClickListener(mCallback3);
            this.digit4Button.setOnClickListener(mCallback4);
            this.digit5Button.setOnClickListener(mCallback5);
            this.digit6Button.setOnClickListener(mCallback6);
            this.digit1Button.setOnClickListener(mCallback7);
            this.digit2Button.setOnClickListener(mCallback8);
            this.digit3Button.setOnClickListener(mCallback9);
        }
    }
    // callback impls
    @Override
    public final void handleClick(int sourceId , android.view.View callbackArg_0) {
        // localize variables for thread safety
        // viewModelParam DialogNcPasswordBinding.dialog != null
        boolean viewModelParamDialogNcPasswordBindingDialogJavaLangObjectNull = false;
        // viewModelParam DialogNcPasswordBinding.dialog
        org.rennodor.scanshop.util.NCPasswordDialog viewModelParamDialog = dialog;

        // The dialog is read once into a local before the switch, so a concurrent setDialog cannot
        // switch targets between the null check and the call. Example: source 1, on slot 1,
        // appends 7.
        switch(sourceId) {
            case 1: {
                // viewModelParam DialogNcPasswordBinding.dialog != null
                viewModelParamDialogNcPasswordBindingDialogJavaLangObjectNull = (viewModelParamDialog) != (null);
                if (viewModelParamDialogNcPasswordBindingDialogJavaLangObjectNull) {
                    viewModelParamDialog.appendDigit(7);
                }
                break;
            }
            case 2: {
                // viewModelParam DialogNcPasswordBinding.dialog != null
                viewModelParamDialogNcPasswordBindingDialogJavaLangObjectNull = (viewModelParamDialog) != (null);
                if (viewModelParamDialogNcPasswordBindingDialogJavaLangObjectNull) {
                    viewModelParamDialog.appendDigit(8);
                }
                break;
            }
            case 3: {
                // viewModelParam DialogNcPasswordBinding.dialog != null
                viewModelParamDialogNcPasswordBindingDialogJavaLangObjectNull = (viewModelParamDialog) != (null);
                if (viewModelParamDialogNcPasswordBindingDialogJavaLangObjectNull) {
                    viewModelParamDialog.appendDigit(9);
                }
                break;
            }
            case 4: {
                // viewModelParam DialogNcPasswordBinding.dialog != null
                viewModelParamDialogNcPasswordBindingDialogJavaLangObjectNull = (viewModelParamDialog) != (null);
                if (viewModelParamDialogNcPasswordBindingDialogJavaLangObjectNull) {
                    viewModelParamDialog.appendDigit(4);
                }
                break;
            }
            case 5: {
                // viewModelParam DialogNcPasswordBinding.dialog != null
                viewModelParamDialogNcPasswordBindingDialogJavaLangObjectNull = (viewModelParamDialog) != (null);
                if (viewModelParamDialogNcPasswordBindingDialogJavaLangObjectNull) {
                    viewModelParamDialog.appendDigit(5);
                }
                break;
            }
            case 6: {
                // viewModelParam DialogNcPasswordBinding.dialog != null
                viewModelParamDialogNcPasswordBindingDialogJavaLangObjectNull = (viewModelParamDialog) != (null);
                if (viewModelParamDialogNcPasswordBindingDialogJavaLangObjectNull) {
                    viewModelParamDialog.appendDigit(6);
                }
                break;
            }
            case 7: {
                // viewModelParam DialogNcPasswordBinding.dialog != null
                viewModelParamDialogNcPasswordBindingDialogJavaLangObjectNull = (viewModelParamDialog) != (null);
                if (viewModelParamDialogNcPasswordBindingDialogJavaLangObjectNull) {
                    viewModelParamDialog.appendDigit(1);
                }
                break;
            }
            case 8: {
                // viewModelParam DialogNcPasswordBinding.dialog != null
                viewModelParamDialogNcPasswordBindingDialogJavaLangObjectNull = (viewModelParamDialog) != (null);
                if (viewModelParamDialogNcPasswordBindingDialogJavaLangObjectNull) {
                    viewModelParamDialog.appendDigit(2);
                }
                break;
            }
            case 9: {
                // viewModelParam DialogNcPasswordBinding.dialog != null
                viewModelParamDialogNcPasswordBindingDialogJavaLangObjectNull = (viewModelParamDialog) != (null);
                if (viewModelParamDialogNcPasswordBindingDialogJavaLangObjectNull) {
                    viewModelParamDialog.appendDigit(3);
                }
                break;
            }
            // Source 10 is the OK button in slot 10, which asks the dialog to verify the entered
            // digits.
            case 10: {
                // viewModelParam DialogNcPasswordBinding.dialog != null
                viewModelParamDialogNcPasswordBindingDialogJavaLangObjectNull = (viewModelParamDialog) != (null);
                if (viewModelParamDialogNcPasswordBindingDialogJavaLangObjectNull) {
                    viewModelParamDialog.verifyPassword();
                }
                break;
            }
            // Source 11 is the 0 button in slot 11.
            case 11: {
                // viewModelParam DialogNcPasswordBinding.dialog != null
                viewModelParamDialogNcPasswordBindingDialogJavaLangObjectNull = (viewModelParamDialog) != (null);
                if (viewModelParamDialogNcPasswordBindingDialogJavaLangObjectNull) {
                    viewModelParamDialog.appendDigit(0);
                }
                break;
            }
            // Source 12 is the clear button in slot 12, which removes the last digit.
            case 12: {
                // viewModelParam DialogNcPasswordBinding.dialog != null
                viewModelParamDialogNcPasswordBindingDialogJavaLangObjectNull = (viewModelParamDialog) != (null);
                if (viewModelParamDialogNcPasswordBindingDialogJavaLangObjectNull) {
                    viewModelParamDialog.deleteLastDigit();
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
