/*
 * Holds a list row's remove button and text view, plus the text variable that the implementation
 * binds into the text view.
 */
package org.rennodor.scanshop.databinding;

import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.databinding.ViewDataBinding;

public abstract class ClubcardListItemBinding extends ViewDataBinding {
    public final ImageButton removeButton;
    public final TextView textView;

    /**
     * Stored by setText and read during each binding pass.
     */
    protected String text;

    protected ClubcardListItemBinding(Object _bindingComponent, View _root, int _localFieldCount
        , ImageButton removeButton, TextView textView
        ) {
        super(_bindingComponent, _root, _localFieldCount);
        this.removeButton = removeButton;
        this.textView = textView;
    }
}
