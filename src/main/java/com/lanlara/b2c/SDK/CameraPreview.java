/*
 * Shows a live camera picture at a fixed width and lets the caller switch between the front and
 * back camera and turn the torch on or off. resume() opens the first camera of the wanted facing,
 * and pause() stops and releases it. The surface callbacks start or stop the preview as the
 * drawing surface appears, changes or goes away. The facing and the flash choice are kept in
 * fields, so they carry over every reopen.
 */
package com.lanlara.b2c.SDK;

import android.content.Context;
import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.io.IOException;
import java.util.List;

/**
 * CameraPreview
 * The camera's picture before a call: the front or back camera shown at the given width, with its torch.
 * The camera is held only between resume() and pause().
 */
public class CameraPreview extends SurfaceView implements SurfaceHolder.Callback
{
    private final int mWidth;
    /**
     * mResumed tells switchCameras whether to reopen the camera now. mFlashActive is kept even
     * when no camera is open, so open() can apply it later.
     */
    private boolean mFrontFacing, mFlashActive, mResumed;
    private Camera mCamera;

    public CameraPreview(Context context, boolean frontFacing, int widthPx)
    {
        super(context);
        mFrontFacing = frontFacing;
        mWidth = widthPx;
        getHolder().addCallback(this);
    }

    public void resume()
    {
        mResumed = true;
        open();
    }

    public void pause()
    {
        mResumed = false;
        if (mCamera != null)
        {
            mCamera.stopPreview();
            mCamera.release();
            mCamera = null;
        }
    }

    /** Changes to the other camera; returns true when that is the front one. */
    public boolean switchCameras()
    {
        // When the view is paused, only the facing changes, and the next resume() opens the new
        // camera.
        mFrontFacing = !mFrontFacing;
        if (mResumed)
        {
            pause();
            resume();
        }
        return mFrontFacing;
    }

    public void setFlashActive(boolean active)
    {
        // The choice is stored first; with no camera open it takes effect when open() calls this
        // method again.
        mFlashActive = active;
        if (mCamera != null)
        {
            Camera.Parameters parameters = mCamera.getParameters();
            List<String> modes = parameters.getSupportedFlashModes();
            String mode = active ? Camera.Parameters.FLASH_MODE_TORCH : Camera.Parameters.FLASH_MODE_OFF;
            // A camera without a torch gives no mode list, or a list without the wanted mode; the
            // request is then dropped without an error.
            if (modes != null && modes.contains(mode))
            {
                parameters.setFlashMode(mode);
                mCamera.setParameters(parameters);
            }
        }
    }

    private void open()
    {
        Camera.CameraInfo info = new Camera.CameraInfo();
        int facing = mFrontFacing ? Camera.CameraInfo.CAMERA_FACING_FRONT : Camera.CameraInfo.CAMERA_FACING_BACK;
        // The loop stops at the first camera of the wanted facing, because mCamera becomes
        // non-null. A camera of the other facing leaves mCamera null, and the loop goes on.
        for (int i = 0; i < Camera.getNumberOfCameras() && mCamera == null; i++)
        {
            Camera.getCameraInfo(i, info);
            try
            {
                mCamera = info.facing == facing ? Camera.open(i) : null;
            }
            catch (RuntimeException e)
            {
                // When opening throws, the flash, preview and layout steps are skipped and mCamera
                // stays null.
                return; // in use by another app
            }
        }
        setFlashActive(mFlashActive);
        startPreview();
        // Measures again now that a preview size is known, so the height follows the camera.
        requestLayout();
    }

    private void startPreview()
    {
        // The surface may not exist yet when open() runs; surfaceCreated calls this method again
        // once it does.
        if (mCamera != null && getHolder().getSurface() != null && getHolder().getSurface().isValid())
        {
            try
            {
                mCamera.setPreviewDisplay(getHolder());
                mCamera.startPreview();
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
        }
    }

    /** The given width, and the height that keeps the camera's picture in proportion. */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        Camera.Size size = mCamera == null ? null : mCamera.getParameters().getPreviewSize();
        // With no camera, the height comes from the layout spec. Otherwise it is scaled with
        // integer division: a width of 720 with a 1280x720 preview gives 720 * 720 / 1280 = 405.
        int height = size == null ? getDefaultSize(getSuggestedMinimumHeight(), heightMeasureSpec) : mWidth * size.height / size.width;
        setMeasuredDimension(mWidth, height);
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder)
    {
        startPreview();
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height)
    {
        if (mCamera != null)
        {
            // The preview is stopped before it is restarted on the changed surface.
            mCamera.stopPreview();
        }
        startPreview();
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder)
    {
        if (mCamera != null)
        {
            // Only the preview stops; the camera stays held until pause().
            mCamera.stopPreview();
        }
    }
}
