/*
 * Launch activity that clears thread_run, starts p005 and finishes at once, so Back from p005 does
 * not return here.
 */
package mb.enlisten;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

// The app's start. Its own screen is not part of this app, so it only opens p005.
public class p000 extends Activity {
	// Cleared while p005 is open; p005 sets it again when it closes.
	public static boolean thread_run;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		thread_run = false;
		startActivity(new Intent(this, p005.class));
		finish();
	}
}
