/*
 * Holds a regular expression compiled once at construction, rejects a null pattern string, and
 * returns the source pattern as its string form.
 */
package app.text;

import java.io.Serializable;
import java.util.regex.Pattern;

import kotlin.jvm.internal.Intrinsics;

public final class SerializablePattern implements Serializable {

    public final Pattern pattern;

    public SerializablePattern(String pattern) {
        Intrinsics.checkNotNullParameter(pattern, "pattern");
        // An invalid expression makes Pattern.compile throw, so construction fails.
        Pattern compile = Pattern.compile(pattern);
        Intrinsics.checkNotNullExpressionValue(compile, "compile(...)");
        this.pattern = compile;
    }

    public String toString() {
        String patternT = this.pattern.toString();
        Intrinsics.checkNotNullExpressionValue(patternT, "toString(...)");
        return patternT;
    }
}
