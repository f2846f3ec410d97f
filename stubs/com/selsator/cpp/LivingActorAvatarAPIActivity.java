// Stand-in for the avatar engine's base Activity (a native engine, not rebuilt here). The engine's view
// calls viewLoaded() once it is shown; removeProgress() is the engine's "loading finished" hook.
package com.selsator.cpp;

import android.app.Activity;

public abstract class LivingActorAvatarAPIActivity extends Activity {
    public void viewLoaded() {}

    public void removeProgress() {}
}
