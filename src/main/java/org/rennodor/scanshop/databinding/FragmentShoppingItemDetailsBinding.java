/*
 * Holds the twenty-two views of the shopping item details layout together with the two values
 * bound to them, an NCStoreRegion and a TItemViewModel. The constructor only stores the view
 * references it receives, in the order the parameters list them. How the two values reach the
 * views is left to the implementations of setStoreRegion and setItemViewModel, while the getters
 * return the protected fields as they stand.
 */
package org.rennodor.scanshop.databinding;

import android.view.View;

import androidx.databinding.ViewDataBinding;

import form.ncore.runtime.NCStoreRegion;

import org.rennodor.scanshop.events.TItemViewModel;

public abstract class FragmentShoppingItemDetailsBinding extends ViewDataBinding {
    public final android.widget.ImageView imageView;
    public final android.widget.TextView textView1;
    public final android.widget.TextView textView2;
    public final android.widget.LinearLayout linearLayout1;
    public final android.widget.TextView textView3;
    public final android.widget.TextView textView4;
    public final android.widget.LinearLayout linearLayout2;
    public final android.widget.FrameLayout frameLayout1;
    public final android.widget.ScrollView scrollView;
    public final android.widget.TextView textView5;
    public final android.widget.TextView textView6;
    public final android.widget.TextView textView7;
    public final android.widget.LinearLayout linearLayout3;
    public final android.widget.TextView textView8;
    public final android.widget.LinearLayout linearLayout4;
    public final android.widget.ImageButton imageButton1;
    public final android.widget.FrameLayout frameLayout2;
    public final android.widget.ImageButton imageButton2;
    public final android.widget.FrameLayout frameLayout3;
    public final android.widget.TextView textView9;
    public final android.widget.LinearLayout linearLayout5;
    public final android.widget.TextView textView10;
    /**
     * Null until assigned; getStoreRegion returns it unchanged.
     */
    protected NCStoreRegion mStoreRegion;
    /**
     * Null until assigned; getItemViewModel returns it unchanged.
     */
    protected TItemViewModel mItemViewModel;

    protected FragmentShoppingItemDetailsBinding(Object _bindingComponent,
        View _root, int _localFieldCount, android.widget.ImageView imageView,
        android.widget.TextView textView1, android.widget.TextView textView2,
        android.widget.LinearLayout linearLayout1, android.widget.TextView textView3,
        android.widget.TextView textView4, android.widget.LinearLayout linearLayout2,
        android.widget.FrameLayout frameLayout1, android.widget.ScrollView scrollView,
        android.widget.TextView textView5, android.widget.TextView textView6,
        android.widget.TextView textView7, android.widget.LinearLayout linearLayout3,
        android.widget.TextView textView8, android.widget.LinearLayout linearLayout4,
        android.widget.ImageButton imageButton1, android.widget.FrameLayout frameLayout2,
        android.widget.ImageButton imageButton2, android.widget.FrameLayout frameLayout3,
        android.widget.TextView textView9, android.widget.LinearLayout linearLayout5,
        android.widget.TextView textView10) {
        // The view references are fixed here, while _localFieldCount tells the base binding how
        // many observed values the implementation will register.
        super(_bindingComponent, _root, _localFieldCount);
        this.imageView = imageView;
        this.textView1 = textView1;
        this.textView2 = textView2;
        this.linearLayout1 = linearLayout1;
        this.textView3 = textView3;
        this.textView4 = textView4;
        this.linearLayout2 = linearLayout2;
        this.frameLayout1 = frameLayout1;
        this.scrollView = scrollView;
        this.textView5 = textView5;
        this.textView6 = textView6;
        this.textView7 = textView7;
        this.linearLayout3 = linearLayout3;
        this.textView8 = textView8;
        this.linearLayout4 = linearLayout4;
        this.imageButton1 = imageButton1;
        this.frameLayout2 = frameLayout2;
        this.imageButton2 = imageButton2;
        this.frameLayout3 = frameLayout3;
        this.textView9 = textView9;
        this.linearLayout5 = linearLayout5;
        this.textView10 = textView10;
    }
    /**
     * Implementations decide how the region affects the views; nothing in this class stores the
     * argument.
     */
    public abstract void setStoreRegion(NCStoreRegion StoreRegion);
    public abstract void setItemViewModel(TItemViewModel ItemViewModel);
    /**
     * Returns null when no region has been assigned to the field yet.
     */
    public NCStoreRegion getStoreRegion() {
        return mStoreRegion;
    }
    /**
     * Returns null when no view model has been assigned to the field yet.
     */
    public TItemViewModel getItemViewModel() {
        return mItemViewModel;
    }
}
