/*
 * Single-method interface, so a lambda can implement it.
 */
package unnamed;

public interface CaptureGrantCallback {

    void onGranted();
}
