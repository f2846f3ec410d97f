// Stand-in for the avatar engine's Cocos2d-x GL view (a native renderer, not rebuilt here): a plain View
// that runs the work it is given in order on one worker thread, and tells its activity viewLoaded()
// once it has been attached and laid out.
package org.cocos2dx.lib;

import android.content.Context;
import android.view.View;

import com.selsator.cpp.LivingActorAvatarAPIActivity;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class LACocos2dxGLSurfaceView extends View {
    private final LivingActorAvatarAPIActivity mActivity;
    private final ExecutorService mGLThread = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "GLThread");
        t.setDaemon(true);
        return t;
    });

    public LACocos2dxGLSurfaceView(Context context, LivingActorAvatarAPIActivity activity) {
        super(context);
        mActivity = activity;
    }

    public void runOnGLThread(Runnable work) {
        mGLThread.execute(work);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        post(mActivity::viewLoaded);
    }
}
