package com.app.bestpianoinstrumentalrichardclayderman;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;

/** Starts each service the app asked for, as Android would, one instance a class, and waits on the main looper. */
final class StartedServices {
    private final Application app;
    private final Map<Class<?>, ServiceController<? extends Service>> running = new HashMap<>();
    private int startId;

    StartedServices(Application app) {
        this.app = app;
    }

    @SuppressWarnings("unchecked")
    void deliver() throws Exception {
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            Class<? extends Service> type = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
            // Robolectric records a bindService intent among the started ones; a bind is no start.
            if (type == AudioCacheService.class && intent.getAction() == null) continue;
            ServiceController<? extends Service> controller = running.get(type);
            if (controller == null) {
                controller = Robolectric.buildService(type, intent).create();
                running.put(type, controller);
            }
            controller.withIntent(intent).startCommand(0, ++startId);
        }
    }

    /** Delivers started services and runs the main looper until the condition holds. */
    void until(BooleanSupplier condition, String what) throws Exception {
        for (int i = 0; i < 400; i++) {
            deliver();
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            Thread.sleep(20);
        }
        throw new AssertionError("waited in vain for " + what);
    }

    /** Creates the AudioCacheService that a bindService call of the app connects to. */
    ServiceController<AudioCacheService> bindableCache() {
        ServiceController<AudioCacheService> cache = Robolectric.buildService(AudioCacheService.class).create();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioCacheService.class),
                cache.get().onBind(new Intent(app, AudioCacheService.class)));
        return cache;
    }

    void destroy() {
        for (ServiceController<? extends Service> controller : running.values()) controller.destroy();
    }
}
