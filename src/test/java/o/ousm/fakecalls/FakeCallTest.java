/*
 * Runs the app's screens in sequence under Robolectric: the launcher entry opens MainActivity, its
 * call button yields an intent for Incall, and answering yields one for Endcall. Each next screen
 * is started from the intent the previous one sent. placeCall, answer and callInProgress chain
 * those steps, while back and playToEnd drive teardown and clip completion. The "your_int_key"
 * value in "your_prefs" is state that tests write before a call and read after it.
 */
package o.ousm.fakecalls;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Looper;

import com.galrera.forkids.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.State;
import org.robolectric.shadows.util.DataSource;

/** Each screen is started with the intent that the screen before it sent, from the launcher on. */
@RunWith(RobolectricTestRunner.class)
public class FakeCallTest {
	/**
	 * setUp gives every source except MISSING one second of media, so this clip can start, play
	 * and end.
	 */
	private static final String CLIP = "file:///sdcard/hello.mp3";
	/**
	 * setUp registers an IOException for this source, so setting it as a player's data source
	 * throws.
	 */
	private static final String MISSING = "file:///sdcard/missing.mp3";

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private final Application app = RuntimeEnvironment.getApplication();

	@Before
	public void setUp() {
		// Host set-up as on a device: every source but a missing one is a one-second clip, a file
		// that is no picture decodes to none, and the ring stream is audible.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
		ShadowMediaPlayer.addException(DataSource.toDataSource(MISSING), new IOException(MISSING));
		ShadowBitmapFactory.setAllowInvalidImageData(false);
		app.getSystemService(AudioManager.class).setStreamVolume(AudioManager.STREAM_RING, 5, 0);
	}

	/**
	 * Resolves the activity class from the intent's explicit component, so the intent must name
	 * one. setup() carries the screen through create, start and resume, and the controller is
	 * returned so callers can drive its later lifecycle.
	 */
	private static ActivityController<? extends Activity> launch(Intent intent) throws Exception {
		return Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName())
				.asSubclass(Activity.class), intent).setup();
	}

	private static Activity start(Intent intent) throws Exception {
		return launch(intent).get();
	}

	/** Presses back and lets the screen close. */
	private static Activity back(ActivityController<? extends Activity> screen) {
		screen.get().onBackPressed();
		// Driving pause, stop and destroy runs the teardown a finished screen gets on a device;
		// the destroyed activity is returned so its players can be inspected.
		return screen.pause().stop().destroy().get();
	}

	private static void letPass(int seconds) {
		// Advances the main looper's clock, running the tasks that fall due within that window.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
	}

	/** Plays the clip to its end; from then on its player throws when used, as on a device. */
	private static void playToEnd(MediaPlayer clip) {
		shadowOf(clip).setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE);
		// Two seconds is past the one-second length setUp gives each source, so the clip reaches
		// its end.
		letPass(2);
	}

	private SharedPreferences prefs() {
		return app.getSharedPreferences("your_prefs", Activity.MODE_PRIVATE);
	}

	/** Starts the app from its launcher entry and places a call; returns the intent it sent. */
	private Intent placeCall(String picture, String clip) throws Exception {
		MainActivity main = (MainActivity) start(app.getPackageManager()
				.getLaunchIntentForPackage(app.getPackageName()));
		main.callerName.setText("Mom");
		main.callerNumber.setText("555 0100");
		main.picturePath.setText(picture);
		main.clipPath.setText(clip);
		// performClick runs the listener synchronously, so the started intent is already queued
		// when the next line reads it; getNextStartedActivity removes it from the queue.
		main.callButton.performClick();
		return shadowOf(main).getNextStartedActivity();
	}

	private static Intent answer(Intent incoming) throws Exception {
		// Starts a fresh Incall from the call intent and presses answer; the returned intent is
		// the one for the in-call screen.
		Incall incall = (Incall) start(incoming);
		incall.answerButton.performClick();
		return shadowOf(incall).getNextStartedActivity();
	}

	private Endcall callInProgress(String clip) throws Exception {
		return (Endcall) start(answer(placeCall("", clip)));
	}

	@Test
	public void placingACallSendsTheCallerAndLoadsTheStoredClipNumber() throws Exception {
		Intent call = placeCall("", "");
		assertEquals(Incall.class.getName(), call.getComponent().getClassName());
		assertEquals("Mom", call.getStringExtra("Caller"));
		assertEquals("555 0100", call.getStringExtra("CallerN"));
		assertEquals("", call.getStringExtra("images"));
		assertFalse(call.hasExtra("mp3"));
		// Nothing is stored yet, so the default of 1 is loaded.
		assertEquals(1, Global.clipNumber);

		// commit writes synchronously, so the next click reads 3.
		prefs().edit().putInt("your_int_key", 3).commit();
		call = placeCall("/sdcard/mom.png", CLIP);
		assertEquals("/sdcard/mom.png", call.getStringExtra("images"));
		assertEquals(CLIP, call.getStringExtra("mp3"));
		assertEquals(3, Global.clipNumber);
	}

	@Test
	public void incomingCallShowsTheCallerAndPictureAndRings() throws Exception {
		File picture = folder.newFile("mom.png");
		try (FileOutputStream out = new FileOutputStream(picture)) {
			Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888)
					.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		Incall incall = (Incall) start(placeCall(picture.getPath(), ""));
		assertEquals("Mom", incall.textView1.getText().toString());
		assertEquals("555 0100", incall.textView2.getText().toString());
		Bitmap shown = ((BitmapDrawable) incall.ivPreview.getDrawable()).getBitmap();
		// A 300 by 200 picture is shown as 120 by 120, so the incoming screen scales it to a fixed
		// square whatever its aspect.
		assertEquals(120, shown.getWidth());
		assertEquals(120, shown.getHeight());
		assertTrue(incall.ringtone.isPlaying());

		incall = (Incall) start(placeCall(picture.getPath() + ".missing", ""));
		assertNull(incall.ivPreview.getDrawable());
		assertTrue(incall.ringtone.isPlaying());

		// A file that is not a picture shows none on either screen.
		Intent call = placeCall(folder.newFile("notes.txt").getPath(), "");
		assertNull(((Incall) start(call)).ivPreview.getDrawable());
		// The same intent is reused for a second, separate Incall, which then answers into
		// Endcall.
		assertNull(((Endcall) start(answer(call))).ivPreview.getDrawable());
	}

	@Test
	public void decliningStopsTheRingAndReturnsToTheStartScreen() throws Exception {
		Incall incall = (Incall) start(placeCall("", ""));
		incall.declineButton.performClick();
		assertFalse(incall.ringtone.isPlaying());
		Intent next = shadowOf(incall).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
		assertTrue((next.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);

		// Leaving the incoming screen with back must also silence the ring once its lifecycle
		// ends.
		assertFalse(((Incall) back(launch(placeCall("", "")))).ringtone.isPlaying());
	}

	@Test
	public void answeringStopsTheRingAndPassesOnWhatWasGiven() throws Exception {
		Incall incall = (Incall) start(placeCall("/sdcard/mom.png", CLIP));
		incall.answerButton.performClick();
		assertFalse(incall.ringtone.isPlaying());
		assertTrue(incall.isFinishing());
		Intent call = shadowOf(incall).getNextStartedActivity();
		assertEquals(Endcall.class.getName(), call.getComponent().getClassName());
		assertEquals("Mom", call.getStringExtra("Caller"));
		assertEquals(CLIP, call.getStringExtra("mp3"));
		assertEquals("/sdcard/mom.png", call.getStringExtra("images"));

		// An absent clip stays absent after answering rather than turning into an empty extra.
		assertFalse(answer(placeCall("", "")).hasExtra("mp3"));
	}

	@Test
	public void theCallPlaysTheStoredBuiltInClipAndStoresTheNext() throws Exception {
		prefs().edit().putInt("your_int_key", 4).commit();
		Endcall call = callInProgress("");
		assertEquals(R.raw.audionumber4, shadowOf(call.mPlayer).getSourceResId());
		assertTrue(call.mPlayer.isPlaying());
		// After number 4 the stored value returns to 1, so the built-in clips cycle back to the
		// first.
		assertEquals(1, prefs().getInt("your_int_key", 0));
	}

	@Test
	public void theSpeakerToggleStopsAndRestartsTheGivenClip() throws Exception {
		Endcall call = callInProgress(CLIP);
		MediaPlayer first = call.mp;
		assertTrue(first.isPlaying());
		call.tglbtn.performClick();
		assertFalse(first.isPlaying());
		call.tglbtn.performClick();
		// Turning the speaker back on builds a new player instead of restarting the stopped one.
		assertNotSame(first, call.mp);
		assertTrue(call.mp.isPlaying());

		// Once the clip has ended and its player throws on invalid use, toggling twice must still
		// end with a playing clip.
		playToEnd(call.mp);
		call.tglbtn.performClick();
		call.tglbtn.performClick();
		assertTrue(call.mp.isPlaying());

		call = callInProgress(MISSING);
		call.tglbtn.performClick();
		call.tglbtn.performClick();
		// When the data source cannot be set, the toggle leaves no player at all.
		assertNull(call.mp);
	}

	@Test
	public void theEndButtonCountsTheCallTime() throws Exception {
		Endcall call = callInProgress("");
		// The first second is counted at the start, so 74 seconds later 75 are shown.
		letPass(74);
		// 75 seconds is one minute and 15 seconds, shown zero-padded as minutes and seconds.
		assertEquals("01:15", call.endButton.getText().toString());
	}

	@Test
	public void endingTheCallStopsTheClipAndGoesHome() throws Exception {
		Endcall call = callInProgress(CLIP);
		call.endButton.performClick();
		assertFalse(call.mp.isPlaying());
		Intent home = shadowOf(call).getNextStartedActivity();
		// The next screen is the device's home screen, not the start screen.
		assertEquals(Intent.ACTION_MAIN, home.getAction());
		assertTrue(home.hasCategory(Intent.CATEGORY_HOME));
		assertTrue(call.isFinishing());

		call = callInProgress(CLIP);
		// Ending after the clip has played out must still finish the screen even though the player
		// now throws on invalid use.
		playToEnd(call.mp);
		call.endButton.performClick();
		assertTrue(call.isFinishing());

		call = (Endcall) back(launch(answer(placeCall("", CLIP))));
		// After back and destroy, both the given clip's player and the built-in clip's player are
		// released.
		assertEquals(State.END, shadowOf(call.mp).getState());
		assertEquals(State.END, shadowOf(call.mPlayer).getState());
	}
}
