/*
 * Splits a string into lines lazily, treating "\n", "\r" and "\r\n" as delimiters and returning
 * the text between them without the delimiter. hasNext finds the next delimiter and caches its
 * position in the fields, and next consumes that cached result and steps past it.
 */
package app.text;

import java.util.Iterator;
import java.util.NoSuchElementException;

public final class LineIterator implements Iterator {
    public final String text;
    /**
     * 0 means no line is cached yet, 1 means a line is ready for next, and 2 means iteration has
     * ended.
     */
    public int state;
    public int index;
    public int delimiterLength;
    public int nextIndex;

    public LineIterator(String target) {
        this.text = target;
    }

    public final void remove() {
        throw new UnsupportedOperationException("Operation is not supported for read-only collection");
    }

    public boolean hasNext() {
        int state = this.state;

        if (state != 0) return state == 1;

        if (delimiterLength < 0) {
            this.state = 2;
            return false;
        }

        int nextIndex = this.text.length();

        int j = index;
        int length = this.text.length();

        while (true) {
            if (j >= length) {
                // With no delimiter left, the rest of the text is the last line, and the negative
                // length makes the following hasNext finish; so "a\n" yields "a" then "", and an
                // empty string yields one empty line.
                delimiterLength = -1;
                break;
            }

            char c = text.charAt(j);
            if (c != 10 && c != 13/*return*/) {
                j++;
            } else { // index of delimiter
                var l = 1;

                // It is a delimiter; see if it is the two-character \r\n.
                nextIndex = j; // indexOf delimiter

                if (c == 13 /*'\r'*/) {
                    int jp1 = j + 1;
                    if ((jp1 < text.length()) && (text.charAt(jp1) == 10 /*'\n'*/)) {
                        l = 2;
                    }
                }

                delimiterLength = l;
                break;
            }
        }

        this.state = 1;
        this.nextIndex = nextIndex;
        return true;
    }

    public Object next() {
        if (!hasNext()) throw new NoSuchElementException();

        this.state = 0;
        int end = this.nextIndex;
        int start = this.index;

        // Skips the delimiter; for "a\r\nb" the first line ends at 1 and the next one starts at 3.
        this.index = delimiterLength + end;
        CharSequence subSequence = text.subSequence(start, end);
        return subSequence.toString();
    }
}
