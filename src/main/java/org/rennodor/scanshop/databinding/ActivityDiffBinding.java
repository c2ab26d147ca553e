/*
 * Gives the price difference screen typed access to thirteen views: an action button; header,
 * summary and footer layouts; old price, new price and difference text; an item list; a status
 * icon; label, value and total text; and a total icon. It also holds the
 * DiffBaseActivity.DiffPriceData that a subclass renders into those views. The constructor only
 * stores the views it is handed; locating them and supplying setPriceData are left to a subclass.
 */
package org.rennodor.scanshop.databinding;

import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.databinding.ViewDataBinding;
import androidx.recyclerview.widget.RecyclerView;

import org.rennodor.scanshop.checkout.DiffBaseActivity;

public abstract class ActivityDiffBinding extends ViewDataBinding {

    public final Button actionButton;

    public final ConstraintLayout headerLayout;

    public final ConstraintLayout summaryLayout;

    public final TextView oldPriceView;

    public final TextView newPriceView;

    public final TextView differenceView;

    public final RecyclerView itemList;

    public final ConstraintLayout footerLayout;

    public final ImageView statusIcon;

    public final TextView labelView;

    public final TextView valueView;

    public final TextView totalView;

    public final ImageView totalIcon;

    /**
     * Last price data given to the binding, or null before any; getPriceData returns it as it is.
     */
    protected DiffBaseActivity.DiffPriceData mPriceData;

    /**
     * Thirteen views arrive in the order of the public fields, and each is assigned to the field
     * of the same name.
     */
    protected ActivityDiffBinding(Object _bindingComponent, View _root, int _localFieldCount
        , Button actionButton, ConstraintLayout headerLayout, ConstraintLayout summaryLayout
        , TextView oldPriceView, TextView newPriceView, TextView differenceView, RecyclerView itemList
        , ConstraintLayout footerLayout, ImageView statusIcon, TextView labelView, TextView valueView
        , TextView totalView, ImageView totalIcon) {
        super(_bindingComponent, _root, _localFieldCount);
        this.actionButton = actionButton;
        this.headerLayout = headerLayout;
        this.summaryLayout = summaryLayout;
        this.oldPriceView = oldPriceView;
        this.newPriceView = newPriceView;
        this.differenceView = differenceView;
        this.itemList = itemList;
        this.footerLayout = footerLayout;
        this.statusIcon = statusIcon;
        this.labelView = labelView;
        this.valueView = valueView;
        this.totalView = totalView;
        this.totalIcon = totalIcon;
    }

    /**
     * getPriceData only returns mPriceData, so an implementation has to store the value there for
     * the getter to see it.
     */
    public abstract void setPriceData(DiffBaseActivity.DiffPriceData PriceData);

    public DiffBaseActivity.DiffPriceData getPriceData() {
        return mPriceData;
    }
}
