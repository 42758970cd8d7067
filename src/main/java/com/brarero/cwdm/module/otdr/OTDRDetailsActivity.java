/*
 * Runs an OTDR test through OtdrOperation and shows the result as a line chart, an event table and
 * a distance and total-loss summary. When the calculation listener delivers a result, a new thread
 * starts a chain: the chart listener is answered twice, first filling firstList and asking for a
 * second curve, then filling secondList and asking for the attenuation. The attenuation handler
 * joins both curves natively, converts them to chart points, runs the native event analysis and
 * then feeds setSmartTable and doChartData. The isSec flag carries which curve is expected between
 * those calls, and chartIndex, endPoint and eventArray, set by setSmartTable, must be in place
 * before doChartData reads them. The save button writes the converted curve values to a text file
 * on a worker thread.
 */
package com.brarero.cwdm.module.otdr;

import android.os.Bundle;
import android.os.Environment;
import android.view.Menu;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bin.david.form.core.SmartTable;
import com.bin.david.form.data.column.Column;
import com.bin.david.form.data.table.TableData;
import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.brarero.cwdm.BaseActivity;
import com.brarero.cwdm.JniUtils;
import com.brarero.cwdm.R;
import com.brarero.cwdm.model.GaborResultModel;
import com.brarero.cwdm.util.FileUtil;
import com.brarero.cwdm.widget.MPLineChartMarkerView;
import com.brarero.cwdm.widget.MyLineChart;
import com.dalrevex.sdk.operation.OtdrOperation;
import com.dalrevex.sdk.pojo.otdr.ODTRChartDTO;
import com.dalrevex.sdk.pojo.otdr.OTDRTableDTO;
import com.dalrevex.sdk.service.replys.otdr.GetOtdrCalulationResultDataReply;
import com.dalrevex.sdk.util.LogcatUtil;
import com.dalrevex.sdk.util.OTDRUtil;
import com.dalrevex.sdk.util.ToastUtil;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class OTDRDetailsActivity extends BaseActivity {

    private MyLineChart mLineChart;
    private TextView tvDistance, tvTLoss;
    private SmartTable smartTable;
    OtdrOperation otdrOperation;
    ArrayList<OTDRTableDTO> events = new ArrayList<>();
    private TextView tvResult;
    private LinearLayout llResult;
    List<ODTRChartDTO> firstList;
    List<ODTRChartDTO> secondList;
    GetOtdrCalulationResultDataReply tempResult;
    /**
     * Tells the chart listener which curve the next reply belongs to: false stores it as
     * firstList, true as secondList.
     */
    private boolean isSec = false;
    /**
     * Sample index of the first table row, which is drawn at x = 0; doChartData later lowers it to
     * the index where the curve is cut.
     */
    private int chartIndex;
    /**
     * Newline-separated converted curve values, filled only by the attenuation handler and written
     * out by saveBluetoothData.
     */
    private String bluetoothArray = "";
    int endPoint = 0;
    /**
     * One pair per table row: sample index and 0 when filled by setSmartTable, then x distance and
     * curve y after doChartData.
     */
    List<Float[]> eventArray = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView adds content, so this call has
        // to stay first.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);//保持屏幕常亮
        setContentView(R.layout.activity_otdr_detail);
        // initListener registers listeners on otdrOperation, which initView creates, so the order
        // cannot be swapped.
        initView();
        initListener();
    }

    private void initView() {
        otdrOperation = new OtdrOperation();
        llResult = findViewById(R.id.ll_result);
        tvResult = findViewById(R.id.tv_result);
        tvTLoss = findViewById(R.id.tv_tloss);
        tvDistance = findViewById(R.id.tv_distance);
        mLineChart = findViewById(R.id.otdr_chart);
        Description description = new Description();
        description.setText("");
        mLineChart.setDescription(description);
        XAxis xAxis = mLineChart.getXAxis();
        xAxis.setLabelCount(10);
        xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
        mLineChart.getAxisRight().setAxisMinimum(0);//设置右侧Y轴标尺最小值
        mLineChart.getAxisLeft().setAxisMinimum(0);//设置左侧Y轴标尺最小值

        smartTable = findViewById(R.id.otdr_bottom_view);
        int widthSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        int heightSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        smartTable.measure(widthSpec, heightSpec);
        smartTable.getViewTreeObserver()
                .addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                    }
                });
        // An empty list still builds the six columns, so the table shows its headers before any
        // test.
        setTableData(new ArrayList<Events>());
    }

    private void initListener() {
        findViewById(R.id.otdr_start).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showProgressDialog(getString(R.string.otdr_testing));
                // An empty data set clears the previous curve from the chart before the new test
                // starts.
                List<Entry> chartList = new ArrayList<>();
                LineDataSet dataSet = new LineDataSet(chartList, "OTDR");
                dataSet.setDrawCircles(false);   //不显示圆点
                LineData data = new LineData(dataSet);
                mLineChart.setData(data);
                mLineChart.invalidate();
                setTableData(new ArrayList<Events>());
                // All per-test state is reset here so that a save or a redraw cannot mix data from
                // the previous run.
                tempResult = null;
                firstList = new ArrayList<>();
                secondList = new ArrayList<>();
                bluetoothArray = "";
                otdrOperation.getLinkType();
            }
        });
        findViewById(R.id.otdr_result).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mLineChart.getVisibility() == View.VISIBLE) {
                    mLineChart.setVisibility(View.GONE);
                    llResult.setVisibility(View.VISIBLE);
                } else {
                    mLineChart.setVisibility(View.VISIBLE);
                    llResult.setVisibility(View.GONE);
                }
            }
        });
        findViewById(R.id.btn_save).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // firstList is set as soon as the first curve arrives, but bluetoothArray is
                // filled only after the attenuation reply, so this check can pass while
                // saveBluetoothData still finds nothing to write.
                if (firstList == null || firstList.size() == 0) {
                    ToastUtil.getInstance().toastShowL(getString(R.string.otdr_no_data));
                } else {
                    showProgressDialog(getString(R.string.otdr_saving));
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            long time = new Date().getTime();
                            // The file name is the current time in epoch milliseconds, for example
                            // 1700000000000.txt.
                            String fileName = time + ".txt";
                            String filePath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/examplevendor/data/";
                            saveBluetoothData(filePath, fileName);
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
            public void testReslut(GetOtdrCalulationResultDataReply data) {
                tempResult = data;
                showProgressDialog(getString(R.string.otdr_receive));
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // Clears the event rows and the start index before the two curve requests
                        // begin.
                        events = new ArrayList<>();
                        chartIndex = 0;
                        getOTDRChart();//获取图形数据
                    }
                }).start();
            }

            @Override
            public void requestTimeOut() {
                dissProgressDialog();
                ToastUtil.getInstance().toastShowL(getString(R.string.bluetooth_timeout));
            }

            @Override
            public void resultCheckFail() {
                dissProgressDialog();
                ToastUtil.getInstance().toastShowL(getString(R.string.bluetooth_crc));
            }
        });

        otdrOperation.setOTDRChartListener(new OtdrOperation.OTDRChartListener() {
            @Override
            public void testResult(List<ODTRChartDTO> list) {
                // The second reply ends the curve phase, and the attenuation reply then continues
                // the chain.
                if (isSec) {
                    secondList = list;
                    otdrOperation.getAttenuation();
                    dissProgressDialog();
                } else {
                    firstList = list;//原始数据1
                    getOTDRChart2();
                }
            }

            @Override
            public void requestTimeOut() {
                dissProgressDialog();
                ToastUtil.getInstance().toastShowL(getString(R.string.bluetooth_timeout));
            }

            @Override
            public void resultCheckFail() {
                dissProgressDialog();
                ToastUtil.getInstance().toastShowL(getString(R.string.bluetooth_crc));
            }
        });

        otdrOperation.setAttenuationListener(new OtdrOperation.AttenuationListener() {
            @Override
            public void result(String data) {
                // Each Y_r value is cast to int, so any fraction is dropped before the native
                // join.
                int[] first = new int[firstList.size()];
                for (int i = 0; i < firstList.size(); i++) {
                    first[i] = (int) firstList.get(i).getY_r();
                }
                int[] second = new int[secondList.size()];
                for (int i = 0; i < secondList.size(); i++) {
                    second[i] = (int) secondList.get(i).getY_r();
                }
                // The joined curve has the length of the first curve; Integer.valueOf throws
                // NumberFormatException if the attenuation reply is not a plain decimal integer.
                int[] result = new int[first.length];
                JniUtils.curveJoint(first, second, first.length, result, Integer.valueOf(data));

                List<ODTRChartDTO> list = new ArrayList<>();
                bluetoothArray = "";
                for (int i = 0; i < result.length; i++) {
                    // Each sample becomes x = i times the per-sample distance from getDSP, and y =
                    // (65535 - r) / 1000; for example r = 45535 gives y = 20.0.
                    ODTRChartDTO chartDTO = new ODTRChartDTO(i * OTDRUtil.getDSP(299792485L, 14685L, 400L),
                            (65535.0f - result[i]) / 1000);
                    bluetoothArray = bluetoothArray + (65535.0f - result[i]) / 1000 + "\n";
                    list.add(chartDTO);
                }
                // The event analysis runs on the joined raw samples, not on the converted y
                // values.
                GaborResultModel resultModel = JniUtils.getGaborResult(1550, 5, result, result.length, 0.0,
                        0.0, 0.0F, 0.0F, 0.0F, -81.0F, 400.0F, 1.4685F, 0);

                LogcatUtil.e(resultModel.toString());
                // setSmartTable must run first because it sets chartIndex, endPoint and
                // eventArray, which doChartData reads.
                setSmartTable(resultModel);
                doChartData(list, mLineChart);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mLineChart.invalidate();
                        dissProgressDialog();
                    }
                });
            }

            @Override
            public void requestTimeOut() {
                dissProgressDialog();
                ToastUtil.getInstance().toastShowL(getString(R.string.otdr_loss_failed));
            }
        });
    }

    /**
     * Builds the table rows and the summary from the analysis result and records the sample
     * positions the chart needs. Only F and E events become rows; an S event gets a label but is
     * never added. The first row added is relabelled as the start, whatever its type, and every
     * later distance is measured from it. For example, with events at 120 m and 620 m, the rows
     * show 0.00 and 500.00.
     */
    private void setSmartTable(GaborResultModel resultModel) {
        events = new ArrayList<>();
        eventArray = new ArrayList<>();
        chartIndex = 0;
        endPoint = 0;
        float startDistance = 0;
        for (int i = 0; i < resultModel.Valid_Num; i++) {
            String type = "";
            float distance = 0;
            if (resultModel.Event_type[i] == 83) {//S
                type = getString(R.string.start);
            } else if (resultModel.Event_type[i] == 70) {//F
                if (resultModel.Reflect_Type[i] == 1) {
                    type = getString(R.string.otdr_type_reflect);//反射事件
                } else {
                    type = getString(R.string.otdr_type_no);//非反射事件
                }
            } else if (resultModel.Event_type[i] == 69) {//E
                type = getString(R.string.otdr_type_end);//结束事件
            }
            if (resultModel.Event_type[i] == 70 || resultModel.Event_type[i] == 69) {
                distance = resultModel.Event_Array[i] * OTDRUtil.getDSP(299792485L, 14685L, 400L);
                float relativeDistance = 0;
                if (events.size() == 0) {
                    type = getString(R.string.start);
                    startDistance = distance;
                    relativeDistance = 0;
                    // This index anchors x = 0 in doChartData.
                    chartIndex = resultModel.Event_Array[i];
                } else {
                    relativeDistance = (distance - startDistance);
                }
                Float[] values = new Float[]{Float.valueOf(resultModel.Event_Array[i]), 0f};
                eventArray.add(values);
                // endPoint keeps the sample index of this test's last E event, for the chart zoom.
                if (resultModel.Event_type[i] == 69) {
                    endPoint = resultModel.Event_Array[i];
                }
                float loss = resultModel.Event_Loss[i];
                float totalLoss = resultModel.Total_Loss[i];
                // Float.toString uses scientific notation when the magnitude is below 1e-3 or at
                // least 1e7, so a value such as 5.0E-4 is shown as 0.
                if (String.valueOf(loss).contains("E")) {
                    loss = 0;
                }
                if (String.valueOf(totalLoss).contains("E")) {
                    totalLoss = 0;
                }
                // Formatted with a decimal point in every locale, since the summary below parses it
                // back with Double.valueOf.
                DecimalFormat decimalFormat = new DecimalFormat("0.00", DecimalFormatSymbols.getInstance(Locale.US));
                String coordinate = decimalFormat.format(relativeDistance);
                // Row numbers run 1, 2, 3… in the order the rows are added.
                events.add(new OTDRTableDTO(String.valueOf(events.size() + 1),//序号 自动加1
                        type,//事件
                        coordinate,//距离
                        String.valueOf(loss),//损耗(dB)
                        String.valueOf(resultModel.Event_Hight[i]),//反射率(dB)
                        String.valueOf(totalLoss) //总损耗（dB）
                ));
            }
        }
        // The table is filled from Events objects copied from each OTDRTableDTO, one per row, in
        // the same order.
        List<Events> eventsList = new ArrayList<>();
        for (OTDRTableDTO dto : events) {
            eventsList.add(new Events(dto.getNomber(),
                    dto.getType(), dto.getDistance(), dto.getLoss(), dto.getRelflect(), dto.gettLoss()));
        }
        // This format uses the default locale, so the summary may show a decimal comma even though
        // the stored row text uses a point.
        DecimalFormat d = new DecimalFormat("0.00");//构造方法的字符格式这里如果小数不足2位,会以0补足
        // The last row's relative distance and total loss are shown as the link summary; with no F
        // or E row there is none to show.
        if (events.size() > 0) {
            String format = d.format(Double.valueOf(events.get(events.size() - 1).getDistance()));//format 返回的是字符串
            tvDistance.setText(format + "m");
            tvTLoss.setText(events.get(events.size() - 1).gettLoss() + "dB");
        }
        setTableData(eventsList);
    }

    /**
     * The second argument of each Column is the field name SmartTable reads from every Events row,
     * so it must match that field exactly. The row-number column, column-letter row and title are
     * hidden, and invalidate redraws the table with the new data.
     */
    private void setTableData(List<Events> table) {
        Column<String> nomberColumn = new Column<>(getString(R.string.otdr_no), "nomber");
        Column<String> typeColumn = new Column<>(getString(R.string.otdr_type), "type");
        Column<String> distanceColumn = new Column<>(getString(R.string.otdr_distance), "distance");
        Column<String> lossColumn = new Column<>(getString(R.string.otdr_loss), "loss");
        Column<String> relflectColumn = new Column<>(getString(R.string.otdr_relflect), "relflect");
        Column<String> tlossColumn = new Column<>(getString(R.string.otdr_tLoss), "tLoss");
        TableData<Events> tabledata = new TableData<>("", table, nomberColumn, typeColumn, distanceColumn, lossColumn, relflectColumn, tlossColumn);
        smartTable.setTableData(tabledata);
        smartTable.getConfig().setShowXSequence(false);
        smartTable.getConfig().setShowYSequence(false);
        smartTable.getConfig().setShowTableTitle(false);
        smartTable.invalidate();
    }

    /**
     * 重置图表所有数据
     *
     * @param datas
     * @param lineChart
     */
    private void doChartData(List<ODTRChartDTO> datas, LineChart lineChart) {
        // Each event index is looked up in the full curve before it is cut, so every index must
        // lie within datas. It then becomes a distance from the start event; with the start at
        // sample 60, an event at sample 100 lands at x = 40 times DSP.
        for (Float[] f : eventArray) {
            f[1] = datas.get((int) f[0].floatValue()).getY();
            float v = OTDRUtil.getDSP(299792485L, 14685L, 400L);
            f[0] = f[0] - chartIndex;
            f[0] = v * f[0];
        }
        // Keeps up to 4 samples before the start event on screen. With the start at sample 60, the
        // curve is cut from sample 56; with the start at sample 2, from sample 0.
        int before = Math.min(chartIndex, 4);
        chartIndex = chartIndex - before;
        // Once chartIndex is 100 or more, the cut is made at fixed sample 75 instead, which keeps
        // more samples before the start event. If the curve is not longer than chartIndex, nothing
        // is drawn.
        if (datas.size() > chartIndex) {
            // With the start at sample 200, chartIndex becomes 196 and before becomes 4 + 196 - 75
            // = 125, so after cutting at 75 the start sits at index 125 of the shorter list.
            if (chartIndex >= 100) {
                before = before + chartIndex - 75;
                datas = datas.subList(75, datas.size());
            } else {
                datas = datas.subList(chartIndex, datas.size());
            }
        } else {
            // This clears the caller's list as well, since datas is the same object.
            datas.clear();
        }
        // Both branches give (i - before) * DSP, so the start event (sample before of the cut list)
        // sits at x = 0; with before = 4, i = 0 lands at -4 * DSP.
        for (int i = 0; i < datas.size(); i++) {
            if (i <= before) {
                datas.get(i).setX(i * OTDRUtil.getDSP(299792485L, 14685L, 400L) + before * OTDRUtil.getDSP(299792485L, 14685L, 400L) * -1);
            } else {
                datas.get(i).setX((i - before) * OTDRUtil.getDSP(299792485L, 14685L, 400L));
            }
        }
        List<Entry> chartList = new ArrayList<>();
        for (ODTRChartDTO chartDTO : datas) {
            chartList.add(new Entry(chartDTO.getX(), chartDTO.getY()));
        }
        LineDataSet dataSet = new LineDataSet(chartList, "OTDR");
        dataSet.setDrawCircles(false);   //不显示圆点
        LineData data = new LineData(dataSet);
        lineChart.setData(data);
        final int length = datas.size();
        // The marker, the event points and the zoom are set on the UI thread, and the zoom gets
        // the curve length after the cut together with endPoint.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                MPLineChartMarkerView mv = new MPLineChartMarkerView(OTDRDetailsActivity.this);
                mv.setChartView(OTDRDetailsActivity.this.mLineChart);
                OTDRDetailsActivity.this.mLineChart.setMarker(mv);
                OTDRDetailsActivity.this.mLineChart.setPoint(eventArray);
                com.brarero.cwdm.util.OTDRUtil.chartXZoom(lineChart, length, endPoint);
            }
        });
    }

    //获取otdr曲线
    private void getOTDRChart() {
        // isSec is set before the request so the reply is stored as the first curve.
        isSec = false;
        otdrOperation.getOTDRChartAgain();
    }

    //获取otdr曲线2
    private void getOTDRChart2() {
        isSec = true;
        // isSec is set to true so the reply is stored as secondList and the attenuation is
        // requested next.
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
        // The operation is closed when the screen goes away, so no further replies reach this
        // activity.
        otdrOperation.close();
    }

    /**
     * Writes the converted curve as text; it shows a failure toast if writing throws, or a no-data
     * toast if no attenuation result has filled the buffer yet.
     */
    private void saveBluetoothData(String filePath, String fileName) {
        if (bluetoothArray != null && bluetoothArray.length() > 0) {
            try {
                FileUtil.saveDataToFile(getApplicationContext(), bluetoothArray, filePath, fileName);
            } catch (Exception ex) {
                ex.printStackTrace();
                ToastUtil.getInstance().toastShowS(getString(R.string.data_save_failed));
            }
        } else {
            ToastUtil.getInstance().toastShowS(getString(R.string.data_failed));
        }
    }
    /**
     * Maps a link-state code to a status label: 0 to 4 in the first switch, 99 to 102 in the
     * second. The code sets overlap nowhere, so at most one switch assigns a label, and any other
     * code gives an empty string.
     */
    private String getType(int resultData) {
        String resultTxt = "";
        switch (resultData) {
            case 0:
                resultTxt = "脱落";
                break;
            case 1:
                resultTxt = "有猫";
                break;
            case 2:
                resultTxt = "镜子";
                break;
            case 3:
                resultTxt = "断纤";
                break;
            case 4:
                resultTxt = "光纤未连接";
                break;
            default:
                break;
        }
        switch (resultData) {
            case 99:
                resultTxt = "脱落（清洁接头)";
                break;
            case 100:
                resultTxt = "100有猫（清洁接头）";
                break;
            case 101:
                resultTxt = "镜子（清洁接头）";
                break;
            case 102:
                resultTxt = "断纤（清洁接头）";
                break;
            default:
                break;
        }
        return resultTxt;
    }
}
