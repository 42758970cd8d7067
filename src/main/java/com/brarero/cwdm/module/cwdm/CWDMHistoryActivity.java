/*
 * Shows the CWDM power records stored on the device and exports the selected one to an .xls
 * spreadsheet. initView registers a record-count listener on the CWDMHistoryOperation singleton,
 * then asks for the count. The reply fills the left list with record numbers 1..length and loads
 * the first record through getHistory. Tapping a row changes selectIndex and reloads. getHistory
 * refills dataList with one row per wavelength label and reads the begin and end limits into
 * startFlag and endFlag. The export step reads those same fields through getRecordData and
 * ExcelUtils, with tip dialogs showing progress and the result.
 */
package com.brarero.cwdm.module.cwdm;

import android.os.Bundle;
import android.os.Environment;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.brarero.cwdm.BaseActivity;
import com.brarero.cwdm.R;
import com.brarero.cwdm.util.ExcelUtils;
import com.brarero.cwdm.util.TipDialogUtil;
import com.dalrevex.sdk.operation.cwdm.CWDMHistoryOperation;
import com.dalrevex.sdk.util.ToastUtil;
import com.qmuiteam.qmui.widget.dialog.QMUITipDialog;

import java.io.File;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class CWDMHistoryActivity extends BaseActivity {

    @BindView(R.id.lv_itemList)
    ListView lvItemList;
    @BindView(R.id.lv_list)
    ListView lvList;
    /**
     * Record numbers 1..length shown in lvItemList. itemAdapter holds this same list, so clearing
     * and refilling it and then calling notifyDataSetChanged redraws the list.
     */
    private List<Integer> itemList;
    @BindView(R.id.tv_begin)
    TextView tvBegin;
    @BindView(R.id.tv_end)
    TextView tvEnd;

    /**
     * Upper and lower limits taken from elements 18 and 19 of the last record read. getRecordData
     * marks a power as pass when endFlag <= power <= startFlag. For example, with start -5 and end
     * -30, a power of -12.3 passes and -35 fails.
     */
    private float startFlag;
    private float endFlag;

    @BindView(R.id.toolbar)
    Toolbar toolbar;
    @BindView(R.id.tv_no_data)
    TextView tvNoData;
    private CWDMItemHistoryAdapter itemAdapter;
    /**
     * One bean per wavelength label for the selected record. The value adapter and the export both
     * read this list.
     */
    private List<CWDMTableBean> dataList;
    String[] waveArray;
    private CWDMValueHistoryAdapter adapter;
    QMUITipDialog tipDialog;
    /**
     * One-based record number sent to getHistory. List position 0 maps to record 1.
     */
    private int selectIndex = 1;
    /**
     * Header row for the spreadsheet. initView sets it before the menu can trigger an export.
     */
    private static String[] title;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cwdmhistory);
        ButterKnife.bind(this);
        initView();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        //Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.system_information, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.action_settings) {
            // With no rows loaded, a failure tip is shown and the event is consumed without
            // exporting.
            if (dataList.size() == 0) {
                TipDialogUtil.getInstance().tipShowFail(this, getString(R.string.power_no_history));
                return true;
            }
            // The loading tip is dismissed in the save callback inside exportExcel, or replaced
            // there by a failure tip when there is no storage.
            TipDialogUtil.getInstance().tipShowLoading(this, getString(R.string.tip_file_save));
            exportExcel();
        }

        return super.onOptionsItemSelected(item);
    }

    private void initView() {
        // Six columns, in the order getRecordData fills each row: number, wavelength, power,
        // result, begin, end.
        title = new String[]{getString(R.string.otdr_no), getString(R.string.power_wavelength), getString(R.string.power_power), getString(R.string.text_result),
                getString(R.string.text_begin), getString(R.string.text_end)};


        itemList = new ArrayList<>();
        itemAdapter = new CWDMItemHistoryAdapter(this, itemList);
        lvItemList.setAdapter(itemAdapter);
        // The first row is highlighted even before the record count arrives.
        itemAdapter.setIndex(0);
        itemAdapter.notifyDataSetChanged();
        lvItemList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Converts the zero-based list position to the record number the device expects.
                selectIndex = position + 1;
                itemAdapter.setIndex(position);
                itemAdapter.notifyDataSetChanged();
                getHistory();
            }
        });

        dataList = new ArrayList<>();
        waveArray = getResources().getStringArray(R.array.cwdm_power_length);
        adapter = new CWDMValueHistoryAdapter(this, dataList);
        lvList.setAdapter(adapter);

        tipDialog = new QMUITipDialog.Builder(this)
                .setIconType(QMUITipDialog.Builder.ICON_TYPE_LOADING)
                .setTipWord(getString(R.string.tip_loading))
                .create();
        tipDialog.show();
        // The listener is registered before the request at the end of initView, so the reply has a
        // receiver.
        CWDMHistoryOperation.getInstance().setHistoryLengthListener(new CWDMHistoryOperation.GetHistoryLengthListener() {
            @Override
            public void getHistoryLength(int length) {
                tipDialog.dismiss();
                itemList.clear();
                // For example, a length of 3 gives the items 1, 2, 3.
                for (int i = 1; i <= length; i++) {
                    itemList.add(i);
                }
                // When records exist, the first row is highlighted and the record in selectIndex
                // is loaded. selectIndex starts at 1.
                if (length > 0) {
                    itemAdapter.setIndex(0);
                    itemAdapter.notifyDataSetChanged();
                    getHistory();
                    lvList.setVisibility(View.VISIBLE);
                } else {
                    lvList.setVisibility(View.GONE);
                }

            }

            @Override
            public void onFail() {
                tipDialog.dismiss();
                TipDialogUtil.getInstance().tipShowFail(CWDMHistoryActivity.this, getString(R.string.tip_time_out));
            }

            @Override
            public void bluetoothDisconnect() {
                tipDialog.dismiss();
                TipDialogUtil.getInstance().tipShowFail(CWDMHistoryActivity.this, getString(R.string.bluetooth_not_connect));
            }
        });
        CWDMHistoryOperation.getInstance().getHistoryValue();

    }

    private void getHistory() {
        // Old rows are cleared and redrawn first, so the table is empty while the request is
        // pending.
        dataList.clear();
        adapter.notifyDataSetChanged();
        CWDMHistoryOperation.getInstance().getHistory(selectIndex, new CWDMHistoryOperation.GetPowerWaveLengthListener() {
            @Override
            public void getWaveLength(List<Float> wavelength) {
                // Pairs waveArray[i] with wavelength.get(i) in order. The reply needs at least as
                // many values as there are labels, and at least 20 values for the reads of
                // elements 18 and 19 below.
                int index = 0;
                for (String wave : waveArray) {
                    CWDMTableBean bean = new CWDMTableBean();
                    bean.setWave(wave);
                    bean.setPower(wavelength.get(index));
                    dataList.add(bean);
                    index++;
                }
                adapter.notifyDataSetChanged();
                // Elements 18 and 19 are the begin and end limits. They are displayed and kept for
                // the pass/fail test in the export.
                tvBegin.setText(String.valueOf(wavelength.get(18)));
                startFlag = wavelength.get(18);
                tvEnd.setText(String.valueOf(wavelength.get(19)));
                endFlag = wavelength.get(19);
                adapter.setStrand(endFlag, startFlag);
            }


            @Override
            public void onFail() {
                TipDialogUtil.getInstance().tipShowFail(CWDMHistoryActivity.this, getString(R.string.tip_read_fail));
            }

            @Override
            public void bluetoothDisconnect() {

            }
        });
    }

    /**
     * 导出到SDCARD
     */
    public void exportExcel() {
        // Builds a timestamped path under external storage, creates the folders, writes the
        // header, then writes the rows. The save callback closes the loading tip.
        File file;
        // Without mounted external storage there is nowhere to save: the loading tip gives way to
        // a failure tip.
        String sdPath = getSDPath();
        if (sdPath == null) {
            TipDialogUtil.getInstance().tipShowFail(this, getString(R.string.data_save_failed));
            return;
        }
        // Files go to <external storage>/dalrevex/excel and are named by time as yyyy-MM-dd
        // HH-mm-ss.xls. The name uses hyphens, not colons.
        String savePathRoot = sdPath + "/dalrevex/excel";

        file = new File(savePathRoot);
        makeDir(file);

        Date date = new Date();
        DateFormat format = new SimpleDateFormat("yyyy-MM-dd HH-mm-ss");
        String time = format.format(date);

        // initExcel creates the workbook with the title header. writeObjListToExcel then writes
        // the data rows to the same path, which is built from the same timestamp each time.
        ExcelUtils.initExcel(file.getAbsolutePath() + "/" + time + ".xls", "history", title);
        final String fileNameFinal = file.getAbsolutePath() + "/" + time + ".xls";
        ExcelUtils.writeObjListToExcel(getRecordData(),
                file.getAbsolutePath() + "/" + time + ".xls", this, new ExcelUtils.SaveCallBack() {
                    @Override
                    public void onResult(boolean success) {
                        // The loading tip from onOptionsItemSelected is dismissed whether or not
                        // the save succeeded. The path toast appears only on success.
                        TipDialogUtil.getInstance().dismiss();
                        if (success) {
                            ToastUtil.getInstance().toastShowL(getString(R.string.file_save) + fileNameFinal);
                        }
                    }
                });
    }

    /**
     * 将数据集合 转化成ArrayList<ArrayList<String>>
     */
    private ArrayList<ArrayList<String>> getRecordData() {
        // Turns each bean into a row: its index plus one, the wave label, the power or LOW, pass
        // or fail, and then begin and end on the first row only.
        ArrayList<ArrayList<String>> beanList = new ArrayList<ArrayList<String>>();
        for (int i = 0; i < dataList.size(); i++) {
            CWDMTableBean bean = dataList.get(i);

            ArrayList<String> row = new ArrayList<String>();
            row.add(i + 1 + "");
            row.add(bean.getWave());
            // Values below -40 are written as LOW. Exactly -40 is written as "-40.0". The
            // pass/fail test below still uses the raw number, so -45 fails unless endFlag is -45
            // or lower.
            if (bean.getPower() < -40)
                row.add("LOW");
            else
                row.add(bean.getPower() + "");
            if (bean.getPower() <= startFlag && bean.getPower() >= endFlag)
                row.add(getString(R.string.text_pass));
            else
                row.add(getString(R.string.text_fail));
            // The limits are written only once, on the first row. Later rows have four cells.
            if (i == 0){
                row.add(startFlag + "");
                row.add(endFlag + "");
            }

            beanList.add(row);

        }
        return beanList;
    }

    /**
     * 获取SD path
     */
    private String getSDPath() {
        // Returns null when the storage state is anything other than mounted. exportExcel treats
        // null as a failure.
        File sdDir = null;
        //判断sd卡是否存在
        boolean sdCardExist = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
        if (sdCardExist) {
            //获取根目录
            sdDir = Environment.getExternalStorageDirectory();

        }
        return sdDir == null ? null : sdDir.toString();
    }

    /**
     * 创建多级目录
     */
    public void makeDir(File dir) {
        // Recursion creates the missing ancestors from the top down before this folder. The result
        // of mkdir is ignored, so a folder that already exists is fine.
        if (!dir.getParentFile().exists()) {
            makeDir(dir.getParentFile());
        }
        dir.mkdir();
    }
}
