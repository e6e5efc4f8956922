package com.zenvolor.cpuburn.cpuburn;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

/**
 * Starts the app under Robolectric, its host here, and uses it as a person would: Get power, then a
 * burn on the threads given by -Dthreads, printing the screen's two lines after each native pass.
 * Not part of the test run; the README says how to start it.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void run() {
        CPUBurnActivity activity = Robolectric.buildActivity(CPUBurnActivity.class).setup().get();
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        TextView gflops = activity.findViewById(R.id.textViewGFLOPS);
        TextView power = activity.findViewById(R.id.textViewPower);
        ((TextView) activity.findViewById(R.id.editTextThreads)).setText(System.getProperty("threads", "2"));
        activity.findViewById(R.id.buttonGetPower).performClick();
        activity.findViewById(R.id.buttonStart).performClick();
        looper.idleFor(Duration.ofMillis(4400));
        for (int pass = 0; pass < 5; ) {
            CharSequence before = gflops.getText();
            looper.runOneTask();
            if (gflops.getText() != before) {
                System.out.println(gflops.getText() + " | " + power.getText());
                pass++;
            }
        }
        activity.findViewById(R.id.buttonStop).performClick();
        looper.idle();
    }
}
