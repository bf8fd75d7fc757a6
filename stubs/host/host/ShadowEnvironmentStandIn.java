/*
 * Stand-in for the device's /data and /metadata folders, which Robolectric leaves at the
 * machine's own: they point into folders of the run (Device), and the data folder reports the
 * free space that the run gives the device.
 */
package host;

import android.os.Environment;

import java.io.File;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowEnvironment;

@Implements(Environment.class)
public class ShadowEnvironmentStandIn extends ShadowEnvironment {
    @Implementation
    protected static File getDataDirectory() {
        return new File(Device.dataDirectory.getPath()) {
            @Override
            public long getUsableSpace() {
                return Device.freeSpace;
            }
        };
    }

    @Implementation
    protected static File getMetadataDirectory() {
        return Device.metadataDirectory;
    }
}
