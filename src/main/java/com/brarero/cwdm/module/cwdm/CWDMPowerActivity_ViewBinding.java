/*
 * Binds CWDMPowerActivity's views: the constructor looks up three TextViews and two Buttons by id
 * under a root view and stores them in the activity's fields. unbind clears those fields and the
 * stored target, and a second call throws.
 */
package com.brarero.cwdm.module.cwdm;

import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.brarero.cwdm.R;

public class CWDMPowerActivity_ViewBinding implements Unbinder {
  private CWDMPowerActivity target;

  @UiThread
  public CWDMPowerActivity_ViewBinding(CWDMPowerActivity target) {
    // The one-argument form uses the window's decor view as the search root.
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public CWDMPowerActivity_ViewBinding(CWDMPowerActivity target, View source) {
    this.target = target;

    // Each lookup fails with an exception naming the field if the id is absent or the view has a
    // different type.
    target.tvWavelength = Utils.findRequiredViewAsType(source, R.id.tv_wavelength, "field 'tvWavelength'", TextView.class);
    target.tvPower = Utils.findRequiredViewAsType(source, R.id.tv_power, "field 'tvPower'", TextView.class);
    target.tvRef = Utils.findRequiredViewAsType(source, R.id.tv_ref, "field 'tvRef'", TextView.class);
    target.btnPer = Utils.findRequiredViewAsType(source, R.id.btn_per, "field 'btnPer'", Button.class);
    target.btnNext = Utils.findRequiredViewAsType(source, R.id.btn_next, "field 'btnNext'", Button.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    CWDMPowerActivity target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // target is cleared before the fields, so the null check above rejects any repeat call.
    this.target = null;

    target.tvWavelength = null;
    target.tvPower = null;
    target.tvRef = null;
    target.btnPer = null;
    target.btnNext = null;
  }
}
