/*
 * Stand-in for the device policy service's hidden calls that Robolectric ignores: making an app
 * the active admin and the device owner take effect, so that the restrictions and organization
 * name that follow are kept (by Robolectric's own ShadowDevicePolicyManager).
 */
package host;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDevicePolicyManager;

@Implements(DevicePolicyManager.class)
public class ShadowDevicePolicyManagerStandIn extends ShadowDevicePolicyManager {
    @Implementation
    protected void setActiveAdmin(ComponentName policyReceiver, boolean refreshing) {
        setActiveAdmin(policyReceiver);
    }

    @Implementation
    protected boolean setDeviceOwnerOnly(ComponentName who, int userId) {
        return setDeviceOwner(who);
    }

    @Implementation
    protected void forceUpdateUserSetupComplete(int userId) {
    }
}
