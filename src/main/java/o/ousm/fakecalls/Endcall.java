/*
 * Shows the in-call screen over the lock screen and keeps the screen on. It plays one of four
 * numbered clips chosen by Global.clipNumber and stores which clip comes next. It shows the caller
 * name and an optional picture from the launching intent, plays an optional audio file named by
 * the "mp3" extra, and counts the call time on the end button. The speaker toggle stops or
 * restarts that audio, and the end button goes to the home screen and ends the process. onDestroy
 * stops the clip player, releases the audio player and cancels the timer that onCreate set up.
 */
package o.ousm.fakecalls;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.galrera.forkids.R;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.io.File;

@SuppressLint("NewApi")
public class Endcall extends Activity {

	private long startTime = 0;
	private Handler myHandler = new Handler();
	long timeInMillies = 0L;
	long timeSwap = 0L;
	long finalTime = 0L;
	public Button endButton;
	private AdRequest adRequest;
	public Intent intent;
	public MediaPlayer mp;
	/**
	 * Opened from the private "your_prefs" file, where the number of the next clip is kept under
	 * "your_int_key".
	 */
	SharedPreferences sp;
	/**
	 * Set to "Yes" when the launching intent carries an "mp3" extra.
	 */
	public String mp3 = "";
	public ToggleButton tglbtn;
	/**
	 * Seconds of call time so far, raised by one on each timer tick and shown as mm:ss on the end
	 * button.
	 */
	int totalSecs = 0;
	private String images;
	/**
	 * Player for the numbered clip. Only a clipNumber from 1 to 4 creates one.
	 */
	MediaPlayer mPlayer;
	private CountDownTimer countDownTimer;

	public ImageView ivPreview;
	public TextView textView1;
	public TextView textView2;
	public Button button1;

	@Override
	public void onDestroy() {
		mPlayer.stop();
		mPlayer.release();
		if (mp != null) {
			mp.release();
		}
		countDownTimer.cancel();

		super.onDestroy();
	}

	@Override
	protected void onCreate(final Bundle savedInstanceState) {

		
		super.onCreate(savedInstanceState);
		// These four flags show the call over the lock screen, dismiss the keyguard, keep the
		// display on and turn it on.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
		getWindow().addFlags(
				WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		getWindow().addFlags(
				WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
		
		setContentView(R.layout.endcall);
		sp = getSharedPreferences("your_prefs", Activity.MODE_PRIVATE);

		AdView mAdView = (AdView) findViewById(R.id.adView);
		adRequest = new AdRequest.Builder().build();
		mAdView.loadAd(adRequest);

		// Global.clipNumber picks one of four clips, and the stored "your_int_key" is set to the
		// next value in the cycle 1, 2, 3, 4, 1. Any other value plays no clip.
		if (Global.clipNumber == 1) {
			SharedPreferences.Editor editor = sp.edit();

			editor.putInt("your_int_key", 2);
			editor.commit();
			mPlayer = MediaPlayer.create(this, R.raw.audionumber1);
			mPlayer.start();

		} else if (Global.clipNumber == 2) {
			SharedPreferences.Editor editor = sp.edit();

			editor.putInt("your_int_key", 3);
			editor.commit();
			mPlayer = MediaPlayer.create(this, R.raw.audionumber2);
			mPlayer.start();
		} else if (Global.clipNumber == 3) {
			SharedPreferences.Editor editor = sp.edit();

			editor.putInt("your_int_key", 4);
			editor.commit();
			mPlayer = MediaPlayer.create(this, R.raw.audionumber3);
			mPlayer.start();
		} else if (Global.clipNumber == 4) {
			SharedPreferences.Editor editor = sp.edit();

			editor.putInt("your_int_key", 1);
			editor.commit();
			mPlayer = MediaPlayer.create(this, R.raw.audionumber4);
			mPlayer.start();
		}

		totalSecs = 0;
		endButton = (Button) findViewById(R.id.endButton);
		ivPreview = (ImageView) findViewById(R.id.Preview);
		intent = getIntent();
		textView1 = (TextView) findViewById(R.id.textView1);

		tglbtn = (ToggleButton) findViewById(R.id.speakerButton);

		// The toggle starts checked because the "mp3" audio, when given, starts playing in
		// onCreate.
		tglbtn.setChecked(true);
		tglbtn.setOnClickListener(new Button.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Unchecking stops the current player but keeps it. Checking again releases any
				// old player and builds a new one from the same URI, so the audio starts again
				// from its beginning.
				if (!tglbtn.isChecked()) {

					// getExtras() is used without a null check. Incall always adds "Caller", so an
					// intent from Incall carries extras.
					if (intent.getExtras().containsKey("mp3") && mp != null) {
						mp.stop();
					}

				} else {

					if (intent.getExtras().containsKey("mp3")) {
						if (mp != null) {
							mp.stop();
							mp.release();
						}
						mp = MediaPlayer.create(Endcall.this, Uri.parse(intent
								.getExtras().getString("mp3")));
						// Once the clip finishes, this player is reset and released, and none is
						// kept. A clip that cannot be played gives no player.
						if (mp != null) {
							mp.setOnCompletionListener(new OnCompletionListener() {

								@Override
								public void onCompletion(MediaPlayer mp) {
									mp.reset();
									mp.release();
									Endcall.this.mp = null;
								}
							});
							mp.start();
						}

					}

				}

			}

		});

		textView1.setText(intent.getExtras().getString("Caller"));

		if (getIntent().getExtras().containsKey("images")) {
			try {
				images = intent.getExtras().getString("images");
				// The "images" extra is a file path. A path with no file behind it leaves the
				// preview empty.
				File imgFile = new File(images);
				if (imgFile.exists()) {
					Bitmap myBitmap = BitmapFactory.decodeFile(imgFile
							.getAbsolutePath());
					// The picture is scaled to 120 by 120 without filtering, and a file that is no
					// picture shows none. If a file is too large to decode, the OutOfMemoryError
					// is caught and shown as a toast.
					if (myBitmap != null) {
						ivPreview.setImageBitmap(Bitmap.createScaledBitmap(
								myBitmap, 120, 120, false));
					}
				}
			} catch (OutOfMemoryError e) {
				Toast.makeText(this, "Picture is too large", Toast.LENGTH_SHORT)
						.show();
			}

		}
		// The same player setup runs again in the toggle, and the two stay in step only if both
		// are kept the same.
		if (getIntent().getExtras().containsKey("mp3")) {
			mp3 = "Yes";
			mp = MediaPlayer.create(this, Uri.parse(intent.getExtras()
					.getString("mp3")));
			if (mp != null) {
				mp.setOnCompletionListener(new OnCompletionListener() {

					@Override
					public void onCompletion(MediaPlayer mp) {
						mp.reset();
						mp.release();
						Endcall.this.mp = null;
					}
				});
				mp.start();
			}
		}

		timers();

		endButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// Only the audio player is stopped here. The clip player and the timer are left to
				// onDestroy.
				if (intent.getExtras().containsKey("mp3") && mp != null) {
					mp.stop();
				}
				// Opens the home screen in a new task, then finishes this screen and ends the
				// app's own process.
				Intent intent = new Intent(Intent.ACTION_MAIN);
				intent.addCategory(Intent.CATEGORY_HOME);
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(intent);
				finish();
				android.os.Process.killProcess(android.os.Process.myPid());

			}
		});
	}

	public void timers() {
		// A 1,000,000 ms timer with 1,000 ms ticks gives about 1,000 updates, roughly 16 minutes
		// 40 seconds. onFinish is empty, so the display stops there.
		countDownTimer = new CountDownTimer(1000000,
				1000) {
			@Override
			public void onTick(long millisUntilFinished) {
				totalSecs++; // move to next second

				// Hours are dropped. For totalSecs 3725: 3725 % 3600 = 125, 125 / 60 = 2 and 3725
				// % 60 = 5, which gives "02:05".
				int min = totalSecs % (60 * 60) / 60;
				int secs = totalSecs % 60;
				String time = String.format("%02d:%02d", min, secs);
				endButton.setText(time);

			}

			@Override
			public void onFinish() {

			}
		};
		countDownTimer.start();

	}

}
