/*
 * Binds CWDMHistoryActivity's views: the constructor looks up six views by id under a root view
 * and stores them in the activity's package-visible fields. unbind clears those fields and the
 * stored target. ButterKnife.bind in the activity relies on a class of this shape.
 */
package com.brarero.cwdm.module.cwdm;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;
import androidx.appcompat.widget.Toolbar;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.brarero.cwdm.R;

public class CWDMHistoryActivity_ViewBinding implements Unbinder {
  private CWDMHistoryActivity target;

  @UiThread
  public CWDMHistoryActivity_ViewBinding(CWDMHistoryActivity target) {
    // The one-argument form uses the window's decor view as the search root.
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public CWDMHistoryActivity_ViewBinding(CWDMHistoryActivity target, View source) {
    this.target = target;

    // findRequiredViewAsType fails with an exception naming the field if the id is absent or the
    // view has a different type.
    target.lvItemList = Utils.findRequiredViewAsType(source, R.id.lv_itemList, "field 'lvItemList'", ListView.class);
    target.lvList = Utils.findRequiredViewAsType(source, R.id.lv_list, "field 'lvList'", ListView.class);
    target.tvBegin = Utils.findRequiredViewAsType(source, R.id.tv_begin, "field 'tvBegin'", TextView.class);
    target.tvEnd = Utils.findRequiredViewAsType(source, R.id.tv_end, "field 'tvEnd'", TextView.class);
    target.toolbar = Utils.findRequiredViewAsType(source, R.id.toolbar, "field 'toolbar'", Toolbar.class);
    target.tvNoData = Utils.findRequiredViewAsType(source, R.id.tv_no_data, "field 'tvNoData'", TextView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    CWDMHistoryActivity target = this.target;
    // A second call throws, because the first call sets target to null.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.lvItemList = null;
    target.lvList = null;
    target.tvBegin = null;
    target.tvEnd = null;
    target.toolbar = null;
    target.tvNoData = null;
  }
}
