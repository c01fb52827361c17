package app.filter;

import android.text.Editable;

/**
 * Named text filter base class, used for editable text filtering.
 */
public abstract class TextFilter
{
    /**
     * Name is stored as given; the constructor accepts any value, including null.
     */
    public String name;

    /**
     * Create filter with name specified.
     *
     * @param name name of filter
     */
    public TextFilter(String name)
    {
        this.name = name;
    }

    /**
     * Check whether the editable text matches.
     *
     * @param value editable text to filter
     * @return true when value matches
     */
    public abstract boolean matches(Editable value);
}
