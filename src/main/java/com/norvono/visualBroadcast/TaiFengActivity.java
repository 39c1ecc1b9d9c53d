/*
 * Shows the activity_tai_feng layout on top of BroadCastActivity's setup and hands its back view
 * to setBackButton.
 */
package com.norvono.visualBroadcast;

import android.os.Bundle;

public class TaiFengActivity extends BroadCastActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tai_feng);
        setBackButton(findViewById(R.id.back));
    }

}
