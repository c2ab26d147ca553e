/*
 * Binds a shopping-list screen to an observable list of item view models, showing an empty-state
 * text view when the list is empty and the recycler view otherwise. The constructor maps the 13
 * views from the inflated root, clears their tags and calls invalidateAll, which sets bit 0x2 and
 * schedules a rebind. setItems registers the list as local observable 0 and sets bit 0x1, and
 * change callbacks from that list set the same bit through onFieldChange. executeBindings takes
 * and clears mDirtyFlags under the lock, sets visibilities when either bit is present, and adds
 * the divider only when bit 0x2 is present.
 */
package org.rennodor.scanshop.databinding;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.content.res.AppCompatResources;
import androidx.databinding.ObservableArrayList;
import androidx.databinding.ViewDataBinding;

import org.rennodor.scanshop.events.TItemViewModel;
import org.rennodor.scanshop.my.BR;
import org.rennodor.scanshop.my.R;

public class FragmentShoppingListBindingImpl extends FragmentShoppingListBinding  {

    @Nullable
    private static final ViewDataBinding.IncludedLayouts sIncludes;
    @Nullable
    private static final android.util.SparseIntArray sViewsWithIds;
    static {
        sIncludes = null;
        // Views that no expression writes to are found by id and stored at slots 3 to 12 of the
        // bindings array; slots 0 to 2 hold the coordinator, the recycler view and the empty-state
        // text that the bindings update.
        sViewsWithIds = new android.util.SparseIntArray();
        sViewsWithIds.put(R.id.appbar, 3);
        sViewsWithIds.put(R.id.appbar_logo, 4);
        sViewsWithIds.put(R.id.cancel_shopping_button_fab, 5);
        sViewsWithIds.put(R.id.cancel_shopping_button, 6);
        sViewsWithIds.put(R.id.pay_button, 7);
        sViewsWithIds.put(R.id.price_check_fab, 8);
        sViewsWithIds.put(R.id.price_check_button, 9);
        sViewsWithIds.put(R.id.more_fab, 10);
        sViewsWithIds.put(R.id.shopping_list_more, 11);
        sViewsWithIds.put(R.id.shopping_list_toolbar, 12);
    }
    // views
    @NonNull
    private final android.widget.TextView mboundView2;

    public FragmentShoppingListBindingImpl(@Nullable androidx.databinding.DataBindingComponent bindingComponent, @NonNull View root) {
        // 13 is the length of the bindings array, covering slots 0 to 12 used below.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 13, sIncludes, sViewsWithIds));
    }
    private FragmentShoppingListBindingImpl(androidx.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // The 1 is the number of local observable fields; only slot 0, the items list, is tracked.
        super(bindingComponent, root, 1
            , (com.google.android.material.appbar.AppBarLayout) bindings[3]
            , (android.widget.ImageView) bindings[4]
            , (android.widget.ImageButton) bindings[6]
            , (com.google.android.material.floatingactionbutton.FloatingActionButton) bindings[5]
            , (androidx.coordinatorlayout.widget.CoordinatorLayout) bindings[0]
            , (com.google.android.material.floatingactionbutton.FloatingActionButton) bindings[10]
            , (android.widget.Button) bindings[7]
            , (android.widget.ImageButton) bindings[9]
            , (com.google.android.material.floatingactionbutton.FloatingActionButton) bindings[8]
            , (android.widget.ImageButton) bindings[11]
            , (androidx.appcompat.widget.Toolbar) bindings[12]
            , (androidx.recyclerview.widget.RecyclerView) bindings[1]
            );
        // Tags are needed only to find bound views during mapping; they are cleared so the views
        // do not keep them.
        this.coordinator.setTag(null);
        this.mboundView2 = (android.widget.TextView) bindings[2];
        this.mboundView2.setTag(null);
        this.recyclerView.setTag(null);
        setRootTag(root);
        // Runs last, after every view field is assigned, so the first executeBindings can touch
        // all of them.
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                // Assigning 0x2 rather than OR-ing it drops a pending 0x1, but nothing is lost
                // because every check in executeBindings tests 0x3, which covers both bits.
                mDirtyFlags = 0x2L;
        }
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized(this) {
            // The initial all-ones value also counts as pending, so this is true even before the
            // first invalidateAll.
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean setVariable(int variableId, @Nullable Object variable)  {
        boolean variableSet = true;
        // Only BR.items is accepted; any other id returns false and leaves the binding unchanged,
        // while a value of the wrong type fails on the cast.
        if (BR.items == variableId) {
            setItems((ObservableArrayList<TItemViewModel>) variable);
        }
        else {
            variableSet = false;
        }
            return variableSet;
    }

    @Override
    public void setItems(@Nullable ObservableArrayList<TItemViewModel> Items) {
        // Attaches the new list to local field 0 so its change callbacks return through
        // onFieldChange with id 0.
        updateRegistration(0, Items);
        this.mItems = Items;
        synchronized(this) {
            mDirtyFlags |= 0x1L;
        }
        notifyPropertyChanged(BR.items);
        // requestRebind schedules executeBindings instead of running it here, so several setters
        // in a row lead to one binding pass.
        super.requestRebind();
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // Only slot 0 exists, so any other id returns false and triggers no rebind.
        switch (localFieldId) {
            case 0 :
                return onChangeItems((ObservableArrayList<TItemViewModel>) object, fieldId);
        }
        return false;
    }
    private boolean onChangeItems(ObservableArrayList<TItemViewModel> Items, int fieldId) {
        // Only the whole-object id BR._all marks the list dirty; any other id returns false, so no
        // rebind is requested.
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
            // Taking and clearing the flags in one locked step means a change that arrives while
            // views are being updated sets new bits and causes another pass instead of being lost.
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        ObservableArrayList<TItemViewModel> items = mItems;
        int itemsBooleanViewGONEViewVISIBLE = 0;
        int itemsBooleanViewVISIBLEViewGONE = 0;
        boolean itemsIsEmpty = false;

        // 0x3 is either a new or changed list (0x1) or a full invalidation (0x2).
        if ((dirtyFlags & 0x3L) != 0) {

                    // read items.isEmpty()
                    itemsIsEmpty = items != null ? items.isEmpty() : false;
            if((dirtyFlags & 0x3L) != 0) {
                if(itemsIsEmpty) {
                        // Bits 0x4 to 0x20 only record which branch was taken, and they are set on
                        // the local copy, not on mDirtyFlags.
                        dirtyFlags |= 0x8L;
                        dirtyFlags |= 0x20L;
                }
                else {
                        dirtyFlags |= 0x4L;
                        dirtyFlags |= 0x10L;
                }
            }
                // read items.isEmpty() ? View.GONE : View.VISIBLE
                itemsBooleanViewGONEViewVISIBLE = ((itemsIsEmpty) ? (View.GONE) : (View.VISIBLE));
                // read items.isEmpty() ? View.VISIBLE : View.GONE
                itemsBooleanViewVISIBLEViewGONE = ((itemsIsEmpty) ? (View.VISIBLE) : (View.GONE));
        }
        if ((dirtyFlags & 0x3L) != 0) {

            // For an empty list the text becomes VISIBLE and the recycler GONE; a null list counts
            // as not empty, so the recycler stays visible and the text is hidden.
            this.mboundView2.setVisibility(itemsBooleanViewVISIBLEViewGONE);
            this.recyclerView.setVisibility(itemsBooleanViewGONEViewVISIBLE);
        }
        // Reached only after invalidateAll, never from setItems or list changes, so list updates
        // do not add the divider again.
        if ((dirtyFlags & 0x2L) != 0) {

            org.rennodor.scanshop.util.UIUtilsKt.addDivider(this.recyclerView, AppCompatResources.getDrawable(recyclerView.getContext(), R.drawable.list_separator_withpadding));
        }
    }
    // dirty flag
    private  long mDirtyFlags = 0xffffffffffffffffL;
}
