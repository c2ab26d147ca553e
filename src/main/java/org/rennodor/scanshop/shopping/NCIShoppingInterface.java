/*
 * Single-method callback that signals a shopping action and takes no arguments.
 */
package org.rennodor.scanshop.shopping;

public interface NCIShoppingInterface
{
    void onShoppingAction();
}
