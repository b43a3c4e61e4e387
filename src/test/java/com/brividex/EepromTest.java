/*
 * Reads the connected device's EEPROM into a .w2e file and writes files back through the Device
 * menu. The tests check the saved layout, a round trip of an edited record and the messages for
 * refused files. All tests share the one connection made before them and a temporary folder for
 * their files.
 */
package com.brividex;

import static com.brividex.Harness.*;
import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import javax.swing.JOptionPane;

import org.junit.BeforeClass;
import org.junit.Test;

// Device > Read EEPROM / Write EEPROM against the stand-in's 32 KB EEPROM.
public class EepromTest extends DeviceTest {
    static File dir;

    @BeforeClass
    public static void connect() throws Exception {
        connectToDevice();
        dir = Files.createTempDirectory("tapo-eeprom").toFile();
    }

    /**
     * Clicks Read EEPROM and gives the chooser a name without extension, since the program adds
     * .w2e. It then dismisses the success message and waits until the file passes 40000 bytes
     * before reading its lines.
     */
    static List<String> read(String name) throws Exception {
        click(mainApp.readEepromItem);
        chooseFile(new File(dir, name));
        answer(optionPane("The EEPROM was read and saved."), JOptionPane.OK_OPTION);
        File file = new File(dir, name + ".w2e");
        waitFor("saved EEPROM file", () -> file.length() > 40000, 5000);
        return Files.readAllLines(file.toPath());
    }

    @Test
    public void readSavesHeaderAnd512Records() throws Exception {
        List<String> lines = read("first");
        assertEquals("HEAD:<EPVE>5<FWVE>2050<END>", lines.get(0));
        assertEquals(":00000001FF", lines.get(513));
        int[] expected = new int[64];
        for (int i = 0; i < 64; i++) {
            // For the first byte of the last record, at 0x7FC0 = 32704: 32704 * 31 + 7 = 1013831,
            // whose low byte is 71 (0x47).
            expected[i] = (0x7FC0 + i) * 31 + 7 & 0xFF;
        }
        assertEquals(hexRecord(0x7FC0, expected), lines.get(512));
        assertEquals(512, lines.stream().filter(l -> l.startsWith(":40")).count());
    }

    @Test
    public void writtenFileIsReadBack() throws Exception {
        List<String> lines = read("original");
        int[] changed = new int[64];
        for (int i = 0; i < 64; i++) {
            changed[i] = 0xA0 + i % 16;
        }
        lines.set(11, hexRecord(10 * 64, changed));
        File edited = new File(dir, "edited.w2e");
        Files.write(edited.toPath(), lines);
        click(mainApp.writeEepromItem);
        chooseFile(edited);
        answer(optionPane("The EEPROM was written."), JOptionPane.OK_OPTION);
        // subList's end is exclusive, so the header and all 512 records are compared but the end
        // record is not.
        assertEquals(lines.subList(0, 513), read("again").subList(0, 513));
    }

    @Test
    public void fileOfAnotherEepromOrFirmwareOrUnreadableIsRefused() throws Exception {
        File other = new File(dir, "other.w2e");
        Files.write(other.toPath(), List.of("HEAD:<EPVE>4<FWVE>2050<END>", hexRecord(0, new int[64]), ":00000001FF"));
        click(mainApp.writeEepromItem);
        chooseFile(other);
        answer(optionPane("Wrong EEPROM file version: 4, supported: 5"), JOptionPane.OK_OPTION);
        Files.write(other.toPath(), List.of("HEAD:<EPVE>5<FWVE>1050<END>", hexRecord(0, new int[64]), ":00000001FF"));
        click(mainApp.writeEepromItem);
        chooseFile(other);
        answer(optionPane("The file is for another firmware version:  1050"), JOptionPane.OK_OPTION);
        click(mainApp.writeEepromItem);
        chooseFile(new File(dir, "missing.w2e"));
        answer(optionPane("missing.w2e"), JOptionPane.OK_OPTION);
        assertFalse(mainApp.eepromReader.isShowing());
    }
}
