/*
 * Shows device details and exposes controls for CPU cores, CPU frequencies and a GPU level,
 * forwarding the chosen values to methods in the native library "nativeperf". The three buttons
 * stay enabled only when the hardware name matches a fixed list, and the mt6797 path sends a
 * different sequence of native calls from every other board. Static helpers read the first line of
 * a file as a float, a scaled-down int or a string.
 */
package com.zenvolor.cpuburn.mtkboost;

import android.app.AlertDialog;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;

public class CPUBurnActivity extends AppCompatActivity {

    Button btnMax, btnReSet, btnSet;
    EditText edbigN, edlittleN, edlittleSN, edbigF, edlittleF, edlittleSF, edGPU;
    static {
        // The native methods below can only be called once this load succeeds; if the library is
        // missing, loading the class fails with UnsatisfiedLinkError.
        System.loadLibrary("nativeperf");
    }


    private ViewPager mViewPager;

    /**
     * Takes a View so it has the shape of a click handler, and sends one native call with no input
     * from the fields.
     */
    public void setBtnMax(View v) {
        setCPUMax();
    }
    public void setBtnReSet(View v) {
        resetCPU();
    }
    /**
     * Validates all seven fields, clamps each core count to 0..12 and each frequency to at least
     * 0, then picks a native call sequence by hardware name. The GPU command always follows the
     * CPU commands.
     */
    public void setBtnSet(View v) {
        // Nothing is sent unless every field holds a whole number.
        for (EditText ed : new EditText[]{edbigN, edlittleN, edlittleSN, edbigF, edlittleF, edlittleSF, edGPU}) {
            try {
                Integer.parseInt(ed.getText().toString());
            } catch (NumberFormatException e) {
                ed.setError("Enter a whole number");
                return;
            }
        }
        // For example "-3" becomes 0 and "20" becomes 12.
        int cpuN = Integer.parseInt(edbigN.getText().toString());
        if (cpuN<0) {
            cpuN = 0;
        }
        if (cpuN>12) {
            cpuN = 12;
        }

        int littleNum = Integer.parseInt(edlittleN.getText().toString());
        if (littleNum<0) {
            littleNum = 0;
        }
        if (littleNum>12) {
            littleNum = 12;
        }

        int littlesNum = Integer.parseInt(edlittleSN.getText().toString());
        if (littlesNum<0) {
            littlesNum = 0;
        }
        if (littlesNum>12) {
            littlesNum = 12;
        }

        int cpuF = Integer.parseInt(edbigF.getText().toString());
        if (cpuF<0) {
            cpuF = 0;
        }
        int littleF = Integer.parseInt(edlittleF.getText().toString());
        if (littleF<0) {
            littleF = 0;
        }
        int littleSF = Integer.parseInt(edlittleSF.getText().toString());
        if (littleSF<0) {
            littleSF = 0;
        }

        // frequencies are entered in MHz and passed on in kHz
        if(Build.HARDWARE.equals("mt6797")){
            resetCPU();
            // On mt6797 the big-core count acts as a mode selector: 0 sends the plain setCPU call,
            // 1 and 2 send cluster commands, and any of 3..12 leaves only the reset.
            if(cpuN==0){
                setCPU(cpuN, cpuF*1000, littleNum, littleF*1000);
            }

            //easy mode
            if(cpuN==1){
                // Easy and hard mode differ only in this first value, 800 here and 1000 in hard
                // mode.
                setCluster(23,800,0,0,0);
                // Both the little and the second little core counts go to commands 2 and 3 alike.
                setCluster(2,littleNum, littlesNum,0,0);
                setCluster(3,littleNum, littlesNum,0,0);
                // Commands 18 and 17 both get the three frequencies for clusters 0, 1 and 2, in the
                // order littleSF, littleF, cpuF.
                setCluster(18,0,littleSF*1000,0,0);
                setCluster(18,1,littleF*1000,0,0);
                setCluster(18,2,cpuF*1000,0,0);
                setCluster(17,0,littleSF*1000,0,0);
                setCluster(17,1,littleF*1000,0,0);
                setCluster(17,2,cpuF*1000,0,0);
            }

            //hard mode
            if(cpuN==2){
                setCluster(23,1000,0,0,0);
                setCluster(2,littleNum, littlesNum,0,0);
                setCluster(3,littleNum, littlesNum,0,0);
                setCluster(18,0,littleSF*1000,0,0);
                setCluster(18,1,littleF*1000,0,0);
                setCluster(18,2,cpuF*1000,0,0);
                setCluster(17,0,littleSF*1000,0,0);
                setCluster(17,1,littleF*1000,0,0);
                setCluster(17,2,cpuF*1000,0,0);
            }
        }
        else{
            // On other hardware littlesNum and littleSF are parsed but never sent.
            resetCPU();
            setCPU(cpuN, cpuF*1000, littleNum, littleF*1000);
        }

        //GPU
        // The GPU level is clamped to 0..7 and sent after the CPU settings on both hardware paths.
        int gpuLevel = Integer.parseInt(edGPU.getText().toString());
        if (gpuLevel<0) {
            gpuLevel = 0;
        }
        if (gpuLevel>7) {
            gpuLevel = 7;
        }
        setCluster(8,gpuLevel,0,0,0);

    }



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The info text joins brand, model, device, hardware and board, separated by spaces.
        setContentView(R.layout.activity_cpuburn);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        TextView textViewInfo = findViewById(R.id.textViewInfo);
        String deviceInfo = android.os.Build.BRAND+" "+ //手机品牌
                android.os.Build.MODEL+" "+ //手机型号
                android.os.Build.DEVICE+" "+ //设备参数
                android.os.Build.HARDWARE+" "+ //硬件信息
                android.os.Build.BOARD; // 基板
        textViewInfo.setText(deviceInfo);
        btnMax=findViewById(R.id.buttonBoom);
        btnSet=findViewById(R.id.buttonSet);
        btnReSet=findViewById(R.id.buttonReset);
        // Only the buttons are disabled on unlisted hardware; the input fields stay editable.
        if (!testHW()) {
            btnMax.setEnabled(false);
            btnSet.setEnabled(false);
            btnReSet.setEnabled(false);
        }
        edbigN=findViewById(R.id.editTextBigNum);
        edbigF=findViewById(R.id.editTextBigFreq);
        edlittleN=findViewById(R.id.editTextSmallNum);
        edlittleF=findViewById(R.id.editText2SmallFreq);
        edlittleSN=findViewById(R.id.editTextSSN);
        edlittleSF=findViewById(R.id.editTextSSF);
        edGPU=findViewById(R.id.editTextGPU);

        // The second little cluster fields are only used by the mt6797 path, so they are greyed
        // out elsewhere.
        if (!Build.HARDWARE.equals("mt6797")){
            edlittleSN.setEnabled(false);
            edlittleSF.setEnabled(false);
        }

    }

    private boolean testHW() {
        // Compares the hardware name exactly and case-sensitively against nine chip names.
        return (Build.HARDWARE.equals("mt6595")||Build.HARDWARE.equals("mt6795") ||Build.HARDWARE.equals("mt6797") ||Build.HARDWARE.equals("mt6752")||Build.HARDWARE.equals("mt6732")||Build.HARDWARE.equals("mt6750")||Build.HARDWARE.equals("mt6755")||Build.HARDWARE.equals("mt6735")||Build.HARDWARE.equals("mt6753"));
    }


    /**
     * Each native method returns a String that no caller in this class reads.
     */
    public native String resetCPU();


    public native String setCPU(int bigCores, int bigFrequency, int littleCores, int littleFrequency);
    public native String setCPUMax();
    public native String setCluster(int cmd, int param1, int param2, int param3, int param4);


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_cpuburn, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {
            ShowInfo();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Builds a dialog with a title and a fixed message and adds no buttons.
     */
    private void ShowInfo() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Info");
        builder.setMessage("by sampledev\nWeibo: @sampledev\n新浪微博 @sampledev\n百度高通吧 sampledev");
        builder.create().show();
    }

    /**
     * Returns the first line of the file as a float divided by 1000, so "1300000" gives 1300.0. An
     * IOException is printed and yields 0. An empty file gives a null line and a non-numeric line
     * fails to parse; either way the exception thrown by parseFloat is not caught here.
     */
    public static float readFileByLines(String fileName) {
        File file = new File(fileName);
        BufferedReader reader = null;
        float result = 0;
        try {
            reader = new BufferedReader(new FileReader(file));
            result = Float.parseFloat(reader.readLine());
            // Closing again in finally is harmless for a reader that is already closed.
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
        return result/1000;
    }

    /**
     * Reads the first line as an int, returns 0 silently on IOException, and lets parse exceptions
     * from an empty or non-numeric line propagate.
     */
    public static int readInt(String fileName) {
        File file = new File(fileName);
        BufferedReader reader = null;
        int result = 0;
        try {
            reader = new BufferedReader(new FileReader(file));
            result = Integer.parseInt(reader.readLine());
            reader.close();
        } catch (IOException e) {
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e1) {
                }
            }
        }

        // scale the value down until it is at most 150
        if(result>150) result = result/10;
        // There are at most six divisions, so
        // 1300000 becomes 130 after four, while inputs of 151000000 or more still come out above
        // 150.
        if(result>150) result = result/10;
        if(result>150) result = result/10;
        if(result>150) result = result/10;
        if(result>150) result = result/10;
        if(result>150) result = result/10;

        // Values from 0 to 150 and negative values come back unchanged, while 151 becomes 15 after
        // a single division.
        return result;
    }

    /**
     * Returns "" when the file cannot be read and null when it is empty, since readLine gives null
     * at end of stream.
     */
    public static String readStr(String fileName) {
        File file = new File(fileName);
        BufferedReader reader = null;
        String tempString = "";
        try {
            reader = new BufferedReader(new FileReader(file));
            tempString = reader.readLine();
            reader.close();
        } catch (IOException e) {
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e1) {
                }
            }
        }
        return tempString;
    }


}
