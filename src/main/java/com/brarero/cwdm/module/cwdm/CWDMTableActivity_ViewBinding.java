/*
 * Butter Knife binding for CWDMTableActivity: the constructor looks up the list and the two range
 * labels by id in the given view, defaulting to the window's decor view, and assigns them to the
 * activity's fields. A view that is missing or of the wrong type makes the lookup fail. unbind
 * clears those fields and the stored target.
 */
package com.brarero.cwdm.module.cwdm;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.brarero.cwdm.R;

public class CWDMTableActivity_ViewBinding implements Unbinder {
    private CWDMTableActivity target;

    @UiThread
    public CWDMTableActivity_ViewBinding(CWDMTableActivity target) {
        this(target, target.getWindow().getDecorView());
    }

    @UiThread
    public CWDMTableActivity_ViewBinding(CWDMTableActivity target, View source) {
        this.target = target;

        target.lvList = Utils.findRequiredViewAsType(source, R.id.lv_list, "field 'lvList'", ListView.class);
        target.tvBegin = Utils.findRequiredViewAsType(source, R.id.tv_begin, "field 'tvBegin'", TextView.class);
        target.tvEnd = Utils.findRequiredViewAsType(source, R.id.tv_end, "field 'tvEnd'", TextView.class);
    }

    @Override
    @CallSuper
    public void unbind() {
        CWDMTableActivity target = this.target;
        // The target is nulled on the first unbind, so a second call throws instead of clearing
        // fields again.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.lvList = null;
        target.tvBegin = null;
        target.tvEnd = null;
    }
}
