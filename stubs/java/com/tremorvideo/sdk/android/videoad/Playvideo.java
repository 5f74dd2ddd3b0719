/*
 * Stand-in for the Tremor Video ad SDK's ad player screen: shows a "video ad" notice and finishes
 * with RESULT_OK, as a watched ad does, when tapped to the end; closed with back before that, it
 * finishes with RESULT_CANCELED, as a skipped ad does.
 */
package com.tremorvideo.sdk.android.videoad;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

public class Playvideo extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		TextView notice = new TextView(this);
		notice.setText("Video ad\n\nTap to close");
		notice.setTextSize(24);
		notice.setTextColor(Color.WHITE);
		notice.setBackgroundColor(Color.BLACK);
		notice.setGravity(Gravity.CENTER);
		notice.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finishWatched();
			}
		});
		setContentView(notice);
	}

	@Override
	public void onBackPressed() {
		setResult(RESULT_CANCELED);
		finish();
	}

	private void finishWatched() {
		setResult(RESULT_OK);
		finish();
	}
}
