/*
 * Keeps the views of the price check layout in step with a TItemViewModel. setItemViewModel and
 * onFieldChange set bits in mDirtyFlags under the object's lock and request a rebind.
 * executeBindings then takes and clears those bits, re-reads only the observables whose own bit or
 * the model bit is set, and re-registers each one at its local slot. Only after that does it write
 * the text and visibility of the matching views. Bit 11 (0x800), set by invalidateAll, is part of
 * every mask, so it forces a full refresh.
 */
package org.rennodor.scanshop.databinding;

import android.view.View;

import androidx.databinding.adapters.TextViewBindingAdapter;

import org.rennodor.scanshop.my.BR;
import org.rennodor.scanshop.my.R;

public class ActivityPriceCheckBindingImpl extends ActivityPriceCheckBinding  {

    private static final androidx.databinding.ViewDataBinding.IncludedLayouts sIncludes = null;
    private static final android.util.SparseIntArray sViewsWithIds;
    static {
        // Tells mapBindings which slot of the bindings array each listed view id fills; these five
        // take slots 12 to 16.
        sViewsWithIds = new android.util.SparseIntArray();
        sViewsWithIds.put(R.id.product_detail_back, 12);
        sViewsWithIds.put(R.id.price_check_close, 13);
        sViewsWithIds.put(R.id.price_check_add_to_cart, 14);
        sViewsWithIds.put(R.id.product_detail_minus_clickbox, 15);
        sViewsWithIds.put(R.id.product_detail_plus_clickbox, 16);
    }
    // views
    private final android.widget.LinearLayout mboundView0;

    public ActivityPriceCheckBindingImpl(androidx.databinding.DataBindingComponent bindingComponent, View root) {
        // mapBindings fills an array of 24 view slots from the root view, and the private
        // constructor hands them to the superclass by index.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 24, sIncludes, sViewsWithIds));
    }
    private ActivityPriceCheckBindingImpl(androidx.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // 10 is the number of local observable slots, matching the ids 0 to 9 used by
        // updateRegistration and accepted by onFieldChange.
        super(bindingComponent, root, 10
            , (android.widget.ImageView) bindings[17]
            , (android.widget.TextView) bindings[1]
            , (android.widget.TextView) bindings[2]
            , (android.widget.Button) bindings[14]
            , (android.widget.Button) bindings[15]
            , (android.widget.TextView) bindings[3]
            , (android.widget.LinearLayout) bindings[18]
            , (android.widget.TextView) bindings[4]
            , (android.widget.TextView) bindings[5]
            , (android.widget.LinearLayout) bindings[19]
            , (android.widget.FrameLayout) bindings[16]
            , (android.widget.ScrollView) bindings[20]
            , (android.widget.TextView) bindings[6]
            , (android.widget.TextView) bindings[9]
            , (android.widget.TextView) bindings[7]
            , (android.widget.LinearLayout) bindings[8]
            , (android.widget.ImageButton) bindings[21]
            , (android.widget.FrameLayout) bindings[13]
            , (android.widget.ImageButton) bindings[22]
            , (android.widget.FrameLayout) bindings[12]
            , (android.widget.TextView) bindings[11]
            , (android.widget.LinearLayout) bindings[10]
            , (android.widget.TextView) bindings[23]
            );
        this.mboundView0 = (android.widget.LinearLayout) bindings[0];
        // Clears the tags that mapBindings read to find these views.
        this.mboundView0.setTag(null);
        this.titleText.setTag(null);
        this.subtitleText.setTag(null);
        this.priceText.setTag(null);
        this.labelText.setTag(null);
        this.valueText.setTag(null);
        this.summaryText.setTag(null);
        this.statusText.setTag(null);
        this.actionLayout.setTag(null);
        this.codeText.setTag(null);
        this.footerLayout.setTag(null);
        this.footerText.setTag(null);
        this.imageView.setTag(null);
        this.priceLayout.setTag(null);
        this.detailLayout.setTag(null);
        this.scrollView.setTag(null);
        this.closeButton.setTag(null);
        this.backButton.setTag(null);
        this.hintText.setTag(null);
        // invalidateAll comes last so the first full bind is scheduled only after every view field
        // is assigned.
        setRootTag(root);
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                mDirtyFlags = 0x800L;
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
        if (BR.storeRegion == variableId) {
            setStoreRegion((form.ncore.runtime.NCStoreRegion) variable);
        }
        else if (BR.itemViewModel == variableId) {
            setItemViewModel((org.rennodor.scanshop.events.TItemViewModel) variable);
        }
        else {
            variableSet = false;
        }
            return variableSet;
    }

    @Override
    public void setStoreRegion(form.ncore.runtime.NCStoreRegion StoreRegion) {
        this.storeRegion = StoreRegion;
        synchronized(this) {
            mDirtyFlags |= 0x400L;
        }
        notifyPropertyChanged(BR.storeRegion);
        super.requestRebind();
    }
    @Override
    public void setItemViewModel(org.rennodor.scanshop.events.TItemViewModel ItemViewModel) {
        // Moves the slot 0 observer from the previous model to this one, so notifications from the
        // old model no longer set bits.
        updateRegistration(0, ItemViewModel);
        this.itemViewModel = ItemViewModel;
        synchronized(this) {
            // Bit 0x1 is in every mask of executeBindings, so a new model, or null, refreshes
            // every bound view.
            mDirtyFlags |= 0x1L;
        }
        notifyPropertyChanged(BR.itemViewModel);
        super.requestRebind();
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // Only whole-object notifications (BR._all) from slots 0 to 9 set a bit, 1 << slot. For
        // example, a count change arrives on slot 8 and sets 0x100, which matches only the 0x901
        // mask and rewrites codeText. Any other property id returns false and leaves the views as
        // they are.
        if (localFieldId >= 0 && localFieldId < 10 && fieldId == BR._all) {
            // itemViewModel (0) or one of its observable fields (1..9)
            synchronized(this) {
                    mDirtyFlags |= 1L << localFieldId;
            }
            return true;
        }
        return false;
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags = 0;
        // Flags are copied and cleared inside the lock, so a change arriving while the views are
        // written sets a fresh bit and leads to another pass.
        synchronized(this) {
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        org.rennodor.scanshop.events.TItemViewModel itemViewModel = this.itemViewModel;
        androidx.databinding.ObservableField<java.lang.String> itemViewModelName = null;
        java.lang.String itemViewModelNameGet = null;
        androidx.databinding.ObservableField<java.lang.String> itemViewModelTotalPriceString = null;
        java.lang.String itemViewModelTotalPriceStringGet = null;
        androidx.databinding.ObservableField<java.lang.String> itemViewModelBeforeDiscountPriceString = null;
        java.lang.String itemViewModelBeforeDiscountPriceStringGet = null;
        androidx.databinding.ObservableField<java.lang.String> itemViewModelDiscountString = null;
        java.lang.String itemViewModelDiscountStringGet = null;
        androidx.databinding.ObservableField<java.lang.String> itemViewModelActiveDiscountsString = null;
        java.lang.String itemViewModelActiveDiscountsStringGet = null;
        androidx.databinding.ObservableField<java.lang.String> itemViewModelDepositText = null;
        java.lang.String itemViewModelDepositTextGet = null;
        androidx.databinding.ObservableField<java.lang.String> itemViewModelDepositPriceString = null;
        java.lang.String itemViewModelDepositPriceStringGet = null;
        androidx.databinding.ObservableInt itemViewModelCount = null;
        int itemViewModelCountGet = 0;
        java.lang.String stringValueOfItemViewModelCountGet = null;
        androidx.databinding.ObservableBoolean itemViewModelAllowToAddMultiple = null;
        boolean itemViewModelAllowToAddMultipleGet = false;
        int itemViewModelAllowToAddMultipleViewVISIBLEViewGONE = 0;
        boolean itemViewModelIsMessageTextValid = false;
        int itemViewModelIsMessageTextValidViewVISIBLEViewGONE = 0;
        int itemViewModelMessageText = 0;

        // 0x803 is the model (0x1), name (0x2) and invalidate (0x800) bits. A name change alone
        // gives 0x2, which hits this mask but not 0x805, so only titleText is rewritten.
        if ((dirtyFlags & 0x803L) != 0) {

                // read itemViewModel.name
                itemViewModelName = (itemViewModel != null) ? itemViewModel.getName() : null;
                // Re-registering slot 1 on each pass makes the observer follow whichever name
                // field the current model returns; with no model the slot is given null.
                updateRegistration(1, itemViewModelName);

                // read itemViewModel.name.get()
                itemViewModelNameGet = (itemViewModelName != null) ? itemViewModelName.get() : null;
        }
        if ((dirtyFlags & 0x805L) != 0) {

                // read itemViewModel.totalPriceString
                itemViewModelTotalPriceString = (itemViewModel != null) ? itemViewModel.getTotalPriceString() : null;
                updateRegistration(2, itemViewModelTotalPriceString);

                // read itemViewModel.totalPriceString.get()
                itemViewModelTotalPriceStringGet = (itemViewModelTotalPriceString != null) ? itemViewModelTotalPriceString.get() : null;
        }
        if ((dirtyFlags & 0x809L) != 0) {

                // read itemViewModel.beforeDiscountPriceString
                itemViewModelBeforeDiscountPriceString = (itemViewModel != null) ? itemViewModel.getBeforeDiscountPriceString() : null;
                updateRegistration(3, itemViewModelBeforeDiscountPriceString);

                // read itemViewModel.beforeDiscountPriceString.get()
                itemViewModelBeforeDiscountPriceStringGet = (itemViewModelBeforeDiscountPriceString != null) ? itemViewModelBeforeDiscountPriceString.get() : null;
        }
        if ((dirtyFlags & 0x811L) != 0) {

                // read itemViewModel.discountString
                itemViewModelDiscountString = (itemViewModel != null) ? itemViewModel.getDiscountString() : null;
                updateRegistration(4, itemViewModelDiscountString);

                // read itemViewModel.discountString.get()
                itemViewModelDiscountStringGet = (itemViewModelDiscountString != null) ? itemViewModelDiscountString.get() : null;
        }
        if ((dirtyFlags & 0x821L) != 0) {

                // read itemViewModel.activeDiscountsString
                itemViewModelActiveDiscountsString = (itemViewModel != null) ? itemViewModel.getActiveDiscountsString() : null;
                updateRegistration(5, itemViewModelActiveDiscountsString);

                // read itemViewModel.activeDiscountsString.get()
                itemViewModelActiveDiscountsStringGet = (itemViewModelActiveDiscountsString != null) ? itemViewModelActiveDiscountsString.get() : null;
        }
        if ((dirtyFlags & 0x841L) != 0) {

                // read itemViewModel.depositText
                itemViewModelDepositText = (itemViewModel != null) ? itemViewModel.getDepositText() : null;
                updateRegistration(6, itemViewModelDepositText);

                // read itemViewModel.depositText.get()
                itemViewModelDepositTextGet = (itemViewModelDepositText != null) ? itemViewModelDepositText.get() : null;
        }
        if ((dirtyFlags & 0x881L) != 0) {

                // read itemViewModel.depositPriceString
                itemViewModelDepositPriceString = (itemViewModel != null) ? itemViewModel.getDepositPriceString() : null;
                updateRegistration(7, itemViewModelDepositPriceString);

                // read itemViewModel.depositPriceString.get()
                itemViewModelDepositPriceStringGet = (itemViewModelDepositPriceString != null) ? itemViewModelDepositPriceString.get() : null;
        }
        if ((dirtyFlags & 0x901L) != 0) {

                // read itemViewModel.count
                itemViewModelCount = (itemViewModel != null) ? itemViewModel.getCount() : null;
                // With no model or no count field the count reads 0, so codeText shows "0".
                updateRegistration(8, itemViewModelCount);

                // read itemViewModel.count.get()
                itemViewModelCountGet = (itemViewModelCount != null) ? itemViewModelCount.get() : 0;

                // read String.valueOf(itemViewModel.count.get())
                stringValueOfItemViewModelCountGet = java.lang.String.valueOf(itemViewModelCountGet);
        }
        if ((dirtyFlags & 0xa01L) != 0) {

                // read itemViewModel.allowToAddMultiple
                itemViewModelAllowToAddMultiple = (itemViewModel != null) ? itemViewModel.getAllowToAddMultiple() : null;
                // A false or absent allowToAddMultiple gives View.GONE for actionLayout.
                updateRegistration(9, itemViewModelAllowToAddMultiple);

                // read itemViewModel.allowToAddMultiple.get()
                itemViewModelAllowToAddMultipleGet = (itemViewModelAllowToAddMultiple != null) ? itemViewModelAllowToAddMultiple.get() : false;

                // read itemViewModel.allowToAddMultiple.get() ? View.VISIBLE : View.GONE
                itemViewModelAllowToAddMultipleViewVISIBLEViewGONE = ((itemViewModelAllowToAddMultipleGet) ? (View.VISIBLE) : (View.GONE));
        }
        if ((dirtyFlags & 0x801L) != 0) {

                // isMessageTextValid and messageText are plain getters with no observer slot. They
                // are read again only when the model is replaced or everything is invalidated, not
                // when one of the observable fields changes.
                if (itemViewModel != null) {
                    // read itemViewModel.isMessageTextValid
                    itemViewModelIsMessageTextValid = itemViewModel.getIsMessageTextValid();
                    // read itemViewModel.messageText
                    itemViewModelMessageText = itemViewModel.getMessageText();
                }

                // read itemViewModel.isMessageTextValid ? View.VISIBLE : View.GONE
                itemViewModelIsMessageTextValidViewVISIBLEViewGONE = ((itemViewModelIsMessageTextValid) ? (View.VISIBLE) : (View.GONE));
        }
        // batch finished
        if ((dirtyFlags & 0x803L) != 0) {

            // Every value is computed before any view is written, and each write runs under the
            // same mask as its read.
            TextViewBindingAdapter.setText(this.titleText, itemViewModelNameGet);
        }
        if ((dirtyFlags & 0x805L) != 0) {

            TextViewBindingAdapter.setText(this.priceText, itemViewModelTotalPriceStringGet);
        }
        if ((dirtyFlags & 0x809L) != 0) {

            TextViewBindingAdapter.setText(this.labelText, itemViewModelBeforeDiscountPriceStringGet);
        }
        if ((dirtyFlags & 0x811L) != 0) {

            TextViewBindingAdapter.setText(this.valueText, itemViewModelDiscountStringGet);
        }
        if ((dirtyFlags & 0x821L) != 0) {

            TextViewBindingAdapter.setText(this.subtitleText, itemViewModelActiveDiscountsStringGet);
        }
        if ((dirtyFlags & 0x841L) != 0) {

            TextViewBindingAdapter.setText(this.summaryText, itemViewModelDepositTextGet);
        }
        if ((dirtyFlags & 0x881L) != 0) {

            TextViewBindingAdapter.setText(this.statusText, itemViewModelDepositPriceStringGet);
        }
        if ((dirtyFlags & 0x901L) != 0) {

            TextViewBindingAdapter.setText(this.codeText, stringValueOfItemViewModelCountGet);
        }
        if ((dirtyFlags & 0xa01L) != 0) {

            this.actionLayout.setVisibility(itemViewModelAllowToAddMultipleViewVISIBLEViewGONE);
        }
        if ((dirtyFlags & 0x801L) != 0) {

            this.footerLayout.setVisibility(itemViewModelIsMessageTextValidViewVISIBLEViewGONE);
            // When the text is not valid the footer is hidden and footerText keeps its old text;
            // messageText goes to TextView.setText(int), which takes it as a string resource id.
            if (itemViewModelIsMessageTextValid) {
                this.footerText.setText(itemViewModelMessageText);
            }
        }
    }
    // dirty flag
    private  long mDirtyFlags = 0xffffffffffffffffL;
    /* flag mapping
        flag 0 (0x1L): itemViewModel
        flag 1 (0x2L): itemViewModel.name
        flag 2 (0x4L): itemViewModel.totalPriceString
        flag 3 (0x8L): itemViewModel.beforeDiscountPriceString
        flag 4 (0x10L): itemViewModel.discountString
        flag 5 (0x20L): itemViewModel.activeDiscountsString
        flag 6 (0x40L): itemViewModel.depositText
        flag 7 (0x80L): itemViewModel.depositPriceString
        flag 8 (0x100L): itemViewModel.count
        flag 9 (0x200L): itemViewModel.allowToAddMultiple
        flag 10 (0x400L): storeRegion
        flag 11 (0x800L): null
    flag mapping end*/
}
