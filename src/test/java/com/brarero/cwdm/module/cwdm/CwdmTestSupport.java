package com.brarero.cwdm.module.cwdm;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.dalrevex.sdk.FakeMeter;

import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.function.BooleanSupplier;

/** Meter replies as the CWDM operations parse them, and what the screens show. */
final class CwdmTestSupport {

    /** FakeMeter.await, running the main looper's clock on for the operations' delayed parse. */
    static void await(BooleanSupplier cond) {
        FakeMeter.await(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            return cond.getAsBoolean();
        });
    }

    /** The command's echo, the lines, then the prompt. */
    static String reply(String command, String... lines) {
        StringBuilder sb = new StringBuilder(command).append("\r\n");
        for (String line : lines) sb.append(line).append("\r\n");
        return sb.append("msh >").toString();
    }

    /** "at get pow": channel i at -(offset + i + 0.5), limits -5.00 and -30.00, 3.25, n directions 1,2,1,2... */
    static String pow(int offset, int directions) {
        String[] lines = new String[21 + directions];
        for (int i = 0; i < 18; i++) lines[i] = String.valueOf(-(offset + i + 0.5f));
        lines[18] = "-5.00";
        lines[19] = "-30.00";
        lines[20] = "3.25";
        for (int i = 0; i < directions; i++) lines[21 + i] = i % 2 == 0 ? "1" : "2";
        return reply("at get pow", lines);
    }

    /** How many shown dialogs carry this text. */
    static int tips(String text) {
        int n = 0;
        for (Dialog d : ShadowDialog.getShownDialogs()) if (has(d.getWindow().getDecorView(), text)) n++;
        return n;
    }

    private static boolean has(View v, String text) {
        if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) return true;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            if (has(((ViewGroup) v).getChildAt(i), text)) return true;
        }
        return false;
    }

    /** Texts of the given views in row i, as the list draws it. */
    static String[] row(ListView list, int i, int... ids) {
        View v = list.getAdapter().getView(i, null, list);
        String[] texts = new String[ids.length];
        for (int k = 0; k < ids.length; k++) texts[k] = ((TextView) v.findViewById(ids[k])).getText().toString();
        return texts;
    }
}
