/*
 * Shows a table of CWDM channels, one row per wavelength from a string-array resource, and
 * refreshes the power readings once a second. onCreate binds the views and calls initView, which
 * builds the row list, hands it to CWDMTableAdapter, shows a loading dialog, registers a listener
 * on the CWDMOperation singleton and then starts a Timer that requests a reading every 1000 ms.
 * Each reading callback writes power and direction into the shared dataList and the pass range
 * into the adapter, then redraws. Polling stops on a Bluetooth disconnect or when the activity is
 * destroyed.
 */
package com.brarero.cwdm.module.cwdm;

import android.os.Bundle;
import android.widget.ListView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.brarero.cwdm.BaseActivity;
import com.brarero.cwdm.R;
import com.brarero.cwdm.util.TipDialogUtil;
import com.dalrevex.sdk.operation.cwdm.CWDMOperation;
import com.qmuiteam.qmui.widget.dialog.QMUITipDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class CWDMTableActivity extends BaseActivity {
    @BindView(R.id.lv_list)
    ListView lvList;
    QMUITipDialog tipDialog;
    @BindView(R.id.tv_begin)
    TextView tvBegin;
    @BindView(R.id.tv_end)
    TextView tvEnd;
    CWDMTableAdapter adapter;

    /**
     * The adapter keeps this same list reference, so updating the beans in place and calling
     * notifyDataSetChanged is enough to redraw.
     */
    List<CWDMTableBean> dataList = new ArrayList<>();
    String[] waveArray;
    /**
     * A Timer that has been cancelled cannot schedule again, so after a disconnect polling only
     * resumes if the activity is recreated.
     */
    Timer timer = new Timer();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cwdmtable);
        ButterKnife.bind(this);
        initView();
    }


    //初始化视图
    private void initView() {
        // The length of this array sets the number of rows, and each bean starts with only its
        // wavelength filled in.
        waveArray = getResources().getStringArray(R.array.cwdm_power_length);
        for (String wave : waveArray) {
            CWDMTableBean tableBean = new CWDMTableBean();
            tableBean.setWave(wave);
            dataList.add(tableBean);
        }
        adapter = new CWDMTableAdapter(this, dataList);
        lvList.setAdapter(adapter);

        tipDialog = new QMUITipDialog.Builder(this)
                .setIconType(QMUITipDialog.Builder.ICON_TYPE_LOADING)
                .setTipWord(getString(R.string.tip_loading))
                .create();
        tipDialog.show();

        // The listener is registered before the timer starts, so the first request, sent with no
        // delay, already has a receiver.
        CWDMOperation.getInstance().setPowerValueListener(new CWDMOperation.GetPowerValueListener() {
            @Override
            public void getPowerValue(List<Float> value, float strandLow, float strandHigh, float externalFit, List<Integer> direction) {
                tipDialog.dismiss();
                // Copies up to 18 readings by index. If value, direction or dataList is shorter,
                // get throws, the loop stops, and later rows keep their previous values; with 16
                // values, rows 0 to 15 update and rows 16 and 17 do not.
                for (int i = 0; i < 18; i++) {
                    try {
                        dataList.get(i).setPower(value.get(i));//power
                        dataList.get(i).setState(direction.get(i));//<-- -->
                    } catch (Exception e) {
                        e.printStackTrace();
                        break;
                    }
                }
                tvBegin.setText(strandLow + "");//合格范围低
                tvEnd.setText(strandHigh + "");//合格范围高
                // The labels show the bounds in the order received, while the adapter stores them
                // sorted for its pass test.
                adapter.setStrand(strandLow, strandHigh);
                adapter.notifyDataSetChanged();
            }

            @Override
            public void onFail() {
                tipDialog.dismiss();
            }

            @Override
            public void bluetoothDisconnect() {
                tipDialog.dismiss();
                timer.cancel();
                TipDialogUtil.getInstance().tipShowFail(CWDMTableActivity.this, getString(R.string.bluetooth_not_connect));
            }
        });

        // The task starts at once and repeats every 1000 ms on the Timer's own background thread,
        // so getPowerValue is called off the UI thread.
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                CWDMOperation.getInstance().getPowerValue();
            }
        }, 0, 1000);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // This can follow an earlier cancel from bluetoothDisconnect; Timer.cancel has no effect
        // the second time.
        timer.cancel();
    }
}
