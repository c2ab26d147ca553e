/*
 * Five result values: payment, three kinds of rescan, and DIFF.
 */
package org.rennodor.scanshop.shopping;

public enum SuccessResult {
    PAYMENT,
    RESCAN_RANDOM,
    RESCAN_AGE_CHECK,
    RESCAN_ASSISTANCE,
    DIFF
}
