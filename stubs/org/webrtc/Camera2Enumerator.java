/*
 * Stand-in for the WebRTC fork that the native engine ships (not served here; its native code is
 * not rebuilt): the cameras that the Camera2 CameraManager lists.
 */
package org.webrtc;

import android.content.Context;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;

public class Camera2Enumerator implements CameraEnumerator {
    private final CameraManager cameraManager;

    public Camera2Enumerator(Context context) {
        cameraManager = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
    }

    /** True when there is a camera and none of them runs at the legacy hardware level. */
    public static boolean isSupported(Context context) {
        Camera2Enumerator enumerator = new Camera2Enumerator(context);
        String[] names = enumerator.getDeviceNames();
        for (String name : names) {
            Integer level = enumerator.characteristics(name).get(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL);
            if (level != null && level == CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_LEGACY) {
                return false;
            }
        }
        // WebRTC's Camera2Enumerator answers true when no camera is listed; this stub answers
        // false then.
        return names.length > 0;
    }

    private CameraCharacteristics characteristics(String deviceName) {
        try {
            return cameraManager.getCameraCharacteristics(deviceName);
        } catch (CameraAccessException e) {
            // WebRTC's isSupported catches such access failures and returns false; here they
            // escape as IllegalStateException.
            throw new IllegalStateException(e);
        }
    }

    @Override
    public String[] getDeviceNames() {
        try {
            return cameraManager.getCameraIdList();
        } catch (CameraAccessException e) {
            Logging.e("Camera2Enumerator", "Camera access exception", e);
            return new String[0];
        }
    }

    private Integer facing(String deviceName) {
        return characteristics(deviceName).get(CameraCharacteristics.LENS_FACING);
    }

    @Override
    public boolean isFrontFacing(String deviceName) {
        Integer facing = facing(deviceName);
        return facing != null && facing == CameraCharacteristics.LENS_FACING_FRONT;
    }

    @Override
    public boolean isBackFacing(String deviceName) {
        Integer facing = facing(deviceName);
        return facing != null && facing == CameraCharacteristics.LENS_FACING_BACK;
    }

    @Override
    public CameraVideoCapturer createCapturer(String deviceName, CameraVideoCapturer.CameraEventsHandler eventsHandler) {
        return new CameraCapturer(this, deviceName, eventsHandler);
    }
}
