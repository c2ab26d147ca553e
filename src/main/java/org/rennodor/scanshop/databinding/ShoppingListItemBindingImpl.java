/*
 * Binds one shopping-list row to a TItemViewModel whose parts are separate observables, each
 * watched in its own local slot with dirty bit 1 shifted by the slot number: diffCount 0x1, the
 * model 0x2, depositText 0x4, count 0x8, name 0x10, depositPriceString 0x20, diffPriceString 0x40,
 * totalPriceString 0x80 and diffPositive 0x100, with 0x200 for full invalidation. A change handler
 * sets only its own bit, and each block in executeBindings tests a mask that joins its field bit
 * with 0x2 and 0x200, so a new model or invalidateAll refreshes everything. Each observable is
 * registered again as it is read, so the listener follows the object the model currently returns.
 * Bits above 0x200 are set only on the local copy, to choose branches.
 */
package org.rennodor.scanshop.databinding;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.ViewDataBinding;

import org.rennodor.scanshop.my.BR;
import org.rennodor.scanshop.util.NumberUtilsKt;

public class ShoppingListItemBindingImpl extends ShoppingListItemBinding  {

    @Nullable
    private static final ViewDataBinding.IncludedLayouts sIncludes;
    @Nullable
    private static final android.util.SparseIntArray sViewsWithIds;
    static {
        sIncludes = null;
        // No views are found by id; all nine slots are views that the bindings write to.
        sViewsWithIds = null;
    }
    // views
    @NonNull
    private final android.widget.LinearLayout mboundView0;
    @NonNull
    private final android.widget.RelativeLayout mboundView4;
    @NonNull
    private final android.widget.TextView mboundView5;
    @NonNull
    private final android.widget.RelativeLayout mboundView6;

    public ShoppingListItemBindingImpl(@Nullable androidx.databinding.DataBindingComponent bindingComponent, @NonNull View root) {
        // 9 is the length of the bindings array, covering slots 0 to 8.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 9, sIncludes, sViewsWithIds));
    }
    private ShoppingListItemBindingImpl(androidx.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // Here 9 is the number of observable slots (0 to 8), a separate count from the nine views.
        super(bindingComponent, root, 9
            , (android.widget.TextView) bindings[1]
            , (android.widget.TextView) bindings[8]
            , (android.widget.TextView) bindings[7]
            , (android.widget.TextView) bindings[2]
            , (android.widget.TextView) bindings[3]
            );
        this.countText.setTag(null);
        this.depositPriceText.setTag(null);
        this.depositText.setTag(null);
        this.nameText.setTag(null);
        this.totalPriceText.setTag(null);
        this.mboundView0 = (android.widget.LinearLayout) bindings[0];
        this.mboundView0.setTag(null);
        // mboundView4 is the difference row, whose visibility follows diffPriceString; mboundView5
        // shows the difference price and its colour; mboundView6 is the deposit row.
        this.mboundView4 = (android.widget.RelativeLayout) bindings[4];
        this.mboundView4.setTag(null);
        this.mboundView5 = (android.widget.TextView) bindings[5];
        this.mboundView5.setTag(null);
        this.mboundView6 = (android.widget.RelativeLayout) bindings[6];
        this.mboundView6.setTag(null);
        setRootTag(root);
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                // 0x200 is part of every mask in executeBindings, so this rebinds the whole row.
                mDirtyFlags = 0x200L;
        }
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized(this) {
            // The initial all-ones value also counts as pending.
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean setVariable(int variableId, @Nullable Object variable)  {
        boolean variableSet = true;
        // Only BR.model is accepted; any other id returns false.
        if (BR.model == variableId) {
            setModel((org.rennodor.scanshop.events.TItemViewModel) variable);
        }
        else {
            variableSet = false;
        }
            return variableSet;
    }

    public void setModel(@Nullable org.rennodor.scanshop.events.TItemViewModel Model) {
        // The model itself is watched in slot 1, so a whole-object notification from it sets 0x2.
        updateRegistration(1, Model);
        this.mModel = Model;
        synchronized(this) {
            // 0x2 appears in every mask, so a new model causes all its observables to be read and
            // registered again.
            mDirtyFlags |= 0x2L;
        }
        notifyPropertyChanged(BR.model);
        super.requestRebind();
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // Slot numbers match the updateRegistration calls in executeBindings, and each slot's bit
        // is 1 shifted left by the slot number.
        switch (localFieldId) {
            case 0 :
                return onChangeDiffCount((androidx.databinding.ObservableInt) object, fieldId);
            case 1 :
                return onChangeModel((org.rennodor.scanshop.events.TItemViewModel) object, fieldId);
            case 2 :
                return onChangeDepositText((androidx.databinding.ObservableField<java.lang.String>) object, fieldId);
            case 3 :
                return onChangeCount((androidx.databinding.ObservableInt) object, fieldId);
            case 4 :
                return onChangeName((androidx.databinding.ObservableField<java.lang.String>) object, fieldId);
            case 5 :
                return onChangeDepositPriceString((androidx.databinding.ObservableField<java.lang.String>) object, fieldId);
            case 6 :
                return onChangeDiffPriceString((androidx.databinding.ObservableField<java.lang.String>) object, fieldId);
            case 7 :
                return onChangeTotalPriceString((androidx.databinding.ObservableField<java.lang.String>) object, fieldId);
            case 8 :
                return onChangeDiffPositive((androidx.databinding.ObservableBoolean) object, fieldId);
        }
        return false;
    }
    /**
     * This handler and those below mark only their own bit and only for BR._all; any other
     * property id returns false, so no rebind is requested.
     */
    private boolean onChangeDiffCount(androidx.databinding.ObservableInt diffCount, int fieldId) {
        if (fieldId == BR._all) {
            synchronized(this) {
                    mDirtyFlags |= 0x1L;
            }
            return true;
        }
        return false;
    }
    private boolean onChangeModel(org.rennodor.scanshop.events.TItemViewModel Model, int fieldId) {
        if (fieldId == BR._all) {
            synchronized(this) {
                    mDirtyFlags |= 0x2L;
            }
            return true;
        }
        return false;
    }
    private boolean onChangeDepositText(androidx.databinding.ObservableField<java.lang.String> DepositText, int fieldId) {
        if (fieldId == BR._all) {
            synchronized(this) {
                    mDirtyFlags |= 0x4L;
            }
            return true;
        }
        return false;
    }
    private boolean onChangeCount(androidx.databinding.ObservableInt Count, int fieldId) {
        if (fieldId == BR._all) {
            synchronized(this) {
                    mDirtyFlags |= 0x8L;
            }
            return true;
        }
        return false;
    }
    private boolean onChangeName(androidx.databinding.ObservableField<java.lang.String> Name, int fieldId) {
        if (fieldId == BR._all) {
            synchronized(this) {
                    mDirtyFlags |= 0x10L;
            }
            return true;
        }
        return false;
    }
    private boolean onChangeDepositPriceString(androidx.databinding.ObservableField<java.lang.String> DepositPriceString, int fieldId) {
        if (fieldId == BR._all) {
            synchronized(this) {
                    mDirtyFlags |= 0x20L;
            }
            return true;
        }
        return false;
    }
    private boolean onChangeDiffPriceString(androidx.databinding.ObservableField<java.lang.String> DiffPriceString, int fieldId) {
        if (fieldId == BR._all) {
            synchronized(this) {
                    mDirtyFlags |= 0x40L;
            }
            return true;
        }
        return false;
    }
    private boolean onChangeTotalPriceString(androidx.databinding.ObservableField<java.lang.String> TotalPriceString, int fieldId) {
        if (fieldId == BR._all) {
            synchronized(this) {
                    mDirtyFlags |= 0x80L;
            }
            return true;
        }
        return false;
    }
    private boolean onChangeDiffPositive(androidx.databinding.ObservableBoolean DiffPositive, int fieldId) {
        if (fieldId == BR._all) {
            synchronized(this) {
                    mDirtyFlags |= 0x100L;
            }
            return true;
        }
        return false;
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags = 0;
        synchronized(this) {
            // Taking and clearing the flags in one locked step means changes that arrive during
            // this pass set new bits and cause another pass.
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        int diffCountInt = 0;
        int countInt = 0;
        boolean diffCountIsMinusOne = false;
        androidx.databinding.ObservableInt diffCount = null;
        androidx.databinding.ObservableInt modelCount = null;
        java.lang.String countString = null;
        java.lang.String diffCountString = null;
        java.lang.String countTextValue = null;
        boolean modelDiffPositiveGet = false;
        int modelDiffPositiveColor = 0;
        boolean modelArticleDepositArticleNull = false;
        boolean modelDiffPriceStringEmpty = false;
        boolean hideDepositRow = false;
        int diffRowVisibility = 0;
        int depositRowVisibility = 0;
        org.rennodor.scanshop.networking.TArticle modelArticleDepositArticle = null;
        java.lang.String modelDepositTextGet = null;
        java.lang.String modelNameGet = null;
        org.rennodor.scanshop.events.TItemViewModel model = mModel;
        java.lang.String modelTotalPriceStringGet = null;
        java.lang.String modelDepositPriceStringGet = null;
        java.lang.String modelDiffPriceStringGet = null;
        androidx.databinding.ObservableField<java.lang.String> modelDepositPriceString = null;
        androidx.databinding.ObservableField<java.lang.String> modelDiffPriceString = null;
        androidx.databinding.ObservableField<java.lang.String> modelTotalPriceString = null;
        androidx.databinding.ObservableField<java.lang.String> modelName = null;
        androidx.databinding.ObservableBoolean modelDiffPositive = null;
        org.rennodor.scanshop.networking.TArticle modelArticle = null;
        androidx.databinding.ObservableField<java.lang.String> modelDepositText = null;

        // 0x3ff covers the ten bits from 0x1 to 0x200; the count-text blocks further down run
        // outside this test and depend on branch bits set inside it.
        if ((dirtyFlags & 0x3ffL) != 0) {


            // 0x20b is diffCount, model, count or full invalidation; count is included because the
            // count text depends on both numbers.
            if ((dirtyFlags & 0x20bL) != 0) {

                    if (model != null) {
                        // read model.diffCount
                        diffCount = model.getDiffCount();
                    }
                    // Registers whatever diffCount holds, including null when the model is null,
                    // so slot 0 follows the model's current object.
                    updateRegistration(0, diffCount);


                    // read model.diffCount.get()
                    diffCountInt = diffCount != null ? diffCount.get() : 0;


                    // read model.diffCount.get() == -1
                    diffCountIsMinusOne = (diffCountInt) == (-1);
                if((dirtyFlags & 0x20bL) != 0) {
                    if(diffCountIsMinusOne) {
                            // 0x800 selects showing the plain count and 0x400 the difference; the
                            // 0xc00 block below reads count only when one of these is set.
                            dirtyFlags |= 0x800L;
                    }
                    else {
                            dirtyFlags |= 0x400L;
                    }
                }
            }
            if ((dirtyFlags & 0x206L) != 0) {

                    if (model != null) {
                        // read model.depositText
                        modelDepositText = model.getDepositText();
                    }
                    updateRegistration(2, modelDepositText);


                    if (modelDepositText != null) {
                        // read model.depositText.get()
                        modelDepositTextGet = modelDepositText.get();
                    }
            }
            // The article is read with diffPriceString because both decide deposit-row visibility,
            // but the article is not observed, so replacing it alone does not refresh the row.
            if ((dirtyFlags & 0x242L) != 0) {

                    if (model != null) {
                        // read model.article
                        modelArticle = model.getTArticle();
                        // read model.diffPriceString
                        modelDiffPriceString = model.getDiffPriceString();
                    }
                    updateRegistration(6, modelDiffPriceString);


                    if (modelArticle != null) {
                        // read model.article.depositArticle
                        modelArticleDepositArticle = modelArticle.getDepositArticle();
                    }
                    if (modelDiffPriceString != null) {
                        // read model.diffPriceString.get()
                        modelDiffPriceStringGet = modelDiffPriceString.get();
                    }


                    // read model.article.depositArticle == null
                    modelArticleDepositArticleNull = (modelArticleDepositArticle) == (null);
                // 0x2000 means there is no deposit article and 0x1000 means there is one; 0x1000
                // is checked again when hideDepositRow is computed.
                if((dirtyFlags & 0x242L) != 0) {
                    if(modelArticleDepositArticleNull) {
                            dirtyFlags |= 0x2000L;
                    }
                    else {
                            dirtyFlags |= 0x1000L;
                    }
                }

                    // read model.diffPriceString.get().equals("")
                    modelDiffPriceStringEmpty = modelDiffPriceStringGet != null ? modelDiffPriceStringGet.equals("") : false;
                // A null diffPriceString counts as not empty, so the difference row stays visible.
                if((dirtyFlags & 0x242L) != 0) {
                    if(modelDiffPriceStringEmpty) {
                            dirtyFlags |= 0x80000L;
                    }
                    else {
                            dirtyFlags |= 0x40000L;
                    }
                }

                    // the difference row is hidden when there is no difference text
                    diffRowVisibility = ((modelDiffPriceStringEmpty) ? (View.GONE) : (View.VISIBLE));
            }
            // The name is read and registered in slot 4 only when the name, the model or full
            // invalidation is dirty.
            if ((dirtyFlags & 0x212L) != 0) {

                    if (model != null) {
                        // read model.name
                        modelName = model.getName();
                    }
                    updateRegistration(4, modelName);


                    if (modelName != null) {
                        // read model.name.get()
                        modelNameGet = modelName.get();
                    }
            }
            // The deposit price string is watched in slot 5 and drives depositPriceText.
            if ((dirtyFlags & 0x222L) != 0) {

                    if (model != null) {
                        // read model.depositPriceString
                        modelDepositPriceString = model.getDepositPriceString();
                    }
                    updateRegistration(5, modelDepositPriceString);


                    if (modelDepositPriceString != null) {
                        // read model.depositPriceString.get()
                        modelDepositPriceStringGet = modelDepositPriceString.get();
                    }
            }
            // The total price string is watched in slot 7 and drives totalPriceText.
            if ((dirtyFlags & 0x282L) != 0) {

                    if (model != null) {
                        // read model.totalPriceString
                        modelTotalPriceString = model.getTotalPriceString();
                    }
                    updateRegistration(7, modelTotalPriceString);


                    if (modelTotalPriceString != null) {
                        // read model.totalPriceString.get()
                        modelTotalPriceStringGet = modelTotalPriceString.get();
                    }
            }
            // diffPositive is watched in slot 8 and only chooses the colour of the difference
            // text.
            if ((dirtyFlags & 0x302L) != 0) {

                    if (model != null) {
                        // read model.diffPositive
                        modelDiffPositive = model.getDiffPositive();
                    }
                    updateRegistration(8, modelDiffPositive);


                    if (modelDiffPositive != null) {
                        // read model.diffPositive.get()
                        modelDiffPositiveGet = modelDiffPositive.get();
                    }
                // A null diffPositive reads as false, so the difference text gets the
                // diff_negative colour.
                if((dirtyFlags & 0x302L) != 0) {
                    if(modelDiffPositiveGet) {
                            dirtyFlags |= 0x20000L;
                    }
                    else {
                            dirtyFlags |= 0x10000L;
                    }
                }


                    // read model.diffPositive.get() ? @color/diff_positive : @color/diff_negative
                    modelDiffPositiveColor = ((modelDiffPositiveGet) ? (getColorFromResource(mboundView5, org.rennodor.scanshop.my.R.color.diff_positive)) : (getColorFromResource(mboundView5, org.rennodor.scanshop.my.R.color.diff_negative)));
            }
        }
        // Count is read and registered in slot 3 only after one of the two branch bits has been
        // set above.
        if ((dirtyFlags & 0xc00L) != 0) {

                if (model != null) {
                    // read model.count
                    modelCount = model.getCount();
                }
                updateRegistration(3, modelCount);


                // read model.count.get()
                countInt = modelCount != null ? modelCount.get() : 0;
            // Example: diffCount 5 and count 3 pass the string "2" to withPlusSign; with a null
            // model both are 0 and "0" is passed.
            if ((dirtyFlags & 0x400L) != 0) {
                    // read withPlusSign(model.diffCount.get() - model.count.get())
                    diffCountString = NumberUtilsKt.withPlusSign(java.lang.Integer.toString(diffCountInt - countInt));
            }
            // Example: diffCount -1 and count 3 give "3".
            if ((dirtyFlags & 0x800L) != 0) {
                    // read model.count.get()
                    countString = java.lang.Integer.toString(countInt);
            }
        }
        // With a deposit article present, the deposit row is hidden while a difference text is
        // shown and visible only when that text is exactly "".
        if ((dirtyFlags & 0x1000L) != 0) {

                // with a deposit article the deposit row is hidden while a difference is shown
                hideDepositRow = !modelDiffPriceStringEmpty;
        }
        // Uses the same mask as the diffCount block, so both string candidates were computed in
        // this pass.
        if ((dirtyFlags & 0x20bL) != 0) {

                // read model.diffCount.get() == -1 ? count : withPlusSign(diffCount - count)
                countTextValue = ((diffCountIsMinusOne) ? (countString) : (diffCountString));
        }
        if ((dirtyFlags & 0x242L) != 0) {

                // Without a deposit article the row is always hidden. Example: article present and
                // diff "" gives VISIBLE, article present and diff "1.00" gives GONE, and no
                // article gives GONE.
                if (modelArticleDepositArticleNull) {
                    hideDepositRow = true;
                }
            if((dirtyFlags & 0x242L) != 0) {
                if(hideDepositRow) {
                        dirtyFlags |= 0x8000L;
                }
                else {
                        dirtyFlags |= 0x4000L;
                }
            }
                depositRowVisibility = ((hideDepositRow) ? (View.GONE) : (View.VISIBLE));
        }
        if ((dirtyFlags & 0x20bL) != 0) {

            // Shows either the plain count or the signed difference chosen above.
            androidx.databinding.adapters.TextViewBindingAdapter.setText(this.countText, countTextValue);
        }
        if ((dirtyFlags & 0x222L) != 0) {

            androidx.databinding.adapters.TextViewBindingAdapter.setText(this.depositPriceText, modelDepositPriceStringGet);
        }
        if ((dirtyFlags & 0x206L) != 0) {

            androidx.databinding.adapters.TextViewBindingAdapter.setText(this.depositText, modelDepositTextGet);
        }
        if ((dirtyFlags & 0x212L) != 0) {

            androidx.databinding.adapters.TextViewBindingAdapter.setText(this.nameText, modelNameGet);
        }
        if ((dirtyFlags & 0x282L) != 0) {

            androidx.databinding.adapters.TextViewBindingAdapter.setText(this.totalPriceText, modelTotalPriceStringGet);
        }
        if ((dirtyFlags & 0x242L) != 0) {

            // The difference row, its text and the deposit row update together because all three
            // depend on diffPriceString, the article and the model.
            this.mboundView4.setVisibility(diffRowVisibility);
            androidx.databinding.adapters.TextViewBindingAdapter.setText(this.mboundView5, modelDiffPriceStringGet);
            this.mboundView6.setVisibility(depositRowVisibility);
        }
        if ((dirtyFlags & 0x302L) != 0) {

            // Colour is tied to the 0x302 mask, so a change in diffPositive alone recolours the
            // text without resetting it.
            this.mboundView5.setTextColor(modelDiffPositiveColor);
        }
    }
    // dirty flag
    private  long mDirtyFlags = 0xffffffffffffffffL;
}
