/*
 * Alarm screen that loads its own layout and wires its back button to the main screen.
 */
package com.norvono.visualBroadcast;

import android.os.Bundle;

public class HongZaiActivity extends BroadCastActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_hong_zai);
        setBackButton(findViewById(R.id.back));
    }
}
