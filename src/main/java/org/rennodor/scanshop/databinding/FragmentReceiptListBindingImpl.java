/*
 * Shows either the receipt list or an empty-state layout, depending on whether the bound
 * ObservableArrayList is empty. setReceiptItems registers the list as observed local field 0 and
 * sets dirty bit 0x1. Later changes to the list come back through onFieldChange and
 * onChangeReceiptItems, which set the same bit. executeBindings then takes and clears the flags
 * under the lock and sets two visibilities that are always opposite to each other.
 */
package org.rennodor.scanshop.databinding;

import android.util.SparseIntArray;
import android.view.View;

import androidx.databinding.ViewDataBinding;

import org.rennodor.scanshop.my.BR;
import org.rennodor.scanshop.receipts.ReceiptListItem;

public class FragmentReceiptListBindingImpl extends FragmentReceiptListBinding {

    private static final ViewDataBinding.IncludedLayouts sIncludes;
    private static final SparseIntArray sViewsWithIds;
    static {
        sIncludes = null;
        sViewsWithIds = new SparseIntArray();
        // Slots 3 to 6 are found by view id; slots 0 to 2 are the root, the swipe refresh layout
        // and the empty layout.
        sViewsWithIds.put(org.rennodor.scanshop.my.R.id.receipt_list_recycler_view, 3);
        sViewsWithIds.put(org.rennodor.scanshop.my.R.id.receipt_list_shadow, 4);
        sViewsWithIds.put(org.rennodor.scanshop.my.R.id.receipt_list_empty_icon, 5);
        sViewsWithIds.put(org.rennodor.scanshop.my.R.id.receipt_list_empty_headline, 6);
    }
    // views
    private final androidx.constraintlayout.widget.ConstraintLayout mboundView0;

    public FragmentReceiptListBindingImpl(androidx.databinding.DataBindingComponent bindingComponent, View root) {
        this(bindingComponent, root, mapBindings(bindingComponent, root, 7, sIncludes, sViewsWithIds));
    }
    private FragmentReceiptListBindingImpl(androidx.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // One local field is reserved, for the observed receipt list registered in
        // setReceiptItems.
        super(bindingComponent, root, 1
            , (androidx.constraintlayout.widget.ConstraintLayout) bindings[2]
            , (android.widget.TextView) bindings[6]
            , (android.widget.ImageView) bindings[5]
            , (androidx.recyclerview.widget.RecyclerView) bindings[3]
            , (androidx.swiperefreshlayout.widget.SwipeRefreshLayout) bindings[1]
            , (android.widget.ImageView) bindings[4]
            );
        this.mboundView0 = (androidx.constraintlayout.widget.ConstraintLayout) bindings[0];
        this. mboundView0.setTag(null);
        // Tags of the bound views are cleared once they are held in fields; setRootTag then marks
        // the root as belonging to this binding.
        this.emptyLayout.setTag(null);
        this.swipeRefreshLayout.setTag(null);
        setRootTag(root);
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                // Replaces every pending bit with 0x2, which executeBindings handles the same as a
                // list change because it tests the combined mask 0x3.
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
    public boolean setVariable(int variableId, Object variable)  {
        boolean variableSet = true;
        if (BR.receiptItems == variableId) {
            setReceiptItems((androidx.databinding.ObservableArrayList<ReceiptListItem>) variable);
        }
        else {
            variableSet = false;
        }
            return variableSet;
    }

    @Override
    public void setReceiptItems(androidx.databinding.ObservableArrayList<ReceiptListItem> ReceiptItems) {
        // Registration happens before the field is stored and ties the list to local field 0, so
        // that onFieldChange hears about later changes; passing null leaves nothing observed.
        updateRegistration(0, ReceiptItems);
        this.mReceiptItems = ReceiptItems;
        synchronized(this) {
            mDirtyFlags |= 0x1L;
        }
        notifyPropertyChanged(BR.receiptItems);
        super.requestRebind();
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        switch (localFieldId) {
            case 0 :
                // Local field 0 is the receipt list; no other id is registered, so every other id
                // returns false.
                return onChangeReceiptItems((androidx.databinding.ObservableArrayList<ReceiptListItem>) object, fieldId);
        }
        return false;
    }
    private boolean onChangeReceiptItems(androidx.databinding.ObservableArrayList<ReceiptListItem> ReceiptItems, int fieldId) {
        // Only an all-properties notification marks the list dirty and returns true, which lets a
        // rebind be requested; any other field id is ignored.
        if (fieldId == BR._all) {
            synchronized(this) {
                    mDirtyFlags |= 0x1L;
            }
            return true;
        }
        return false;
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags = 0;
        synchronized(this) {
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        // ObservableArrayList extends ArrayList, so the field can be read through that type;
        // reading it once keeps the null check and isEmpty on the same list.
        java.util.ArrayList<org.rennodor.scanshop.receipts.ReceiptListItem> receiptItems = mReceiptItems;
        int emptyLayoutVisibilityInt = 0;
        int recyclerViewReceiptItemsIsEmptyViewGoneViewVISIBLE = 0;
        boolean recyclerViewReceiptItemsIsEmpty = false;

        if ((dirtyFlags & 0x3L) != 0) {



                // A null list leaves the flag false, so it is shown like a non-empty one: empty
                // layout GONE and swipe refresh layout VISIBLE.
                if (receiptItems != null) {
                    // read mReceiptItems.isEmpty()
                    recyclerViewReceiptItemsIsEmpty = receiptItems.isEmpty();
                }
            if((dirtyFlags & 0x3L) != 0) {
                if(recyclerViewReceiptItemsIsEmpty) {
                        dirtyFlags |= 0x8L;
                        dirtyFlags |= 0x20L;
                }
                else {
                        dirtyFlags |= 0x4L;
                        dirtyFlags |= 0x10L;
                }
            }


                // read mReceiptItems.isEmpty() ? View.VISIBLE : View.GONE
                emptyLayoutVisibilityInt = ((recyclerViewReceiptItemsIsEmpty) ? (View.VISIBLE) : (View.GONE));
                // read mReceiptItems.isEmpty() ? View.GONE : View.VISIBLE
                recyclerViewReceiptItemsIsEmptyViewGoneViewVISIBLE = ((recyclerViewReceiptItemsIsEmpty) ? (View.GONE) : (View.VISIBLE));
        }
        // Worked case: an empty list gives isEmpty true, so emptyLayout becomes VISIBLE and
        // swipeRefreshLayout GONE; a list holding one receipt gives the reverse.
        if ((dirtyFlags & 0x3L) != 0) {

            this.emptyLayout.setVisibility(emptyLayoutVisibilityInt);
            this.swipeRefreshLayout.setVisibility(recyclerViewReceiptItemsIsEmptyViewGoneViewVISIBLE);
        }
    }
    // dirty flag
    private  long mDirtyFlags = 0xffffffffffffffffL;
    /* flag mapping
        flag 0 (0x1L): receiptItems
        flag 1 (0x2L): null
    flag mapping end*/
}
