/*
 * Adapts Android's View.OnClickListener so one shared Listener can handle clicks from several
 * views.
 */
package org.rennodor.scanshop.generated.callback;

public final class OnClickListener implements android.view.View.OnClickListener {
    final Listener listener;
    final int viewId;
    public  OnClickListener(Listener listener, int viewId) {
        this.listener = listener;
        this.viewId = viewId;
    }
    @java.lang.Override
    public void onClick(android.view.View __internal_view) {
        // Passes along the viewId fixed at construction, so one handler can branch per view.
        listener.handleClick(viewId, __internal_view);
    }
    public interface Listener {
        void handleClick(int viewId, android.view.View view);
    }
}
