/*
 * Abstract base for a receipt row that holds the bindable receipt item and final references to the
 * date, icon and total price views, each assigned once in the constructor. The subclass supplies
 * the views and performs the binding.
 */
package org.rennodor.scanshop.databinding;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.Bindable;
import androidx.databinding.ViewDataBinding;

import org.rennodor.scanshop.receipts.ReceiptListItem;

public abstract class ReceiptListItemBinding extends ViewDataBinding {
    /**
     * Written by the subclass's setItem and read at the start of each executeBindings pass.
     */
    @Bindable
    protected ReceiptListItem mItem;
    // views
    @NonNull
    public final TextView dateText;
    @NonNull
    public final ImageView iconView;
    @NonNull
    public final TextView totalPriceText;

    protected ReceiptListItemBinding(@Nullable Object _bindingComponent, @NonNull View _root, int _localFieldCount
        , android.widget.TextView dateText
        , android.widget.ImageView iconView
        , android.widget.TextView totalPriceText
        ) {
        // _localFieldCount tells the base class how many observable slots the subclass tracks.
        super(_bindingComponent, _root, _localFieldCount);
        this.dateText = dateText;
        this.iconView = iconView;
        this.totalPriceText = totalPriceText;
    }
}
