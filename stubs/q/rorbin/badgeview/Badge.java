// Stand-in for the BadgeView library's Badge interface (q.rorbin:badgeview), not served by the registry:
// the members the app calls.
package q.rorbin.badgeview;

import android.view.View;

public interface Badge {
    Badge setBadgeNumber(int badgeNum);

    int getBadgeNumber();

    Badge setGravityOffset(float offsetX, float offsetY, boolean isDpValue);

    Badge setBadgeTextSize(float size, boolean isSpValue);

    Badge bindTarget(View targetView);

    View getTargetView();

    void hide(boolean animate);
}
