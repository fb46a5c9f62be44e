/*
 * Reads a caller name, number, picture path and clip path typed into the main layout. When the
 * call button is pressed, it loads the stored clip counter into Global.clipNumber and starts
 * Incall with the four values as extras.
 */
package o.ousm.fakecalls;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;

import com.galrera.forkids.R;

public class MainActivity extends Activity {
	public EditText callerName;
	public EditText callerNumber;
	public EditText picturePath;
	public EditText clipPath;
	public Button callButton;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);
		// Views are looked up only after setContentView has inflated the layout. The listener
		// reads their text when the button is clicked, so edits made after creation are sent.
		callerName = (EditText) findViewById(R.id.callerName);
		callerNumber = (EditText) findViewById(R.id.callerNumber);
		picturePath = (EditText) findViewById(R.id.picturePath);
		clipPath = (EditText) findViewById(R.id.clipPath);
		callButton = (Button) findViewById(R.id.callButton);

		callButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Endcall stores the next built-in clip under "your_int_key"; it is read back here
				// so that each call plays the next one, starting with the first.
				SharedPreferences sp = getSharedPreferences("your_prefs",
						Activity.MODE_PRIVATE);
				Global.clipNumber = sp.getInt("your_int_key", 1);

				Intent intent = new Intent(MainActivity.this, Incall.class);
				intent.putExtra("Caller", callerName.getText().toString());
				intent.putExtra("CallerN", callerNumber.getText().toString());
				// An empty path means no picture.
				intent.putExtra("images", picturePath.getText().toString());
				String mp3 = clipPath.getText().toString();
				// When the field is empty the clip extra is left out entirely, unlike the picture
				// path, so Incall sees no "mp3" key rather than an empty string.
				if (mp3.length() > 0) {
					intent.putExtra("mp3", mp3);
				}
				startActivity(intent);
			}
		});
	}
}
