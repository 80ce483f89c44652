/*
 * Launches each activity that the launcher intent resolves to twice, checking how many services
 * each launch starts and that the list shows the three bundled titles both times.
 */
package com.dormeria.djpliscobainmantan;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.app.ListActivity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.widget.ListAdapter;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The app's start: each launcher activity, launched as Android's launcher would, prints the titles it lists. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

  @Test
  public void eachLauncherScreenListsTheBundledPlaylistThenItsSavedCopy() throws Exception {
    Application app = RuntimeEnvironment.getApplication();
    Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
    List<ResolveInfo> screens = app.getPackageManager().queryIntentActivities(launcher, 0);
    assertEquals(2, screens.size());
    for (ResolveInfo screen : screens) {
      for (int servicesRun : new int[] {2, 1}) {
        // Both services keep the current playlist in static state; clearing it stops a launch from
        // reusing a playlist that an earlier launch left in memory.
        Audioplayer_1610110469_fb3041a99b_PlaylistManager.setCurrentPlaylist(null);
        Audioplayer_1610108741_098e9f1195_PlaylistManager.setCurrentPlaylist(null);
        // Adds FLAG_ACTIVITY_NEW_TASK, the flag a home-screen launcher adds when it starts an
        // activity.
        Intent launch = new Intent(launcher).setClassName(app, screen.activityInfo.name).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        ListActivity activity = (ListActivity) Robolectric.buildActivity(
          Class.forName(screen.activityInfo.name).asSubclass(ListActivity.class), launch).setup().get();
        // the first launch loads nothing, then expands and saves; the next one loads the saved file
        assertEquals(servicesRun, Android.runStartedServices().size());
        List<String> titles = new ArrayList<>();
        ListAdapter adapter = activity.getListAdapter();
        // A null adapter yields an empty list, so the assertion below fails with the printed names
        // rather than with a NullPointerException.
        for (int i = 0; adapter != null && i < adapter.getCount(); i++)
          titles.add((String) adapter.getItem(i));
        System.out.println(screen.activityInfo.name + ": " + titles);
        assertEquals(asList("Summer Mix", "Night Session", "Live Radio"), titles);
      }
    }
  }
}
