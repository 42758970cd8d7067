/*
 * onCreate builds the screen, then init creates both SDK operation objects, loads the wavelength
 * names from the power_length array and asks the device for its current wavelength. initListener
 * then attaches the result listener and five button handlers. initListener must run after init,
 * because it uses the SetPowerParameterOperation that init creates. The device reply and the
 * spinner listener both write selectWaveLength, and the wavelength command and its success check
 * both read it. The wait dialog belongs to BaseActivity: showAlertDialog opens it and
 * dissAlertDialog closes it.
 */
package com.brarero.cwdm.module.power;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.Spinner;

import com.brarero.cwdm.BaseActivity;
import com.brarero.cwdm.R;
import com.dalrevex.sdk.operation.GetPowerInfoOperation;
import com.dalrevex.sdk.operation.SetPowerParameterOperation;
import com.dalrevex.sdk.util.LogcatUtil;
import com.dalrevex.sdk.util.ToastUtil;

/**
 * Reads the device's current wavelength into the spinner and sends the chosen one back. It also
 * issues clear and correction commands. Each command shows a wait dialog, and only that command's
 * callbacks dismiss it: its result, a failed write or a lost link.
 */
public class PowerSettingActivity extends BaseActivity {
    /**
     * Asks the device which wavelength it uses, and its reply comes back through the listener
     * registered in init.
     */
    private GetPowerInfoOperation getPowerInfoOperation ;
    /**
     * Sends every write command of this screen. The wavelength result comes through the listener
     * set once in initListener, while each clear or correction click passes its own listener.
     */
    private SetPowerParameterOperation setPowerParameterOperation ;
    private Spinner spinner;
    /**
     * Text of the chosen spinner item, without the "nm" suffix. The device reply and the user's
     * selection set it, and it is read when sending the command and when checking the reply.
     */
    private String selectWaveLength ;
    /**
     * Indexes into this array are used directly as spinner positions, so the spinner must list the
     * same items in the same order.
     */
    private String [] mItems ;
    /**
     * Holds the power value the user types for the correction command.
     */
    private EditText etPower ;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_power_setting);
        init();
        initListener();

    }

    private void init(){
        spinner = findViewById(R.id.spinner);
        etPower = findViewById(R.id.et_power) ;
        getPowerInfoOperation = new GetPowerInfoOperation();
        setPowerParameterOperation = new SetPowerParameterOperation() ;
        mItems = getResources().getStringArray(R.array.power_length);

        getPowerInfoOperation.setPowerWareLengthListener(new GetPowerInfoOperation.GetPowerWaveLengthListener(){
            @Override
            public void getWaveLength(String waveLength) {
                //选择当前的波长 ，到spinner中去
                for(int i = 0 ; i < mItems.length ; i++ ){
                    // Matching is by substring, and the loop stops at the first hit: if the reply
                    // holds the text of both item 1 and item 3, item 1 is chosen. A reply holding
                    // no item changes neither the field nor the spinner.
                    if (waveLength.contains(mItems[i])){
                        selectWaveLength = mItems[i];
                        spinner.setSelection(i );
                        break;
                    }
                }

            }

            @Override
            public void onFail() {
            }
            @Override
            public void bluetoothDisconnect() {
            }
        });
        // The request is sent only after its listener is registered, so the reply has a receiver.
        getPowerInfoOperation.getPowerWaveLength();

        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // position indexes mItems directly, so a choice by the user replaces the value
                // taken from the device.
                selectWaveLength = mItems[position] ;
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });


    }


    private void initListener(){

        setPowerParameterOperation.setWaveLengthListener(new SetPowerParameterOperation.SetWaveLengthListener() {
            @Override
            public void setResult(String result) {
                // The dialog closes first, whatever the reply.
                dissAlertDialog();
                // Success means the reply echoes the chosen name. With selectWaveLength "X", the
                // command sent is "Xnm", and a reply holding "X" anywhere shows the success toast.
                if (result .contains(selectWaveLength)){
                    ToastUtil.getInstance().toastShowL(getString(R.string.onu_setting_success));
                }else {
                    ToastUtil.getInstance().toastShowL(getString(R.string.onu_setting_failed));
                }

            }

            @Override
            public void onFail() {
                dissAlertDialog();
                ToastUtil.getInstance().toastShowL(getString(R.string.onu_setting_failed));
            }

            @Override
            public void bluetoothDisconnect() {
                dissAlertDialog();
                ToastUtil.getInstance().toastShowL(getString(R.string.bluetooth_not_connect));
            }
        });

        //设置波长
        findViewById(R.id.btn_setting).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                showAlertDialog(getString(R.string.onu_setting_wait));
                // The outcome arrives in setResult, onFail or bluetoothDisconnect, registered
                // above, and each of them closes this dialog.
                setPowerParameterOperation.setWaveLength(selectWaveLength+"nm");
            }
        });

        //清除历史数据
        findViewById(R.id.btn_clear).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showAlertDialog(getString(R.string.onu_setting_wait));
                // Each click passes a fresh listener, so the reply is handled by the callbacks of
                // this click only.
                setPowerParameterOperation.clearHistory(new SetPowerParameterOperation.SetClearHistoryListener(){
                    @Override
                    public void onResult(String result) {
                        LogcatUtil.e(result);
                        // Any reply without the text "error", an empty reply included, counts as
                        // success.
                        if (result.contains("error")){
                            ToastUtil.getInstance().toastShowL(getString(R.string.onu_setting_failed));
                        }else {
                            ToastUtil.getInstance().toastShowL(getString(R.string.onu_setting_success));
                        }
                        dissAlertDialog();
                    }
                    @Override
                    public void onFail() {
                        dissAlertDialog();
                        ToastUtil.getInstance().toastShowL(getString(R.string.onu_setting_failed));
                    }

                    @Override
                    public void bluetoothDisconnect() {
                        dissAlertDialog();
                        ToastUtil.getInstance().toastShowL(getString(R.string.bluetooth_not_connect));
                    }
                });
            }
        });
        //清除线性修正数据
        findViewById(R.id.btn_clear_linear).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showAlertDialog(getString(R.string.onu_setting_wait));
                // The reply is judged the same way as the history clear: "error" anywhere in it
                // means failure.
                setPowerParameterOperation.clearLinear(new SetPowerParameterOperation.SetClearLinearListener(){
                    @Override
                    public void onResult(String result) {
                        LogcatUtil.e(result);
                        if (result.contains("error")){
                            ToastUtil.getInstance().toastShowL(getString(R.string.onu_setting_failed));
                        }else {
                            ToastUtil.getInstance().toastShowL(getString(R.string.onu_setting_success));
                        }
                        dissAlertDialog();

                    }
                    @Override
                    public void onFail() {
                        dissAlertDialog();
                        ToastUtil.getInstance().toastShowL(getString(R.string.onu_setting_failed));
                    }

                    @Override
                    public void bluetoothDisconnect() {
                        dissAlertDialog();
                        ToastUtil.getInstance().toastShowL(getString(R.string.bluetooth_not_connect));
                    }
                });
            }
        });

        //修正当前功率
        findViewById(R.id.btn_setting_correction).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String power = etPower.getText().toString() ;
                // Only an empty field is rejected before anything is sent. The text is not trimmed
                // or checked as a number, so " 5" is sent with its space.
                if ( power.equals("") ){
                    ToastUtil.getInstance().toastShowL(getString(R.string.power_please_correction));
                    return ;
                }

                showAlertDialog(getString(R.string.onu_setting_wait));
                // The typed value goes to the device as it is, and the reply is judged like the
                // clear commands, by looking for "error".
                setPowerParameterOperation.setPower(power,new SetPowerParameterOperation.SetPowerListener(){

                    @Override
                    public void onResult(String result) {
                        LogcatUtil.e(result);
                        if (result.contains("error")){
                            ToastUtil.getInstance().toastShowL(getString(R.string.onu_setting_failed));
                        }else {
                            ToastUtil.getInstance().toastShowL(getString(R.string.onu_setting_success));
                        }
                        dissAlertDialog();
                    }
                    @Override
                    public void onFail() {
                        dissAlertDialog();
                        ToastUtil.getInstance().toastShowL(getString(R.string.onu_setting_failed));
                    }

                    @Override
                    public void bluetoothDisconnect() {
                        dissAlertDialog();
                        ToastUtil.getInstance().toastShowL(getString(R.string.bluetooth_not_connect));
                    }
                });
            }
        });

        //清除所以曲线修正参数
        findViewById(R.id.btn_coeff).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showAlertDialog(getString(R.string.onu_setting_wait));
                // The dialog opened just above is closed by whichever of the three callbacks runs.
                setPowerParameterOperation.clearCoeff(new SetPowerParameterOperation.SetClearCoeffListener(){
                    @Override
                    public void onResult(String result) {
                        LogcatUtil.e(result);
                        if (result.contains("error")){
                            ToastUtil.getInstance().toastShowL(getString(R.string.onu_setting_failed));
                        }else {
                            ToastUtil.getInstance().toastShowL(getString(R.string.onu_setting_success));
                        }
                        dissAlertDialog();
                    }
                    @Override
                    public void onFail() {
                        dissAlertDialog();
                        ToastUtil.getInstance().toastShowL(getString(R.string.onu_setting_failed));
                    }

                    @Override
                    public void bluetoothDisconnect() {
                        dissAlertDialog();
                        ToastUtil.getInstance().toastShowL(getString(R.string.bluetooth_not_connect));
                    }
                });
            }
        });
    }

}
