/*
 * Stands in for the Android system around the app's services under Robolectric. Call install at
 * the start of each test: it calls reset, gives every media source the same duration, maps asset
 * descriptors, runs AsyncTask work inline and registers the binders of the audio and cache
 * services. service keeps one instance per class, so tests, starts and binds all reach the same
 * object. settle repeats passes over the main looper, queued service starts and IntentService
 * loopers until a whole pass finds nothing to do.
 */
package com.obtano.akkisingh;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import java.lang.reflect.Field;
import java.util.LinkedHashMap;
import java.util.Map;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

/**
 * The part of the Android system that Robolectric leaves to its user: it creates the app's
 * services when they are started or bound and hands them their intents and binders, and it gives
 * the MediaPlayer its media (every track lasts TRACK_MILLIS). Background tasks run as soon as
 * they are started.
 */
final class Host {
    /**
     * The length of every track, also used by tests to idle past the end of one.
     */
    static final int TRACK_MILLIS = 2000;

    /**
     * One service per class. Insertion order decides the order in which reset destroys services
     * and settle visits them.
     */
    private static final Map<Class<?>, Service> services = new LinkedHashMap<>();
    /**
     * Keeps rising across settle calls and across tests, because reset leaves it alone.
     */
    private static int startId;

    private Host() {
    }

    /**
     * The audio service answers any bind of the app (the screens bind it with several actions),
     * the cache service a bind with its plain intent.
     */
    static void install() throws Exception {
        // Runs first, so that the binders registered below come from newly built services.
        reset();
        // Every data source gets a duration of TRACK_MILLIS and no preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(TRACK_MILLIS, 0));
        // An asset's data source is known by its offset in the app's package.
        DataSource.setFileDescriptorTransform((descriptor, offset) -> "asset@" + offset);
        // AsyncTask work runs on the calling thread when the task is executed, so it has finished
        // before execute returns.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        Application app = RuntimeEnvironment.getApplication();
        // Any bind whose component is AudioService gets this binder, whatever the intent's action.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
                service(AudioService.class).onBind(new Intent(app, AudioService.class)));
        Intent cache = new Intent(app, AudioCacheService.class);
        // The cache service's binder answers only a bind with exactly this intent.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(cache, new ComponentName(app, AudioCacheService.class),
                service(AudioCacheService.class).onBind(cache));
    }

    /**
     * Builds and creates the service on first request, then returns the same instance. asSubclass
     * throws if the type is not a Service.
     */
    static <T> T service(Class<T> type) {
        if (!services.containsKey(type)) {
            services.put(type, Robolectric.buildService(type.asSubclass(Service.class)).create().get());
        }
        return type.cast(services.get(type));
    }

    /**
     * Starts from a new process: the services of earlier tests are gone, and so are the app's
     * static state and the broadcast receivers they registered.
     */
    static void reset() throws Exception {
        // Each service is destroyed before the map is emptied, so the next call to service builds
        // a new one.
        for (Service service : services.values()) {
            service.onDestroy();
        }
        services.clear();
        // Static playlist and cache-map state would otherwise carry over into the next test.
        AudioService.currentPlaylist = null;
        AudioCacheService.putCacheMap(AudioService.CACHE_FILE, null);
        // Clears LocalBroadcastManager's singleton by reflection, so getInstance builds a new one
        // and receivers registered by earlier tests stop getting broadcasts.
        Field broadcasts = LocalBroadcastManager.class.getDeclaredField("mInstance");
        broadcasts.setAccessible(true);
        broadcasts.set(null, null);
    }

    /**
     * Runs everything the app set going until nothing is left: posted work, started services and
     * their worker threads.
     */
    static void settle() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // busy records whether this pass did anything. One more pass follows until a pass does
        // nothing, because work in one place can post work to another.
        for (boolean busy = true; busy; ) {
            busy = false;
            shadowOf(Looper.getMainLooper()).idle();
            for (Intent intent = shadowOf(app).getNextStartedService(); intent != null; intent = shadowOf(app).getNextStartedService()) {
                Class<? extends Service> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
                // Robolectric lists binds among the starts; the cache service's bind has no action.
                if (type != AudioCacheService.class || intent.getAction() != null) {
                    // Each delivered start gets the next startId, as the system would give it.
                    service(type).onStartCommand(intent, 0, ++startId);
                }
                // Set even for a skipped bind, which costs one extra empty pass at most.
                busy = true;
            }
            for (Service service : services.values()) {
                if (service instanceof IntentService) {
                    // An IntentService handles its intents on a looper of its own. That looper is
                    // read by reflection and idled so queued onHandleIntent work runs during this
                    // pass.
                    Field field = IntentService.class.getDeclaredField("mServiceLooper");
                    field.setAccessible(true);
                    Looper looper = (Looper) field.get(service);
                    if (!shadowOf(looper).isIdle()) {
                        shadowOf(looper).idle();
                        busy = true;
                    }
                }
            }
            // Work that the service threads posted back to the main looper forces another pass.
            busy |= !shadowOf(Looper.getMainLooper()).isIdle();
        }
    }
}
