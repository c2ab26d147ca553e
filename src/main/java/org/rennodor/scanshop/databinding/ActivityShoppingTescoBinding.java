/*
 * Gives typed access to the shopping screen's views and its two bound variables, an observable
 * item view model and the session view. The constructor passes the binding component, root view
 * and local field count to ViewDataBinding, then keeps each view in a final field, so these
 * references are fixed once the binding exists. The variables are written through the abstract
 * setters and read back through getters that return the protected fields unchanged, null until
 * something stores a value.
 */
package org.rennodor.scanshop.databinding;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.databinding.ObservableField;
import androidx.databinding.ViewDataBinding;

import org.rennodor.scanshop.events.TItemViewModel;
import org.rennodor.scanshop.events.TSessionMaterializedView;

public abstract class ActivityShoppingTescoBinding extends ViewDataBinding {
    public final TextView discountText;
    public final FrameLayout fragmentContainer;
    public final TextView itemsText;
    public final RelativeLayout scanProductButton;
    public final ImageView scanProductButtonBg;
    public final LinearLayout shoppingActivityTrash;
    public final RelativeLayout shoppingBottomSegment;
    public final TextView priceText;
    public final TextView totalText;
    public final TextView shoppingTotal;
    public final ImageView shoppingTrolleyImage;
    public final FrameLayout trolleyButton;
    public final TextView trolleyText;

    /**
     * Wrapped in ObservableField, so the held TItemViewModel can be replaced inside the same field
     * without calling setItemViewModel again.
     */
    protected ObservableField<TItemViewModel> mItemViewModel;

    protected TSessionMaterializedView mSession;

    protected ActivityShoppingTescoBinding(Object _bindingComponent, View _root, int _localFieldCount
        , TextView discountText, FrameLayout fragmentContainer, TextView itemsText, RelativeLayout scanProductButton
        , ImageView scanProductButtonBg, LinearLayout shoppingActivityTrash, RelativeLayout shoppingBottomSegment
        , TextView priceText, TextView totalText, TextView shoppingTotal, ImageView shoppingTrolleyImage
        , FrameLayout trolleyButton, TextView trolleyText) {
        super(_bindingComponent, _root, _localFieldCount);
        this.discountText = discountText;
        this.fragmentContainer = fragmentContainer;
        this.itemsText = itemsText;
        this.scanProductButton = scanProductButton;
        this.scanProductButtonBg = scanProductButtonBg;
        this.shoppingActivityTrash = shoppingActivityTrash;
        this.shoppingBottomSegment = shoppingBottomSegment;
        this.priceText = priceText;
        this.totalText = totalText;
        this.shoppingTotal = shoppingTotal;
        this.shoppingTrolleyImage = shoppingTrolleyImage;
        this.trolleyButton = trolleyButton;
        this.trolleyText = trolleyText;
    }

    /**
     * Abstract, so storing the value into mItemViewModel and any view refresh belong to the
     * concrete class; getItemViewModel returns only what has been stored there.
     */
    public abstract void setItemViewModel(ObservableField<TItemViewModel> ItemViewModel);

    public ObservableField<TItemViewModel> getItemViewModel() {
        return mItemViewModel;
    }

    public abstract void setSession(TSessionMaterializedView Session);

    public TSessionMaterializedView getSession() {
        return mSession;
    }
}
