/*
 * Live power reading for one CWDM wavelength. A Timer asks the device for its current wavelength
 * every second. The wavelength listener parses the first reply line, finds the matching label's
 * position in waveArray, and requests power values. The power listener then shows the entry at
 * that position along with the reference value. The previous and next buttons send the
 * neighbouring label, and the next poll picks up the change. Polling stops on Bluetooth disconnect
 * or on destroy.
 */
package com.brarero.cwdm.module.cwdm;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.brarero.cwdm.BaseActivity;
import com.brarero.cwdm.R;
import com.brarero.cwdm.util.TipDialogUtil;
import com.dalrevex.sdk.operation.cwdm.CWDMOperation;
import com.qmuiteam.qmui.widget.dialog.QMUITipDialog;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class CWDMPowerActivity extends BaseActivity {

    @BindView(R.id.tv_wavelength)
    TextView tvWavelength;
    @BindView(R.id.tv_power)
    TextView tvPower;
    @BindView(R.id.tv_ref)
    TextView tvRef;
    @BindView(R.id.btn_per)
    Button btnPer;
    @BindView(R.id.btn_next)
    Button btnNext;
    QMUITipDialog tipDialog;

    String[] waveArray;
    /**
     * Runs its task on the Timer's own background thread. The task only sends requests, and the
     * listeners update the views.
     */
    Timer timer = new Timer();
    /**
     * Position in waveArray of the last wavelength read. The power listener and both buttons read
     * it. It starts at 0.
     */
    private int index;
    /**
     * Limits the "switch to OPM" tip to the first prompt reply in a run. It is reset when a valid
     * wavelength arrives.
     */
    private boolean isFirst = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cwdmpower);
        ButterKnife.bind(this);
        initView();
    }

    private void initView() {
        tipDialog = new QMUITipDialog.Builder(this)
                .setIconType(QMUITipDialog.Builder.ICON_TYPE_LOADING)
                .setTipWord(getString(R.string.tip_loading))
                .create();
        tipDialog.show();
        waveArray = getResources().getStringArray(R.array.cwdm_power_length);
        CWDMOperation.getInstance().setPowerWareLengthListener(new CWDMOperation.GetPowerWaveLengthListener() {
            @Override
            public void getWaveLength(String waveLength) {
                tipDialog.dismiss();
                // Only the first line of the reply is used.
                String array[] = waveLength.split("\n");

                // A first line containing a hyphen is dropped and the display is left as it is.
                if (array[0].contains("-"))
                    return;

                // A first line containing "msh >" clears the three fields and shows the switch tip
                // once, until a numeric wavelength resets isFirst.
                if (array[0].contains("msh >")) {
                    if (isFirst) {
                        TipDialogUtil.getInstance().tipShowFail(CWDMPowerActivity.this, getString(R.string.tip_switch_opm));
                        tvPower.setText("");
                        tvRef.setText("");
                        tvWavelength.setText("");
                        isFirst = false;
                    }
                } else {
                    isFirst = true;
                    float wave;
                    try {
                        // An unparseable line skips the update and sends no power request.
                        wave = Float.valueOf(array[0]);
                    } catch (NumberFormatException e) {
                        e.printStackTrace();
                        return;
                    }
                    tvWavelength.setText(array[0] + " nm");

                    for (int i = 0; i < waveArray.length; i++) {
                        // The wavelength is truncated before matching, so 1550.7 is compared with
                        // the label "1550". If no label matches, index keeps its previous value.
                        int waveInt = (int) wave;
                        if (waveArray[i].equals(String.valueOf(waveInt))) {
                            index = i;
                            break;
                        }
                    }
                    // Power is requested only after index is resolved, so the power listener reads
                    // the matching slot.
                    CWDMOperation.getInstance().getPowerValue();
                }
            }

            @Override
            public void onFail() {
                tipDialog.dismiss();
            }

            @Override
            public void bluetoothDisconnect() {
                timer.cancel();
                tipDialog.dismiss();
                TipDialogUtil.getInstance().tipShowFail(CWDMPowerActivity.this, getString(R.string.bluetooth_not_connect));
            }
        });

        CWDMOperation.getInstance().setPowerValueListener(new CWDMOperation.GetPowerValueListener() {
            @Override
            public void getPowerValue(List<Float> powerList, float averageWatt, float averageDbm, float preWatt, List<Integer> mConfigurationList) {
                tipDialog.dismiss();
                float power;
                try {
                    power = Float.valueOf(powerList.get(index));
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                    return;
                }
                // Below -40 the display shows LOW in orange-red, and otherwise the value with
                // "dbm" in white. For example, -42.1 shows LOW.
                if (power < -40) {
                    tvPower.setText("LOW");
                    tvPower.setTextColor(getResources().getColor(R.color.orange_red));
                }
                else {
                    tvPower.setText(String.valueOf(powerList.get(index)) + "dbm");
                    tvPower.setTextColor(getResources().getColor(R.color.white));
                }
                tvRef.setText(getString(R.string.text_ref) + preWatt);
            }

            @Override
            public void onFail() {
                tipDialog.dismiss();
            }

            @Override
            public void bluetoothDisconnect() {
                tipDialog.dismiss();
                timer.cancel();
                TipDialogUtil.getInstance().tipShowFail(CWDMPowerActivity.this, getString(R.string.bluetooth_not_connect));
            }
        });

        // The first poll runs immediately, then every 1000 ms.
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                CWDMOperation.getInstance().getPowerWaveLength();
            }
        }, 0, 1000);

        btnPer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                int perIndex;
                // Wraps backwards over 18 positions: index 0 goes to 17.
                if (index - 1 <= -1)
                    perIndex = 17;
                else
                    perIndex = index - 1;
                // The label gets ".00" appended, so "1471" is sent as "1471.00".
                setWaveLength(waveArray[perIndex] + ".00");
            }
        });
        btnNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                int nextIndex;
                // Wraps forwards: index 17 goes to 0.
                if (index + 1 >= 18)
                    nextIndex = 0;
                else
                    nextIndex = index + 1;
                setWaveLength(waveArray[nextIndex] + ".00");
            }
        });
    }

    private void setWaveLength(String wave) {
        // The direct reply is ignored. The new wavelength appears on the next timer poll through
        // the main wavelength listener.
        CWDMOperation.getInstance().setWaveLength(wave, new CWDMOperation.GetPowerWaveLengthListener() {
            @Override
            public void getWaveLength(String wavelength) {

            }

            @Override
            public void onFail() {

            }

            @Override
            public void bluetoothDisconnect() {
                TipDialogUtil.getInstance().tipShowFail(CWDMPowerActivity.this, getString(R.string.bluetooth_not_connect));
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the polling task so it sends no more requests after the activity is gone.
        timer.cancel();
    }
}
