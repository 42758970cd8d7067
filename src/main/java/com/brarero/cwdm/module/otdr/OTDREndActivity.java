/*
 * Reads the far-end link state from the device. The start button shows a progress dialog and calls
 * getLinkType. The link-type listener registered in initView writes the status label, the raw
 * code, the distance and the link loss into one text view and closes the dialog. Timeouts and
 * packet-check failures also close the dialog and show a toast. onDestroy closes the operation.
 */
package com.brarero.cwdm.module.otdr;

import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.brarero.cwdm.BaseActivity;
import com.brarero.cwdm.R;
import com.dalrevex.sdk.operation.OtdrOperation;
import com.dalrevex.sdk.util.LogcatUtil;
import com.dalrevex.sdk.util.ToastUtil;

public class OTDREndActivity extends BaseActivity {

    OtdrOperation otdrOperation;
    TextView tvText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);//保持屏幕常亮
        setContentView(R.layout.activity_otdr_end);
        // initView creates otdrOperation, which the click handler in initListener uses, so
        // initView has to run first.
        initView();
        initListener();
    }

    private void initView() {
        otdrOperation = new OtdrOperation();
        tvText = findViewById(R.id.tv_name);
        otdrOperation.setLinkTypeListener(new OtdrOperation.LinkTypeListener() {
            @Override
            public void linkType(int resultData, double distance, double loss) {
                LogcatUtil.d(resultData + ";" + distance);
                // An unknown code gives an empty label, but the raw code is still shown after
                // "type:".
                String resultTxt = getType(resultData);
                tvText.setText("状态：" + resultTxt
                        + "type:" + resultData
                        + "\n距离（m）：" + distance
                        + "\n链路损耗（dB）：" + loss);
                dissProgressDialog();
            }

            @Override
            public void requestTimeOut() {
                dissProgressDialog();
                ToastUtil.getInstance().toastShowS("蓝牙请求超时");
            }

            @Override
            public void resultCheckFail() {
                dissProgressDialog();
                ToastUtil.getInstance().toastShowS("蓝牙数据包校验失败");
            }
        });
    }

    private void initListener() {
        findViewById(R.id.bt_start).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showProgressDialog("读取末端状态中....");
                otdrOperation.getLinkType();
            }
        });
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
        otdrOperation.close();
    }

    /**
     * Codes 0 to 4 and 99 to 102 each map to a status label, and any other value gives an empty
     * string.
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
        // Runs after the first switch but matches none of its codes, so it never replaces a label
        // set there.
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
