package com.music.gurisongs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * Does Android's part for the app's services, which Robolectric does not run by itself: one
 * instance per service class, created on first start or bind, handed each started intent (an
 * IntentService's work waited for), bound through its own binder, and destroyed once it stopped
 * itself with no binding; MediaPlayer's media info for the data sources, and mounted external
 * storage. Used by the launcher and the tests alike.
 */
final class ServiceHost {

    static final int TRACK_MILLIS = 180000;

    private final Application app;
    private final ShadowApplication shadowApp;
    private final Map<Class<?>, Service> services = new HashMap<>();
    private final Set<Intent.FilterComparison> bindIntents = new HashSet<>();
    private final Set<Class<?>> bound = new HashSet<>();
    private int startId;

    /** Makes the bound services ready for bindService. */
    ServiceHost(Application app) {
        this.app = app;
        this.shadowApp = shadowOf(app);
        // A new process: Robolectric keeps the static LocalBroadcastManager of the last test, with
        // the receivers of its services.
        try {
            Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
            instance.setAccessible(true);
            instance.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        // The device: its external storage is there.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // MediaPlayer: every data source is a track of three minutes, prepared at once.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(TRACK_MILLIS, 0));
        bindable(AudioService.class, "com.music.gurisongs.audio.action.START");
        bindable(AudioCacheService.class, (String) null);
    }

    /** Robolectric hands a binder to the bind intents that match one it was given. */
    private void bindable(Class<? extends Service> serviceClass, String... actions) {
        ComponentName name = new ComponentName(app, serviceClass);
        bound.add(serviceClass);
        for (String action : actions) {
            Intent intent = new Intent(action).setComponent(name);
            bindIntents.add(new Intent.FilterComparison(intent));
            shadowApp.setComponentNameAndServiceForBindServiceForIntent(intent, name,
                    service(serviceClass).onBind(intent));
        }
    }

    @SuppressWarnings("unchecked")
    <T extends Service> T service(Class<T> serviceClass) {
        Service service = services.get(serviceClass);
        if (service == null) {
            service = IntentService.class.isAssignableFrom(serviceClass)
                    ? Robolectric.buildIntentService((Class<? extends IntentService>) serviceClass).create().get()
                    : Robolectric.buildService(serviceClass).create().get();
            services.put(serviceClass, service);
        }
        return (T) service;
    }

    /**
     * Delivers the started intents and the main thread's pending work (broadcasts among it) until
     * neither is left.
     */
    void settle() {
        for (int round = 0; round < 1000; round++) {
            shadowOf(Looper.getMainLooper()).idle();
            // Android hands each started intent to its service on the main thread at once; the
            // IntentServices then work through theirs on their own threads.
            Set<IntentService> working = new HashSet<>();
            boolean delivered = false;
            for (Intent intent; (intent = shadowApp.getNextStartedService()) != null; ) {
                if (bindIntents.contains(new Intent.FilterComparison(intent))) {
                    continue; // Robolectric lists the binds among the starts: Android starts nothing for them.
                }
                Service service;
                try {
                    service = service(Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class));
                } catch (ClassNotFoundException e) {
                    throw new IllegalStateException(e);
                }
                service.onStartCommand(intent, 0, ++startId);
                delivered = true;
                if (service instanceof IntentService) {
                    working.add((IntentService) service);
                }
            }
            if (!delivered) {
                return;
            }
            for (IntentService service : working) {
                shadowOf(serviceLooper(service)).idle();
            }
            // Android destroys a started service that stopped itself (an IntentService once its
            // work is done) and has no binding; its next start creates a new instance.
            for (Iterator<Service> it = services.values().iterator(); it.hasNext(); ) {
                Service service = it.next();
                if (shadowOf(service).isStoppedBySelf() && !bound.contains(service.getClass())) {
                    service.onDestroy();
                    it.remove();
                }
            }
        }
        throw new IllegalStateException("The services did not settle");
    }

    private static Looper serviceLooper(IntentService service) {
        try {
            Field field = IntentService.class.getDeclaredField("mServiceLooper");
            field.setAccessible(true);
            return (Looper) field.get(service);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
