/*
 * Runs the app's services by hand for Robolectric tests, keeping one live instance per service
 * class in services. bind registers a service's binder with the application shadow. deliverStarted
 * drains the shadow's queue of started intents into onStartCommand and then destroys the services
 * that stopped themselves. runUntil repeats deliverStarted and short looper steps until a
 * condition holds. Services are created on first use and created anew after a destroy.
 */
package cloud.torviria.yusufkalo;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.IBinder;
import android.os.Looper;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowService;

/**
 * Plays Android's part for the app's services under Robolectric, which only records
 * startService and bindService: it creates each service once, hands its real binder to
 * bindService, and delivers started intents to onStartCommand.
 */
final class ServiceHost {
  private final Application app = RuntimeEnvironment.getApplication();
  /**
   * Keyed by class name; an entry is removed when its service is destroyed, so service() then
   * builds a fresh one.
   */
  private final Map<String, Service> services = new HashMap<>();
  /**
   * For each service, the id given to its latest onStartCommand, which a stopSelf(id) must match
   * to stop it.
   */
  private final Map<String, Integer> lastStartIds = new HashMap<>();
  /**
   * One counter for all services, so ids rise from 1 across them; only the latest id per service
   * is compared.
   */
  private int startId;

  /** The running service of that class, created on first use. */
  <T extends Service> T service(Class<T> type) {
    Service service = services.get(type.getName());
    if (service == null) {
      // create() runs onCreate only; start intents reach the service later through deliverStarted.
      service = Robolectric.buildService(type).create().get();
      services.put(type.getName(), service);
    }
    return type.cast(service);
  }

  /** Makes bindService, with no action or with any of these, connect to the service's binder. */
  <T extends Service> T bind(Class<T> type, String... actions) {
    T service = service(type);
    ComponentName component = new ComponentName(app, type);
    // onBind runs once here, and the same binder is registered for the plain intent and for one
    // intent per action, since the shadow looks a bind up by its intent.
    IBinder binder = service.onBind(new Intent(app, type));
    shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, type), component, binder);
    for (String action : actions) {
      shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
          new Intent(action, null, app, type), component, binder);
    }
    return service;
  }

  /**
   * Hands every waiting started intent to its service's onStartCommand, then destroys the
   * services that stopped themselves.
   */
  void deliverStarted() {
    // Drains the queue one intent at a time, always with flags 0. A service started from inside
    // onStartCommand joins the queue and is delivered in the same loop.
    for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
      try {
        Class<? extends Service> type =
            Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
        // The id is recorded before onStartCommand, so a stopSelf(id) made during the call already
        // compares against it.
        lastStartIds.put(type.getName(), ++startId);
        service(type).onStartCommand(intent, 0, startId);
      } catch (ClassNotFoundException e) {
        // An intent naming a class that can't be loaded fails the test.
        throw new AssertionError(e);
      }
    }
    // Copied because destroyIfStopped removes entries while the keys are walked.
    for (String name : new ArrayList<>(services.keySet())) {
      destroyIfStopped(name);
    }
  }

  /**
   * As Android does, destroys a service that called stopSelf(), or stopSelf(id) with the id of
   * its latest start (an IntentService whose queue has run out); a later start creates a new one.
   */
  private void destroyIfStopped(String name) {
    Service service = services.get(name);
    ShadowService shadow = shadowOf(service);
    int stopId = shadow.getStopSelfId();
    // Example: a service started with ids 3 and 5 that calls stopSelf(3) keeps running, while
    // stopSelf(5) destroys it. A stop id of 0 is a plain stopSelf(). A service never started here
    // defaults to -1, so stopSelf(id) never stops it.
    if (shadow.isStoppedBySelf() && (stopId == 0 || stopId == lastStartIds.getOrDefault(name, -1))) {
      services.remove(name);
      service.onDestroy();
    }
  }

  /**
   * Delivers started intents and runs the main looper, 10 ms of its clock at a time, until the
   * condition holds; fails after 20 s.
   */
  void runUntil(BooleanSupplier condition) {
    // Wall-clock deadline. The condition is checked before each pass, so one that already holds
    // returns at once without delivering anything.
    long end = System.currentTimeMillis() + 20000;
    while (!condition.getAsBoolean()) {
      if (System.currentTimeMillis() > end) {
        throw new AssertionError("condition not met in time");
      }
      deliverStarted();
      // Advances the looper's clock by 10 ms, running delayed main-thread work as it falls due.
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
      try {
        // A short real sleep between passes leaves time for background threads, such as HTTP
        // fetches and downloads.
        Thread.sleep(5);
      } catch (InterruptedException e) {
        throw new AssertionError(e);
      }
    }
  }
}
