/*
 * Shows an incoming call screen over the lock screen and plays the device's default ringtone. It
 * reads the caller name, a second caller line, an optional picture path and an optional audio path
 * from the intent extras. A banner ad and an interstitial ad load as the screen opens. Answering
 * opens Endcall with the name, the audio path and the picture path, and declining opens
 * MainActivity. Each button stops the ringtone and shows the interstitial if it has loaded by
 * then.
 */
package o.ousm.fakecalls;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.galrera.forkids.R;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

import java.io.File;

public class Incall extends Activity {
	public Button answerButton;
	public Button declineButton;
	public TextView textView1;
	public TextView textView2;
	/**
	 * Stays "" unless an "mp3" extra arrives. The answer button passes it on only when it differs
	 * from "".
	 */
	public String mp3 = "";
	private AdRequest adRequest;
	public Ringtone ringtone;
	public ImageView ivPreview;
	public String images = "";
	/**
	 * Loaded in onCreate and shown from either button only if loading has finished by the time of
	 * the click.
	 */
	private InterstitialAd interstitial;

	@Override
	protected void onDestroy() {
		ringtone.stop();
		super.onDestroy();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
		getWindow().addFlags(
				WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		getWindow().addFlags(
				WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
		
		setContentView(R.layout.incomingcall);
		// Create the interstitial
		this.interstitial = new InterstitialAd(this);
		
		// The interstitial's ad unit id comes from the string resource interstitial_ad_unit_id.
		interstitial.setAdUnitId(getResources().getString(
				R.string.interstitial_ad_unit_id));
		interstitial.loadAd(new AdRequest.Builder().build());
		AdView mAdView = (AdView) findViewById(R.id.adView);
		adRequest = new AdRequest.Builder().build();
		mAdView.loadAd(adRequest);
		answerButton = (Button) findViewById(R.id.StartButton);
		
		declineButton = (Button) findViewById(R.id.endButton);
		ivPreview = (ImageView) findViewById(R.id.ivPreview);
		textView1 = (TextView) findViewById(R.id.textView1);
		textView2 = (TextView) findViewById(R.id.textView2);
		
		Intent intent = getIntent();
		textView1.setText(intent.getExtras().getString("Caller"));
		// The "CallerN" text is only shown here and is not passed on to Endcall.
		textView2.setText(intent.getExtras().getString("CallerN"));
		if (getIntent().getExtras().containsKey("images")) {
			images = intent.getExtras().getString("images");
			try {
				File imgFile = new File(images);
				if (imgFile.exists()) {
	
					Bitmap myBitmap = BitmapFactory.decodeFile(imgFile
							.getAbsolutePath());
					// A file that is no picture shows none.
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
		if (getIntent().getExtras().containsKey("mp3")) {
			mp3 = intent.getExtras().getString("mp3");

		}
		// The device's default ringtone plays until the call is answered or declined, and both
		// buttons stop it first. Leaving the screen stops it as well.
		Uri notification = RingtoneManager
				.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
		ringtone = RingtoneManager.getRingtone(getApplicationContext(), notification);
		ringtone.play();

		answerButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				ringtone.stop();
				Intent mainIntent = new Intent(Incall.this, Endcall.class);
				// Passes the name as shown on screen, which Endcall puts in its own textView1.
				mainIntent.putExtra("Caller", textView1.getText().toString());
				if (mp3 != "") {
					mainIntent.putExtra("mp3", mp3);
				}
				if (images != "") {
					mainIntent.putExtra("images", images);
				}
				// With CLEAR_TOP, any activities above an Endcall already in the task are closed
				// before it is shown.
				mainIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(mainIntent);
				// This screen finishes before the interstitial is shown, so the ad appears over
				// the new call screen.
				Incall.this.finish();
				if (interstitial.isLoaded()) {
					interstitial.show();
				}
			}
		});
		declineButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				ringtone.stop();
				// Decline goes to MainActivity with CLEAR_TOP but does not finish this screen
				// itself.
				Intent intent = new Intent(getApplicationContext(),
						MainActivity.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);

				if (interstitial.isLoaded()) {
					interstitial.show();
				}

			}
		});
	}

}
