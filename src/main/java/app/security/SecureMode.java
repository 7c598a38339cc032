/*
 * Three secure-mode settings declared as plain constants, with no fields or behavior.
 */
package app.security;

public enum SecureMode {
    Inherit,
    SecureOn,
    SecureOff
}
