/*
 * Adds nothing: the private constructor leaves only Logger's inherited static methods.
 */
package app.util;

/**
 * The same log as {@link Logger}, under the name that part of the app uses.
 */
public final class AppLogger extends Logger {

    private AppLogger() {
    }
}
