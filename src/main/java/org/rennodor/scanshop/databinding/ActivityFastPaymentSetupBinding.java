/*
 * Declares the views and the view-model variable of the fast payment setup screen; a concrete
 * subclass supplies setViewModel and the code that writes view state from the model.
 */
package org.rennodor.scanshop.databinding;

import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.databinding.ViewDataBinding;

import org.rennodor.scanshop.fastpayment.FastPaymentSetupViewModel;

public abstract class ActivityFastPaymentSetupBinding extends ViewDataBinding {

    // views
    public final Button fastPaymentButton;

    public final ConstraintLayout inactiveLayout;

    public final ImageView iconView;

    public final ConstraintLayout activeLayout;

    public final TextView subtextView;

    public final TextView textView;

    public final TextView titleView;

    public final WebView webView;

    // variables
    protected FastPaymentSetupViewModel viewModel;

    /**
     * The index is passed straight to ViewDataBinding as the number of observable local fields the
     * subclass tracks; the views arrive already resolved from the inflated layout.
     */
    protected ActivityFastPaymentSetupBinding(Object _bindingComponent, View _root, int index, Button fastPaymentButton, ConstraintLayout inactiveLayout, ImageView iconView, ConstraintLayout activeLayout, TextView subtextView, TextView textView, TextView titleView, WebView webView) {
        super(_bindingComponent, _root, index);
        this.fastPaymentButton = fastPaymentButton;
        this.inactiveLayout = inactiveLayout;
        this.iconView = iconView;
        this.activeLayout = activeLayout;
        this.subtextView = subtextView;
        this.textView = textView;
        this.titleView = titleView;
        this.webView = webView;
    }
    public abstract void setViewModel(FastPaymentSetupViewModel vm);
    /**
     * Returns the model last stored by the subclass, or null if none has been set.
     */
    public FastPaymentSetupViewModel getViewModel() {
        return viewModel;
    }
}
