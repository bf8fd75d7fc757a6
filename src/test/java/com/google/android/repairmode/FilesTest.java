/*
 * Checks that the device config and exit log survive a round trip through binary XML, and that the
 * tracer's enum conversions give fixed atom values. Each test writes through one instance and
 * reads through a fresh one built on a new handle, relying on the constructor to load the file.
 * The write helper builds documents by hand, so the readers also get empty and unexpected
 * elements.
 */
package com.google.android.repairmode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.util.AtomicFile;
import android.util.Xml;

import host.Device;

import java.io.FileOutputStream;
import java.util.List;
import java.util.Locale;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.xmlpull.v1.XmlSerializer;

/** device.xml and exit-log.xml in binary XML, and the values the atoms carry. */
@RunWith(RobolectricTestRunner.class)
public class FilesTest {
    @Before
    public void setUp() {
        Device.install();
    }

    /** Writes a config document holding the given tag and text pairs (null text: empty). */
    private static void write(AtomicFile file, String... tagsAndTexts) throws Exception {
        FileOutputStream out = file.startWrite();
        XmlSerializer serializer = Xml.newBinarySerializer();
        serializer.setOutput(out, "UTF-8");
        serializer.startDocument(null, true);
        serializer.startTag(null, "config");
        // Arguments come as tag and text pairs; an odd count throws ArrayIndexOutOfBoundsException
        // on the missing text.
        for (int i = 0; i < tagsAndTexts.length; i += 2) {
            serializer.startTag(null, tagsAndTexts[i]);
            if (tagsAndTexts[i + 1] != null) {
                serializer.text(tagsAndTexts[i + 1]);
            }
            serializer.endTag(null, tagsAndTexts[i]);
        }
        serializer.endTag(null, "config");
        serializer.endDocument();
        // finishWrite commits the document in one step, so a reader sees the old file or the whole
        // new one.
        file.finishWrite(out);
    }

    @Test
    public void deviceConfigReadsBackWhatItWrites() throws Exception {
        DeviceConfig config = new DeviceConfig(new DeviceConfig$FileHandle());
        config.mLocale = Locale.forLanguageTag("de-CH");
        // When the file is read back, the duplicate is kept and the empty account is dropped.
        config.mAccounts.addAll(List.of("a@example.com", "", "a@example.com"));
        config.mSalt = "pepper";
        FileOutputStream out = config.mFile.startWrite();
        XmlSerializer serializer = Xml.newBinarySerializer();
        serializer.setOutput(out, "UTF-8");
        serializer.startDocument(null, true);
        config.serializeDeviceConfig(serializer);
        serializer.endDocument();
        config.mFile.finishWrite(out);

        DeviceConfig read = new DeviceConfig(new DeviceConfig$FileHandle());
        assertEquals(Locale.forLanguageTag("de-CH"), read.mLocale);
        assertEquals(List.of("a@example.com", "a@example.com"), read.mAccounts);
        assertEquals("pepper", read.mSalt);
        // The component's DeviceConfig must agree with the fresh instance on the accounts.
        DeviceConfig component =
                ((DaggerRepairModeApp_HiltComponents_SingletonC$SingletonCImpl)
                        ((RepairModeApp) org.robolectric.RuntimeEnvironment.getApplication())
                                .generatedComponent()).deviceConfig();
        assertEquals(read.mAccounts, component.mAccounts);
    }

    @Test
    public void deviceConfigSkipsEmptyElements() throws Exception {
        DeviceConfig config = new DeviceConfig(new DeviceConfig$FileHandle());
        // Empty locale and account elements are ignored, and a later empty salt leaves mSalt null
        // even though an earlier salt held text.
        write(config.mFile, "locale", null, "salt", "first", "salt", null, "account", null);

        DeviceConfig read = new DeviceConfig(new DeviceConfig$FileHandle());
        assertNull(read.mLocale);
        assertNull(read.mSalt);
        assertTrue(read.mAccounts.isEmpty());
    }

    @Test
    public void exitLogReadsBackWhatItWrites() {
        RepairModeExitLog log = new RepairModeExitLog(new RepairModeExitLog$FileHandle());
        assertEquals(AtomEnum$ExitMethod.UNSPECIFIED, log.mExitMethod);
        log.mExitMethod = AtomEnum$ExitMethod.GAUTH;
        log.mIsDiagnosticRun = true;
        log.writeToXml();

        RepairModeExitLog read = new RepairModeExitLog(new RepairModeExitLog$FileHandle());
        assertEquals(AtomEnum$ExitMethod.GAUTH, read.mExitMethod);
        assertTrue(read.mIsDiagnosticRun);
    }

    @Test
    public void exitLogKeepsDefaultsForEmptyAndUnknownValues() throws Exception {
        RepairModeExitLog log = new RepairModeExitLog(new RepairModeExitLog$FileHandle());
        // An empty exit_method keeps UNSPECIFIED, and "yes" is not read as true.
        write(log.mFile, "exit_method", null, "is_diagnostic_run", "yes");

        RepairModeExitLog read = new RepairModeExitLog(new RepairModeExitLog$FileHandle());
        assertEquals(AtomEnum$ExitMethod.UNSPECIFIED, read.mExitMethod);
        assertFalse(read.mIsDiagnosticRun);
    }

    @Test
    public void atomValuesFollowTheEnums() {
        // The array is indexed by ordinal, so the expected string says each of the four error
        // types maps to its own ordinal.
        int[] errors = new int[AtomEnum$ErrorType.values().length];
        for (AtomEnum$ErrorType type : AtomEnum$ErrorType.values()) {
            errors[type.ordinal()] = RepairModeTracer.convertErrorType(type);
        }
        assertEquals("[0, 1, 2, 3]", java.util.Arrays.toString(errors));
        // Exit methods map to 0, 1 and 2, the values BootTest finds in the exit atoms.
        assertEquals(0, RepairModeTracer.convertExitMethod(AtomEnum$ExitMethod.UNSPECIFIED));
        assertEquals(1, RepairModeTracer.convertExitMethod(AtomEnum$ExitMethod.GAUTH));
        assertEquals(2, RepairModeTracer.convertExitMethod(AtomEnum$ExitMethod.SCREEN_LOCK));
    }
}
