// Stand-in for the QR scanner library's CaptureActivity, written for this app (stubs/): there is no
// camera here, so the code the camera would read is typed into a text field instead.
package com.yzq.zxinglibrary.android;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

/**
 * A plain screen built in code: a text field for the scanned code and an OK button. OK returns
 * RESULT_OK with the text in the "codedContent" extra; back returns RESULT_CANCELED.
 */
public class CaptureActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setResult(RESULT_CANCELED);
        int pad = (int) (16 * getResources().getDisplayMetrics().density);

        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(pad, pad, pad, pad);

        final EditText codeField = new EditText(this);
        codeField.setInputType(InputType.TYPE_CLASS_TEXT);
        codeField.setSingleLine(true);
        layout.addView(codeField, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        Button okButton = new Button(this);
        okButton.setText("OK");
        okButton.setOnClickListener(v -> {
            setResult(RESULT_OK, new Intent().putExtra("codedContent", codeField.getText().toString()));
            finish();
        });
        layout.addView(okButton, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        setContentView(layout);
    }
}
