/*
 * Stand-in for the outside licence library: the callback the game hands to LicenseChecker.
 * The real library cannot be had; this stand-in never calls it (see LicenseChecker).
 */
package app.wire;

public interface LicenseListener {
    void onValidated();
}
