package app.filter;

import android.text.Editable;

import java.util.regex.Pattern;

/**
 * Filter CharSequences with Regex expression.
 */
public final class RegexFilter extends TextFilter
{
    public Pattern pattern;

    /**
     * Create filter for regex expression and specific name
     *
     * @param name name of this filter
     * @param regex regex expression
     */
    public RegexFilter(String name, String regex)
    {
        super(name);
        // Compiled once here, so an invalid regex fails at construction with
        // PatternSyntaxException, not on each match.
        this.pattern = Pattern.compile(regex);
    }

    @Override
    public final boolean matches(Editable value)
    {
        // The whole text must match; a pattern that covers only part of the value returns false.
        return pattern.matcher(value).matches();
    }
}
