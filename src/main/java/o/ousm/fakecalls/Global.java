/*
 * Application class holding the static clip number that Endcall reads to pick its clip.
 */
package o.ousm.fakecalls;

import android.app.Application;

public class Global extends Application {
	public static int clipNumber;
}
