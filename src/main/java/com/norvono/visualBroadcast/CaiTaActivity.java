/*
 * Alarm screen with its own layout; its back button leads to the main screen.
 */
package com.norvono.visualBroadcast;

import android.os.Bundle;

public class CaiTaActivity extends BroadCastActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cai_ta);
        setBackButton(findViewById(R.id.back));
    }
}
