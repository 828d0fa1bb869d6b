// Full-screen internal rewarded video with a Close button; ending or closing grants the reward through the controller.
package com.cyreno.advertising;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.VideoView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

/**
 * Started with intent extras creative, clickurl, kochavaurl and impurl; completion, playback
 * error, Close and Back all end in close(), which reports to the controller once.
 */
public class MWInternalVideoActivity extends Activity {

	private final Handler handler = new Handler(Looper.getMainLooper());
	private VideoView videoView;
	private String clickURL, kochavaURL, impURL;
	/**
	 * Set on the first prepare; it limits the impression tracker to one hit and keeps onPause and
	 * onResume from touching a player that never started.
	 */
	private boolean started;
	private boolean closed;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent = getIntent();
		String creative = intent.getStringExtra("creative");
		clickURL = intent.getStringExtra("clickurl");
		kochavaURL = intent.getStringExtra("kochavaurl");
		impURL = intent.getStringExtra("impurl");

		FrameLayout root = new FrameLayout(this);
		root.setBackgroundColor(Color.BLACK);
		videoView = new VideoView(this);
		videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
			public void onPrepared(MediaPlayer mp) {
				videoView.start();
				if (!started) {
					started = true;
					MWInternalAdActivity.fireTracker(impURL);
				}
			}
		});
		videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			public void onCompletion(MediaPlayer mp) {
				close();
			}
		});
		videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
			public boolean onError(MediaPlayer mp, int what, int extra) {
				Log.w("MWInternalVideoActivity", "video error " + what + "/" + extra);
				close();
				// Returning true marks the error handled, so VideoView shows no error dialog of
				// its own.
				return true;
			}
		});
		videoView.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				// Only ACTION_UP counts, so each tap reports one click; returning true consumes
				// every touch, and each further tap reports another click.
				if (event.getAction() == MotionEvent.ACTION_UP) {
					MWInternalAdActivity.fireTracker(kochavaURL);
					// There is no fallback url here, and the controller is told of the click even
					// when nothing opened.
					MWInternalAdActivity.openURL(MWInternalVideoActivity.this, clickURL);
					MWAdNetController.internalAdClicked();
				}
				return true;
			}
		});
		root.addView(videoView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT, Gravity.CENTER));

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

		// Without a creative nothing plays and only Close or Back end the screen.
		if (creative != null)
			play(creative);
	}

	// http(s), file and content addresses play directly; an asset is first copied to the cache dir.
	private void play(final String url) {
		if (url.startsWith("http://") || url.startsWith("https://") || (url.startsWith("file:") && !url.startsWith("file:///android_asset/"))
				|| url.startsWith("content:")) {
			videoView.setVideoURI(Uri.parse(url));
			return;
		}
		final Context app = getApplicationContext();
		new Thread(new Runnable() {
			public void run() {
				try {
					// Named by the url's hash, so replaying one url overwrites one file; Math.abs
					// keeps the name positive except for Integer.MIN_VALUE.
					final File f = new File(app.getCacheDir(), "mwinternalvideo" + Math.abs(url.hashCode()));
					InputStream in = MWInternalAdActivity.openCreative(app, url);
					FileOutputStream out = new FileOutputStream(f);
					byte[] buf = new byte[8192];
					int n;
					while ((n = in.read(buf)) != -1)
						out.write(buf, 0, n);
					out.close();
					in.close();
					handler.post(new Runnable() {
						public void run() {
							// A copy that finishes after close() is not played.
							if (!closed)
								videoView.setVideoPath(f.getPath());
						}
					});
				} catch (Throwable e) {
					// Failure is only logged; the screen stays black until Close or Back.
					Log.w("MWInternalVideoActivity", "video load failed: " + e);
				}
			}
		}).start();
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (started && videoView.isPlaying())
			videoView.pause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Resumes only a video that has started and not been closed.
		if (started && !closed)
			videoView.start();
	}

	private void close() {
		if (closed)
			return;
		closed = true;
		// The closed flag keeps this to one run even when completion and Close both arrive.
		videoView.stopPlayback();
		finish();
		MWAdNetController.internalVideoDismissed();
	}

	@Override
	public void onBackPressed() {
		close();
	}
}
