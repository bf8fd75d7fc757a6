/*
 * Stand-in for the binary XML of android.util.Xml: ART's native-backed classes lose names and
 * strings on the JVM, so these hand on to the platform's portable BinaryXmlSerializer and
 * BinaryXmlPullParser, which write and read the same format.
 */
package host;

import android.util.Xml;

import com.android.modules.utils.BinaryXmlPullParser;
import com.android.modules.utils.BinaryXmlSerializer;
import com.android.modules.utils.TypedXmlPullParser;
import com.android.modules.utils.TypedXmlSerializer;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(Xml.class)
public class ShadowXmlStandIn {
    @Implementation
    protected static TypedXmlSerializer newBinarySerializer() {
        return new BinaryXmlSerializer();
    }

    @Implementation
    protected static TypedXmlPullParser newBinaryPullParser() {
        return new BinaryXmlPullParser();
    }
}
