/*
 * Callback contract with two outcomes: a boolean feedback result, or a dismissal.
 */
package org.rennodor.scanshop.feedback;

public interface FeedbackInterface
{
        void onFeedbackResult(boolean gaveFeedback);
        void onFeedbackDismissed();
}
