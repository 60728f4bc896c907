/*
 * Sets up the app's native library and a table of named API classes when the class loads, then
 * wires process lifecycle, content state, plugins and API hooks on creation. onCreate does this in
 * order: bundled properties, then the process lifecycle observer, then ContentsManager, then
 * plugin instances, then API create hooks. onStart and onStop share startCount and notify the
 * registered listeners only when that count moves between zero and one. onTerminate undoes each
 * step, and onTrimMemory passes the trim level to every plugin and to ApiManager.
 */
package jp.co.gallarix.hybridapp.appbase;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.os.Handler;

import androidx.lifecycle.DefaultLifecycleObserver;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.ProcessLifecycleOwner;

import java.lang.ref.WeakReference;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import jp.co.gallarix.hybridapp.BundledProperties;
import jp.co.gallarix.hybridapp.appbase.api.ApiClassSpec;
import jp.co.gallarix.hybridapp.appbase.api.ApiManager;
import jp.co.gallarix.hybridapp.appbase.api.console.Console;
import jp.co.gallarix.hybridapp.appbase.api.contents.Contents;
import jp.co.gallarix.hybridapp.appbase.api.device.Device;
import jp.co.gallarix.hybridapp.appbase.api.event.Event;
import jp.co.gallarix.hybridapp.appbase.api.filesystem.FileSystem;
import jp.co.gallarix.hybridapp.appbase.api.globalization.Globalization;
import jp.co.gallarix.hybridapp.appbase.api.launcher.Launcher;
import jp.co.gallarix.hybridapp.appbase.api.localnotification.LocalNotification;
import jp.co.gallarix.hybridapp.appbase.api.localnotification.LocalNotificationInitializer;
import jp.co.gallarix.hybridapp.appbase.api.localstorage.LocalStorage;
import jp.co.gallarix.hybridapp.appbase.api.notification.Notification;
import jp.co.gallarix.hybridapp.appbase.api.platform.Platform;
import jp.co.gallarix.hybridapp.appbase.api.webview.WebView;
import jp.co.gallarix.hybridapp.appbase.plugin.IPluginBase;
import jp.co.gallarix.hybridapp.appbase.plugin.PluginClassSpec;
import jp.co.gallarix.hybridapp.appbase.plugin.PluginManager;

/**
 * Tracks whether any activity is started through lifecycle callbacks; only onStart and onStop carry logic,
 * the other callbacks are intentionally empty.
 */
public abstract class BaseApplication extends Application implements DefaultLifecycleObserver {

    public enum AppState {
        LAUNCHING,
        FOREGROUND_FIRST_TIME,
        FOREGROUND,
        BACKGROUND;
    }

    /**
     * Raised in onStart and lowered in onStop; listeners hear only the 0→1 and 1→0 transitions, so
     * a count that stays above zero produces no further callbacks.
     */
    public final AtomicInteger startCount = new AtomicInteger();
    /**
     * Guarded by synchronizing on the list itself in add, remove and both notification loops, so
     * registration from another thread waits for an in-progress notification to finish.
     */
    public final ArrayList<ApplicationLifecycleListener> listeners = new ArrayList<>();

    static {
        // Load native library.
        System.loadLibrary("native_jni");

        // API クラス仕様の登録
        {
            // Reused for every registration below; each built spec is stored in ApiManager.specs
            // under spec.name, and its create and terminate hooks are run later from onCreate and
            // onTerminate.
            ApiClassSpec spec;
            ApiClassSpec.Builder builder;

            spec = new ApiClassSpec.Builder(jp.co.gallarix.hybridapp.appbase.api.application.Application.class, "application").build();
            ApiManager.specs.put(spec.name, spec);

            spec = new ApiClassSpec.Builder(Console.class, "console").build();
            ApiManager.specs.put(spec.name, spec);

            spec = new ApiClassSpec.Builder(Contents.class, "contents").build();
            ApiManager.specs.put(spec.name, spec);

            spec = new ApiClassSpec.Builder(Device.class, "device").build();
            ApiManager.specs.put(spec.name, spec);

            spec = new ApiClassSpec.Builder(Event.class, "event").build();
            ApiManager.specs.put(spec.name, spec);

            spec = new ApiClassSpec.Builder(FileSystem.class, "filesystem").build();
            ApiManager.specs.put(spec.name, spec);

            spec = new ApiClassSpec.Builder(Globalization.class, "globalization").build();
            ApiManager.specs.put(spec.name, spec);

            spec = new ApiClassSpec.Builder(Launcher.class, "launcher").build();
            ApiManager.specs.put(spec.name, spec);

            // The builder is kept here, unlike the plain entries above, because
            // onApplicationCreate must be set before build(); the initializer runs once from the
            // ApiManager block in onCreate.
            builder = new ApiClassSpec.Builder(LocalNotification.class, "localnotification");
            builder.onApplicationCreate = new LocalNotificationInitializer();
            spec = builder.build();
            ApiManager.specs.put(spec.name, spec);

            // LocalStorage is given both hooks: initialize runs during onCreate and terminate runs
            // during onTerminate.
            builder = new ApiClassSpec.Builder(LocalStorage.class, "localstorage");
            builder.onApplicationCreate = application -> LocalStorage.initialize(application);
            builder.onApplicationTerminate = () -> LocalStorage.terminate();
            spec = builder.build();
            ApiManager.specs.put(spec.name, spec);

            spec = new ApiClassSpec.Builder(Notification.class, "notification").build();
            ApiManager.specs.put(spec.name, spec);

            spec = new ApiClassSpec.Builder(Platform.class, "platform").build();
            ApiManager.specs.put(spec.name, spec);

            spec = new ApiClassSpec.Builder(jp.co.gallarix.hybridapp.appbase.api.preferences.Preferences.class, "preferences").build();
            ApiManager.specs.put(spec.name, spec);

            spec = new ApiClassSpec.Builder(jp.co.gallarix.hybridapp.appbase.api.utilities.Utilities.class, "utilities").build();
            ApiManager.specs.put(spec.name, spec);

            spec = new ApiClassSpec.Builder(WebView.class, "webview").build();
            ApiManager.specs.put(spec.name, spec);
        }
    }

    /**
     * These callbacks are final and empty, so subclasses cannot attach behaviour to them.
     */
    @Override
    public final void onCreate(LifecycleOwner owner) {
    }

    @Override
    public final void onResume(LifecycleOwner owner) {
    }

    @Override
    public final void onPause(LifecycleOwner owner) {
    }

    @Override
    public final void onDestroy(LifecycleOwner owner) {
    }

    @Override
    public final void onStart(LifecycleOwner owner) {
        // Only the first start notifies: 0→1 calls onForeground on each listener, while a later
        // 1→2 matches nothing and falls through without notifying.
        if (1 == startCount.incrementAndGet()) {
            // First activity started.
            synchronized (listeners) {
                for (ApplicationLifecycleListener listener : listeners) {
                    // onForeground receives this application, whereas onBackground in onStop is
                    // called with no argument.
                    listener.onForeground(this);
                }
            }
            return;
        }
    }

    @Override
    public final void onStop(LifecycleOwner owner) {
        // Only the 1→0 transition notifies; onBackground fires when the last started activity
        // stops. This relies on every start being matched by a stop, or the count drifts
        // and the callbacks stop firing.
        if (0 == startCount.decrementAndGet()) {
            // Last activity foreground lost.
            synchronized (listeners) {
                for (ApplicationLifecycleListener listener : listeners) {
                    listener.onBackground();
                }
            }
        }
    }

    /**
     * Takes the same lock as the notification loops, so a listener added mid-notification is seen
     * only by the next transition.
     */
    public final void addLifecycleListener(ApplicationLifecycleListener listener) {
        synchronized (listeners) {
            listeners.add(listener);
        }
    }

    public final void removeLifecycleListener(ApplicationLifecycleListener listener) {
        synchronized (listeners) {
            listeners.remove(listener);
        }
    }

    @Override
    public final void onCreate() {
        super.onCreate();

        // Initialize bundled properties.
        BundledProperties.getInstance().initialize(this);

        // Register lifecycle observer.
        ProcessLifecycleOwner.get().getLifecycle().addObserver(this);

        // ContentsManager の初期化 (addLifecycleListener())
        ContentsManager contentsManager = ContentsManager.InstanceHolder.INSTANCE;
        // Registers ContentsManager as a lifecycle listener so it receives the onForeground and
        // onBackground calls.
        addLifecycleListener(contentsManager);

        // 固定値として持っているフォールバック コンテンツのダイジェスト値を代入しておく
        contentsManager.fallbackDigest = "d3be2a9c7253126f645d174c1c8d3c512ecbaa840e270b3c08980951d80d033b";

        // Preferences に保持されているコンテンツの配置時のバージョン・ダイジェストを取得する
        {
            // A missing digest reads as null and a missing version as -1, which is the state
            // ContentsManager sees before any contents have been stored.
            SharedPreferences prefs = getSharedPreferences("contents_manager", Context.MODE_PRIVATE);
            contentsManager.currentDigest = prefs.getString("current_contents_digest", null);
            contentsManager.currentVersion = prefs.getInt("current_contents_version", -1);
        }

        {
            // Reads statusBarColor from AppTheme into defaultBarColor; if the attribute is unset,
            // getColor returns the fallback 0. recycle() must follow so the TypedArray is returned
            // to the system.
            TypedArray a = getTheme().obtainStyledAttributes(R.style.AppTheme, new int[]{android.R.attr.statusBarColor});
            contentsManager.defaultBarColor = a.getColor(0, 0);
            a.recycle();
        }

        // Bound to the main looper, so anything ContentsManager posts through it runs on the UI
        // thread.
        contentsManager.handler = new Handler(getMainLooper());

        // loadConfig runs and the state is set to READY only when contents are already in place;
        // otherwise the state is left unchanged here.
        if (contentsManager.isContentsReady(this)) {
            contentsManager.loadConfig(this);
            contentsManager.setState(ContentsManager.ContentsState.READY);
        }

        // プラグイン マネージャー初期化
        {
            PluginManager instance = PluginManager.getInstance();

            // The plugin manager holds this application only weakly, so it does not keep the
            // application alive.
            instance.application = new WeakReference<>(this);

            synchronized (instance.plugins) {
                for (Map.Entry<String, PluginClassSpec> entry : PluginManager.specs.entrySet()) {
                    PluginClassSpec spec = entry.getValue();

                    String name = entry.getKey();
                    IPluginBase plugin = null;
                    try {
                        // getConstructor finds only a public no-argument constructor; a plugin
                        // class without one throws and is left out of the map without any error.
                        plugin = (IPluginBase) spec.pluginClass.getConstructor().newInstance();
                    } catch (NoSuchMethodException | SecurityException | IllegalAccessException | InstantiationException | InvocationTargetException e) {
                        // 生成できないプラグインは登録しない
                    }
                    if (plugin != null) {
                        instance.plugins.put(name, plugin);
                    }
                }

                // Create hooks run only after every plugin is instantiated, so each hook sees the
                // complete map. Entries already in the map before this call are not cleared and
                // also get the hook.
                for (IPluginBase plugin : instance.plugins.values()) {
                    plugin.onApplicationCreate(this);
                }
            }
        }

        // API マネージャー初期化
        {
            ApiManager instance = ApiManager.getInstance();

            // Save reference to application.
            if (instance.application == null) {
                // The null check makes the create hooks run once per create/terminate cycle;
                // onTerminate resets application to null, so a later onCreate would run them
                // again.
                instance.application = new WeakReference<>(this);

                for (ApiClassSpec spec : ApiManager.specs.values()) {
                    if (spec.onApplicationCreate != null) {
                        spec.onApplicationCreate.onCreate(this);
                    }
                }
            }
        }
    }

    /**
     * Undoes onCreate: it detaches the observer, stops the content server, drops the
     * ContentsManager listener, runs plugin terminate hooks, then runs API terminate hooks.
     */
    @Override
    public final void onTerminate() {
        super.onTerminate();

        // 登録したライフサイクルオブザーバーを解除
        ProcessLifecycleOwner.get().getLifecycle().removeObserver(this);

        // ContentsManager の終了 (removeLifecycleListener())
        ContentsManager contentsManager = ContentsManager.InstanceHolder.INSTANCE;
        // The server is stopped before the listener is removed, so ContentsManager can still
        // receive lifecycle calls until shutdown is under way.
        contentsManager.stopServer();
        removeLifecycleListener(contentsManager);

        // プラグイン マネージャー終了
        PluginManager instance = PluginManager.getInstance();
        synchronized (instance.plugins) {
            for (IPluginBase plugin : instance.plugins.values()) {
                plugin.onApplicationTerminate(this);
            }

            // The map is cleared only after every plugin has had its terminate hook, and it is
            // emptied under the same lock that onCreate and onTrimMemory use.
            instance.plugins.clear();
        }
        instance.application = null;

        // API マネージャー終了
        {
            ApiManager apiManager = ApiManager.getInstance();

            // Unlike the create hooks, these run regardless of whether application was set, and
            // only for specs that defined a terminate hook (here only localstorage).
            for (ApiClassSpec spec : ApiManager.specs.values()) {
                if (spec.onApplicationTerminate != null) {
                    spec.onApplicationTerminate.onTerminate();
                }
            }

            apiManager.application = null;
        }
    }

    @Override
    public final void onTrimMemory(int i) {
        super.onTrimMemory(i);

        PluginManager instance = PluginManager.getInstance();
        // The trim level i is passed unchanged to each plugin under the plugin lock; ApiManager's
        // own trimMemory runs after the lock is released.
        synchronized (instance.plugins) {
            for (IPluginBase plugin : instance.plugins.values()) {
                plugin.onTrimMemory(i);
            }
        }

        ApiManager.getInstance().trimMemory();
    }
}
