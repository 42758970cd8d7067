/*
 * Feeds ByteManager2 a raw-data frame in three pieces, then a result frame behind prompt text, and
 * checks what paseData returns. It must give null until a frame is complete, decode each frame
 * exactly once, give FailReply only for the leading junk, and give null again once the buffer is
 * used up.
 */
package com.dalrevex.sdk.bluetooth;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.dalrevex.sdk.OtdrFrames;
import com.dalrevex.sdk.service.replys.blue.BlueReplyBase;
import com.dalrevex.sdk.service.replys.blue.FailReply;
import com.dalrevex.sdk.service.replys.otdr.GetOtdrCalulationResultDataReply;
import com.dalrevex.sdk.service.replys.otdr.GetOtdrResultRawDataReply;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class ByteManager2Test {

    @Test
    public void reassemblesSplitFrameAndResynchronisesAfterJunk() {
        ByteManager2 manager = new ByteManager2();
        // 300 samples: a length above 255, so its high byte is in flag byte 3
        int[] samples = new int[300];
        // Values run from 65535 down to 65535 - 299 * 200 = 5735, all within 16 bits.
        for (int i = 0; i < samples.length; i++) samples[i] = 65535 - i * 200;
        // 600 data bytes give length 609 (0x0261) and a 611-byte frame, so splits at 5 and 400
        // leave it incomplete twice.
        byte[] frame = OtdrFrames.rawData(samples);
        manager.putData(Arrays.copyOfRange(frame, 0, 5));
        // Five bytes do not yet reach the length field.
        assertNull(manager.paseData());
        manager.putData(Arrays.copyOfRange(frame, 5, 400));
        assertNull(manager.paseData());
        manager.putData(Arrays.copyOfRange(frame, 400, frame.length));
        assertArrayEquals(samples, ((GetOtdrResultRawDataReply) manager.paseData()).rawData);
        // The frame was used up entirely, so nothing is left to parse.
        assertNull(manager.paseData());

        byte[] result = OtdrFrames.result(101, 70000.01, 12.5, OtdrFrames.event('S', 20, 0, 0, 0),
                OtdrFrames.event('F', 1000, 0.35, 0.85, -45.5), OtdrFrames.event('E', 4838, 1.5, 12.5, -14.2));
        byte[] junk = "msh >\r\n".getBytes();
        byte[] bytes = Arrays.copyOf(junk, junk.length + result.length);
        System.arraycopy(result, 0, bytes, junk.length, result.length);
        manager.putData(bytes);
        BlueReplyBase reply;
        while ((reply = manager.paseData()) instanceof FailReply) ;
        assertTrue(reply instanceof GetOtdrCalulationResultDataReply);
        GetOtdrCalulationResultDataReply r = (GetOtdrCalulationResultDataReply) reply;
        // The state byte 101 comes back as linkType.
        assertEquals(101, r.linkType);
        // The distance is rebuilt from its two 16-bit halves in centimetres, 7000001, divided by
        // 100.
        assertEquals(70000.01, r.distance, 1e-9);
        assertEquals(12.5, r.loss, 1e-9);
        assertEquals(3, r.Valid_Num);
        // 83, 70 and 69 are the char codes of 'S', 'F' and 'E'.
        assertArrayEquals(new int[]{83, 70, 69}, r.Event_type);
        assertArrayEquals(new int[]{20, 1000, 4838}, r.Event_Array);
        assertArrayEquals(new float[]{0, 0.35f, 1.5f}, r.Event_Loss, 1e-6f);
        assertArrayEquals(new float[]{0, 0.85f, 12.5f}, r.Total_Loss, 1e-6f);
        // Negative heights survive the 16-bit two's-complement encoding.
        assertArrayEquals(new float[]{0, -45.5f, -14.2f}, r.Event_Hight, 1e-6f);
        // Nothing remains after the result frame.
        assertNull(manager.paseData());
    }
}
