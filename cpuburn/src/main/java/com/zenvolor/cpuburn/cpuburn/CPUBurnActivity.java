/*
 * Runs a native floating-point benchmark on a user-chosen number of threads and shows its GFLOPS
 * and the battery's power draw as text and as two line charts. burnStart resets all counters and
 * starts two self-reposting chains on the main thread. One chain runs a few timed warm-up passes
 * in doBurnDummy and then runs doBurn repeatedly. The other, doGetPower, reads the battery voltage
 * and current files every 200 ms, and only if doGetPowerInfo found a battery path earlier. Both
 * chains share the counters and repost only while burning is set, so burnStop ends them after
 * their current pass.
 */
package com.zenvolor.cpuburn.cpuburn;

import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import lecho.lib.hellocharts.formatter.SimpleAxisValueFormatter;
import lecho.lib.hellocharts.model.Axis;
import lecho.lib.hellocharts.model.Line;
import lecho.lib.hellocharts.model.LineChartData;
import lecho.lib.hellocharts.model.PointValue;
import lecho.lib.hellocharts.view.LineChartView;

public class CPUBurnActivity extends AppCompatActivity {

    private ViewPager mViewPager;
    private String result;
    private EditText editTextThreads;
    private TextView textViewGFLOPS;
    private CheckBox checkBoxInsane;
    private Button buttonGetpower;

    /**
     * Both handlers are created on the thread that builds the activity, the main thread, so every
     * runnable here runs there. The shared fields need no locking, and no power sample can run
     * while a native pass is in progress.
     */
    Handler handler = new Handler();
    Handler powerHandler = new Handler();
    private int threads = 1;
    private int workLoadSize = 16;
    private boolean burning = false;
    private float gFlops = 0;
    private float maxgFlops = 0;
    private float avggFlops = 0;
    private float sumgFlops = 0;
    private float secs = 1;
    /**
     * Work factor passed to the native call. ClearChart resets it to 10 and doBurn rescales it
     * after every pass.
     */
    private int sfactor = 10;
    private String batteryPath = "";
    private String voltPath = "";
    private String currentPath = "";
    private boolean batteryOK = false;
    private float voltnow = 0;
    private float currentnow = 0;
    private float powernow = 0;
    /**
     * Sum and count of the samples taken since the last pass, cleared after each pass so that
     * powernowavg is a per-pass average.
     */
    private float powernowsum = 0;
    private int powernowcount = 0;
    private float powernowavg = 0;
    /**
     * Baseline sample count and sum, overwritten by every sample taken while count is 5, so
     * poweravg leaves out the warm-up and first-pass samples.
     */
    private int powercountuse = 0;
    private float powermax = 0;
    private float powersumall = 0;
    private float powersumalluse = 0;
    private int powercount = 0;
    private float poweravg = 0;
    private BurnFragment mBurn = null;
    private TestFragment mTest = null;
    private MonitorFragment mMonitor = null;

    private TextView textViewPower;
    private boolean insanemode = false;

    private LineChartView chart = null;
    private LineChartView chartPower = null;
    /**
     * Chart series with the pass number as x. ClearChart seeds each series with a point at x = 0.
     */
    List<PointValue> values = new ArrayList<PointValue>();
    List<PointValue> valuesPower = new ArrayList<PointValue>();
    private int count;

    Runnable doBurn = new Runnable() {
        @Override
        public void run() {
            String res;
            if (insanemode) {
                // The last argument is 1 in insane mode and 0 otherwise.
                res = getStringFromNative(workLoadSize, threads, sfactor, 1);
            } else {
                res = getStringFromNative(workLoadSize, threads, sfactor, 0);
            }
            count++;
            // native result has the form "<seconds>:<gflops>"
            int idx = res.indexOf(':');
            secs = Float.parseFloat(res.substring(0, idx));
            // The factor is scaled by the returned seconds and truncated, so 10 with 0.5 gives 5,
            // and 10 with 0.09 gives 0, which is then raised to 1.
            sfactor = (int) (sfactor * secs);
            if (sfactor < 1) sfactor = 1;
            gFlops = Float.parseFloat(res.substring(idx + 1, res.length()));
            if (gFlops > maxgFlops) maxgFlops = gFlops;
            sumgFlops += gFlops;
            // Four warm-up passes leave count at 4, so the first real pass divides by 5 - 4 = 1
            // and later passes divide by the number of real passes.
            if (count > 4) avggFlops = sumgFlops / (count - 4);

            textViewGFLOPS.setText("GFLOPS: MAX " + String.format("%.1f", maxgFlops) + " AVG " + String.format("%.1f", avggFlops) + " Now " + gFlops);
            if (batteryOK) {
                // This guard avoids a division by zero before any sample has come in after the
                // baseline.
                if (powercount > powercountuse) {
                    poweravg = (powersumall - powersumalluse) / (powercount - powercountuse);
                }
                if (powernowcount > 0) {
                    powernowavg = powernowsum / powernowcount;
                }
                textViewPower.setText("Power(mW): MAX " + String.format("%.0f", powermax) + " AVG " + String.format("%.0f", poweravg) + " Now " + String.format("%.0f", powernow));
            } else {
                textViewPower.setText("Unable to get power info");
            }
            UpdateChart();
            // These are cleared only after the chart has used them, so the next pass's point
            // covers just the samples taken between passes.
            powernowsum = 0;
            powernowcount = 0;
            if (burning) {
                // This posts with no delay, so the due power samples queued meanwhile still run
                // before the next blocking pass.
                handler.post(doBurn);
            }
        }
    };

    Runnable doBurnDummy = new Runnable() {
        @Override
        public void run() {
            count++;
            gFlops = 0;
            // sumgFlops is still 0 during the warm-up, so this average stays 0.
            avggFlops = sumgFlops / count;
            if (powernowcount > 0) {
                powernowavg = powernowsum / powernowcount;
            }
            textViewPower.setText("Power(mW): MAX " + String.format("%.0f", powermax) + " AVG " + String.format("%.0f", poweravg) + " Now " + String.format("%.0f", powernow));
            UpdateChart();
            powernowsum = 0;
            powernowcount = 0;
            if (burning) {
                // After ClearChart, count runs 1, 2, 3 with a 1500 ms gap each time, and at 4 it
                // hands over to doBurn.
                if (count < 4) {
                    handler.postDelayed(doBurnDummy, 1500);
                } else {
                    handler.post(doBurn);
                }
            }
        }
    };

    Runnable doGetPower = new Runnable() {
        @Override
        public void run() {
            getPower();
            // count is 5 from the first real pass until the second one starts, so the baseline
            // ends at the last sample of that stretch.
            if (count == 5) {
                powercountuse = powercount;
                powersumalluse = powersumall;
            }
            powercount += 1;
            powersumall += powernow;
            powernowcount += 1;
            powernowsum += powernow;
            if (powernow > powermax) {
                powermax = powernow;
            }
            if (burning) {
                powerHandler.postDelayed(doGetPower, 200);
            }
        }
    };

    /**
     * It returns text in the form "seconds:gflops", which doBurn parses.
     */
    public native String getStringFromNative(int workLoadSize, int threads, int sfactor, int insane);

    /**
     * Its result counts as a battery directory only if it is longer than 10 characters.
     */
    public native String getPath();

    public void burnStart(View v) {
        String s = editTextThreads.getText().toString();
        // Clamped to 1..12 threads, and the clamped value is written back into the field.
        // Text that is no number counts as 1.
        try {
            threads = Integer.parseInt(s);
        } catch (NumberFormatException e) {
            threads = 1;
        }
        if (threads <= 1) threads = 1;
        if (threads > 12) threads = 12;
        editTextThreads.setText("" + threads);
        editTextThreads.setEnabled(false);
        checkBoxInsane.setEnabled(false);
        buttonGetpower.setEnabled(false);
        // This replaces the field's default of 16 for every run.
        workLoadSize = 8;
        if (checkBoxInsane.isChecked()) {
            insanemode = true;
        } else {
            insanemode = false;
        }
        burning = true;
        // A chain left from an earlier start would run alongside the new one.
        handler.removeCallbacksAndMessages(null);
        powerHandler.removeCallbacksAndMessages(null);
        // Counters and series must be reset before either chain is posted, since both chains read
        // them.
        ClearChart();
        handler.post(doBurnDummy);
        if (batteryOK) {
            // Power sampling uses whatever path doGetPowerInfo found earlier. Its button stays
            // disabled while a run is going, so the paths cannot change mid-run.
            powerHandler.post(doGetPower);
        }
    }

    public void burnStop(View v) {
        // Nothing is removed from the queues here. Each chain sees the flag at the end of its
        // current pass and stops reposting.
        burning = false;
        editTextThreads.setEnabled(true);
        checkBoxInsane.setEnabled(true);
        buttonGetpower.setEnabled(true);
    }

    public void doGetPowerInfo(View v) {
        batteryPath = getPath();
        if (batteryPath.length() > 10) {
            batteryOK = true;
            voltPath = batteryPath + "/voltage_now";
            currentPath = batteryPath + "/current_now";
        }
    }

    private void getPower() {
        // readFileByLines already divides by 1000, so a file holding 3800000 gives 3800, which is
        // above 5 and becomes 3.8.
        voltnow = readFileByLines(voltPath);
        if (voltnow > 5) voltnow = voltnow / 1000;
        currentnow = readFileByLines(currentPath);
        currentnow = Math.abs(currentnow);
        // A file holding 500000 gives 500, which is below 5000 and becomes 500000. Power is then
        // 3.8 * 500000 / 1000 = 1900, which passes both range checks unchanged.
        if (currentnow < 5000) currentnow = currentnow * 1000;
        powernow = voltnow * currentnow / 1000;
        // These two checks rescale results that land outside 20..20000 by a factor of 1000, so
        // readings reported at different scales fall into one range.
        if (powernow < 20) powernow = powernow * 1000;
        if (powernow > 20000) powernow = powernow / 1000;

    }

    /**
     * It parses only the first line of the file as a float. If opening or reading throws an
     * IOException, the trace is printed and the result stays 0.
     */
    public static float readFileByLines(String fileName) {
        File file = new File(fileName);
        BufferedReader reader = null;

        float result = 0;

        try {
            reader = new BufferedReader(new FileReader(file));
            result = Float.parseFloat(reader.readLine());
            reader.close();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e1) {
                }
            }
        }
        // Every caller receives the raw value divided by 1000.
        return result / 1000;
    }

    static {
        // The library must be loaded before either native method is called, so loading happens
        // when the class is initialised.
        System.loadLibrary("NeonFPJni");
    }

    /**
     * This sets an empty chart with default axes until the first run starts.
     */
    private void initChart() {
        Line line = new Line(values).setColor(Color.BLUE).setCubic(false);
        List<Line> lines = new ArrayList<Line>();
        lines.add(line);
        LineChartData data = new LineChartData();
        data.setLines(lines);
        data.setAxisXBottom(new Axis());
        data.setAxisYLeft(new Axis());
        chart.setLineChartData(data);
    }

    private void initChartPower() {
        Line line = new Line(valuesPower).setColor(Color.RED).setCubic(false);
        List<Line> lines = new ArrayList<Line>();
        lines.add(line);
        LineChartData data = new LineChartData();
        data.setLines(lines);
        data.setAxisXBottom(new Axis());
        data.setAxisYLeft(new Axis());
        chartPower.setLineChartData(data);
    }

    private void ClearChart() {
        // powercountuse and powersumalluse are not reset here. doGetPower overwrites them once
        // count reaches 5 again.
        count = 0;
        gFlops = 0;
        maxgFlops = 0;
        sumgFlops = 0;
        avggFlops = 0;
        secs = 1;
        sfactor = 10;

        values.clear();
        PointValue u = new PointValue(count, gFlops);
        values.add(u);

        powernowsum = 0;
        powernowcount = 0;
        powernowavg = 0;
        powermax = 0;
        powersumall = 0;
        powercount = 0;
        poweravg = 0;

        valuesPower.clear();
        // powernowavg was just set to 0, so this seed point is (0, 0).
        PointValue v = new PointValue(powercount, powernowavg / 1000);
        valuesPower.add(v);
    }

    /**
     * The whole LineChartData is rebuilt from the growing list on each pass. Points are hidden,
     * labels show no decimals, and only the Y axis draws grid lines.
     */
    private void UpdateChartGFLOPS() {
        PointValue u = new PointValue(count, gFlops);
        values.add(u);
        Line line = new Line(values).setColor(Color.BLUE).setCubic(false);
        line.setHasPoints(false);
        List<Line> lines = new ArrayList<Line>();
        lines.add(line);
        LineChartData data = new LineChartData();
        data.setLines(lines);
        Axis axisX = new Axis().setHasLines(false);
        axisX.setFormatter(new SimpleAxisValueFormatter(0));
        data.setAxisXBottom(axisX);
        Axis axisY = new Axis().setHasLines(true);
        axisY.setFormatter(new SimpleAxisValueFormatter(0));
        data.setAxisYLeft(axisY);
        chart.setLineChartData(data);
    }

    private void UpdateChartPower() {
        // The x value is the pass number, not the power sample count. The y value is the per-pass
        // average scaled down by 1000 from the mW figure shown in the text.
        PointValue u = new PointValue(count, powernowavg / 1000);
        valuesPower.add(u);
        Line line = new Line(valuesPower).setColor(Color.RED).setCubic(false);
        line.setHasPoints(false);
        List<Line> lines = new ArrayList<Line>();
        lines.add(line);
        LineChartData data = new LineChartData();
        data.setLines(lines);
        Axis axisX = new Axis().setHasLines(false);
        axisX.setFormatter(new SimpleAxisValueFormatter(0));
        data.setAxisXBottom(axisX);
        Axis axisY = new Axis().setHasLines(true);
        axisY.setFormatter(new SimpleAxisValueFormatter(0));
        data.setAxisYLeft(axisY);
        chartPower.setLineChartData(data);
    }

    private void UpdateChart() {
        UpdateChartGFLOPS();
        // The power chart only gets points when a battery path was found.
        if (batteryOK) UpdateChartPower();
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cpuburn);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        mBurn = BurnFragment.newInstance();
        mTest = TestFragment.newInstance();
        mMonitor = MonitorFragment.newInstance();
        editTextThreads = findViewById(R.id.editTextThreads);
        textViewGFLOPS = findViewById(R.id.textViewGFLOPS);
        textViewPower = findViewById(R.id.textViewPower);
        chart = findViewById(R.id.chartResultDebug);
        chartPower = findViewById(R.id.chartPower);
        buttonGetpower = findViewById(R.id.buttonGetPower);
        checkBoxInsane = findViewById(R.id.checkBox);
        // The chart fields are set just above, and both init methods dereference them, so they
        // must run after findViewById.
        initChart();
        initChartPower();
    }


    @Override
    protected void onDestroy() {
        burning = false;
        // This drops pending passes and samples so that no queued runnable touches views after the
        // activity is gone.
        handler.removeCallbacksAndMessages(null);
        powerHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_cpuburn, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {
            // The settings item is consumed without doing anything.
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

}
