/*
 * Shows the activity_zhong_du layout on top of BroadCastActivity's setup and hands its back view
 * to setBackButton.
 */
package com.norvono.visualBroadcast;

import android.os.Bundle;

public class ZhongDuActivity extends BroadCastActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_zhong_du);
        setBackButton(findViewById(R.id.back));
    }

}
