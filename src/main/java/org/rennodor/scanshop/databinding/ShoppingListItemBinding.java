/*
 * Abstract base for a shopping-list row that holds the bindable item view model and final
 * references to five text views: count, deposit price, deposit label, name and total price. Each
 * view is assigned once in the constructor, and the subclass maps the views and writes their
 * values.
 */
package org.rennodor.scanshop.databinding;

import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.Bindable;
import androidx.databinding.ViewDataBinding;

import org.rennodor.scanshop.events.TItemViewModel;

public abstract class ShoppingListItemBinding extends ViewDataBinding {
    /**
     * Written by the subclass's setModel and read at the start of each executeBindings pass, where
     * every observable part of the row is taken from it.
     */
    @Bindable
    protected TItemViewModel mModel;
    // views
    @NonNull
    public final TextView countText;
    @NonNull
    public final TextView depositPriceText;
    @NonNull
    public final TextView depositText;
    @NonNull
    public final TextView nameText;
    @NonNull
    public final TextView totalPriceText;

    protected ShoppingListItemBinding(@Nullable Object _bindingComponent, @NonNull View _root, int _localFieldCount
        , android.widget.TextView countText
        , android.widget.TextView depositPriceText
        , android.widget.TextView depositText
        , android.widget.TextView nameText
        , android.widget.TextView totalPriceText
        ) {
        super(_bindingComponent, _root, _localFieldCount);
        this.countText = countText;
        this.depositPriceText = depositPriceText;
        this.depositText = depositText;
        this.nameText = nameText;
        this.totalPriceText = totalPriceText;
    }
}
