package com.norvono.visualBroadcast;

import android.os.Bundle;
import android.widget.Button;

public class NiShuiActivity extends BroadCastActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ni_shui);
        Button backBtn=this.findViewById(R.id.back);
        setBackButton(backBtn);
    }

}
