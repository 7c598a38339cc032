package com.zenvavan.glocomgo;

/**
 * Robolectric creates this in place of App for the tests (its naming rule: "Test" + the application's name):
 * the same App, with the device's key store stand-in installed before App's onCreate reads the credentials.
 */
public class TestApp extends App {
    static {
        DeviceKeyStore.install();
    }
}
