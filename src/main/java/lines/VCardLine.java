/*
 * Filled by LineReader.readLine: group stays null when the name had no dot, and parameters starts
 * empty for each line.
 */
package lines;

import java.util.ArrayList;
import java.util.List;

import vcard.VcardParameter;

/**
 * One logical vCard line: [group.]name;parameters:value.
 */
public final class VCardLine {

    public String group;
    public String name;
    public String value;
    public List<VcardParameter> parameters = new ArrayList<VcardParameter>();
}
