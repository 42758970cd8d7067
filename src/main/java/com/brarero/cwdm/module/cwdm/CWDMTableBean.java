package com.brarero.cwdm.module.cwdm;

/**
 * 一个CWDM通道：波长、功率和方向（state 1、2 为两个方向）。
 * power stays -999 until a value arrives; CWDMTableAdapter leaves such a row blank.
 */
public class CWDMTableBean {
    private String wave;
    private float power = -999;
    private int state;

    public String getWave() {
        return wave;
    }

    public void setWave(String wave) {
        this.wave = wave;
    }

    public float getPower() {
        return power;
    }

    public void setPower(float power) {
        this.power = power;
    }

    public int getState() {
        return state;
    }

    public void setState(int state) {
        this.state = state;
    }
}
