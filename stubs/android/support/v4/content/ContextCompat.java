/*
 * Stand-in for the support library's android.support.v4.content.ContextCompat:
 * support-v4 r7 lacks it. Only startForegroundService, handed on to the platform.
 */
package android.support.v4.content;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

public class ContextCompat {

  public static ComponentName startForegroundService(Context context, Intent intent) {
    return context.startForegroundService(intent);
  }
}
