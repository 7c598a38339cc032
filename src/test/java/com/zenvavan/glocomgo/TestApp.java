package com.zenvavan.glocomgo;

/**
 * Robolectric creates this in place of App for the tests (its naming rule: "Test" + the application's name):
 * the same App, with the device's key store stand-in installed before App's onCreate reads the credentials,
 * and Retrofit set up as on a device: it picks its platform once, from the VM's name, and only on the device's
 * VM ("Dalvik") hands the app's callbacks to the main thread; under the JVM's name they would run on OkHttp's
 * threads, where a callback's dialog or toast can't be made.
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
}
