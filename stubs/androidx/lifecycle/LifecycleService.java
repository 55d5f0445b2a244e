// Stand-in for androidx.lifecycle's LifecycleService: a plain Service; nothing binds to it.
package androidx.lifecycle;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class LifecycleService extends Service {
    @Override
    public IBinder onBind(Intent intent) {
        // No lifecycle events are dispatched here, unlike the androidx class.
        return null;
    }
}
