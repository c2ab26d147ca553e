/*
 * Two transition styles: a fade and a slide from the bottom.
 */
package org.rennodor.scanshop.util;

public enum VisibilityTransition {
    FADE,
    SLIDE_BOTTOM
}
