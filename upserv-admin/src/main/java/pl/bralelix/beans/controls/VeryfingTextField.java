package pl.bralelix.beans.controls;

import javax.swing.JTextField;
import javax.swing.text.AbstractDocument;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.DocumentFilter;

/**
 * Text field that refuses any typed, pasted or set text which would make it longer than its
 * maximum length or which holds a character outside its acceptable characters.
 */
public class VeryfingTextField extends JTextField {

    private int maximumLength = Integer.MAX_VALUE;
    private String acceptableChars = null;

    public VeryfingTextField() {
        ((AbstractDocument) getDocument()).setDocumentFilter(new VerifyingFilter());
    }

    /**
     * @param maximumLength the longest text the field holds
     */
    public void setMaximumLength(int maximumLength) {
        this.maximumLength = maximumLength;
    }

    /**
     * @param acceptableChars the characters the field accepts, or null for any
     */
    public void setAcceptableChars(String acceptableChars) {
        this.acceptableChars = acceptableChars;
    }

    private boolean isAcceptable(String text, int lengthAfter) {
        if (lengthAfter > maximumLength) {
            return false;
        }
        if (acceptableChars != null && text != null) {
            for (char c : text.toCharArray()) {
                if (acceptableChars.indexOf(c) < 0) {
                    return false;
                }
            }
        }
        return true;
    }

    private class VerifyingFilter extends DocumentFilter {

        @Override
        public void insertString(FilterBypass fb, int offset, String text, AttributeSet attr) throws BadLocationException {
            if (isAcceptable(text, fb.getDocument().getLength() + text.length())) {
                super.insertString(fb, offset, text, attr);
            }
        }

        @Override
        public void replace(FilterBypass fb, int offset, int length, String text, AttributeSet attrs) throws BadLocationException {
            int added = text == null ? 0 : text.length();
            if (isAcceptable(text, fb.getDocument().getLength() - length + added)) {
                super.replace(fb, offset, length, text, attrs);
            }
        }
    }
}
