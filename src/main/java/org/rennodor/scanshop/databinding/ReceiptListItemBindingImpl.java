/*
 * Fills one receipt row from a ReceiptListItem, putting its location into mboundView1 and its
 * price into totalPriceText. The item is stored without any observable registration: there are 0
 * local fields and onFieldChange always returns false. Changes made inside the item after setItem
 * therefore only appear after setItem or invalidateAll is called again. Bit 0x1 marks a new item
 * and 0x2 a full invalidation, and executeBindings acts on either one.
 */
package org.rennodor.scanshop.databinding;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.ViewDataBinding;

import org.rennodor.scanshop.my.BR;
import org.rennodor.scanshop.my.R;

public class ReceiptListItemBindingImpl extends ReceiptListItemBinding  {

    @Nullable
    private static final ViewDataBinding.IncludedLayouts sIncludes;
    @Nullable
    private static final android.util.SparseIntArray sViewsWithIds;
    static {
        sIncludes = null;
        sViewsWithIds = new android.util.SparseIntArray();
        // The icon and date views are found by id; no expression here writes to them, so they are
        // only exposed as fields.
        sViewsWithIds.put(R.id.receipt_item_icon, 3);
        sViewsWithIds.put(R.id.receipt_item_date, 4);
    }
    // views
    @NonNull
    private final androidx.constraintlayout.widget.ConstraintLayout mboundView0;
    @NonNull
    private final android.widget.TextView mboundView1;

    public ReceiptListItemBindingImpl(@Nullable androidx.databinding.DataBindingComponent bindingComponent, @NonNull View root) {
        this(bindingComponent, root, mapBindings(bindingComponent, root, 5, sIncludes, sViewsWithIds));
    }
    private ReceiptListItemBindingImpl(androidx.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // 0 local fields; slots 0 to 2 are bound views and slots 3 and 4 are the views found by
        // id.
        super(bindingComponent, root, 0
            , (android.widget.TextView) bindings[4]
            , (android.widget.ImageView) bindings[3]
            , (android.widget.TextView) bindings[2]
            );
        this.mboundView0 = (androidx.constraintlayout.widget.ConstraintLayout) bindings[0];
        this.mboundView0.setTag(null);
        this.mboundView1 = (android.widget.TextView) bindings[1];
        this.mboundView1.setTag(null);
        this.totalPriceText.setTag(null);
        setRootTag(root);
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                // Both masks in executeBindings are 0x3, so setting only 0x2 still rebinds both
                // text views.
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
    public boolean setVariable(int variableId, @Nullable Object variable)  {
        boolean variableSet = true;
        // Only BR.item is accepted; any other id returns false.
        if (BR.item == variableId) {
            setItem((org.rennodor.scanshop.receipts.ReceiptListItem) variable);
        }
        else {
            variableSet = false;
        }
            return variableSet;
    }

    public void setItem(@Nullable org.rennodor.scanshop.receipts.ReceiptListItem Item) {
        // The item is not registered for change callbacks, unlike the list in the shopping-list
        // screen.
        this.mItem = Item;
        synchronized(this) {
            mDirtyFlags |= 0x1L;
        }
        notifyPropertyChanged(BR.item);
        super.requestRebind();
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // Nothing is observed, so no field change can mark this binding dirty.
        return false;
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags = 0;
        synchronized(this) {
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        java.lang.String itemLocation = null;
        java.lang.String itemPrice = null;
        org.rennodor.scanshop.receipts.ReceiptListItem item = mItem;

        if ((dirtyFlags & 0x3L) != 0) {



                // With a null item both strings stay null, and null is passed to both setText
                // calls.
                if (item != null) {
                    // read item.location
                    itemLocation = item.getLocation();
                    // read item.price
                    itemPrice = item.getPrice();
                }
        }
        if ((dirtyFlags & 0x3L) != 0) {

            androidx.databinding.adapters.TextViewBindingAdapter.setText(this.mboundView1, itemLocation);
            androidx.databinding.adapters.TextViewBindingAdapter.setText(this.totalPriceText, itemPrice);
        }
    }
    // dirty flag
    private  long mDirtyFlags = 0xffffffffffffffffL;
}
