/*
 * Robolectric tests that drive the burn screen by clicking its buttons and stepping the main
 * looper, then check the GFLOPS and power lines and both charts' point lists. Each test gets a
 * fresh activity. burnOnePass brings a run to its first native pass. The battery helper writes a
 * power_supply folder, and the ROOT property is set to a folder before Get power is clicked, then
 * cleared after each test. A few tests call the native load and the file reader directly.
 */
package com.zenvolor.cpuburn.cpuburn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v7.widget.Toolbar;
import android.widget.EditText;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import lecho.lib.hellocharts.model.PointValue;
import lecho.lib.hellocharts.view.LineChartView;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class CPUBurnActivityTest {

    private static final String ROOT = "cpuburn.power_supply";
    /**
     * MAX and AVG are formatted to one decimal, but Now is the raw float, so it is captured as any
     * run of non-space characters.
     */
    private static final Pattern GFLOPS = Pattern.compile("GFLOPS: MAX \\d+\\.\\d AVG \\d+\\.\\d Now (\\S+)");

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * This is built for each test instance and run through create, start and resume, so every test
     * begins with onCreate's empty charts.
     */
    private final ActivityController<CPUBurnActivity> controller = Robolectric.buildActivity(CPUBurnActivity.class).setup();
    private final CPUBurnActivity activity = controller.get();
    /**
     * Posts from both handlers wait here until the test idles the looper or runs a task, which
     * lets each test step the tick chain itself.
     */
    private final ShadowLooper looper = shadowOf(Looper.getMainLooper());

    @After
    public void clearRoot() {
        // Clearing it keeps one test's battery folder from reaching the next.
        System.clearProperty(ROOT);
    }

    private void click(int id) {
        // performClick returns true only when a listener ran, so this also checks that the button
        // is wired.
        assertTrue(activity.findViewById(id).performClick());
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private List<PointValue> points(int chartId) {
        // This is read afresh on each call, because every tick replaces the chart's data with a
        // new object.
        return ((LineChartView) activity.findViewById(chartId)).getLineChartData().getLines().get(0).getValues();
    }

    /**
     * Starts a burn and runs the warm-up ticks, then the main looper's tasks one at a time, the
     * charts' own among them, until the first native pass has shown its GFLOPS.
     */
    private void burnOnePass() {
        click(R.id.buttonStart);
        // 4400 ms runs the warm-up ticks at 0, 1500 and 3000 ms but stops before the fourth at
        // 4500, so no native pass has run yet.
        looper.idleFor(Duration.ofMillis(4400));
        assertTrue(text(R.id.textViewGFLOPS).isEmpty());
        // Each runOneTask moves the clock to the next queued task; the cap of 50 bounds the chart
        // tasks that run between ticks.
        for (int i = 0; i < 50 && text(R.id.textViewGFLOPS).isEmpty(); i++) looper.runOneTask();
    }

    private File battery(String volts, String current) throws IOException {
        // Creates power_supply/battery and returns power_supply; when current is null, only
        // voltage_now is written.
        File folder = tmp.newFolder("power_supply", "battery");
        Files.write(new File(folder, "voltage_now").toPath(), volts.getBytes());
        if (current != null) Files.write(new File(folder, "current_now").toPath(), current.getBytes());
        return folder.getParentFile();
    }

    @Test
    public void opensWithToolbarMenuAndCharts() {
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        assertEquals("CPU Burn", toolbar.getTitle().toString());
        // The settings item is handled and reports true.
        assertTrue(toolbar.getMenu().performIdentifierAction(R.id.action_settings, 0));
        for (int id : new int[] {R.id.chartResultDebug, R.id.chartPower}) {
            LineChartView chart = activity.findViewById(id);
            // the activity's own empty series in place of the chart's dummy data, with both axes
            assertTrue(points(id).isEmpty());
            assertNotNull(chart.getLineChartData().getAxisXBottom());
            assertNotNull(chart.getLineChartData().getAxisYLeft());
        }
    }

    @Test
    public void burnRunsTheNativeLoadAfterWarmUp() {
        ((EditText) activity.findViewById(R.id.editTextThreads)).setText("3");
        burnOnePass();
        // 3 lies within 1..12, so it is written back unchanged.
        assertEquals("3", text(R.id.editTextThreads));
        assertFalse(activity.findViewById(R.id.editTextThreads).isEnabled());
        assertFalse(activity.findViewById(R.id.checkBox).isEnabled());
        assertFalse(activity.findViewById(R.id.buttonGetPower).isEnabled());
        Matcher m = GFLOPS.matcher(text(R.id.textViewGFLOPS));
        assertTrue(text(R.id.textViewGFLOPS), m.matches());
        assertTrue(Float.parseFloat(m.group(1)) > 0);
        // the seed point, four warm-up ticks and the native pass
        assertEquals(6, points(R.id.chartResultDebug).size());
        // Get power was never clicked, so batteryOK stays false.
        assertEquals("Unable to get power info", text(R.id.textViewPower));
    }

    @Test
    public void stopEnablesControlsAndEndsTheLoopAfterThePassInProgress() {
        burnOnePass();
        click(R.id.buttonStop);
        assertTrue(activity.findViewById(R.id.editTextThreads).isEnabled());
        assertTrue(activity.findViewById(R.id.checkBox).isEnabled());
        assertTrue(activity.findViewById(R.id.buttonGetPower).isEnabled());
        // The doBurn queued by the first pass still runs once, sees burning false and posts
        // nothing, so the looper drains.
        for (int i = 0; i < 10 && !looper.isIdle(); i++) looper.runOneTask();
        assertTrue(looper.isIdle());
        // That pass adds the seventh point, and ten more idle seconds add none.
        assertEquals(7, points(R.id.chartResultDebug).size());
        looper.idleFor(Duration.ofSeconds(10));
        assertEquals(7, points(R.id.chartResultDebug).size());
        // a start stopped and started again within the warm-up leaves no second chain behind
        click(R.id.buttonStart);
        click(R.id.buttonStop);
        click(R.id.buttonStart);
        // Each start removes pending ticks and clears the chart, so idle runs one warm-up tick:
        // the seed plus one gives 2 points, where a leftover chain would give 3.
        looper.idle();
        assertEquals(2, points(R.id.chartResultDebug).size());
    }

    @Test
    public void closingTheScreenEndsTheBurn() {
        burnOnePass();
        // onDestroy clears the flag and removes queued ticks, so the doBurn that stop would have
        // let run never does.
        controller.pause().stop().destroy();
        for (int i = 0; i < 10 && !looper.isIdle(); i++) looper.runOneTask();
        // Six points, one fewer than after stop, because the queued pass was dropped.
        assertEquals(6, points(R.id.chartResultDebug).size());
    }

    @Test
    public void powerIsSampledFromTheBatteryThatGetPowerFinds() throws IOException {
        System.setProperty(ROOT, new File("../stubs/power_supply").getAbsolutePath());
        click(R.id.buttonGetPower);
        burnOnePass();
        // AVG matches MAX and Now, so every sample in the averaged window read 1900 mW.
        assertEquals("Power(mW): MAX 1900 AVG 1900 Now 1900", text(R.id.textViewPower));
        List<PointValue> power = points(R.id.chartPower);
        assertEquals(6, power.size());
        // Index 5 is the point the native pass adds; power is charted as mW / 1000, so 1900 gives
        // 1.9.
        assertEquals(1.9f, power.get(5).getY(), 0.001f);
    }

    @Test
    public void powerUnitsAreGuessedFromMagnitude() throws IOException {
        // millivolts and milliamps give the same 1900 mW as the stand-in's microvolts and microamps
        System.setProperty(ROOT, battery("3800", "-500").getPath());
        // readFileByLines gives 3.8 and -0.5. 3.8 is not above 5, so it stays, and the current
        // becomes 0.5 and then 500. 3.8 * 500 / 1000 = 1.9 is below 20, so it is scaled to 1900.
        click(R.id.buttonGetPower);
        burnOnePass();
        assertEquals("Power(mW): MAX 1900 AVG 1900 Now 1900", text(R.id.textViewPower));
    }

    @Test
    public void aFolderWithoutCurrentIsNoBattery() throws IOException {
        System.setProperty(ROOT, battery("3800000", null).getPath());
        assertEquals("", activity.getPath());
        // An empty path has 10 characters or fewer, so Get power leaves batteryOK false.
        click(R.id.buttonGetPower);
        burnOnePass();
        assertEquals("Unable to get power info", text(R.id.textViewPower));
    }

    @Test
    public void threadCountIsClampedAndWrittenBack() {
        EditText threads = activity.findViewById(R.id.editTextThreads);
        // 0 is raised to 1, 20 is lowered to 12, and empty text fails to parse and counts as 1.
        threads.setText("0");
        click(R.id.buttonStart);
        assertEquals("1", threads.getText().toString());
        click(R.id.buttonStop);
        threads.setText("20");
        click(R.id.buttonStart);
        assertEquals("12", threads.getText().toString());
        click(R.id.buttonStop);
        threads.setText("");
        click(R.id.buttonStart);
        assertEquals("1", threads.getText().toString());
    }

    /** Runs the native load and returns {seconds, gflops}. */
    private float[] run(int sfactor, int insane) {
        // This uses the same workload size, 8, as burnStart, on one thread; the result must split
        // into exactly seconds and GFLOPS.
        String[] parts = activity.getStringFromNative(8, 1, sfactor, insane).split(":");
        assertEquals(2, parts.length);
        return new float[] {Float.parseFloat(parts[0]), Float.parseFloat(parts[1])};
    }

    @Test
    public void nativeWorkShrinksWithSfactorAndGrowsWhenInsane() {
        float[] normal = run(10, 0);
        float[] half = run(20, 0);
        float[] insane = run(10, 1);
        assertTrue(normal[0] > 0 && normal[1] > 0);
        // seconds times GFLOPS is the work done
        assertEquals(0.5f, half[0] * half[1] / (normal[0] * normal[1]), 0.01f);
        // Insane mode at the same sfactor does four times the work, within 1%, and takes longer.
        assertEquals(4f, insane[0] * insane[1] / (normal[0] * normal[1]), 0.04f);
        assertTrue(insane[0] > normal[0]);
    }

    @Test
    public void readFileByLinesGivesZeroForAMissingFile() {
        // The missing file's FileNotFoundException is an IOException and is caught, so 0 / 1000 is
        // returned.
        assertEquals(0f, CPUBurnActivity.readFileByLines(tmp.getRoot() + "/missing"), 0f);
    }
}
