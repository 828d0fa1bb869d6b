// Full-screen internal ad (an image with a Close button), or with demoad 1/2 a gender/age-range question.
package com.cyreno.advertising;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.FileInputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Started with intent extras: demoad picks the question screen, otherwise creative, lcreative,
 * clickurl, altclickurl, kochavaurl and impurl describe the image ad; every exit goes through
 * close(), which tells MWAdNetController once.
 */
public class MWInternalAdActivity extends Activity {

	private static final String[] GENDERS = { "male", "female" };
	private static final String[] GENDER_LABELS = { "Male", "Female" };
	private static final String[] AGE_RANGES = { "13-17", "18-24", "25-34", "35-44", "45-54", "55+" };

	private final Handler handler = new Handler(Looper.getMainLooper());
	private ImageView imageView;
	/**
	 * lcreative is used only in landscape and only when non-empty; creative covers every other
	 * case.
	 */
	private String creative, lcreative, clickURL, altClickURL, kochavaURL, impURL;
	/**
	 * The url last chosen for display: it skips reloading the same image and lets a late bitmap
	 * for a replaced url be dropped.
	 */
	private String shownCreative;
	/**
	 * Keeps the impression tracker to one hit even when rotation loads a second image.
	 */
	private boolean impressionSent;
	/**
	 * Set by close(); keeps finish and the dismissal callback to one run and stops a bitmap that
	 * arrives afterwards from being shown.
	 */
	private boolean closed;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent = getIntent();
		int demoAd = intent.getIntExtra("demoad", 0);
		FrameLayout root = new FrameLayout(this);
		root.setBackgroundColor(Color.BLACK);

		// Demo screens load no creative, so they fire no trackers and imageView stays null.
		if (demoAd == 1 || demoAd == 2) {
			root.addView(demoView(demoAd), new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
		} else {
			creative = intent.getStringExtra("creative");
			lcreative = intent.getStringExtra("lcreative");
			clickURL = intent.getStringExtra("clickurl");
			altClickURL = intent.getStringExtra("altclickurl");
			kochavaURL = intent.getStringExtra("kochavaurl");
			impURL = intent.getStringExtra("impurl");
			imageView = new ImageView(this);
			imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
			imageView.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					adClicked();
				}
			});
			root.addView(imageView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.MATCH_PARENT));
			loadCreative();
		}

		// Added after the content so the FrameLayout draws it on top, in both modes.
		Button close = new Button(this);
		close.setText("Close");
		close.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				close();
			}
		});
		root.addView(close, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.RIGHT));
		setContentView(root);
	}

	private View demoView(final int demoAd) {
		LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.setGravity(Gravity.CENTER_HORIZONTAL);
		TextView question = new TextView(this);
		question.setTextColor(Color.WHITE);
		question.setTextSize(22);
		question.setGravity(Gravity.CENTER);
		question.setText(demoAd == 1 ? "What is your gender?" : "What is your age range?");
		layout.addView(question);
		// Gender stores lowercase values under capitalised labels; age ranges use one array for
		// both, so "25-34" is shown and stored alike.
		final String[] values = demoAd == 1 ? GENDERS : AGE_RANGES;
		String[] labels = demoAd == 1 ? GENDER_LABELS : AGE_RANGES;
		for (int i = 0; i < values.length; i++) {
			final String value = values[i];
			Button b = new Button(this);
			b.setText(labels[i]);
			b.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					SharedPreferences prefs = getSharedPreferences("MWAds", Context.MODE_PRIVATE);
					// commit writes synchronously, so the answer is saved before close() finishes
					// the activity; gender and age go to separate keys.
					prefs.edit().putString(demoAd == 1 ? "MWGender" : "MWAgeRange", value).commit();
					close();
				}
			});
			layout.addView(b);
		}
		return layout;
	}

	private void loadCreative() {
		boolean landscape = getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
		// Example: landscape with lcreative "" falls back to creative; portrait always uses
		// creative.
		final String url = landscape && lcreative != null && !lcreative.isEmpty() ? lcreative : creative;
		// A null url leaves the image blank; a url equal to the one shown means a rotation between
		// orientations that share one image causes no reload.
		if (url == null || url.equals(shownCreative))
			return;
		shownCreative = url;
		final Context app = getApplicationContext();
		// Network and asset reads run on a new thread; only the finished bitmap reaches the main
		// thread, through handler.
		new Thread(new Runnable() {
			public void run() {
				try {
					InputStream in = openCreative(app, url);
					final Bitmap bmp = BitmapFactory.decodeStream(in);
					in.close();
					// An undecodable stream shows nothing and sends no impression.
					if (bmp == null)
						return;
					handler.post(new Runnable() {
						public void run() {
							// Dropped when the ad was closed or a rotation has since chosen
							// another url, so an older download never replaces a newer one.
							if (closed || !url.equals(shownCreative))
								return;
							imageView.setImageBitmap(bmp);
							if (!impressionSent) {
								impressionSent = true;
								fireTracker(impURL);
							}
						}
					});
				} catch (Throwable e) {
					// Any failure is only logged; the screen stays black with its Close button.
					Log.w("MWInternalAdActivity", "creative load failed: " + e);
				}
			}
		}).start();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// imageView is null on demo screens, so they never load a creative on rotation.
		if (imageView != null)
			loadCreative();
	}

	private void adClicked() {
		// The tracker fires first; altClickURL is tried only when clickURL is null, empty or has
		// no handler, and the controller is told of the click either way.
		fireTracker(kochavaURL);
		if (!openURL(this, clickURL))
			openURL(this, altClickURL);
		MWAdNetController.internalAdClicked();
	}

	private void close() {
		if (closed)
			return;
		closed = true;
		finish();
		MWAdNetController.internalDismissed();
	}

	@Override
	public void onBackPressed() {
		close();
	}

	// Opens a url with whatever handles it; false when nothing does.
	static boolean openURL(Activity activity, String url) {
		// Returns false without trying for a null or empty url.
		if (url == null || url.isEmpty())
			return false;
		try {
			activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
			return true;
		} catch (ActivityNotFoundException e) {
			return false;
		}
	}

	// A creative address: http(s), file:///android_asset/..., file:..., or a bare asset path.
	static InputStream openCreative(Context context, String url) throws Exception {
		if (url.startsWith("http://") || url.startsWith("https://")) {
			HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(15000);
			conn.setReadTimeout(15000);
			return conn.getInputStream();
		}
		if (url.startsWith("file:///android_asset/"))
			return context.getAssets().open(url.substring("file:///android_asset/".length()));
		if (url.startsWith("file:"))
			return new FileInputStream(Uri.parse(url).getPath());
		return context.getAssets().open(url);
	}

	// Fires a tracker with a plain GET off the main thread.
	static void fireTracker(final String url) {
		if (url == null || url.isEmpty())
			return;
		new Thread(new Runnable() {
			public void run() {
				HttpURLConnection conn = null;
				try {
					conn = (HttpURLConnection) new URL(url).openConnection();
					conn.setConnectTimeout(15000);
					conn.setReadTimeout(15000);
					// getResponseCode sends the request and waits for the status; status and body
					// are ignored.
					conn.getResponseCode();
				} catch (Throwable e) {
					Log.w("MWInternalAdActivity", "tracker failed: " + e);
				} finally {
					if (conn != null)
						conn.disconnect();
				}
			}
		}).start();
	}
}
