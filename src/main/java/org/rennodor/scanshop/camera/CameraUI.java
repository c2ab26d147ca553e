/*
 * Declares one hook that requests the camera for a camera activity under a request code.
 */
package org.rennodor.scanshop.camera;

public interface CameraUI {
    void requestCamera(CameraActivity activity, CameraActivity.RequestCode requestCode);
}
