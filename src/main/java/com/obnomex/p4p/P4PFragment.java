/*
 * Empty base fragment with no behaviour of its own.
 */
package com.obnomex.p4p;

import android.support.v4.app.Fragment;

public class P4PFragment extends Fragment {

}
