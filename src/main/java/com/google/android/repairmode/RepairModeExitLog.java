/*
 * Stores how repair mode was last exited and whether that run was diagnostic, in exit-log.xml, a
 * binary XML file in the repair-mode/config folder under the metadata directory. The constructor
 * loads any existing file through parseXml. Callers then update the two fields and call
 * writeToXml, which writes them through serializeExitLog and the AtomicFile, so a failed write
 * leaves the previous file in place. All file access in this class locks on mFile.
 */
package com.google.android.repairmode;

import android.os.Environment;
import android.text.TextUtils;
import android.util.AtomicFile;
import android.util.Log;
import android.util.Xml;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Objects;

import libcore.io.IoUtils;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

/**
 * Persists how repair mode was exited and whether it was a diagnostic run.
 */

public final class RepairModeExitLog {
    private static final String TAG = "RepairModeExitLog";
    public final AtomicFile mFile;

    /**
     * Stays UNSPECIFIED when the file or tag is missing, or when the tag's text is empty.
     */
    public AtomEnum$ExitMethod mExitMethod = AtomEnum$ExitMethod.UNSPECIFIED;

    public boolean mIsDiagnosticRun = false;

    public RepairModeExitLog(RepairModeExitLog$FileHandle unused) {
        // The handle is only checked for null; a null handle throws before any file access.
        Objects.requireNonNull(unused);
        final File file = new File(
                new File(Environment.getMetadataDirectory(), "repair-mode/config/"),
                "exit-log.xml");
        mFile = new AtomicFile(file);
        synchronized (mFile) {
            // A missing file keeps both defaults.
            if (!mFile.exists()) {
                return;
            }
            try (final FileInputStream fis = mFile.openRead()) {
                XmlPullParser parser = Xml.newBinaryPullParser();
                parser.setInput(fis, StandardCharsets.UTF_8.name());
                parseXml(parser);
            } catch (XmlPullParserException | IOException e) {
                Log.w(TAG, "Failed to read " + mFile + " (" + e.getMessage() + ")");
            }
        }
    }

    /**
     * Parses the exit method and is diagnostic run from an xml file.
     */
    public final void parseXml(XmlPullParser parser) throws IOException, XmlPullParserException {
        // Same walk as in DeviceConfig: each recognized start tag takes its value from the next
        // event only, and the last occurrence of a tag wins.
        int type = parser.getEventType();

        while (type != XmlPullParser.END_DOCUMENT) {
            if (type == XmlPullParser.START_TAG) {
                final String tagName = parser.getName();
                if ("exit_method".equals(tagName)) {
                    String exitMethodName = null;
                    parser.next();
                    if (parser.getEventType() == XmlPullParser.TEXT) {
                        exitMethodName = parser.getText();
                    }
                    if (TextUtils.isEmpty(exitMethodName)) {
                        Log.w(TAG, "Invalid exit method tag in the " + mFile);
                    } else {
                        // A name that is not an enum constant throws IllegalArgumentException,
                        // which the constructor's catch does not cover, so it escapes the
                        // constructor.
                        mExitMethod = AtomEnum$ExitMethod.valueOf(exitMethodName);
                    }
                } else if ("is_diagnostic_run".equals(tagName)) {
                    String isDiagnosticRun = null;
                    parser.next();
                    if (parser.getEventType() == XmlPullParser.TEXT) {
                        isDiagnosticRun = parser.getText();
                    }
                    if (TextUtils.isEmpty(isDiagnosticRun)) {
                        Log.w(TAG, "Invalid is diagnostic run tag in the " + mFile);
                    } else {
                        // Boolean.valueOf yields true only for "true", ignoring case; any other
                        // text, such as "yes", gives false.
                        mIsDiagnosticRun = Boolean.valueOf(isDiagnosticRun);
                    }
                }
            }
            type = parser.next();
        }
    }

    /**
     * Saves exit method and is diagnostic run to an xml file.
     */
    public final void serializeExitLog(XmlSerializer serializer) throws IOException {
        serializer.startTag(null, "config");
        // An enum name is never empty, so in practice only a null exit method drops this tag.
        if (mExitMethod != null && !TextUtils.isEmpty(mExitMethod.name())) {
            serializer.startTag(null, "exit_method");
            serializer.text(mExitMethod.name());
            serializer.endTag(null, "exit_method");
        }
        // Written every time, so a saved file always records the flag.
        serializer.startTag(null, "is_diagnostic_run");
        serializer.text(Boolean.toString(mIsDiagnosticRun));
        serializer.endTag(null, "is_diagnostic_run");
        serializer.endTag(null, "config");
    }

    public final void writeToXml() {
        synchronized (mFile) {
            FileOutputStream fos = null;
            try {
                // startWrite opens a new file beside the current one; only finishWrite replaces
                // the old file with it.
                fos = mFile.startWrite();
                XmlSerializer serializer = Xml.newBinarySerializer();
                serializer.setOutput(fos, StandardCharsets.UTF_8.name());
                // Declares the document standalone before the config element is written.
                serializer.startDocument(null, Boolean.valueOf(true));
                serializeExitLog(serializer);
                serializer.endDocument();
                mFile.finishWrite(fos);
            } catch (Exception e) {
                // Discard the partial write and keep the previous file.
                Log.w(TAG, "Failed to write " + mFile + " (" + e.getMessage() + ")");
                mFile.failWrite(fos);
            } finally {
                IoUtils.closeQuietly(fos);
            }
        }
    }
}
