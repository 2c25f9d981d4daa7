package Z1;

/** The base of app.text.TextBase; it declares no members. */
public abstract class d6 {
}
