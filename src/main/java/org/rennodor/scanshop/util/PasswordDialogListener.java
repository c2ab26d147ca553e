/*
 * No-argument callback invoked when a password has been confirmed.
 */
package org.rennodor.scanshop.util;

public interface PasswordDialogListener
{
        void onPasswordConfirmed();
}
