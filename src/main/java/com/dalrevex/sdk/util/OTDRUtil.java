package com.dalrevex.sdk.util;

public class OTDRUtil {

    /**
     * 采样点间距（m）= c / (2 n f): lightSpeed in m/s, refractiveIndex x 10000, sampleRate in MHz.
     * (299792485, 14685, 400) gives about 0.255 m.
     */
    public static float getDSP(long lightSpeed, long refractiveIndex, long sampleRate) {
        return (float) (lightSpeed * 10000.0 / (2.0 * refractiveIndex * sampleRate * 1000000.0));
    }
}
