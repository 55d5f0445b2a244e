package net.evsara.dradetix;

import app.ui.listeners.DradeTixHelper;

import android.app.Application;
import android.content.Context;

public final class DradeTixApplication extends Application {
    @Override
    public final void onCreate() {
        super.onCreate();
        // The helper starts only once privacy_accepted is true in dradetix_state.
        if (getSharedPreferences("dradetix_state", Context.MODE_PRIVATE).getBoolean("privacy_accepted", false)) {
            DradeTixHelper.start(this);
        }
    }
}
