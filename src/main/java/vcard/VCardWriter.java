package vcard;

import java.io.FileOutputStream;
import java.io.Flushable;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.List;

import util.LineWriter;
import util.VcardFormatException;

/**
 * VCard output routines.
 * 
 */
public final class VCardWriter implements Flushable {


    /**
     * Output writer in use for row data.
     */
    public final LineWriter out;


    /**
     * Constructs a writer from an output stream.
     * 
     * @param rawout Output stream.
     */
    public VCardWriter(FileOutputStream rawout) {
        // With no charset given, this encodes in the platform default charset.
        final OutputStreamWriter streamWriter = new OutputStreamWriter(rawout);
        this.out = new LineWriter(streamWriter);
    }// VCardWriter


    /**
     * Writes a row of data as a vCard.
     * 
     * @param vcard Entity to write.
     */
    public void write(VcardEntity vcard) throws IOException {
        // The version indexes SUPPORTED_VERSIONS, so only 0 to 2 are accepted. Version 0 gets
        // X-PRODID and the others get PRODID.
        final int version = this.out.version;

        // Always write our product identifier.
        final List<VcardProperty> put = new ArrayList<VcardProperty>();
        // Copying the properties lets the product identifier be appended without changing the
        // entity.
        for (VcardProperty v : vcard.properties) {
            put.add(v);
        }
        put.add(version == 0 //
                ? new VcardProperty(null, "X-PRODID", "ExampleStore 0.2.20", null)
                : new VcardProperty(null, "PRODID", "ExampleStore 0.2.20", null));

        // Start the VCard.
        final LineWriter out = this.out;
        out.writer.append("BEGIN:VCARD").append(out.writer.newline);

        // Write the version tag.
        if (version < 0 || version >= 3) {
            // BEGIN has already been written at this point.
            throw new VcardFormatException("Version code invalid: " + Integer.toString(version));
        }
        (new VcardProperty(null, "VERSION", VcardEntity.SUPPORTED_VERSIONS[version], null))
                .write(out);

        // Write out the properties, skipping any version tag.
        for (VcardProperty v : put) {
            // VERSION was already written once from the writer's own version, so a card's own copy
            // is dropped.
            if ("VERSION".equalsIgnoreCase(v.name)) {
                continue;
            }
            v.write(out);
        }

        // End the vcard.
        out.writer.append("END:VCARD").append(out.writer.newline);

    }// write


    /**
     * Flush any buffered content.
     */
    @Override
    public void flush() throws IOException {
        this.out.flush();
    }// flush


}
