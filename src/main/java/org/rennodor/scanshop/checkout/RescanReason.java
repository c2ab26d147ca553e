/*
 * Enumerates three rescan reasons: an age check, a random check and assistance.
 */
package org.rennodor.scanshop.checkout;

public enum RescanReason {
    AGE_CHECK,
    RANDOM,
    ASSISTANCE,
}
