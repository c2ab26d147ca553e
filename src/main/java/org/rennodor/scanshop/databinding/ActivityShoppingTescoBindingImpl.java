/*
 * Binds the shopping screen's views to a session object and an observable current item. Discount,
 * item-count, total and price texts come from the session, the segment container shows only while
 * an item is present, and the scan button is clickable unless the shopping list is empty. Setters
 * and change callbacks only set bits in mDirtyFlags and request a rebind. executeBindings later
 * takes and clears those bits under the lock, recomputes the values whose masks hit, re-registers
 * observers on the session's current fields, and then writes the views. Bit 0x80 is in every mask,
 * so invalidateAll forces a full pass.
 */
package org.rennodor.scanshop.databinding;

import android.view.View;

import androidx.databinding.adapters.TextViewBindingAdapter;

import org.rennodor.scanshop.my.BR;
import org.rennodor.scanshop.my.R;

/**
 * Views are reached through the parent's public fields plus the two private layouts below; all
 * mutable binding state lives in mDirtyFlags, guarded by this object's lock.
 */
public class ActivityShoppingTescoBindingImpl extends ActivityShoppingTescoBinding  {

    /**
     * There are no included layouts, so mapBindings fills the slots only from the id table and the
     * tagged views.
     */
    private static final androidx.databinding.ViewDataBinding.IncludedLayouts sIncludes = null;
    private static final android.util.SparseIntArray sViewsWithIds;
    static {
        // Each view id maps to its slot in the bindings array; slots 7 to 14 are found by id,
        // while the lower slots are the views whose tags the constructor clears.
        sViewsWithIds = new android.util.SparseIntArray();
        sViewsWithIds.put(R.id.fragment_container, 7);
        sViewsWithIds.put(R.id.shopping_bottom_segment, 8);
        sViewsWithIds.put(R.id.shopping_total, 9);
        sViewsWithIds.put(R.id.trolley_button, 10);
        sViewsWithIds.put(R.id.shopping_trolley_image, 11);
        sViewsWithIds.put(R.id.trolley_text, 12);
        sViewsWithIds.put(R.id.scan_product_button, 13);
        sViewsWithIds.put(R.id.scan_product_button_bg, 14);
    }
    // views
    private final android.widget.RelativeLayout rootLayout;
    /**
     * Slot 5; its visibility follows whether the current item is null.
     */
    private final android.widget.FrameLayout segmentLayout;

    public ActivityShoppingTescoBindingImpl(androidx.databinding.DataBindingComponent bindingComponent, View root) {
        // Fifteen slots cover indices 0 to 14 used below; a smaller count would make bindings[14]
        // fall outside the array.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 15, sIncludes, sViewsWithIds));
    }
    private ActivityShoppingTescoBindingImpl(androidx.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // 6 is the number of observable local fields, ids 0 to 5 in onFieldChange; the views
        // follow in the parent's parameter order, so each slot index must line up with its
        // parameter position.
        super(bindingComponent, root, 6
            , (android.widget.TextView) bindings[4]
            , (android.widget.FrameLayout) bindings[7]
            , (android.widget.TextView) bindings[1]
            , (android.widget.RelativeLayout) bindings[13]
            , (android.widget.ImageView) bindings[14]
            , (android.widget.LinearLayout) bindings[6]
            , (android.widget.RelativeLayout) bindings[8]
            , (android.widget.TextView) bindings[2]
            , (android.widget.TextView) bindings[3]
            , (android.widget.TextView) bindings[9]
            , (android.widget.ImageView) bindings[11]
            , (android.widget.FrameLayout) bindings[10]
            , (android.widget.TextView) bindings[12]
            );
        // Tags on the bound views are cleared now that mapBindings has located them.
        this.discountText.setTag(null);
        this.itemsText.setTag(null);
        this.rootLayout = (android.widget.RelativeLayout) bindings[0];
        this.rootLayout.setTag(null);
        this.segmentLayout = (android.widget.FrameLayout) bindings[5];
        this.segmentLayout.setTag(null);
        this.scanProductButton.setTag(null);
        this.totalText.setTag(null);
        this.priceText.setTag(null);
        setRootTag(root);
        // Schedules the first full bind so the views show values even before any variable is set.
        invalidateAll();
    }

    public void invalidateAll() {
        synchronized(this) {
                // Replaces rather than ORs the flags: 0x80 is part of every mask in
                // executeBindings (for example 0x80 & 0xc1 = 0x80), so all six view groups
                // recompute.
                mDirtyFlags = 0x80L;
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
        // Routes a variable id to its typed setter and returns false for ids this layout does not
        // use; a value of the wrong type fails at the cast.
        boolean variableSet = true;
        if (BR.itemViewModel == variableId) {
            setItemViewModel((androidx.databinding.ObservableField<org.rennodor.scanshop.events.TItemViewModel>) variable);
        }
        else if (BR.session == variableId) {
            setSession((org.rennodor.scanshop.events.TSessionMaterializedView) variable);
        }
        else {
            variableSet = false;
        }
            return variableSet;
    }

    /**
     * Sets bit 0x40, which is in every session mask (0xc1, 0xc2, 0xd0, 0xc0, 0xe0) but not in the
     * item mask 0x8c. The session itself is not observed; its inner fields are registered during
     * executeBindings.
     */
    public void setSession(org.rennodor.scanshop.events.TSessionMaterializedView Session) {
        this.mSession = Session;
        synchronized(this) {
            mDirtyFlags |= 0x40L;
        }
        notifyPropertyChanged(BR.session);
        super.requestRebind();
    }
    public void setItemViewModel(androidx.databinding.ObservableField<org.rennodor.scanshop.events.TItemViewModel> ItemViewModel) {
        // Observing the ObservableField as local field 3 lets a later set() on it reach
        // onItemChanged without this setter being called again.
        updateRegistration(3, ItemViewModel);
        this.mItemViewModel = ItemViewModel;
        synchronized(this) {
            mDirtyFlags |= 0x8L;
        }
        notifyPropertyChanged(BR.itemViewModel);
        super.requestRebind();
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // Local field ids match the updateRegistration calls: 0 discount, 1 price, 2 the item held
        // inside the field, 3 the field itself, 4 item count, 5 shopping list. A true return asks
        // for a rebind; unknown ids return false.
        switch (localFieldId) {
            case 0 :
                return onTotalDiscountChanged((androidx.databinding.ObservableField<java.lang.String>) object, fieldId);
            case 1 :
                return onTotalPriceChanged((androidx.databinding.ObservableField<java.lang.String>) object, fieldId);
            case 2 :
                return onModelChanged((org.rennodor.scanshop.events.TItemViewModel) object, fieldId);
            case 3 :
                return onItemChanged((androidx.databinding.ObservableField<org.rennodor.scanshop.events.TItemViewModel>) object, fieldId);
            case 4 :
                return onTotalItemsCountChanged((androidx.databinding.ObservableInt) object, fieldId);
            case 5 :
                return onShoppingListChanged((androidx.databinding.ObservableArrayList<org.rennodor.scanshop.events.TItemViewModel>) object, fieldId);
        }
        return false;
    }
    private boolean onTotalDiscountChanged(androidx.databinding.ObservableField<java.lang.String> TotalDiscount, int fieldId) {
        // Only a change reported with the _all id marks the field dirty; any other property id is
        // ignored and returns false, so no rebind follows.
        if (fieldId == BR._all) {
            synchronized(this) {
                    mDirtyFlags |= 0x1L;
            }
            return true;
        }
        return false;
    }
    private boolean onTotalPriceChanged(androidx.databinding.ObservableField<java.lang.String> TotalPrice, int fieldId) {
        if (fieldId == BR._all) {
            synchronized(this) {
                    mDirtyFlags |= 0x2L;
            }
            return true;
        }
        return false;
    }
    private boolean onModelChanged(org.rennodor.scanshop.events.TItemViewModel model, int fieldId) {
        if (fieldId == BR._all) {
            synchronized(this) {
                    mDirtyFlags |= 0x4L;
            }
            return true;
        }
        return false;
    }
    private boolean onItemChanged(androidx.databinding.ObservableField<org.rennodor.scanshop.events.TItemViewModel> ItemViewModel, int fieldId) {
        if (fieldId == BR._all) {
            synchronized(this) {
                    mDirtyFlags |= 0x8L;
            }
            return true;
        }
        return false;
    }
    /**
     * Bit 0x10 hits only mask 0xd0, so just the items text is recomputed.
     */
    private boolean onTotalItemsCountChanged(androidx.databinding.ObservableInt TotalItemsCount, int fieldId) {
        if (fieldId == BR._all) {
            synchronized(this) {
                    mDirtyFlags |= 0x10L;
            }
            return true;
        }
        return false;
    }
    private boolean onShoppingListChanged(androidx.databinding.ObservableArrayList<org.rennodor.scanshop.events.TItemViewModel> ShoppingList, int fieldId) {
        // Bit 0x20 hits only mask 0xe0, so just the scan button's clickable state is recomputed.
        if (fieldId == BR._all) {
            synchronized(this) {
                    mDirtyFlags |= 0x20L;
            }
            return true;
        }
        return false;
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags = 0;
        synchronized(this) {
            // Copying and zeroing under the lock means a change arriving during this pass sets
            // fresh bits and schedules another pass instead of being lost.
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        // Variables are read once into locals so a setter running mid-pass cannot mix old and new
        // values.
        androidx.databinding.ObservableField<org.rennodor.scanshop.events.TItemViewModel> itemViewModel = mItemViewModel;
        org.rennodor.scanshop.events.TSessionMaterializedView session = mSession;
        java.lang.String javaLangStringTotalDiscount = null;
        androidx.databinding.ObservableField<java.lang.String> sessionTotalDiscount = null;
        org.rennodor.scanshop.events.TItemViewModel itemViewModelC = null;
        boolean itemViewModelCJavaLangObjectNull = false;
        java.lang.String javaLangStringTotalPrice = null;
        int javaLangIntegerTotalItemsCountC = 0;
        int itemViewModelCBooleanVisibleView8View0 = 0;
        java.lang.String javaLangStringTotalPriceResourcesGetStringTotalPrice = null;
        androidx.databinding.ObservableField<java.lang.String> sessionTotalPrice = null;
        java.lang.String javaLangIntegerTotalItemsCountCIntegerToStringTotalItemsCountInt01 = null;
        java.lang.String javaLangStringTotalDiscountResourcesGetStringDiscountLabel = null;
        java.lang.String sessionCurrency = null;
        boolean shoppingListCIsEmpty = false;
        androidx.databinding.ObservableInt sessionTotalItemsCount = null;
        androidx.databinding.ObservableArrayList<org.rennodor.scanshop.events.TItemViewModel> sessionShoppingList = null;

        // Mask 0x8c covers a full pass, a new field reference, or a change of the item inside it.
        // Re-registering slot 2 on the current item makes that item's later changes set 0x4.
        // Example: the field is null or holds null, giving GONE; it holds an item, giving VISIBLE.
        if ((dirtyFlags & 0x8cL) != 0) {

                    // read itemViewModel.get()
                    itemViewModelC = (itemViewModel != null) ? itemViewModel.get() : null;
                    updateRegistration(2, itemViewModelC);

                    // read itemViewModel.get() == null
                    itemViewModelCJavaLangObjectNull = (itemViewModelC) == (null);
                    if ((dirtyFlags & 0x8cL) != 0) {
                        if(itemViewModelCJavaLangObjectNull) {
                                dirtyFlags |= 0x200L;
                        }
                        else {
                                dirtyFlags |= 0x100L;
                        }
                    }

                    // read itemViewModel.get() == null ? View.GONE : View.VISIBLE
                    itemViewModelCBooleanVisibleView8View0 = ((itemViewModelCJavaLangObjectNull) ? (View.GONE) : (View.VISIBLE));
        }
        // The discount text is the discount_label string joined to the discount value; a missing
        // session or value yields the label followed by "null", by Java string concatenation.
        if ((dirtyFlags & 0xc1L) != 0) {


                    // read session.totalDiscount
                    sessionTotalDiscount = (session != null) ? session.getTotalDiscount() : null;
                    updateRegistration(0, sessionTotalDiscount);


                    // read session.totalDiscount.get()
                    javaLangStringTotalDiscount = (sessionTotalDiscount != null) ? sessionTotalDiscount.get() : null;

                // read @string/discount_label + session.totalDiscount.get()
                javaLangStringTotalDiscountResourcesGetStringDiscountLabel = this.discountText.getResources().getString(R.string.discount_label) + javaLangStringTotalDiscount;
        }
        // The price text is the raw value, null when the session or its field is absent.
        if ((dirtyFlags & 0xc2L) != 0) {


                    // read session.totalPrice
                    sessionTotalPrice = (session != null) ? session.getTotalPrice() : null;
                    updateRegistration(1, sessionTotalPrice);


                    // read session.totalPrice.get()
                    javaLangStringTotalPrice = (sessionTotalPrice != null) ? sessionTotalPrice.get() : null;
        }
        // The count falls back to 0 without a session or field. It both picks the plural form and
        // fills the format argument, so a count of 3 selects the plural for 3 with 3 substituted.
        if ((dirtyFlags & 0xd0L) != 0) {



                    // read session.totalItemsCount
                    sessionTotalItemsCount = (session != null) ? session.getTotalItemsCount() : null;
                    updateRegistration(4, sessionTotalItemsCount);


                    // read session.totalItemsCount.get()
                    javaLangIntegerTotalItemsCountC = (sessionTotalItemsCount != null) ? sessionTotalItemsCount.get() : 0;
                // read @plurals/items,session.totalItemsCount.get()
                javaLangIntegerTotalItemsCountCIntegerToStringTotalItemsCountInt01 = this.itemsText.getResources().getQuantityString(R.plurals.items, javaLangIntegerTotalItemsCountC, Integer.valueOf(javaLangIntegerTotalItemsCountC));

        }
        // The currency comes from a plain getter and is not observed, so the total text refreshes
        // only on a full pass or after setSession (mask 0xc0).
        if ((dirtyFlags & 0xc0L) != 0) {


                    // read session.currency
                    sessionCurrency = (session != null) ? session.getCurrency() : null;

                // read @string/total_price_text,session.currency
                javaLangStringTotalPriceResourcesGetStringTotalPrice = this.totalText.getResources().getString(R.string.total_price_text, sessionCurrency);
        }
        // A null list counts as not empty, which leaves the scan button clickable.
        if ((dirtyFlags & 0xe0L) != 0) {



                    // read session.shoppingList
                    sessionShoppingList = (session != null) ? session.getShoppingList() : null;
                    updateRegistration(5, sessionShoppingList);


                    // read session.shoppingList.isEmpty()
                    shoppingListCIsEmpty = (sessionShoppingList != null) ? sessionShoppingList.isEmpty() : false;
                    if ((dirtyFlags & 0xe0L) != 0) {
                        if(shoppingListCIsEmpty) {
                                dirtyFlags |= 0x800L;
                        }
                        else {
                                dirtyFlags |= 0x400L;
                        }
                    }
        }
        // Views are written only after every value is computed, and each write uses the same mask
        // as its computation. A view is therefore never set from a local left at its default by a
        // skipped block.
        if ((dirtyFlags & 0xc1L) != 0) {

            TextViewBindingAdapter.setText(this.discountText, javaLangStringTotalDiscountResourcesGetStringDiscountLabel);
        }
        if ((dirtyFlags & 0xd0L) != 0) {

            TextViewBindingAdapter.setText(this.itemsText, javaLangIntegerTotalItemsCountCIntegerToStringTotalItemsCountInt01);
        }
        if ((dirtyFlags & 0x8cL) != 0) {

            this.segmentLayout.setVisibility(itemViewModelCBooleanVisibleView8View0);
        }
        if ((dirtyFlags & 0xe0L) != 0) {

            // An empty list makes the button unclickable; a list with one item makes it clickable.
            this.scanProductButton.setClickable(!shoppingListCIsEmpty);
        }
        if ((dirtyFlags & 0xc0L) != 0) {

            TextViewBindingAdapter.setText(this.totalText, javaLangStringTotalPriceResourcesGetStringTotalPrice);
        }
        if ((dirtyFlags & 0xc2L) != 0) {

            TextViewBindingAdapter.setText(this.priceText, javaLangStringTotalPrice);
        }
    }
    // dirty flag
    private  long mDirtyFlags = 0xffffffffffffffffL;
    /* flag mapping
        flag 0 (0x1L): session.totalDiscount
        flag 1 (0x2L): session.totalPrice
        flag 2 (0x4L): itemViewModel.get()
        flag 3 (0x8L): itemViewModel
        flag 4 (0x10L): session.totalItemsCount
        flag 5 (0x20L): session.shoppingList
        flag 6 (0x40L): session
        flag 7 (0x80L): null
        flag 8 (0x100L): itemViewModel.get() == null ? View.GONE : View.VISIBLE
        flag 9 (0x200L): itemViewModel.get() == null ? View.GONE : View.VISIBLE
        flag 10 (0x400L): session.shoppingList.isEmpty()
        flag 11 (0x800L): session.shoppingList.isEmpty()
    flag mapping end*/
}
