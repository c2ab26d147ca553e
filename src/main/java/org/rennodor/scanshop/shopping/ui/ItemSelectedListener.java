/*
 * Callback that receives the TItemViewModel that was selected.
 */
package org.rennodor.scanshop.shopping.ui;

import org.rennodor.scanshop.events.TItemViewModel;

public interface ItemSelectedListener {
    void onItemSelected(TItemViewModel item);
}
