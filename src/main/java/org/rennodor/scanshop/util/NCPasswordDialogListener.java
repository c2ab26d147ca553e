/*
 * Callback that decides whether an entered password string is accepted.
 */
package org.rennodor.scanshop.util;

public interface NCPasswordDialogListener {
    boolean validatePassword(String password);
}
