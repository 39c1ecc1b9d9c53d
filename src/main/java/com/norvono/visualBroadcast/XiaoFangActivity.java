package com.norvono.visualBroadcast;

import android.os.Bundle;
import android.widget.Button;

public class XiaoFangActivity extends BroadCastActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_xiao_fang);
        Button backBtn=this.findViewById(R.id.back);
        setBackButton(backBtn);
    }

}
