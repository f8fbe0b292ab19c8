// Stand-in for the card-scanning SDK's scanning screen; a plain Activity, with no camera work.
package com.torrator.android.dyscan;

import android.app.Activity;

public class DyScanActivity extends Activity {
}
