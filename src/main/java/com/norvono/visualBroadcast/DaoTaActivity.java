/*
 * Alarm screen that sets its layout and sends its back button to the main screen.
 */
package com.norvono.visualBroadcast;

import android.os.Bundle;

public class DaoTaActivity extends BroadCastActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dao_ta);
        setBackButton(findViewById(R.id.back));
    }
}
