/*
 * Gives the analytics screen typed access to its views: two buttons, a close button, an icon, a
 * button row, a shadow, a top bar and a web view. It also holds an observable flag, whose value
 * the subclass turns into the labels of the two buttons. The constructor only stores the views it
 * is handed.
 */
package org.rennodor.scanshop.databinding;

import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.databinding.ObservableBoolean;
import androidx.databinding.ViewDataBinding;

public abstract class ActivityAnalyticsBinding extends ViewDataBinding {

    public final Button primaryButton;

    public final Button secondaryButton;

    public final ImageButton closeButton;

    public final ImageView analyticsIcon;

    public final LinearLayout buttonLayout;

    public final ImageView shadowView;

    public final ConstraintLayout topBar;

    public final WebView webView;

    /**
     * Observable flag whose value selects the button labels; the subclass treats null the same as
     * false.
     */
    protected ObservableBoolean mKeepOnSetting;

    protected ActivityAnalyticsBinding(Object _bindingComponent, View _root, int _localFieldCount
        , Button primaryButton, Button secondaryButton, ImageButton closeButton, ImageView analyticsIcon
        , LinearLayout buttonLayout, ImageView shadowView, ConstraintLayout topBar, WebView webView) {
        super(_bindingComponent, _root, _localFieldCount);
        this.primaryButton = primaryButton;
        this.secondaryButton = secondaryButton;
        this.closeButton = closeButton;
        this.analyticsIcon = analyticsIcon;
        this.buttonLayout = buttonLayout;
        this.shadowView = shadowView;
        this.topBar = topBar;
        this.webView = webView;
    }

    /**
     * The subclass observes the flag passed here, so later changes to its value relabel the
     * buttons without another call to this setter.
     */
    public abstract void setKeepOnSetting(ObservableBoolean KeepOnSetting);
}
