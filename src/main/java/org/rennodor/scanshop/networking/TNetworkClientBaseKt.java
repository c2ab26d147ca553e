/*
 * Empty final class with no members; it holds no state or behaviour.
 */
package org.rennodor.scanshop.networking;

public final class TNetworkClientBaseKt {
}
