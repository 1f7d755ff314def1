// Stand-in for the Dotmetrics analytics SDK (a measurement service: not rebuilt here): logs its start.
package dotmetrics.analytics;

import android.content.Context;
import android.util.Log;

public class Dotmetrics {
  public static void init(Context context) {
    Log.i("Dotmetrics", "init " + context.getPackageName());
  }
}
