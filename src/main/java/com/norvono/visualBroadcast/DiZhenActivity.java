/*
 * Alarm screen showing its layout, with a back button that reopens the main screen.
 */
package com.norvono.visualBroadcast;

import android.os.Bundle;

public class DiZhenActivity extends BroadCastActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_di_zhen);
        setBackButton(findViewById(R.id.back));
    }
}
