/*
 * Rejects any whole edit to a Swing text document that would exceed a length cap or that contains
 * &, #, < or >, beeping instead of truncating the text.
 */
package com.brividex;

import java.awt.Toolkit;
import java.util.HashSet;
import java.util.Set;

import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.DocumentFilter;

final class CharLimitFilter extends DocumentFilter {
    private final int maxLength;
    /**
     * Checked against every inserted or replacing string.
     */
    private final Set<Character> forbiddenChars;

    public CharLimitFilter(int maxLength) {
        this.maxLength = maxLength;
        forbiddenChars = new HashSet<>();

        forbiddenChars.add('&');
        forbiddenChars.add('#');

        forbiddenChars.add('<');
        forbiddenChars.add('>');
    }

    private boolean containsForbidden(String str) {
        for (char c : str.toCharArray()) {
            if (forbiddenChars.contains(c)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public final void insertString(FilterBypass fb, int offset, String text, AttributeSet attr)
            throws BadLocationException {
        // The new length is the current length plus the inserted text, and an insert that lands
        // exactly on maxLength is still accepted.
        if (fb.getDocument().getLength() + text.length() <= maxLength && !containsForbidden(text)) {
            super.insertString(fb, offset, text, attr);
        } else {
            Toolkit.getDefaultToolkit().beep();
        }
    }

    @Override
    public final void replace(FilterBypass fb, int offset, int length, String text, AttributeSet attrs)
            throws BadLocationException {
        // Null text is treated as empty, so a pure deletion still goes through the same length
        // check.
        text = text == null ? "" : text;
        // Replaced characters are subtracted first: with length 8 and a cap of 10, replacing 2
        // characters with 4 gives 10, which passes.
        if (fb.getDocument().getLength() - length + text.length() <= maxLength && !containsForbidden(text)) {
            super.replace(fb, offset, length, text, attrs);
        } else {
            Toolkit.getDefaultToolkit().beep();
        }
    }
}
