/*
 * Shows a read-only, scrollable text log with a ClearPanel toolbar above it; appendLine adds each
 * message at the end of the pane's document in 16-point text.
 */
package com.brividex;

import java.awt.BorderLayout;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextPane;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;

public final class LogPanel extends JPanel {
    private app app;
    Document document;
    private SimpleAttributeSet attributes;
    private ClearPanel toolbar;

    public LogPanel(app app) {
        this.app = app;
        JTextPane textPane = new JTextPane();
        attributes = new SimpleAttributeSet();
        toolbar = new ClearPanel(this.app);

        setLayout(new BorderLayout());

        // The first, empty attribute set only resets the pane's character attributes; the field is
        // then replaced so that later appends use the 16-point set.
        textPane.setCharacterAttributes(attributes, true);
        attributes = new SimpleAttributeSet();
        StyleConstants.setFontSize(attributes, 16);

        document = textPane.getStyledDocument();
        textPane.setEditable(false);

        // Dodajemy do skrolowanego panelu
        JScrollPane scrollPane = new JScrollPane(textPane);

        add(toolbar, BorderLayout.PAGE_START);
        add(scrollPane, BorderLayout.CENTER);

        // appendLine adds its own newline, so this entry is followed by a blank line.
        appendLine("Start up\n");
    }

    public final void appendLine(String message) {
        try {
            // Inserting at getLength() always appends. A BadLocationException is only printed, so
            // that message is lost.
            document.insertString(document.getLength(), message + "\n", attributes);
        } catch (BadLocationException e) {
            e.printStackTrace();
        }
    }
}
