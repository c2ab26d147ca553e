/*
 * Contract for totalling item view models, with a blacklisted flag, and checking discount
 * eligibility.
 */
package org.rennodor.scanshop.pricing;

import java.util.ArrayList;

import org.rennodor.scanshop.events.TItemViewModel;

public interface TIPricingCalculator {
    double calculateTotal(ArrayList<TItemViewModel> items, boolean blacklisted);

    boolean isDiscountApplicable(ArrayList<TItemViewModel> items);
}
