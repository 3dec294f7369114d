/*
 * Shows the test-call layout and holds no state or other logic.
 */
package com.synomex;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.alphabiov3.R;

public class TestActivityCall extends AppCompatActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_test_call);

	}
}
