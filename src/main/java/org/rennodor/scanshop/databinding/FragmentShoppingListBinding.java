/*
 * Gives typed access to the shopping list fragment's views, from the app bar and toolbar to the
 * pay button, fabs and RecyclerView, plus one bound variable, the list of item view models. The
 * constructor passes component, root and local field count to ViewDataBinding and keeps each view
 * in a final field. The list is set through the abstract setItems and read through getItems, which
 * returns the protected field as stored, null before any value is set.
 */
package org.rennodor.scanshop.databinding;

import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;

import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.databinding.ObservableArrayList;
import androidx.databinding.ViewDataBinding;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import org.rennodor.scanshop.events.TItemViewModel;

public abstract class FragmentShoppingListBinding extends ViewDataBinding {
    public final AppBarLayout appbar;
    public final ImageView appbarLogo;
    public final ImageButton cancelShoppingButton;
    public final FloatingActionButton cancelShoppingButtonFab;
    public final CoordinatorLayout coordinator;
    public final FloatingActionButton moreFab;
    public final Button payButton;
    public final ImageButton priceCheckButton;
    public final FloatingActionButton priceCheckFab;
    public final ImageButton shoppingListMore;
    public final Toolbar shoppingListToolbar;
    public final RecyclerView recyclerView;

    /**
     * ObservableArrayList notifies its registered callbacks on each add, remove or replace, so the
     * list's content can change without passing a new list to setItems.
     */
    protected ObservableArrayList<TItemViewModel> mItems;

    protected FragmentShoppingListBinding(Object _bindingComponent, View _root, int _localFieldCount
        , AppBarLayout appbar, ImageView appbarLogo, ImageButton cancelShoppingButton
        , FloatingActionButton cancelShoppingButtonFab, CoordinatorLayout coordinator, FloatingActionButton moreFab
        , Button payButton, ImageButton priceCheckButton, FloatingActionButton priceCheckFab
        , ImageButton shoppingListMore, Toolbar shoppingListToolbar, RecyclerView recyclerView) {
        super(_bindingComponent, _root, _localFieldCount);
        this.appbar = appbar;
        this.appbarLogo = appbarLogo;
        this.cancelShoppingButton = cancelShoppingButton;
        this.cancelShoppingButtonFab = cancelShoppingButtonFab;
        this.coordinator = coordinator;
        this.moreFab = moreFab;
        this.payButton = payButton;
        this.priceCheckButton = priceCheckButton;
        this.priceCheckFab = priceCheckFab;
        this.shoppingListMore = shoppingListMore;
        this.shoppingListToolbar = shoppingListToolbar;
        this.recyclerView = recyclerView;
    }

    /**
     * The concrete class decides how the list is stored; getItems returns only what ends up in
     * mItems.
     */
    public abstract void setItems(ObservableArrayList<TItemViewModel> Items);

    public ObservableArrayList<TItemViewModel> getItems() {
        return mItems;
    }
}
