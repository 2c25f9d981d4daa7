package app.text;

import Z1.d6;

/**
 * Declares no members of its own; everything comes from d6.
 */
public abstract class TextBase extends d6 {
}
