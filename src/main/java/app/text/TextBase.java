package app.text;

/**
 * Declares no members of its own; everything comes from AbstractTextBase.
 */
public abstract class TextBase extends AbstractTextBase {
}
