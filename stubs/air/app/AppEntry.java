// Stand-in for the Adobe AIR runtime's launcher activity, which no registry serves:
// a plain activity, so that AirLauncher builds and runs; it starts no AIR content.
package air.app;

import android.app.Activity;

public class AppEntry extends Activity {
}
