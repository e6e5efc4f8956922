/*
 * Robolectric tests that build the activity for a chosen hardware string, drive its buttons,
 * fields and menu, and check the result. Service effects are checked by reading the file named by
 * the PERFSERVICE_STATE environment variable, which holds one line per setting in force. Each test
 * calls open before touching the activity field, and may call it again to rebuild the activity for
 * other hardware. The static file readers are tested directly against temporary files.
 */
package com.zenvolor.cpuburn.mtkboost;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Build;
import android.support.v7.widget.Toolbar;
import android.widget.EditText;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBuild;

@RunWith(RobolectricTestRunner.class)
public class CPUBurnActivityTest {

    /**
     * Gives each test fresh files that are removed afterwards; only the file-reader test uses it.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private CPUBurnActivity activity;

    /**
     * The hardware string must be set before the activity is built, because the test expectations
     * show the activity enabling or disabling controls from it on creation.
     */
    private void open(String hardware) {
        ShadowBuild.setHardware(hardware);
        activity = Robolectric.buildActivity(CPUBurnActivity.class).setup().get();
    }

    /**
     * Asserting the click result makes a test fail if the view has no click listener.
     */
    private void click(int id) {
        assertTrue(activity.findViewById(id).performClick());
    }

    /** Types into the big count, big MHz, little count, little MHz, smallest count, smallest MHz and GPU fields. */
    private void type(String... values) {
        int[] ids = {R.id.editTextBigNum, R.id.editTextBigFreq, R.id.editTextSmallNum, R.id.editText2SmallFreq,
                R.id.editTextSSN, R.id.editTextSSF, R.id.editTextGPU};
        // Callers pass all seven values, even on hardware where the smallest-core fields are
        // disabled, because a shorter array would throw.
        for (int i = 0; i < ids.length; i++) ((EditText) activity.findViewById(ids[i])).setText(values[i]);
    }

    /** The settings that the stand-in performance service has in force, one line each. */
    private static List<String> service() throws IOException {
        return Files.readAllLines(Paths.get(System.getenv("PERFSERVICE_STATE")));
    }

    @Test
    public void openShowsTheDeviceAndEnablesWhatTheHardwareAllows() {
        open("mt6795");
        assertEquals(Build.BRAND + " " + Build.MODEL + " " + Build.DEVICE + " mt6795 " + Build.BOARD,
                ((TextView) activity.findViewById(R.id.textViewInfo)).getText().toString());
        assertTrue(activity.findViewById(R.id.buttonBoom).isEnabled());
        assertFalse(activity.findViewById(R.id.editTextSSN).isEnabled());
        assertFalse(activity.findViewById(R.id.editTextSSF).isEnabled());
        open("mt6797");
        assertTrue(activity.findViewById(R.id.editTextSSN).isEnabled());
        assertTrue(activity.findViewById(R.id.editTextSSF).isEnabled());
        // Uppercase "MT6795" disables Boom, Set and Reset, so the hardware match is
        // case-sensitive.
        open("MT6795");
        assertFalse(activity.findViewById(R.id.buttonBoom).isEnabled());
        assertFalse(activity.findViewById(R.id.buttonSet).isEnabled());
        assertFalse(activity.findViewById(R.id.buttonReset).isEnabled());
    }

    @Test
    public void boomAsksForEveryCoreAtTheTopFrequency() throws IOException {
        open("mt6795");
        // Reset first so that the Boom line is the only setting in force.
        click(R.id.buttonReset);
        click(R.id.buttonBoom);
        List<String> state = service();
        assertEquals(1, state.size());
        // The backreference makes the little count equal the big count, and 2147483647 is
        // Integer.MAX_VALUE for both frequencies.
        assertTrue(state.get(0), state.get(0).matches("bigLittle ([1-9]\\d*) 2147483647 \\1 2147483647"));
    }

    @Test
    public void resetDropsEverySetting() throws IOException {
        open("mt6795");
        click(R.id.buttonBoom);
        click(R.id.buttonSet);
        click(R.id.buttonReset);
        assertEquals(Arrays.asList(), service());
    }

    @Test
    public void setClampsAndSendsCoresThenGpu() throws IOException {
        open("mt6795");
        // The expected values show 20 big cores becoming 12, MHz multiplied by 1000 (1500 to
        // 1500000), and GPU 9 becoming 7. The smallest-core values do not appear on this hardware.
        type("20", "1500", "4", "1000", "2", "800", "9");
        click(R.id.buttonSet);
        assertEquals(Arrays.asList("bigLittle 12 1500000 4 1000000", "cmd 8 7 0 0 0"), service());
        // Every negative input ends up as 0.
        type("-3", "-1500", "-4", "-1000", "-2", "-800", "-9");
        click(R.id.buttonSet);
        assertEquals(Arrays.asList("bigLittle 0 0 0 0", "cmd 8 0 0 0 0"), service());
        // an empty field sends nothing and is marked
        type("4", "1500", "4", "1000", "2", "800", "");
        click(R.id.buttonSet);
        // The state still matches the previous Set, so nothing was replaced.
        assertEquals(Arrays.asList("bigLittle 0 0 0 0", "cmd 8 0 0 0 0"), service());
        assertTrue(((EditText) activity.findViewById(R.id.editTextGPU)).getError() != null);
    }

    @Test
    public void setOnMt6797TakesTheBigCountAsMode() throws IOException {
        open("mt6797");
        // Big count 0 yields the same two-line form as mt6795.
        type("0", "2000", "4", "1500", "2", "800", "3");
        click(R.id.buttonSet);
        assertEquals(Arrays.asList("bigLittle 0 2000000 4 1500000", "cmd 8 3 0 0 0"), service());
        for (String mode : new String[] {"1", "2"}) {
            type(mode, "2000", "4", "1500", "2", "800", "3");
            click(R.id.buttonSet);
            // Modes 1 and 2 differ only in the cmd 23 value, 800 against 1000.
            assertEquals(Arrays.asList("cmd 23 " + (mode.equals("1") ? 800 : 1000) + " 0 0 0",
                    "cmd 2 4 2 0 0", "cmd 3 4 2 0 0",
                    "cmd 18 0 800000 0 0", "cmd 18 1 1500000 0 0", "cmd 18 2 2000000 0 0",
                    "cmd 17 0 800000 0 0", "cmd 17 1 1500000 0 0", "cmd 17 2 2000000 0 0",
                    "cmd 8 3 0 0 0"), service());
        }
        type("12", "2000", "4", "1500", "2", "800", "3");
        click(R.id.buttonSet);
        // A big count outside 0 to 2 sends only the GPU line.
        assertEquals(Arrays.asList("cmd 8 3 0 0 0"), service());
    }

    @Test
    public void menuOpensTheInfoDialog() {
        open("mt6795");
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        // Opens the menu item directly without opening the overflow menu.
        assertTrue(toolbar.getMenu().performIdentifierAction(R.id.action_settings, 0));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Info", shadowOf(dialog).getTitle().toString());
        assertTrue(shadowOf(dialog).getMessage().toString().startsWith("by sampledev\n"));
    }

    @Test
    public void fileReadersScaleAndReportMissingOrEmptyFiles() throws IOException {
        File value = tmp.newFile();
        Files.write(value.toPath(), "1300000\n".getBytes());
        // The same file gives 130 from readInt and 1300 from readFileByLines, and 151000000 gives
        // 151, so the two readers scale their input differently.
        assertEquals(130, CPUBurnActivity.readInt(value.getPath()));
        assertEquals(1300f, CPUBurnActivity.readFileByLines(value.getPath()), 0f);
        Files.write(value.toPath(), "151000000\n".getBytes());
        assertEquals(151, CPUBurnActivity.readInt(value.getPath()));
        String missing = tmp.getRoot() + "/missing";
        // A missing file gives "" from readStr and 0 from readFileByLines, not an exception.
        assertEquals("", CPUBurnActivity.readStr(missing));
        assertEquals(0f, CPUBurnActivity.readFileByLines(missing), 0f);
        // An existing empty file gives null, which differs from the "" returned for a missing
        // file.
        assertNull(CPUBurnActivity.readStr(tmp.newFile().getPath()));
    }
}
