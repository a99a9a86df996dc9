// Stand-in for the support mediarouter, under the member names the app calls: a cast device that
// is never there, so no route is ever available; see README.
package android.support.v7.media;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public final class MediaRouter {
    private static MediaRouter instance;
    private final List<Callback> callbacks = new ArrayList<>();

    public static MediaRouter getInstance(Context context) {
        if (instance == null)
            instance = new MediaRouter();
        return instance;
    }

    public void addCallback(MediaRouteSelector selector, Callback callback, int flags) {
        callbacks.add(callback);
    }

    public void removeCallback(Callback callback) {
        callbacks.remove(callback);
    }

    /** Whether a route matching the selector is available: never, with no cast device. */
    public static boolean a(MediaRouteSelector selector) {
        return false;
    }

    public static final class RouteInfo {
    }

    public static final class ProviderInfo {
    }

    /** Route and provider events; none come without a device. */
    public abstract static class Callback {
        public void a(MediaRouter router, RouteInfo route) {
        }

        public void b(MediaRouter router, RouteInfo route) {
        }

        public void c(MediaRouter router, RouteInfo route) {
        }

        public void d(MediaRouter router, RouteInfo route) {
        }

        public void e(MediaRouter router, RouteInfo route) {
        }

        public void a(MediaRouter router, RouteInfo route, int reason) {
        }

        public void a(MediaRouter router, ProviderInfo provider) {
        }

        public void b(MediaRouter router, ProviderInfo provider) {
        }

        public void c(MediaRouter router, ProviderInfo provider) {
        }
    }
}
