/*
 * Binds DSTZoomActivity's imageView field to the layout view with that id, cast to TouchImageView.
 * A missing view fails with the field's description. unbind clears the field.
 */
package com.privalio.dstreader.ui;

import android.view.View;

import butterknife.ButterKnife;

import com.privalio.dstreader.R;
import com.privalio.dstreader.customclasses.TouchImageView;

// Generated code from Butter Knife. Do not modify!
public class DSTZoomActivity$$ViewBinder<T extends DSTZoomActivity> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.imageView, "field 'imageView'");
    target.imageView = finder.<TouchImageView>castView(view, R.id.imageView, "field 'imageView'");
  }

  @Override public void unbind(T target) {
    target.imageView = null;
  }
}
