/*
 * Declares the views and two variables of a price check screen. The 23 view references are set
 * once from the constructor, and a store region plus an item view model are set through setters
 * left to a concrete subclass. The getters just return the protected fields, which stay null
 * unless a subclass assigns them.
 */
package org.rennodor.scanshop.databinding;

import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.databinding.ViewDataBinding;

import form.ncore.runtime.NCStoreRegion;

import org.rennodor.scanshop.events.TItemViewModel;

public abstract class ActivityPriceCheckBinding extends ViewDataBinding {

    // views
    public final ImageView imageView;

    public final TextView titleText;

    public final TextView subtitleText;

    public final Button primaryButton;

    public final Button secondaryButton;

    public final TextView priceText;

    public final LinearLayout priceLayout;

    public final TextView labelText;

    public final TextView valueText;

    public final LinearLayout detailLayout;

    public final FrameLayout contentFrame;

    public final ScrollView scrollView;

    public final TextView summaryText;

    public final TextView codeText;

    public final TextView statusText;

    public final LinearLayout actionLayout;

    public final ImageButton closeButton;

    public final FrameLayout closeFrame;

    public final ImageButton backButton;

    public final FrameLayout backFrame;

    public final TextView footerText;

    public final LinearLayout footerLayout;

    public final TextView hintText;

    // variables
    protected NCStoreRegion storeRegion;

    /**
     * Returned by getItemViewModel; like storeRegion, it is written only by a subclass, since this
     * class has no code that assigns it.
     */
    protected TItemViewModel itemViewModel;

    /**
     * The index goes to ViewDataBinding as the subclass's observable local field count. Each view
     * argument is stored in the public final field of the same name, so the argument order in the
     * subclass's call must match this parameter list.
     */
    protected ActivityPriceCheckBinding(Object _bindingComponent, View _root, int index, ImageView imageView, TextView titleText, TextView subtitleText, Button primaryButton, Button secondaryButton, TextView priceText, LinearLayout priceLayout, TextView labelText, TextView valueText, LinearLayout detailLayout, FrameLayout contentFrame, ScrollView scrollView, TextView summaryText, TextView codeText, TextView statusText, LinearLayout actionLayout, ImageButton closeButton, FrameLayout closeFrame, ImageButton backButton, FrameLayout backFrame, TextView footerText, LinearLayout footerLayout, TextView hintText) {
        super(_bindingComponent, _root, index);
        this.imageView = imageView;
        this.titleText = titleText;
        this.subtitleText = subtitleText;
        this.primaryButton = primaryButton;
        this.secondaryButton = secondaryButton;
        this.priceText = priceText;
        this.priceLayout = priceLayout;
        this.labelText = labelText;
        this.valueText = valueText;
        this.detailLayout = detailLayout;
        this.contentFrame = contentFrame;
        this.scrollView = scrollView;
        this.summaryText = summaryText;
        this.codeText = codeText;
        this.statusText = statusText;
        this.actionLayout = actionLayout;
        this.closeButton = closeButton;
        this.closeFrame = closeFrame;
        this.backButton = backButton;
        this.backFrame = backFrame;
        this.footerText = footerText;
        this.footerLayout = footerLayout;
        this.hintText = hintText;
    }
    /**
     * Both setters are abstract, so each concrete binding decides how a new value is stored and
     * when the views are refreshed.
     */
    public abstract void setStoreRegion(NCStoreRegion vm);
    public abstract void setItemViewModel(TItemViewModel vm);
    /**
     * Returns the stored region, which is null unless a subclass has set it.
     */
    public NCStoreRegion getStoreRegion() {
        return storeRegion;
    }
    /**
     * Returns the stored item view model, which is null unless a subclass has set it.
     */
    public TItemViewModel getItemViewModel() {
        return itemViewModel;
    }
}
