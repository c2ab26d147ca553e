/*
 * Declares the views of the receipt list screen and the observable list of ReceiptListItem they
 * are bound to. How a new list is applied to the views is left to implementations of
 * setReceiptItems, such as FragmentReceiptListBindingImpl.
 */
package org.rennodor.scanshop.databinding;

import android.view.View;

import androidx.databinding.ViewDataBinding;

import org.rennodor.scanshop.receipts.ReceiptListItem;

public abstract class FragmentReceiptListBinding extends ViewDataBinding {
    public final androidx.constraintlayout.widget.ConstraintLayout emptyLayout;
    public final android.widget.TextView emptyHeadline;
    public final android.widget.ImageView emptyIcon;
    public final androidx.recyclerview.widget.RecyclerView recyclerView;
    public final androidx.swiperefreshlayout.widget.SwipeRefreshLayout swipeRefreshLayout;
    public final android.widget.ImageView shadowView;
    /**
     * Assigned through setReceiptItems and null until a list is supplied; the implementation
     * treats a null list like a non-empty one when it chooses visibilities.
     */
    protected androidx.databinding.ObservableArrayList<ReceiptListItem> mReceiptItems;

    protected FragmentReceiptListBinding(Object _bindingComponent, View _root,
        int _localFieldCount, androidx.constraintlayout.widget.ConstraintLayout emptyLayout,
        android.widget.TextView emptyHeadline, android.widget.ImageView emptyIcon,
        androidx.recyclerview.widget.RecyclerView recyclerView,
        androidx.swiperefreshlayout.widget.SwipeRefreshLayout swipeRefreshLayout,
        android.widget.ImageView shadowView) {
        // _localFieldCount tells the base binding how many observed values to track; the
        // implementation passes 1, for the receipt list.
        super(_bindingComponent, _root, _localFieldCount);
        this.emptyLayout = emptyLayout;
        this.emptyHeadline = emptyHeadline;
        this.emptyIcon = emptyIcon;
        this.recyclerView = recyclerView;
        this.swipeRefreshLayout = swipeRefreshLayout;
        this.shadowView = shadowView;
    }
    public abstract void setReceiptItems(androidx.databinding.ObservableArrayList<ReceiptListItem> ReceiptItems);
}
