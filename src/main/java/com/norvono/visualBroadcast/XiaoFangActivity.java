/*
 * Shows the activity_xiao_fang layout on top of BroadCastActivity's setup and hands its back view
 * to setBackButton.
 */
package com.norvono.visualBroadcast;

import android.os.Bundle;

public class XiaoFangActivity extends BroadCastActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_xiao_fang);
        setBackButton(findViewById(R.id.back));
    }

}
