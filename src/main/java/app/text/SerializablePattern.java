package app.text;

import java.io.Serializable;
import java.util.regex.Pattern;

public final class SerializablePattern implements Serializable {

    public final Pattern pattern;

    /**
     * The pattern is compiled here, so invalid syntax throws PatternSyntaxException at
     * construction.
     */
    public SerializablePattern(String pattern) {
        d4.h_2.e(pattern, "pattern");
        Pattern compile = Pattern.compile(pattern);
        d4.h_2.d(compile, "compile(...)");
        this.pattern = compile;
    }

    /**
     * Returns the source regular expression.
     */
    public String toString() {
        String patternT = this.pattern.toString();
        d4.h_2.d(patternT, "toString(...)");
        return patternT;
    }
}
