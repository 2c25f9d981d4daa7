package app.text;

/** The base of TextBase; it declares no members. */
public abstract class AbstractTextBase {
}
