/*
 * Shows the activity_ni_shui layout on top of BroadCastActivity's setup and hands its back view to
 * setBackButton.
 */
package com.norvono.visualBroadcast;

import android.os.Bundle;

public class NiShuiActivity extends BroadCastActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ni_shui);
        setBackButton(findViewById(R.id.back));
    }

}
