/*
 * Gives the about screen typed access to its views: a toolbar with a back button, a locale icon
 * and a title, a web view, a shadow and a top bar. It also holds a title string, which a subclass
 * pushes into the title view through setTitle. The constructor only stores the views it is handed;
 * finding them in the inflated hierarchy is left to the subclass.
 */
package org.rennodor.scanshop.databinding;

import android.view.View;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.databinding.ViewDataBinding;

public abstract class ActivityAboutWebviewBinding extends ViewDataBinding {

    public final ImageButton backButton;

    public final ImageView localeSelectIcon;

    public final ImageView shadowView;

    public final TextView titleView;

    public final Toolbar toolbar;

    public final ConstraintLayout topBar;

    public final WebView webView;

    /**
     * Last value passed to setTitle, or null before any; the subclass reads it when bindings run.
     */
    protected String mTitle;

    protected ActivityAboutWebviewBinding(Object _bindingComponent, View _root, int _localFieldCount
        , ImageButton backButton, ImageView localeSelectIcon, ImageView shadowView, TextView titleView
        , Toolbar toolbar, ConstraintLayout topBar, WebView webView) {
        super(_bindingComponent, _root, _localFieldCount);
        this.backButton = backButton;
        this.localeSelectIcon = localeSelectIcon;
        this.shadowView = shadowView;
        this.titleView = titleView;
        this.toolbar = toolbar;
        this.topBar = topBar;
        this.webView = webView;
    }

    /**
     * The implementation in this document stores the value and schedules a rebind rather than
     * writing the text at once.
     */
    public abstract void setTitle(String title);
}
