/*
 * Gives the add-by-EAN screen typed access to its views: a logo, a title area, a clear button,
 * four digit rows, a scan area, and an EAN text field with its icon and title. It also gives
 * access to the activity that handles their clicks. The constructor only stores views that the
 * subclass has found, and the subclass supplies setActivity.
 */
package org.rennodor.scanshop.databinding;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.databinding.ViewDataBinding;

import org.rennodor.scanshop.shopping.AddByEanActivity;

public abstract class ActivityAddByEanBinding extends ViewDataBinding {

    public final ImageView logoView;

    public final FrameLayout titleContainer;

    public final Button clearButton;

    public final LinearLayout digitRow0;

    public final LinearLayout digitRow1;

    public final LinearLayout digitRow2;

    public final LinearLayout digitRow3;

    public final FrameLayout scanContainer;

    public final EditText eanEdit;

    public final ImageView eanIconView;

    public final TextView eanTitleView;

    /**
     * Activity that clicks are dispatched to; while it is null, clicks do nothing.
     */
    protected AddByEanActivity mActivity;

    protected ActivityAddByEanBinding(Object _bindingComponent, View _root, int _localFieldCount
        , ImageView logoView, FrameLayout titleContainer, Button clearButton, LinearLayout digitRow0
        , LinearLayout digitRow1, LinearLayout digitRow2, LinearLayout digitRow3, FrameLayout scanContainer
        , EditText eanEdit, ImageView eanIconView, TextView eanTitleView) {
        super(_bindingComponent, _root, _localFieldCount);
        this.logoView = logoView;
        this.titleContainer = titleContainer;
        this.clearButton = clearButton;
        this.digitRow0 = digitRow0;
        this.digitRow1 = digitRow1;
        this.digitRow2 = digitRow2;
        this.digitRow3 = digitRow3;
        this.scanContainer = scanContainer;
        this.eanEdit = eanEdit;
        this.eanIconView = eanIconView;
        this.eanTitleView = eanTitleView;
    }

    public abstract void setActivity(AddByEanActivity Activity);

    /**
     * Returns the last activity set, or null before any was set.
     */
    public AddByEanActivity getActivity() {
        return mActivity;
    }
}
