// Stand-in for the support mediarouter: a cast device that is never there, so no route is ever
// available; see README.
package android.support.v7.app;

import android.support.v4.app.Fragment;
import android.support.v7.media.MediaRouteSelector;

public class MediaRouteDiscoveryFragment extends Fragment {
    private MediaRouteSelector selector;

    public void setRouteSelector(MediaRouteSelector selector) {
        this.selector = selector;
    }
}
