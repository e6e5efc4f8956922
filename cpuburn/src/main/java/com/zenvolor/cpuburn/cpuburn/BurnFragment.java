/*
 * Empty support fragment; newInstance just returns a new one with no arguments.
 */
package com.zenvolor.cpuburn.cpuburn;

import android.support.v4.app.Fragment;

public class BurnFragment extends Fragment {

    public static BurnFragment newInstance() {
        return new BurnFragment();
    }
}
