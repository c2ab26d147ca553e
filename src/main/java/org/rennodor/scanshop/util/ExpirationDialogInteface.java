/*
 * Callback pair for two outcomes: extend, or expire.
 */
package org.rennodor.scanshop.util;

public interface ExpirationDialogInteface
{
        void onExtend();
        void onExpired();
}
