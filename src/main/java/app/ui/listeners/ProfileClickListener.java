/*
 * Handles taps on camera entries on the main screen. Action 0 expects a StoredConnection and
 * reconnects with its saved PIN. Any other action expects a DiscoveredService, looked up in the
 * store's SharedPreferences under ConnectionStore.keyFor(host, port). A saved entry that parses
 * leads to a reconnect with its PIN; otherwise the connect dialog opens.
 */
package app.ui.listeners;

import android.content.SharedPreferences;
import android.view.View;

import net.evsara.dradetix.MainActivity;
import net.evsara.dradetix.manager.ConnectionStore;
import net.evsara.dradetix.manager.NsdDiscovery;

// Saved-camera chips and discovered-service cards.
public final class ProfileClickListener implements View.OnClickListener {
    public final MainActivity activity;
    public final Object payload;
    public final int action;

    public ProfileClickListener(MainActivity activity, Object payload, int action) {
        this.activity = activity;
        this.payload = payload;
        this.action = action;
    }

    @Override
    public final void onClick(View v) {
        switch (action) {
            case 0: // pinned camera chip
                // The stored name, host and port are wrapped in a DiscoveredService so
                // connectCamera takes the same type as the discovered-card path, with the same
                // false and true flags.
                activity.connectCamera(new NsdDiscovery.DiscoveredService(
                        ((ConnectionStore.StoredConnection) payload).name,
                        ((ConnectionStore.StoredConnection) payload).host,
                        ((ConnectionStore.StoredConnection) payload).port),
                        ((ConnectionStore.StoredConnection) payload).pin, false, true);
                break;
            default: { // discovered camera card
                NsdDiscovery.DiscoveredService service = (NsdDiscovery.DiscoveredService) payload;
                ConnectionStore store = activity.store;
                SharedPreferences prefs = store.prefs;
                String key = ConnectionStore.keyFor(service.host, service.port);
                ConnectionStore.StoredConnection stored = null;
                // A missing key gives null, so parse is skipped and stored stays null.
                String saved = prefs.getString(key, null);
                if (saved != null) {
                    stored = store.parse(saved);
                }
                // stored is also null if parse returned null, so an entry that cannot be parsed is
                // handled like an unsaved one and opens the dialog.
                if (stored != null) {
                    // 已保存：直接用保存的 PIN 无感重连。
                    activity.connectCamera(service, stored.pin, false, true);
                } else {
                    // 发现但未保存：弹出输入连接信息的对话框手动连接。
                    activity.showConnectDialog(service);
                }
                break;
            }
        }
    }
}
