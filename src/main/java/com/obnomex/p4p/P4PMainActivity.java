/*
 * Main activity that adds one step to the base setup: each time it is created, it asks App to
 * start its services.
 */
package com.obnomex.p4p;

import android.os.Bundle;

public class P4PMainActivity extends P4PActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
       
        App.getInstance().initServices();
    }

    
}
