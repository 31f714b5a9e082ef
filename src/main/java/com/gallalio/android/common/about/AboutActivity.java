/*
 * Shows an about screen for an app whose name, icon and version reach it as intent extras. launch
 * reads the version name from the package manager and starts the activity. onCreate finishes at
 * once if any of the three extras is missing; otherwise it fills the views by formatting their
 * layout text and applies an optional brightness extra. onClick sends the four buttons to a store
 * page, a website, a donation page, or closing the screen.
 */
package com.gallalio.android.common.about;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import java.util.Calendar;

public class AboutActivity extends Activity implements View.OnClickListener {
	private Button rateButton, websiteButton, donateButton, closeButton;
	private TextView appNameView, introView, versionView;

	/**
	 * Name and icon travel as resource ids. The version falls back to an empty string when the
	 * lookup throws or yields null or empty text, so "app_ver" is always set and onCreate never
	 * rejects it.
	 */
	public static void launch(Context context, int appNameRes, int appIconRes) {
		Intent intent = new Intent(context, AboutActivity.class);
		intent.putExtra("app_icon", appIconRes);
		intent.putExtra("app_name", appNameRes);
		String version = "";
		try {
			String versionName = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
			if (versionName != null && versionName.length() > 0)
				version = versionName;
		} catch (Exception ignored) {
		}
		intent.putExtra("app_ver", version);
		context.startActivity(intent);
	}

	/**
	 * Rate and website open a view intent and leave this screen open; donate opens its page and
	 * then finishes; close only finishes; any other view does nothing. Failures, such as no app
	 * handling the URI, are swallowed.
	 */
	public void onClick(View view) {
		try {
			Intent intent = null;
			if (view == rateButton) {
				Uri uri = Uri.parse("market://details?id=" + getPackageName());
				intent = new Intent(Intent.ACTION_VIEW, uri);
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			} else if (view == websiteButton) {
				Uri uri = Uri.parse("http://www.maker.example/");
				intent = new Intent(Intent.ACTION_VIEW, uri);
			} else {
				if (view == donateButton) {
					Uri uri = Uri.parse("https://www.paypal.com/cgi-bin/webscr?cmd=_xclick&business=donations@maker.example&item_name=Donate");
					startActivity(new Intent(Intent.ACTION_VIEW, uri));
				} else if (view != closeButton)
					return;
				finish();
				return;
			}
			startActivity(intent);
		} catch (Exception ignored) {
		}
	}

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.about);
		Intent intent = getIntent();
		// Because all three extras are checked here, the defaults given to getIntExtra below are
		// never used.
		if (intent == null || !intent.hasExtra("app_name") ||
				!intent.hasExtra("app_icon") || !intent.hasExtra("app_ver")) {
			finish();
			return;
		}
		rateButton = (Button) findViewById(R.id.rateButton);
		websiteButton = (Button) findViewById(R.id.websiteButton);
		donateButton = (Button) findViewById(R.id.donateButton);
		closeButton = (Button) findViewById(R.id.closeButton);
		appNameView = (TextView) findViewById(R.id.appName);
		introView = (TextView) findViewById(R.id.intro);
		versionView = (TextView) findViewById(R.id.version);
		rateButton.setOnClickListener(this);
		websiteButton.setOnClickListener(this);
		donateButton.setOnClickListener(this);
		closeButton.setOnClickListener(this);
		String appName = getString(intent.getIntExtra("app_name", R.string.app_name));
		Drawable drawable = getResources().getDrawable(intent.getIntExtra("app_icon", R.mipmap.ic_launcher));
		// setCompoundDrawables draws nothing unless bounds are set first.
		drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
		appNameView.setText(appName);
		appNameView.setCompoundDrawables(drawable, null, null, null);
		// The layout text serves as the format pattern, so a text like "About %s" becomes "About"
		// followed by the app name.
		introView.setText(String.format(introView.getText().toString(), appName));
		versionView.setText(String.format(versionView.getText().toString(), intent.getStringExtra("app_ver")));
		((TextView) findViewById(R.id.copyright)).setText(String.format(getString(R.string.copyright), Calendar.getInstance().get(Calendar.YEAR)));
		if (intent.hasExtra("app_Brightness")) {
			WindowManager.LayoutParams attributes = getWindow().getAttributes();
			// The current window brightness is the fallback, and the change affects only this
			// window.
			attributes.screenBrightness = intent.getFloatExtra("app_Brightness", attributes.screenBrightness);
			getWindow().setAttributes(attributes);
		}
	}
}
