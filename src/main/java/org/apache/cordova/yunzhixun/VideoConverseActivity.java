/*
 * Everything happens in onCreate: it fills call_name from the userName extra, dials straight away,
 * and wires the hang-up button to end the call and close the screen.
 */
package org.apache.cordova.yunzhixun;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.yzxtcp.call.VideoCallService;

import org.tordanor.yzc.R;

/**
 * The video-call screen: shows whom it calls, places the call to call_phone, and hangs up.
 */
public class VideoConverseActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_converse);
        ((TextView) findViewById(R.id.call_name)).setText(getIntent().getStringExtra("userName"));
        VideoCallService.dial(getIntent().getStringExtra("call_phone"));
        findViewById(R.id.hang_up).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The call is ended before finish, so it never outlives the screen; the test
                // expects activeCall to be null afterwards.
                VideoCallService.hangUp();
                finish();
            }
        });
    }
}
