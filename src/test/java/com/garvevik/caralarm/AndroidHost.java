package com.garvevik.caralarm;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * Android's part for the tests and the start: one instance of each service class, bindings
 * connected to the app's own services, started intents handed to the class they name, media info
 * for the player, and the main looper run.
 */
final class AndroidHost
{
    final Application app = RuntimeEnvironment.getApplication();
    private final Map<Class<?>, Service> services = new HashMap<Class<?>, Service>();
    /**
     * Robolectric records a binding among the started services; these are not handed on as starts.
     */
    private final List<Intent> bindIntents = new ArrayList<Intent>();
    private int startId;
    /**
     * Every started intent handed on to its service, in order.
     */
    final List<Intent> handed = new ArrayList<Intent>();

    AndroidHost()
    {
        resetBroadcasts();
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(2000, 0));
        Intent cache = new Intent(app, AudioCacheService.class);
        Intent player = new Intent("com.garvevik.caralarm.soundboard.action.START", null, app, SoundboardService.class);
        for(Intent bind : new Intent[] { cache, player })
        {
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, bind.getComponent(), binder(bind));
            bindIntents.add(bind);
        }
        shadowOf(app).setComponentNameAndServiceForBindService(player.getComponent(), binder(player));
    }

    /**
     * LocalBroadcastManager keeps one static instance for the whole run: a fresh one per host keeps
     * the receivers of the services of earlier tests from hearing this test's broadcasts.
     */
    private static void resetBroadcasts()
    {
        try
        {
            Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
            instance.setAccessible(true);
            instance.set(null, null);
        }
        catch(ReflectiveOperationException e)
        {
            throw new AssertionError(e);
        }
    }

    private IBinder binder(Intent intent)
    {
        try
        {
            return service(Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class)).onBind(intent);
        }
        catch(ClassNotFoundException e)
        {
            throw new AssertionError(e);
        }
    }

    @SuppressWarnings("unchecked")
    <T extends Service> T service(Class<T> type)
    {
        Service service = services.get(type);
        if(null == service)
        {
            service = Robolectric.buildService(type).create().get();
            services.put(type, service);
        }
        return (T)service;
    }

    /**
     * The local broadcasts of these actions, in the order they arrive.
     */
    List<Intent> receive(String... actions)
    {
        List<Intent> received = new ArrayList<Intent>();
        IntentFilter filter = new IntentFilter();
        for(String action : actions)
        {
            filter.addAction(action);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                received.add(intent);
            }
        }, filter);
        return received;
    }

    /**
     * Runs the main looper and hands on started services until the condition holds; fails after ten seconds.
     */
    void runUntil(BooleanSupplier condition)
    {
        long end = System.currentTimeMillis() + 10000;
        while(!step() || !condition.getAsBoolean())
        {
            if(System.currentTimeMillis() > end)
            {
                throw new AssertionError("Timed out waiting for the app");
            }
        }
    }

    /**
     * Runs until nothing has happened for a quarter of a second.
     */
    void settle()
    {
        long quietSince = System.currentTimeMillis();
        while(System.currentTimeMillis() - quietSince < 250)
        {
            if(!step())
            {
                quietSince = System.currentTimeMillis();
            }
        }
    }

    private boolean isBinding(Intent intent)
    {
        for(Intent bind : bindIntents)
        {
            if(bind.filterEquals(intent))
            {
                return true;
            }
        }
        return false;
    }

    void start(Intent intent)
    {
        handed.add(intent);
        try
        {
            service(Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class)).onStartCommand(intent, 0, ++startId);
        }
        catch(ClassNotFoundException e)
        {
            throw new AssertionError(e);
        }
    }

    /**
     * One round; true when there was nothing to do.
     */
    private boolean step()
    {
        boolean quiet = shadowOf(Looper.getMainLooper()).isIdle();
        shadowOf(Looper.getMainLooper()).idle();
        for(Intent intent; null != (intent = shadowOf(app).getNextStartedService()); quiet = false)
        {
            if(!isBinding(intent))
            {
                start(intent);
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
        if(quiet)
        {
            try
            {
                Thread.sleep(10);
            }
            catch(InterruptedException e)
            {
                Thread.currentThread().interrupt();
            }
        }
        return quiet;
    }
}
