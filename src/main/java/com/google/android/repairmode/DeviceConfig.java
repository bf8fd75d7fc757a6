/*
 * Holds a locale, a list of accounts and a salt, loaded from device.xml, a binary XML file in the
 * repair-mode/config folder under the metadata directory. The constructor that takes a handle
 * opens the AtomicFile and, if the file exists, passes it to parseXml, which fills the fields.
 * serializeDeviceConfig writes the same fields as tags inside a config element, so the tag names
 * used by the two methods must match. The no-argument constructor leaves mFile null and the fields
 * at their defaults.
 */
package com.google.android.repairmode;

import android.os.Environment;
import android.text.TextUtils;
import android.util.AtomicFile;
import android.util.Log;
import android.util.Xml;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Locale;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

/**
 * Keeps device-related information (locale, accounts, salt) in an xml file under the metadata
 * directory.
 */
public final class DeviceConfig {
    private static final String TAG = "RepairModeDeviceConfig";
    /**
     * Null when the no-argument constructor was used.
     */
    public AtomicFile mFile;

    /**
     * Stays null until a locale tag with nonempty text is read.
     */
    public Locale mLocale;
    /**
     * Kept in file order; repeated values are all kept.
     */
    public ArrayList<String> mAccounts = new ArrayList<>();

    /**
     * Null when the tag is absent or has no text.
     */
    public String mSalt;

    public DeviceConfig() {}

    public DeviceConfig(DeviceConfig$FileHandle unused) {
        final File file = new File(
                new File(Environment.getMetadataDirectory(), "repair-mode/config/"),
                "device.xml");
        mFile = new AtomicFile(file);
        // Locking on the file object serializes this read with any other block that locks the same
        // object.
        synchronized (mFile) {
            // A missing file leaves every field at its default.
            if (!mFile.exists()) {
                return;
            }
            try (final FileInputStream fis = mFile.openRead()) {
                // A binary pull parser, so the file must have been written by the binary
                // serializer.
                XmlPullParser parser = Xml.newBinaryPullParser();
                parser.setInput(fis, StandardCharsets.UTF_8.name());
                parseXml(parser);
            } catch (XmlPullParserException | IOException e) {
                Log.w(TAG, "Failed to read " + mFile + " (" + e.getMessage() + ")");
            }
        }
    }

    /**
     * Parses DeviceConfig from an xml file.
     */
    public final void parseXml(XmlPullParser parser) throws IOException, XmlPullParserException {
        // Walks every event; a recognized start tag takes its value from the very next event only.
        // Unknown tags, including config, are passed over. When locale or salt repeats, the last
        // one wins, and each account tag appends.
        int type = parser.getEventType();

        while (type != XmlPullParser.END_DOCUMENT) {
            if (type == XmlPullParser.START_TAG) {
                final String tagName = parser.getName();
                if ("locale".equals(tagName)) {
                    String languageTag = null;
                    // For an empty element the next event is END_TAG, so the value stays null.
                    parser.next();
                    if (parser.getEventType() == XmlPullParser.TEXT) {
                        languageTag = parser.getText();
                    }
                    if (TextUtils.isEmpty(languageTag)) {
                        Log.w(TAG, "Invalid language tag in the " + mFile);
                    } else {
                        // For example, "en-US" gives a locale with language en and country US.
                        mLocale = Locale.forLanguageTag(languageTag);
                    }
                } else if ("account".equals(tagName)) {
                    String account = null;
                    parser.next();
                    if (parser.getEventType() == XmlPullParser.TEXT) {
                        account = parser.getText();
                    }
                    if (!TextUtils.isEmpty(account)) {
                        mAccounts.add(account);
                    }
                } else if ("salt".equals(tagName)) {
                    String salt = null;
                    parser.next();
                    if (parser.getEventType() == XmlPullParser.TEXT) {
                        salt = parser.getText();
                    }
                    // Unlike locale, salt is assigned even when null, so a later empty salt tag
                    // clears an earlier value.
                    mSalt = salt;
                }
            }
            type = parser.next();
        }
    }

    /**
     * Saves DeviceConfig to an xml file.
     */
    public final void serializeDeviceConfig(XmlSerializer serializer) throws IOException {
        serializer.startTag(null, "config");
        // Skipped when the locale is null; the written tag is read back through forLanguageTag in
        // parseXml.
        if (mLocale != null && !TextUtils.isEmpty(mLocale.toLanguageTag())) {
            serializer.startTag(null, "locale");
            serializer.text(mLocale.toLanguageTag());
            serializer.endTag(null, "locale");
        }
        // One tag per account, in list order, which parseXml reads back in the same order.
        for (String account : mAccounts) {
            serializer.startTag(null, "account");
            serializer.text(account);
            serializer.endTag(null, "account");
        }
        // A null or empty salt is not written, and parseXml then leaves mSalt null.
        if (!TextUtils.isEmpty(mSalt)) {
            serializer.startTag(null, "salt");
            serializer.text(mSalt);
            serializer.endTag(null, "salt");
        }
        serializer.endTag(null, "config");
    }
}
