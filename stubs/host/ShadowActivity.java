/*
 * Stand-in for a part of the device: on a device, back first pops the fragment back stack of the
 * activity and only finishes it when that stack is empty; Robolectric's (the host here)
 * Activity.onBackPressed always finishes. This shadow pops first, as the device does;
 * robolectric.properties installs it.
 */
package host;

import android.app.Activity;
import android.app.FragmentManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(Activity.class)
public class ShadowActivity extends org.robolectric.shadows.ShadowActivity {

	@Implementation
	protected void onBackPressed() {
		FragmentManager fm = realActivity.getFragmentManager();
		if (!fm.isStateSaved() && fm.popBackStackImmediate())
			return;
		super.onBackPressed();
	}
}
