package com.zenvavan.glocomgo;

/**
 * Robolectric creates this in place of App for the tests (its naming rule: "Test" + the application's name):
 * the same App, with the device's key store stand-in installed before App's onCreate reads the credentials,
 * and Retrofit set up as on a device: it picks its platform once, from the VM's name, and only on the device's
 * VM ("Dalvik") hands the app's callbacks to the main thread; under the JVM's name they would run on OkHttp's
 * threads, where a callback's dialog or toast can't be made.
 * Each test's app starts as in a new process: the event bus, WorkManager (and its network tracker), FileProvider's
 * roots and the app's own singletons (notifications, chat sync, audio routing...) that an earlier test's app (same JVM)
 * left in static fields are dropped, so no screen or service of that test still takes this one's events or work,
 * notifications go to this app's manager, and files are shared from this app's own directories; its meeting web socket
 * is closed.
 */
public class TestApp extends App {
    static {
        DeviceKeyStore.install();
        String vm = System.getProperty("java.vm.name");
        System.setProperty("java.vm.name", "Dalvik");
        try {
            Class.forName("retrofit2.Platform", true, TestApp.class.getClassLoader());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        } finally {
            System.setProperty("java.vm.name", vm);
        }
    }

    @Override
    public void onCreate() {
        // the earlier app's process ends: its meeting socket stops reconnecting to a server that is gone
        if (instance != null && instance.pjsipManager != null) instance.pjsipManager.getChatController().disconnect();
        try {
            for (String[] singleton : new String[][]{{"org.greenrobot.eventbus.EventBus", "defaultInstance"},
                    {"androidx.work.impl.WorkManagerImpl", "sDefaultInstance"}, {"androidx.work.impl.WorkManagerImpl", "sDelegatedInstance"},
                    {"androidx.work.impl.constraints.trackers.Trackers", "sInstance"},
                    {"androidx.core.content.FileProvider", "sCache"}, {"app.notification.NotificationHelper", "instance"},
                    {"app.notification.NotificationHelper", "initialized"}, {"com.zenvavan.glocomgo.ui.chat.ChatSyncManager", "instance"},
                    {"com.zenvavan.glocomgo.ui.chat.ChatFileWorkerManager", "instance"}, {"app.bluetooth.audio.CallAudioRouter", "instance"},
                    {"calls.CallLogger", "instance"}, {"com.zenvavan.glocomgo.pw.model.PbxwareConfig", "instance"},
                    {"com.zenvavan.glocomgo.utils.video.VideoCompressor", "instance"}}) {
                java.lang.reflect.Field field = Class.forName(singleton[0]).getDeclaredField(singleton[1]);
                field.setAccessible(true);
                if (field.get(null) instanceof java.util.Map) ((java.util.Map<?, ?>) field.get(null)).clear();
                else field.set(null, field.getType() == boolean.class ? (Object) false : null);
            }
            // the group icons' one thread (a final field of a Kotlin object): an earlier app's icon job may wait for ever
            // on a main-looper task that the host dropped at that test's end; a new process has a thread of its own
            java.lang.reflect.Field unsafeField = sun.misc.Unsafe.class.getDeclaredField("theUnsafe");
            unsafeField.setAccessible(true);
            sun.misc.Unsafe unsafe = (sun.misc.Unsafe) unsafeField.get(null);
            java.lang.reflect.Field icons = Class.forName("com.zenvavan.glocomgo.utils.GroupChatIconUtils").getDeclaredField("executor");
            unsafe.putObject(unsafe.staticFieldBase(icons), unsafe.staticFieldOffset(icons), java.util.concurrent.Executors.newSingleThreadExecutor());
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        super.onCreate();
    }
}
