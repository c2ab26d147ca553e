/*
 * Declares the keypad password dialog's binding, exposing two text views and holding the dialog
 * object that button clicks are sent to. Subclasses implement setDialog; getDialog returns the
 * stored field, null until set.
 */
package org.rennodor.scanshop.databinding;

import android.view.View;
import android.widget.TextView;

import androidx.databinding.ViewDataBinding;

import org.rennodor.scanshop.util.NCPasswordDialog;

public abstract class DialogNcPasswordBinding extends ViewDataBinding {
    public final TextView passwordInput;
    public final TextView passwordWrong;

    protected NCPasswordDialog dialog;

    protected DialogNcPasswordBinding(Object _bindingComponent, View _root, int _localFieldCount
        , TextView passwordInput, TextView passwordWrong
        ) {
        super(_bindingComponent, _root, _localFieldCount);
        this.passwordInput = passwordInput;
        this.passwordWrong = passwordWrong;
    }
    public abstract void setDialog(NCPasswordDialog Dialog);
    public NCPasswordDialog getDialog() {
        return dialog;
    }
}
