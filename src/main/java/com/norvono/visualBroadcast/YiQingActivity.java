/*
 * Shows the activity_yi_qing layout on top of BroadCastActivity's setup and hands its back view to
 * setBackButton.
 */
package com.norvono.visualBroadcast;

import android.os.Bundle;

public class YiQingActivity extends BroadCastActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_yi_qing);
        setBackButton(findViewById(R.id.back));
    }

}
