/*
 * Test helper that plays the Android system's role for started services under Robolectric. deliver
 * moves each recorded intent to a per-class ServiceController with rising start ids; run loops,
 * idling the main looper, delivering, destroying services that stopped themselves with their last
 * id, and sleeping while an IntentService still works. All state is static and is reset when
 * Robolectric supplies a new application for the next test.
 */
package com.brameto.laguslamterbaikoffline;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/**
 * Does for the app what Android does under Robolectric, which only records started services: hands
 * each started intent to its service (one live instance per class, created on first use, destroyed
 * once it stops itself with its last start id) and lets IntentServices finish their work.
 */
final class AndroidHost {
	private static Application application;
	private static final Map<Class<?>, ServiceController<? extends Service>> live = new HashMap<>();
	/**
	 * The start id last given to each class; it keeps counting after an instance is destroyed and
	 * is reset only when the application changes.
	 */
	private static final Map<Class<?>, Integer> lastStartIds = new HashMap<>();

	private AndroidHost() {
	}

	/** Starts a service with an intent as Android does, then runs until all is quiet. */
	static <T extends Service> T start(Class<T> serviceClass, Intent intent) {
		T service = deliver(serviceClass, intent);
		run();
		return service;
	}

	/** The live instance of a service, or null. */
	static <T extends Service> T service(Class<T> serviceClass) {
		ServiceController<? extends Service> controller = controllers().get(serviceClass);
		return controller == null ? null : serviceClass.cast(controller.get());
	}

	/** Hands every recorded started-service intent to its service, without waiting for the work. */
	static void deliver() {
		Intent intent;
		while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
			try {
				deliver(Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class), intent);
			} catch (ClassNotFoundException e) {
				throw new AssertionError(e);
			}
		}
	}

	/** Delivers and idles the main looper until no intent is waiting and no IntentService is busy. */
	static void run() {
		// A 30-second limit turns a service that never stops into a test failure instead of a
		// hang.
		long deadline = System.currentTimeMillis() + 30000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			deliver();
			boolean busy = false;
			Iterator<Map.Entry<Class<?>, ServiceController<? extends Service>>> it = controllers().entrySet().iterator();
			while (it.hasNext()) {
				Map.Entry<Class<?>, ServiceController<? extends Service>> entry = it.next();
				Service service = entry.getValue().get();
				int stopId = shadowOf(service).getStopSelfId();
				// stopSelf without an id records 0. An id counts only if it is the latest: after
				// two starts, stopSelf(1) leaves the service alive and stopSelf(2) destroys it.
				if (shadowOf(service).isStoppedBySelf() && (stopId == 0 || stopId == lastStartIds.get(entry.getKey()))) {
					entry.getValue().destroy();
					it.remove();
				} else if (service instanceof IntentService) {
					// A live IntentService that has not stopped may still be working on its
					// thread, so the loop waits for it.
					busy = true;
				}
			}
			if (!busy && shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService() == null) {
				// Idling again can post work that starts another service, so the queue is checked
				// a second time before returning.
				shadowOf(Looper.getMainLooper()).idle();
				if (shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService() == null) return;
			}
			if (System.currentTimeMillis() > deadline) throw new AssertionError("services still busy: " + live.keySet());
			try {
				Thread.sleep(5);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	@SuppressWarnings("unchecked")
	private static <T extends Service> T deliver(Class<T> serviceClass, Intent intent) {
		ServiceController<T> controller = (ServiceController<T>) controllers().get(serviceClass);
		if (controller == null) {
			// The first intent is used to build the controller, and create runs onCreate once
			// before any startCommand.
			controller = Robolectric.buildService(serviceClass, intent).create();
			live.put(serviceClass, controller);
		}
		// Start ids begin at 1 for each class, as Android's do for a new service.
		int startId = lastStartIds.containsKey(serviceClass) ? lastStartIds.get(serviceClass) + 1 : 1;
		lastStartIds.put(serviceClass, startId);
		controller.withIntent(intent).startCommand(0, startId);
		return controller.get();
	}

	/**
	 * Destroys the services of an earlier test's application, so that their receivers leave the
	 * LocalBroadcastManager that all tests share, and forgets them.
	 */
	private static Map<Class<?>, ServiceController<? extends Service>> controllers() {
		// Each test gets a new application, so a changed instance means any live controllers
		// belong to an earlier test.
		if (application != RuntimeEnvironment.getApplication()) {
			application = RuntimeEnvironment.getApplication();
			for (ServiceController<? extends Service> controller : live.values()) controller.destroy();
			live.clear();
			lastStartIds.clear();
		}
		return live;
	}
}
