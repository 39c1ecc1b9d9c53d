/*
 * Alarm screen showing its own layout, whose back button returns to the main screen.
 */
package com.norvono.visualBroadcast;

import android.os.Bundle;

public class BaoLiActivity extends BroadCastActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bao_li);
        setBackButton(findViewById(R.id.back));
    }
}
