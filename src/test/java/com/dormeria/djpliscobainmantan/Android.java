package com.dormeria.djpliscobainmantan;

import static org.robolectric.Shadows.shadowOf;

import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** Plays Android's part in the tests: runs the services the app starts and delivers what it posts. */
final class Android {

  /** Runs each service started so far, as Android would, until none is left; returns them in order. */
  static List<Service> runStartedServices() throws Exception {
    List<Service> services = new ArrayList<>();
    Service service;
    Intent intent;
    // Loops until the queue is empty, because a service that runs may start others.
    while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
      Class<?> type = Class.forName(intent.getComponent().getClassName());
      // An IntentService handles its intent. Any other service gets onStartCommand with flags 0
      // and start id 1.
      if (IntentService.class.isAssignableFrom(type))
        service = Robolectric.buildIntentService(type.asSubclass(IntentService.class), intent).create().handleIntent().get();
      else
        service = Robolectric.buildService(type.asSubclass(Service.class), intent).create().startCommand(0, 1).get();
      services.add(service);
      // Delivers what this service posted before the next one runs.
      idle();
    }
    return services;
  }

  static void idle() {
    shadowOf(Looper.getMainLooper()).idle();
  }

  /** Delivers what background threads post to the main thread until done, for at most ten seconds. */
  static void idleUntil(BooleanSupplier done) throws InterruptedException {
    // 10_000_000_000 ns is ten seconds. A timeout returns quietly, and the caller's assertions
    // then fail.
    for (long end = System.nanoTime() + 10_000_000_000L; !done.getAsBoolean() && System.nanoTime() < end; Thread.sleep(10))
      idle();
  }
}
