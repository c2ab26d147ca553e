/*
 * Abstract binding for the main screen layout, holding its single image view as passed in by a
 * concrete subclass.
 */
package org.rennodor.scanshop.databinding;

import android.view.View;
import android.widget.ImageView;

import androidx.databinding.ViewDataBinding;

public abstract class ActivityMainBinding extends ViewDataBinding {

    // views
    public final ImageView imageView;

    protected ActivityMainBinding(Object _bindingComponent, View _root, int index, ImageView imageView) {
        super(_bindingComponent, _root, index);
        this.imageView = imageView;
    }
}
