package com.brileren.shareplus;

import android.app.Activity;
import android.os.Bundle;

public class SharePlusNativeExtsActivity extends Activity {
    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
    }
}
