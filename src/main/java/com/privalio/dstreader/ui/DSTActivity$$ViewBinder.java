/*
 * Binds the seven views that DSTActivity displays to its package-visible fields, and clears them
 * again. bind looks up each id with findRequiredView and casts the result with castView to the
 * type of the matching field. The quoted description names that field, so a missing or mistyped
 * view reports which one failed. unbind sets the same seven fields back to null, so the activity
 * stops holding views from the old layout.
 */
package com.privalio.dstreader.ui;

import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.privalio.dstreader.R;

// Generated code from Butter Knife. Do not modify!
public class DSTActivity$$ViewBinder<T extends DSTActivity> implements ButterKnife.ViewBinder<T> {
  /**
   * Every pair follows the same two-step pattern: find the view by id, then cast and assign it. A
   * new bound field needs its own pair here and a matching null assignment in unbind.
   */
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.txtName, "field 'txtName'");
    target.txtName = finder.castView(view, R.id.txtName, "field 'txtName'");
    view = finder.findRequiredView(source, R.id.txtStitch, "field 'txtStitch'");
    target.txtStitch = finder.castView(view, R.id.txtStitch, "field 'txtStitch'");
    view = finder.findRequiredView(source, R.id.txtColors, "field 'txtColors'");
    target.txtColors = finder.castView(view, R.id.txtColors, "field 'txtColors'");
    view = finder.findRequiredView(source, R.id.txtLogoSize, "field 'txtLogoSize'");
    target.txtLogoSize = finder.castView(view, R.id.txtLogoSize, "field 'txtLogoSize'");
    view = finder.findRequiredView(source, R.id.listViewColors, "field 'listViewColors'");
    target.listViewColors = finder.castView(view, R.id.listViewColors, "field 'listViewColors'");
    view = finder.findRequiredView(source, R.id.relDstViewer, "field 'relDstViewer'");
    target.relDstViewer = finder.castView(view, R.id.relDstViewer, "field 'relDstViewer'");
    view = finder.findRequiredView(source, R.id.imageView, "field 'imageView'");
    target.imageView = finder.castView(view, R.id.imageView, "field 'imageView'");
  }

  /**
   * This clears exactly the fields that bind assigned, and no others.
   */
  @Override public void unbind(T target) {
    target.txtName = null;
    target.txtStitch = null;
    target.txtColors = null;
    target.txtLogoSize = null;
    target.listViewColors = null;
    target.relDstViewer = null;
    target.imageView = null;
  }
}
