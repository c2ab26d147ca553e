package org.rennodor.scanshop.shopping;

import androidx.databinding.ViewDataBinding;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

import org.rennodor.scanshop.events.TItemViewModel;

/**
 * Contract for a shopping screen that clears and shows items, takes a boolean confirm callback,
 * and builds its data binding.
 */
public interface NCShoppingUI
{
    void clearItems();
    void showItem(TItemViewModel item);
    void setConfirmCallback(Function1<? super Boolean, Unit> callback);
    ViewDataBinding createBinding(ShoppingBaseActivity main, ShoppingViewModel viewModel);
}
