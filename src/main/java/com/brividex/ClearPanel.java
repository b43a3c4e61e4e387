/*
 * Provides a small fixed-size panel with one Clear button that empties the text document of the
 * main application's info panel and repaints it.
 */
package com.brividex;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.text.BadLocationException;

final class ClearPanel extends JPanel implements ActionListener {
    private app mainApp;
    private JButton clearButton;

    public ClearPanel(app mainApp) {
        this.mainApp = mainApp;
        setSize(200, 30);

        clearButton = new JButton("Clear");
        clearButton.setBounds(5, 5, 100, 20);
        clearButton.addActionListener(this);

        // With a null layout the button's setBounds call is its only placement, so these
        // coordinates must fit inside the 200 by 30 size.
        setLayout(null);
        add(clearButton);
    }

    @Override
    public final void actionPerformed(ActionEvent event) {
        if (event.getSource() == clearButton) {
            LogPanel panel = mainApp.infoPanel;
            try {
                // Removing from offset 0 for the full length deletes all text; an empty document
                // gives remove(0, 0). A BadLocationException is only printed, leaving the text as
                // it was.
                panel.document.remove(0, panel.document.getLength());
                panel.repaint();
            } catch (BadLocationException badLocationException) {
                badLocationException.printStackTrace();
            }
        }
    }

    @Override
    public final Dimension getPreferredSize() {
        return new Dimension(200, 30);
    }
}
