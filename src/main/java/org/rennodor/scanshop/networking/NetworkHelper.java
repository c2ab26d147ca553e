/*
 * Empty class with no members; it declares no state or behaviour.
 */
package org.rennodor.scanshop.networking;

public class NetworkHelper {}
