package com.zenvolor.cpuburn.mtkboost;

import android.widget.TextView;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;

/**
 * Starts the app under Robolectric, its host here, on the hardware given by -Dhardware, presses
 * Boom, Set (with the fields' starting values) and Reset, and prints after each what the stand-in
 * performance service was asked. Not part of the test run; the README says how to start it.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void run() throws IOException {
        ShadowBuild.setHardware(System.getProperty("hardware", "mt6795"));
        CPUBurnActivity activity = Robolectric.buildActivity(CPUBurnActivity.class).setup().get();
        System.out.println(((TextView) activity.findViewById(R.id.textViewInfo)).getText());
        for (int id : new int[] {R.id.buttonBoom, R.id.buttonSet, R.id.buttonReset}) {
            TextView button = activity.findViewById(id);
            if (!button.isEnabled()) {
                System.out.println(button.getText() + " is disabled on this hardware");
                continue;
            }
            button.performClick();
            System.out.println(button.getText() + ":");
            for (String line : Files.readAllLines(Paths.get(System.getenv("PERFSERVICE_STATE")))) {
                System.out.println("  " + line);
            }
        }
    }
}
