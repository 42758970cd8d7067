package com.dalrevex.sdk.pojo.otdr;

/**
 * One point of an OTDR curve: x in metres, y = (65535 - raw) / 1000.
 */
public class ODTRChartDTO {
    private float x;
    private float y;

    public ODTRChartDTO(float x, float y) {
        this.x = x;
        this.y = y;
    }

    public float getX() {
        return x;
    }

    public void setX(float x) {
        this.x = x;
    }

    public float getY() {
        return y;
    }

    /**
     * The raw sample y was made from: 65535 - y * 1000, rounded back to the whole sample.
     */
    public float getY_r() {
        return Math.round(65535 - y * 1000);
    }
}
