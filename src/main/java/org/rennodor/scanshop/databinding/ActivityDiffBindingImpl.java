/*
 * Binds a DiffPriceData object onto a diff screen: the text of newPriceView and totalView, and the
 * text colour of totalView. Setters, setVariable and the observable-field callbacks only set bits
 * in mDirtyFlags under the object lock and ask for a rebind. executeBindings later takes and
 * clears those bits and updates just the views whose inputs changed. Each observable it reads is
 * registered under a local field id, so later changes to it come back through onFieldChange and
 * set the matching bit. The constructor ends with invalidateAll, so the first pass writes every
 * bound view.
 */
package org.rennodor.scanshop.databinding;

import android.view.View;

import org.rennodor.scanshop.my.BR;
import org.rennodor.scanshop.my.R;

public class ActivityDiffBindingImpl extends ActivityDiffBinding {

    /**
     * There are no included layouts, so mapBindings gets null for them.
     */
    @androidx.annotation.Nullable
    private static final androidx.databinding.ViewDataBinding.IncludedLayouts sIncludes = null;
    /**
     * Maps the layout ids of views with no binding expression to their slot in the bindings array;
     * slots 0 to 2 go to the root and the two bound text views, which are found by their binding
     * tags instead.
     */
    @androidx.annotation.Nullable
    private static final android.util.SparseIntArray sViewsWithIds = new android.util.SparseIntArray();
    static {
        sViewsWithIds.put(R.id.diff_headline, 3);
        sViewsWithIds.put(R.id.diff_text_green, 4);
        sViewsWithIds.put(R.id.diff_text_red, 5);
        sViewsWithIds.put(R.id.diff_recycler, 6);
        sViewsWithIds.put(R.id.diff_bottom_white_box, 7);
        sViewsWithIds.put(R.id.diff_old_sum_text, 8);
        sViewsWithIds.put(R.id.diff_bottom_gray_box, 9);
        sViewsWithIds.put(R.id.diff_accept, 10);
        sViewsWithIds.put(R.id.diff_remove_clickbox, 11);
        sViewsWithIds.put(R.id.diff_trash_icon, 12);
        sViewsWithIds.put(R.id.diff_shadow, 13);
    }
    // views
    @androidx.annotation.NonNull
    private final androidx.constraintlayout.widget.ConstraintLayout rootLayout;

    public ActivityDiffBindingImpl(@androidx.annotation.Nullable androidx.databinding.DataBindingComponent bindingComponent, @androidx.annotation.NonNull View root) {
        // Fourteen slots: 0 for the root layout, 1 and 2 for the bound text views, and 3 to 13
        // from the id table above.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 14, sIncludes, sViewsWithIds));
    }
    private ActivityDiffBindingImpl(androidx.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // The 3 is the number of observable local fields, matching ids 0 to 2 in onFieldChange;
        // the casts fill the superclass view fields from their slots.
        super(bindingComponent, root, 3
            , (android.widget.Button) bindings[10]
            , (androidx.constraintlayout.widget.ConstraintLayout) bindings[9]
            , (androidx.constraintlayout.widget.ConstraintLayout) bindings[7]
            , (android.widget.TextView) bindings[3]
            , (android.widget.TextView) bindings[1]
            , (android.widget.TextView) bindings[8]
            , (androidx.recyclerview.widget.RecyclerView) bindings[6]
            , (androidx.constraintlayout.widget.ConstraintLayout) bindings[11]
            , (android.widget.ImageView) bindings[13]
            , (android.widget.TextView) bindings[4]
            , (android.widget.TextView) bindings[5]
            , (android.widget.TextView) bindings[2]
            , (android.widget.ImageView) bindings[12]
            );
        // Once the views are held in fields their binding tags are no longer needed, so they are
        // cleared.
        this.newPriceView.setTag(null);
        this.totalView.setTag(null);
        this.rootLayout = (androidx.constraintlayout.widget.ConstraintLayout) bindings[0];
        this.rootLayout.setTag(null);
        // Tags the root view with this binding so the binding can later be looked up from the
        // view.
        setRootTag(root);
        // This must come after the fields are set, because it sets bit 0x10 and asks for a rebind
        // that reads them.
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                // Replaces rather than ORs: 0x10 alone is enough, because every update mask below
                // (0x19, 0x1a, 0x1c) includes it.
                mDirtyFlags = 0x10L;
        }
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized(this) {
            // Any set bit means an executeBindings pass is still owed.
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean setVariable(int variableId, @androidx.annotation.Nullable Object variable)  {
        boolean variableSet = true;
        // Only the priceData id is known; any other id returns false and the value is ignored, and
        // a value of another type fails with a ClassCastException at the cast.
        if (BR.priceData == variableId) {
            setPriceData((org.rennodor.scanshop.checkout.DiffBaseActivity.DiffPriceData) variable);
        }
        else {
            variableSet = false;
        }
            return variableSet;
    }

    @Override
    public void setPriceData(@androidx.annotation.Nullable org.rennodor.scanshop.checkout.DiffBaseActivity.DiffPriceData PriceData) {
        // The object is stored before the flag is set, so a pass triggered by the flag reads the
        // new object.
        this.mPriceData = PriceData;
        synchronized(this) {
            // Bit 0x8 is in all three update masks, so a new priceData refreshes both texts and
            // the colour: with only 0x8 set, 0x8 & 0x19, 0x8 & 0x1a and 0x8 & 0x1c are all
            // non-zero.
            mDirtyFlags |= 0x8L;
        }
        notifyPropertyChanged(BR.priceData);
        super.requestRebind();
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // Local field ids are those given to updateRegistration in executeBindings: 0 for the
        // positive flag, 1 for the total text and 2 for the price text. Returning true means a bit
        // was set and a rebind follows.
        switch (localFieldId) {
            case 0 :
                return onChangePriceDataPositive((androidx.databinding.ObservableBoolean) object, fieldId);
            case 1 :
                return onChangePriceDataTotalText((androidx.databinding.ObservableField<java.lang.String>) object, fieldId);
            case 2 :
                return onChangePriceDataNewPriceText((androidx.databinding.ObservableField<java.lang.String>) object, fieldId);
        }
        return false;
    }
    private boolean onChangePriceDataPositive(androidx.databinding.ObservableBoolean PriceDataPositive, int fieldId) {
        // Only a whole-object change notification, as sent by set() on an observable field, marks
        // the binding dirty; other field ids are ignored.
        if (fieldId == BR._all) {
            synchronized(this) {
                    // Bit 0x1 falls only in mask 0x19, so a change of the positive flag just
                    // recolours totalView.
                    mDirtyFlags |= 0x1L;
            }
            return true;
        }
        return false;
    }
    private boolean onChangePriceDataTotalText(androidx.databinding.ObservableField<java.lang.String> PriceDataTotalText, int fieldId) {
        if (fieldId == BR._all) {
            synchronized(this) {
                    // Bit 0x2 falls only in mask 0x1a, so just totalView's text is rewritten.
                    mDirtyFlags |= 0x2L;
            }
            return true;
        }
        return false;
    }
    private boolean onChangePriceDataNewPriceText(androidx.databinding.ObservableField<java.lang.String> PriceDataNewPriceText, int fieldId) {
        if (fieldId == BR._all) {
            synchronized(this) {
                    // Bit 0x4 falls only in mask 0x1c, so just newPriceView's text is rewritten.
                    mDirtyFlags |= 0x4L;
            }
            return true;
        }
        return false;
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags = 0;
        synchronized(this) {
            // The flags are read and cleared under the lock, so a change that arrives while views
            // are being written sets fresh bits for another pass instead of being lost.
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        // These defaults hold when priceData or one of its fields is null: positive counts as
        // false and both texts as null.
        boolean priceDataPositiveGet = false;
        org.rennodor.scanshop.checkout.DiffBaseActivity.DiffPriceData priceData = mPriceData;
        int dataTotalViewAndroidColorDiffPositiveDataDataPositiveTotalViewAndroidColorDiffNegative = 0;
        androidx.databinding.ObservableField<java.lang.String> priceDataNewPriceText = null;
        java.lang.String priceDataNewPriceTextGet = null;
        java.lang.String priceDataTotalTextGet = null;
        androidx.databinding.ObservableBoolean priceDataPositive = null;
        androidx.databinding.ObservableField<java.lang.String> priceDataTotalText = null;

        // 0x1f covers every input bit, so the reads below run only if something changed.
        if ((dirtyFlags & 0x1fL) != 0) {


            // Mask 0x19 combines the positive flag, priceData and invalidate-all.
            if ((dirtyFlags & 0x19L) != 0) {

                    if (priceData != null) {
                        // read priceData.positive
                        priceDataPositive = priceData.getChangePositive();
                    }
                    // This registration is redone on each such pass so local field 0 follows the
                    // observable of the current priceData; a null here leaves nothing registered.
                    updateRegistration(0, priceDataPositive);


                    if (priceDataPositive != null) {
                        // read priceData.positive.get()
                        priceDataPositiveGet = priceDataPositive.get();
                    }
                if((dirtyFlags & 0x19L) != 0) {
                    if(priceDataPositiveGet) {
                            dirtyFlags |= 0x40L;
                    }
                    else {
                            dirtyFlags |= 0x20L;
                    }
                }


                    // read priceData.positive.get() ? R.color.diff_positive : R.color.diff_negative
                    dataTotalViewAndroidColorDiffPositiveDataDataPositiveTotalViewAndroidColorDiffNegative = ((priceDataPositiveGet) ? (getColorFromResource(totalView, R.color.diff_positive)) : (getColorFromResource(totalView, R.color.diff_negative)));
            }
            if ((dirtyFlags & 0x1aL) != 0) {

                    // The text for totalView is taken from getNewPriceString().
                    if (priceData != null) {
                        // read priceData.totalText
                        priceDataTotalText = priceData.getNewPriceString();
                    }
                    // This becomes local field 1, and its changes set bit 0x2.
                    updateRegistration(1, priceDataTotalText);


                    if (priceDataTotalText != null) {
                        // read priceData.totalText.get()
                        priceDataTotalTextGet = priceDataTotalText.get();
                    }
            }
            if ((dirtyFlags & 0x1cL) != 0) {

                    // The text for newPriceView is taken from getOldPriceString().
                    if (priceData != null) {
                        // read priceData.newPriceText
                        priceDataNewPriceText = priceData.getOldPriceString();
                    }
                    updateRegistration(2, priceDataNewPriceText);


                    if (priceDataNewPriceText != null) {
                        // read priceData.newPriceText.get()
                        priceDataNewPriceTextGet = priceDataNewPriceText.get();
                    }
            }
        }
        // Views are written only after all reads, each only when its own mask matches; with
        // priceData null the texts become null and the colour falls to diff_negative.
        if ((dirtyFlags & 0x1cL) != 0) {

            androidx.databinding.adapters.TextViewBindingAdapter.setText(this.newPriceView, priceDataNewPriceTextGet);
        }
        if ((dirtyFlags & 0x1aL) != 0) {

            androidx.databinding.adapters.TextViewBindingAdapter.setText(this.totalView, priceDataTotalTextGet);
        }
        if ((dirtyFlags & 0x19L) != 0) {

            // For example, positive true gives R.color.diff_positive resolved through totalView,
            // while false or missing gives diff_negative.
            this.totalView.setTextColor(dataTotalViewAndroidColorDiffPositiveDataDataPositiveTotalViewAndroidColorDiffNegative);
        }
    }
    // dirty flag
    private  long mDirtyFlags = 0xffffffffffffffffL;
    /* flag mapping
        flag 0 (0x1L): priceData.positive
        flag 1 (0x2L): priceData.totalText
        flag 2 (0x4L): priceData.newPriceText
        flag 3 (0x8L): priceData
        flag 4 (0x10L): invalidate all
        flag 5 (0x20L): R.color.diff_negative
        flag 6 (0x40L): R.color.diff_positive
    flag mapping end*/
}
