package com.lanlara.b2c.SDK;

import android.content.Context;
import android.hardware.Camera;
import android.util.Log;
import android.view.Gravity;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.FrameLayout;

import java.io.IOException;
import java.util.List;

/**
 * The camera's live picture before a call starts, on the front or back camera, with the torch
 * on or off. resume() opens the camera and pause() releases it.
 */
@SuppressWarnings("deprecation")
public class CameraPreview extends SurfaceView implements SurfaceHolder.Callback {

    private Camera mCamera;
    private boolean mFrontCamera;
    private boolean mFlashActive;
    private boolean mSurfaceReady;

    public CameraPreview(Context context, boolean frontCamera, int widthInPixels) {
        super(context);
        mFrontCamera = frontCamera;
        setLayoutParams(new FrameLayout.LayoutParams(widthInPixels, FrameLayout.LayoutParams.MATCH_PARENT, Gravity.CENTER));
        getHolder().addCallback(this);
    }

    public void resume() {
        if (mCamera != null) {
            return;
        }
        int wanted = mFrontCamera ? Camera.CameraInfo.CAMERA_FACING_FRONT : Camera.CameraInfo.CAMERA_FACING_BACK;
        Camera.CameraInfo info = new Camera.CameraInfo();
        for (int id = 0; id < Camera.getNumberOfCameras() && mCamera == null; id++) {
            Camera.getCameraInfo(id, info);
            if (info.facing == wanted) {
                try {
                    mCamera = Camera.open(id);
                } catch (RuntimeException e) {
                    Log.e("CameraPreview", "Can't open camera " + id + ": " + e);
                }
            }
        }
        setFlashActive(mFlashActive);
        startPreview();
    }

    public void pause() {
        if (mCamera != null) {
            mCamera.stopPreview();
            mCamera.release();
            mCamera = null;
        }
    }

    /** Moves to the other camera; true when that is the front camera. */
    public boolean switchCameras() {
        pause();
        mFrontCamera = !mFrontCamera;
        resume();
        return mFrontCamera;
    }

    public void setFlashActive(boolean active) {
        mFlashActive = active;
        if (mCamera == null) {
            return;
        }
        Camera.Parameters parameters = mCamera.getParameters();
        List<String> modes = parameters.getSupportedFlashModes();
        String mode = active ? Camera.Parameters.FLASH_MODE_TORCH : Camera.Parameters.FLASH_MODE_OFF;
        if (modes != null && modes.contains(mode)) {
            parameters.setFlashMode(mode);
            mCamera.setParameters(parameters);
        }
    }

    private void startPreview() {
        if (mCamera != null && mSurfaceReady) {
            try {
                mCamera.setPreviewDisplay(getHolder());
                mCamera.startPreview();
            } catch (IOException e) {
                Log.e("CameraPreview", "Can't start the preview: " + e);
            }
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        mSurfaceReady = true;
        startPreview();
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        mSurfaceReady = false;
        if (mCamera != null) {
            mCamera.stopPreview();
        }
    }
}
