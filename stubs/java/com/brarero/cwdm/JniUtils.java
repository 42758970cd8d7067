package com.brarero.cwdm;

import com.brarero.cwdm.model.GaborResultModel;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the native OTDR library behind JniUtils, which is not to be had: plain Java that
 * joins two curves and finds the events on a curve by the simple rules below.
 * Curves are raw samples as the meter sends them: level in dB = (65535 - raw) / 1000.
 */
public class JniUtils {
    /** A fall (or a spike's rise) is a step of more than this between neighbouring samples. */
    private static final float STEP_DB = 0.5f;
    /** The trace is above the noise where it stands more than this over the noise floor. */
    private static final float NOISE_DB = 3f;

    /**
     * Joins the two curves of one test into out. The first curve is valid except where it
     * saturates, that is where it sits at its own smallest raw value (its highest level); there
     * the second curve, taken with the attenuation, is used shifted back by it:
     * out[i] = first[i] == min(first) ? second[i] - attenuation : first[i].
     */
    public static void curveJoint(int[] first, int[] second, int length, int[] out, int attenuation) {
        int floor = Integer.MAX_VALUE;
        for (int i = 0; i < length; i++) {
            floor = Math.min(floor, first[i]);
        }
        for (int i = 0; i < length; i++) {
            out[i] = first[i] == floor ? second[i] - attenuation : first[i];
        }
    }

    /**
     * Finds the events on a curve. Only data and length are read; the other arguments (the test
     * settings the native library took) are not used. Rules:
     * - noise floor: the mean level of the last sixteenth of the curve; the trace is the part from
     *   the first to the last sample more than 3 dB above it.
     * - 'S' at sample 0.
     * - 'F' at every fall inside the trace (a run of samples each more than 0.5 dB below the one
     *   before). When samples before the fall stand more than 0.5 dB above the level after the last
     *   event (for the first one: above the noise floor) they are a spike: the event is reflective and
     *   sits at the spike's first sample, its height the spike's top over the level before it.
     *   Otherwise it sits at the fall's first sample.
     * - 'E' where the trace ends in the noise, moved back over a spike standing before it.
     * - loss: the level before an F event minus the level after its fall (0 for the first F, the
     *   launch, and for E); total loss: the level after the launch minus the level after the event
     *   (for E: before it).
     */
    public static GaborResultModel getGaborResult(int wavelength, int pulseWidth, int[] data, int length,
                                                  double d1, double d2, float f1, float f2, float f3,
                                                  float f4, float sampleRate, float refractiveIndex, int mode) {
        float[] level = new float[length];
        for (int i = 0; i < length; i++) {
            level[i] = (65535 - data[i]) / 1000f;
        }
        int tail = Math.max(1, length / 16);
        float noise = 0;
        for (int i = length - tail; i < length; i++) {
            noise += level[i];
        }
        noise = noise / tail;
        int s = 0;
        while (s < length - 1 && level[s] <= noise + NOISE_DB) {
            s++;
        }
        int e = length;
        while (e > s + 1 && level[e - 1] <= noise + NOISE_DB) {
            e--;
        }
        List<float[]> found = new ArrayList<>(); // type, index, reflect, loss, total, height
        found.add(new float[]{'S', 0, 0, 0, 0, 0});
        float ref = noise;
        float start = 0;
        for (int i = s + 1; i < e; i++) {
            if (level[i - 1] - level[i] <= STEP_DB) {
                continue;
            }
            int j = i;
            while (j + 1 < e && level[j] - level[j + 1] > STEP_DB) {
                j++;
            }
            int k = spikeStart(level, s, i, ref);
            float before = k > s ? level[k - 1] : ref;
            boolean launch = found.size() == 1;
            if (launch) {
                start = level[j];
            }
            found.add(new float[]{'F', k, k < i ? 1 : 0, launch ? 0 : before - level[j], start - level[j],
                    k < i ? top(level, k, i) - before : 0});
            ref = level[j];
            i = j;
        }
        int k = spikeStart(level, s, e, ref);
        float before = k > s ? level[k - 1] : ref;
        // A trace that runs to the last sample ends there.
        found.add(new float[]{'E', Math.min(k, length - 1), k < e ? 1 : 0, 0, found.size() > 1 ? start - before : 0,
                k < e ? top(level, k, e) - before : 0});

        GaborResultModel model = new GaborResultModel(found.size());
        for (int n = 0; n < found.size(); n++) {
            float[] f = found.get(n);
            model.Event_type[n] = (int) f[0];
            model.Event_Array[n] = (int) f[1];
            model.Reflect_Type[n] = (int) f[2];
            model.Event_Loss[n] = f[3];
            model.Total_Loss[n] = f[4];
            model.Event_Hight[n] = f[5];
        }
        return model;
    }

    /** First sample of the run before index end that stands more than STEP_DB above ref. */
    private static int spikeStart(float[] level, int s, int end, float ref) {
        int k = end;
        while (k > s && level[k - 1] > ref + STEP_DB) {
            k--;
        }
        return k;
    }

    private static float top(float[] level, int from, int to) {
        float max = level[from];
        for (int i = from; i < to; i++) {
            max = Math.max(max, level[i]);
        }
        return max;
    }
}
