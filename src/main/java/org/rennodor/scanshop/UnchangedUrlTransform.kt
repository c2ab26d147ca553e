/*
 * Identity URL transform: invoke returns the URL it is given unchanged.
 */
package org.rennodor.scanshop

internal object UnchangedUrlTransform : (String) -> String {
    override fun invoke(url: String): String = url;
}
