/*
 * Switches the program to Polish through the Language menu and back, checking menu, tab and button
 * texts and the stored Lang property. It also checks that the documents behind the Connection
 * diagrams menu exist and open without an error message.
 */
package com.brividex;

import static com.brividex.Harness.*;
import static org.junit.Assert.*;

import java.awt.Window;
import java.io.File;
import java.io.FileReader;
import java.util.Properties;

import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;

import org.junit.BeforeClass;
import org.junit.Test;

// The Language menu and the documents of the Connection diagrams menu.
public class LanguageTest {
    static app mainApp;

    @BeforeClass
    public static void startProgram() throws Exception {
        mainApp = start();
    }

    /**
     * Searches the frame's content pane, where the menu bar's menus are found, for a menu with
     * exactly this text.
     */
    static JMenu menu(String text) throws Exception {
        return edt(() -> find(mainApp.frame.getContentPane(), JMenu.class, m -> m.getText().equals(text)));
    }

    @Test
    public void polishSwitchesTheTextsAndIsStored() throws Exception {
        JMenu languages = menu("Language");
        JMenuItem polish = item(languages, "Polski");
        edt(() -> polish.doClick());
        assertEquals("Język", edt(() -> languages.getText()));
        assertNotNull(menu("Urządzenie"));
        assertNotNull(menu("Schematy podłączeń"));
        // The title changes while the tab at index 3 stays the signal waveform panel.
        assertEquals("Przebieg sygnału", edt(() -> mainApp.tabs.getTitleAt(3)));
        assertSame(mainApp.signalWavePanel, edt(() -> mainApp.tabs.getComponentAt(3)));
        assertEquals("Przeglądarka logów", edt(() -> mainApp.tabs.getTitleAt(5)));
        assertEquals("Wyślij mapę", edt(() -> mainApp.mapTables.sendButton.getText()));
        waitFor("status bar repainted", () -> mainApp.reconnectButton.getText().equals("Połącz"), 5000);
        Properties props = new Properties();
        try (FileReader reader = new FileReader(mainApp.settingsDir + "\\App/props.properties")) {
            props.load(reader);
        }
        assertEquals("Polski", props.getProperty("Lang"));
        JMenuItem english = item(languages, "English");
        // Switching back to English matters because the other test finds its menu by the English
        // text "Connection diagrams".
        edt(() -> english.doClick());
        assertNotNull(menu("Device"));
    }

    @Test
    public void diagramItemsFindTheirDocuments() throws Exception {
        JMenu diagrams = menu("Connection diagrams");
        assertEquals(10, (int) edt(() -> diagrams.getItemCount()));
        for (String language : new String[] {"PL", "EN", "ES", "IT", "RU", "ZH", "UZ", "TH"}) {
            // These paths are relative to the working directory the tests run in.
            assertTrue(new File("Docs/" + language + "/_" + language + "_schema_TAPO.pdf").isFile());
            assertTrue(new File("Docs/" + language + "/_" + language + "_info_TAPO.txt").isFile());
        }
        JMenu polishDocs = (JMenu) item(diagrams, "TAPO (PL)");
        click(item(polishDocs, "TAPO_Sch"));
        click(item(polishDocs, "TAPO_Info"));
        // The items are clicked without waiting. After 1.5 s, any showing window that holds an
        // option pane counts as a missing-file message.
        Thread.sleep(1500);
        for (Window w : Window.getWindows()) {
            assertFalse("no missing-file message", w.isShowing() && find(w, JOptionPane.class, p -> true) != null);
        }
    }
}
