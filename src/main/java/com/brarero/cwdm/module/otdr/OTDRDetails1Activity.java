/*
 * Runs an OTDR test through OtdrOperation and shows it as three line charts and an event table.
 * Start clears the charts and shared state and calls getLinkType. When a calculation result
 * arrives, its listener builds event rows and the chart start offset on a worker thread, then asks
 * for the first curve. Each chart reply asks for the next step until the attenuation reply joins
 * both curves natively, plots the joined curve and refills the table from a native analysis. The
 * listeners share firstList, secondList, chartIndex, isSec and events, so the request order
 * matters; save joins the stored curves again and writes them to a text file.
 */
package com.brarero.cwdm.module.otdr;

import android.os.Bundle;
import android.os.Environment;
import android.view.Menu;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;

import com.bin.david.form.core.SmartTable;
import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.brarero.cwdm.BaseActivity;
import com.brarero.cwdm.JniUtils;
import com.brarero.cwdm.R;
import com.brarero.cwdm.model.GaborResultModel;
import com.brarero.cwdm.util.FileUtil;
import com.dalrevex.sdk.operation.OtdrOperation;
import com.dalrevex.sdk.pojo.otdr.ODTRChartDTO;
import com.dalrevex.sdk.pojo.otdr.OTDRTableDTO;
import com.dalrevex.sdk.service.replys.otdr.GetOtdrCalulationResultDataReply;
import com.dalrevex.sdk.util.LogcatUtil;
import com.dalrevex.sdk.util.OTDRUtil;
import com.dalrevex.sdk.util.ToastUtil;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class OTDRDetails1Activity extends BaseActivity {

    /**
     * mLineChart draws the first curve, mLineChart1 the second and mLineChart2 the joined curve
     * built in the attenuation listener.
     */
    private LineChart mLineChart;
    private LineChart mLineChart1;
    private LineChart mLineChart2;
    private SmartTable mSmartTable;
    /**
     * Sample index of the first start or end event in the latest calculation result; doChartData
     * uses it to cut leading samples from each curve, and 0 leaves the curve untrimmed.
     */
    private int chartIndex = 0;
    /**
     * Tells the chart listener which curve the next reply carries; only getOTDRChart (false) and
     * getOTDRChart2 (true) set it, each just before its request.
     */
    private boolean isSec = false;

    OtdrOperation otdrOperation;

    /**
     * Raw curves from the two chart replies; both must be filled before the attenuation listener
     * or save can join them, and the joined length is taken from firstList.
     */
    List<ODTRChartDTO> firstList;
    List<ODTRChartDTO> secondList;

    GetOtdrCalulationResultDataReply tempResult;
    /**
     * Rows built from the calculation result; setSmartTable later replaces this list with rows
     * from the native analysis.
     */
    ArrayList<OTDRTableDTO> events = new ArrayList<>();
    /**
     * Newline-separated joined values built by save; saveBluetoothData writes nothing while it is
     * null or empty.
     */
    private String bluetoothArray = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestWindowFeature has to run before setContentView, which is why the window flags
        // come first.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        setContentView(R.layout.activity_otdr_detail1);

        // initView must come first because the listeners use otdrOperation and the views it looks
        // up.
        initView();
        initListener();
    }

    private void initView() {
        // One OtdrOperation serves the whole activity and is closed in onDestroy.
        otdrOperation = new OtdrOperation();
        mLineChart = findViewById(R.id.otdr_chart);
        mLineChart1 = findViewById(R.id.otdr_chart1);
        mLineChart2 = findViewById(R.id.otdr_chart2);
        // The empty description only hides the label on the first chart; the other two keep their
        // default.
        Description description = new Description();
        description.setText("");
        mLineChart.setDescription(description);
        mSmartTable = findViewById(R.id.otdr_bottom_view);

        // Measuring with UNSPECIFIED specs lets the table size itself to its content before the
        // first layout pass; the layout listener added below does nothing.
        int w = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        int h = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        mSmartTable.measure(w, h);
        mSmartTable.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {

            }
        });

    }

    private void initListener() {

        // Toggles between the table and the chart container, so only one of them is visible after
        // each click.
        findViewById(R.id.btn_look).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mSmartTable.getVisibility() == View.VISIBLE) {
                    mSmartTable.setVisibility(View.GONE);
                    findViewById(R.id.ll_chart).setVisibility(View.VISIBLE);
                } else {
                    mSmartTable.setVisibility(View.VISIBLE);
                    findViewById(R.id.ll_chart).setVisibility(View.GONE);
                }
            }
        });

        findViewById(R.id.otdr_start).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog stays up until the attenuation listener finishes or a timeout or
                // check failure dismisses it.
                showProgressDialog("曲线测试中....");
                // One empty data set is shared by all three charts so old curves disappear before
                // new data arrives.
                List<Entry> chartList = new ArrayList<Entry>();
                LineDataSet dataSet = new LineDataSet(chartList, "OTDR");
                dataSet.setDrawCircles(false);
                LineData data = new LineData(dataSet);
                mLineChart.setData(data);
                mLineChart.invalidate();
                mLineChart1.setData(data);
                mLineChart1.invalidate();
                mLineChart2.setData(data);
                mLineChart2.invalidate();

                // Fresh empty lists make save report no data until a new first curve has been
                // received.
                tempResult = null;
                firstList = new ArrayList<>();
                secondList = new ArrayList<>();
                bluetoothArray = "";
                otdrOperation.getLinkType();
            }
        });

        findViewById(R.id.btn_save).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Save needs at least one point of the first curve; a null or empty list only
                // shows a toast.
                if (firstList == null || firstList.size() == 0) {
                    ToastUtil.getInstance().toastShowL("没有数据");
                } else {
                    showProgressDialog("保存数据中");
                    // The join and the file write run off the UI thread; only the dialog dismissal
                    // is posted back to it.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            int[] first = new int[firstList.size()];
                            for (int i = 0; i < firstList.size(); i++) {
                                // getY_r is truncated to int before the native join, dropping any
                                // fraction.
                                first[i] = (int) firstList.get(i).getY_r();
                            }
                            int[] second = new int[secondList.size()];
                            for (int i = 0; i < secondList.size(); i++) {
                                second[i] = (int) secondList.get(i).getY_r();
                            }

                            int[] result = new int[first.length];
                            // Saving always passes 20000 as the last argument, where the
                            // attenuation listener passes the value it received.
                            JniUtils.curveJoint(first, second, first.length, result, 20000);
                            bluetoothArray = "";
                            for (int i : result) {
                                bluetoothArray += i + "\n";
                            }
                            // File name is the current epoch milliseconds plus ".txt", placed
                            // under a dalrevex/data folder on external storage.
                            String fileName = new Date().getTime() + ".txt";
                            String path = Environment.getExternalStorageDirectory().getAbsolutePath() + "/dalrevex/data/";

                            // saveBluetoothData reports an empty buffer or a write failure with a
                            // toast.
                            saveBluetoothData(path, fileName);
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    dissProgressDialog();
                                }
                            });

                        }
                    }).start();
                }
            }
        });

        otdrOperation.setOTDRResultListener(new OtdrOperation.OTDRResultListener() {
            @Override
            public void testReslut(final GetOtdrCalulationResultDataReply result) {
                tempResult = result;
                showProgressDialog("数据传输中....");
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // Reset so that a result without any start or end event leaves the curves
                        // untrimmed.
                        chartIndex = 0;
                        events.clear();
                        float startDistance = 0;
                        for (int i = 0; i < result.Valid_Num; i++) {
                            String type = "";
                            // Type codes 83, 70 and 69 pick a label, but only codes 70 and 69
                            // produce a row, so the code 83 label is never stored.
                            if (result.Event_type[i] == 83) {
                                type = "开始";
                            } else if (result.Event_type[i] == 70) {
                                type = "事件点";
                            } else if (result.Event_type[i] == 69) {
                                type = "结束";
                            }
                            if ((result.Event_type[i] == 70)||(result.Event_type[i] == 69)) {
                                // Sample index times the per-sample distance factor from getDSP,
                                // the same factor used for every x axis in this file.
                                float distance = result.Event_Array[i] * OTDRUtil.getDSP(299792485L, 14685L, 400L);
                                float relativeDistance;
                                // The first start or end event becomes row "开始" at distance 0. Its
                                // sample index becomes the chart start offset, and its position is
                                // the origin for every later row. startDistance is never updated
                                // after that, so later rows give their distance from that first
                                // event, not from the previous one.
                                if (events.size() != 0) {
                                    relativeDistance = distance - startDistance;
                                } else {
                                    relativeDistance = 0;
                                    chartIndex = result.Event_Array[i];
                                    type = "开始";
                                    startDistance = distance;
                                }
                                float loss = result.Event_Loss[i];
                                float totalLoss = result.Total_Loss[i];
                                // Float.toString uses an "E" exponent for magnitudes below 0.001
                                // or at least 10^7, and such values are shown as 0; for example
                                // 0.0005 prints as "5.0E-4" and becomes 0.
                                if (String.valueOf(loss).contains("E")) {
                                    loss = 0;
                                }
                                if (String.valueOf(totalLoss).contains("E")) {
                                    totalLoss = 0;
                                }
                                // Row numbers come from the list size before adding, so they run
                                // 1, 2, 3 without gaps.
                                events.add(new OTDRTableDTO(String.valueOf(events.size() + 1), type, String.valueOf(relativeDistance), String.valueOf(loss), String.valueOf(result.Event_Hight[i]), String.valueOf(totalLoss)));
                            }
                        }
                        // The first curve is requested only after chartIndex is final, because
                        // doChartData trims with it.
                        getOTDRChart();
                    }
                }).start();
            }

            @Override
            public void requestTimeOut() {
                dissProgressDialog();
                ToastUtil.getInstance().toastShowL("蓝牙请求超时");
            }

            @Override
            public void resultCheckFail() {
                dissProgressDialog();
                ToastUtil.getInstance().toastShowL("CRC校验失败");
            }
        });

        otdrOperation.setOTDRChartListener(new OtdrOperation.OTDRChartListener() {
            @Override
            public void testResult(List<ODTRChartDTO> result) {
                // Replies alternate. The first reply after getOTDRChart fills firstList and asks
                // for the second curve. The second reply fills secondList and asks for
                // attenuation, which then joins the two curves.
                if (isSec) {
                    secondList = result;
                    doChartData(secondList, mLineChart1);
                    otdrOperation.getAttenuation();
                } else {
                    // getOTDRChart2 sets isSec before the next request goes out, so the following
                    // reply is stored as the second curve.
                    firstList = result;
                    getOTDRChart2();
                    doChartData(firstList, mLineChart);
                }
            }

            @Override
            public void requestTimeOut() {
                dissProgressDialog();
                ToastUtil.getInstance().toastShowL("蓝牙请求超时");
            }

            @Override
            public void resultCheckFail() {
                dissProgressDialog();
                ToastUtil.getInstance().toastShowL("CRC校验失败");
            }
        });

        otdrOperation.setAttenuationListener(new OtdrOperation.AttenuationListener() {
            @Override
            public void result(String s) {
                // Runs with both curves stored; s must parse as an int, otherwise Integer.valueOf
                // throws NumberFormatException.
                int[] first = new int[firstList.size()];
                for (int i = 0; i < firstList.size(); i++) {
                    first[i] = (int) firstList.get(i).getY_r();
                }
                int[] second = new int[secondList.size()];
                for (int i = 0; i < secondList.size(); i++) {
                    second[i] = (int) secondList.get(i).getY_r();
                }

                int[] result = new int[first.length];
                JniUtils.curveJoint(first, second, first.length, result, Integer.valueOf(s));
                List<ODTRChartDTO> chart = new ArrayList<>();
                for (int i = 0; i < result.length; i++) {
                    // y is the inverted joined value divided by 1000. For example, result[i] =
                    // 45535 gives (65535 - 45535) / 1000 = 20.0.
                    chart.add(new ODTRChartDTO(i * OTDRUtil.getDSP(299792485L, 14685L, 400L), (65535.0F - result[i]) / 1000.0F));
                }
                doChartData(chart, mLineChart2);

                // The analysis runs on the joined curve with fixed arguments, and its events
                // replace the table rows built from the calculation result.
                GaborResultModel resultModel = JniUtils.getGaborResult(1550, 5, result, result.length, 0.0, 0.0, 0.0F, 0.0F, 0.0F, -81.0F, 400.0F, 1.4685f, 0);
                setSmartTable(resultModel);
                // doChartData only sets data, so all three charts are redrawn here on the UI
                // thread.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mLineChart.invalidate();
                        mLineChart1.invalidate();
                        mLineChart2.invalidate();
                        dissProgressDialog();
                    }
                });
            }

            @Override
            public void requestTimeOut() {
                dissProgressDialog();
                ToastUtil.getInstance().toastShowL("衰减获取失败");
            }
        });
    }

    private void setSmartTable(GaborResultModel result) {
        // A new list replaces events, so rows from the calculation result are dropped.
        events = new ArrayList<>();

        float startDistance = 0;
        for (int i = 0; i < result.Valid_Num; i++) {
            String type = "";
            if (result.Event_type[i] == 83) {
                type = "开始";
            } else if (result.Event_type[i] == 70) {
                type = "事件点";
            } else if (result.Event_type[i] == 69) {
                type = "结束";
            }
            if ((result.Event_type[i] == 70)||(result.Event_type[i] == 69)) {

                float distance = result.Event_Array[i] * OTDRUtil.getDSP(299792485L, 14685L, 400L);
                float relativeDistance;
                // Same distance rules as the calculation listener, except chartIndex is not
                // touched here.
                if (events.size() != 0) {
                    relativeDistance = distance - startDistance;
                } else {
                    relativeDistance = 0;
                    type = "开始";
                    startDistance = distance;
                }
                float loss = result.Event_Loss[i];
                float totalLoss = result.Total_Loss[i];
                if (String.valueOf(loss).contains("E")) {
                    loss = 0;
                }
                if (String.valueOf(totalLoss).contains("E")) {
                    totalLoss = 0;
                }
                events.add(new OTDRTableDTO(String.valueOf(events.size() + 1), type, String.valueOf(relativeDistance), String.valueOf(loss), String.valueOf(result.Event_Hight[i]), String.valueOf(totalLoss)));
            }
        }
        // Events rows are what SmartTable displays; the table title is hidden after the data is
        // set.
        List<Events> tables = new ArrayList<>();
        for (OTDRTableDTO o : events) {
            tables.add(new Events(o.getNomber(), o.getType(), o.getDistance(), o.getLoss(), o.getRelflect(), o.gettLoss()));
        }
        LogcatUtil.e(">>>>>>" + tables.size());
        mSmartTable.setData(tables);
        mSmartTable.getConfig().setShowTableTitle(false);
        mSmartTable.invalidate();
    }

    /**
     * Cuts leading samples, renumbers x from zero and sets the data on the given chart without
     * redrawing it.
     */
    private void doChartData(List<ODTRChartDTO> list, final LineChart lineChart) {
        if (list.size() > chartIndex) {
            // At most 75 samples are dropped once chartIndex reaches 100; for example chartIndex
            // 40 drops 40 samples, 250 drops 75.
            int startNum = chartIndex >= 100 ? 75 : chartIndex;
            // subList is a view of the caller's list, and clear() below empties the caller's list
            // itself when it is no longer than chartIndex.
            list = list.subList(startNum, list.size());
        } else {
            list.clear();
        }
        for (int i = 0; i < list.size(); i++) {
            // setX rewrites x on the shared DTO objects, so after trimming the first kept sample
            // sits at distance 0.
            list.get(i).setX(i * OTDRUtil.getDSP(299792485L, 14685L, 400L));
        }
        LogcatUtil.d("绘制曲线");
        List<Entry> chartList = new ArrayList<Entry>();
        for (ODTRChartDTO f : list) {
            chartList.add(new Entry(f.getX(), f.getY()));
        }
        LineDataSet dataSet = new LineDataSet(chartList, "OTDR");
        dataSet.setDrawCircles(false);
        LineData data = new LineData(dataSet);
        lineChart.setData(data);
        final int length = list.size();
        // Zooming is done on the UI thread with the number of plotted points.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                com.brarero.cwdm.util.OTDRUtil.chartXZoom(lineChart, length);
            }
        });
    }

    private void getOTDRChart() {
        // The first curve uses getOTDRChartAgain and the second uses getOtdrChart; the chart
        // listener relies on isSec being set before either call.
        isSec = false;
        otdrOperation.getOTDRChartAgain();
    }

    private void getOTDRChart2() {
        isSec = true;
        otdrOperation.getOtdrChart();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.onu_config_test, menu);
        return true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Releases the operation when the activity is destroyed.
        otdrOperation.close();
    }

        private void saveBluetoothData(String path, String fileName){
                // Writes only when there is joined data; an exception is printed and reported with
                // a short toast instead of being thrown.
                if(bluetoothArray != null && bluetoothArray.length() > 0){
                    try {
                        FileUtil.saveDataToFile(getApplicationContext(), bluetoothArray, path, fileName);
                    } catch (Exception e) {
                        e.printStackTrace();
                        ToastUtil.getInstance().toastShowS("保存失败");
                    }
                }else{
                    ToastUtil.getInstance().toastShowS("还没有曲线数据，无法存储");
                }
    }
}
