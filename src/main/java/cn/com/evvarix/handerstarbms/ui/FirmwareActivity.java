/*
 * Screen that inflates the firmware layout and installs its toolbar as the action bar, with no
 * further behavior in code beyond what the layout itself declares.
 */
package cn.com.evvarix.handerstarbms.ui;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import cn.com.evvarix.handerstarbms.R;

public class FirmwareActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_firmware);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
    }

}
