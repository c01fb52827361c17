package vcard;

import java.io.BufferedInputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.Charset;
import java.util.LinkedList;

import charsets.CharsetSniffingInputStream;
import lines.LineParseException;
import lines.LineReader;
import lines.VCardLine;
import logging.Logger;
import logging.LoggerFactory;

/**
 * VCard input routines.
 * 
 */
public final class VCardReader implements Closeable {


    /**
     * Logs this generates.
     */
    public static final Logger log = LoggerFactory.getLogger("VCardReader");


    /**
     * Line reader in use.
     */
    public final LineReader reader;


    /**
     * File character set.
     */
    public Charset charset;


    /**
     * Line number reached by the last read.
     */
    public int lineNumber;


    /**
     * Escaping mode of the values read, as VcardImporter.importContact takes it: 0, they carry
     * backslash escapes, as in every vCard version.
     */
    public int state;


    /**
     * Creates a reader.
     * 
     * @param file File to read.
     * @throws FileNotFoundException Not readable.
     */
    public VCardReader(File file) throws FileNotFoundException {
        // The sniffing stream wraps a buffered file stream, and the charset it reports decides how
        // the file is decoded.
        final CharsetSniffingInputStream sniffing16 =
                new CharsetSniffingInputStream(
                        new BufferedInputStream(new FileInputStream(file)), 8192, null);
        this.reader = new LineReader(new InputStreamReader(sniffing16, sniffing16.charset));
        final Reader peek = this.reader.reader;
        if (peek instanceof InputStreamReader) {
            final InputStreamReader isr = (InputStreamReader) peek;
            final String encoding = isr.getEncoding();
            // The charset is read back from the decoder actually in use. getEncoding gives null
            // once the reader is closed, which leads to the fallback below.
            this.charset = encoding != null ? Charset.forName(encoding) : null;
        } else {
            this.charset = null;
        }
        // Fall back to the default charset and set it on the reader.
        if (this.charset == null) {
            this.charset = Charset.defaultCharset();
        }
        // From here on the line reader always holds a non-null charset.
        this.reader.charset = this.charset;
    }// VCardReader


    /**
     * Reads a vcard with standard acrobatics.
     * 
     * @return Card or null if not found.
     * @throws IOException Read error.
     */
    public VcardEntity readVCard() throws IOException {
        // Parse the document.
        final LinkedList<VcardEntity> stack = new LinkedList<VcardEntity>();
        // Holds the first card begun. Nested cards are pushed too, but their properties go to the
        // innermost card, not to this one.
        VcardEntity result = null;
        VCardLine in = null;
        // Runs until end of input or until the outermost card closes. Unparseable lines are
        // skipped, even inside a card, and so is an END seen before any BEGIN.
        parses: while (true) {
            try {
                in = this.reader.readLine();
            } catch (LineParseException le) {
                // Skip lines that do not parse.
                continue parses;
            }
            // If input ends inside an open card, that partial card is still returned.
            if (in == null) {
                break;
            } else if ("BEGIN".equalsIgnoreCase(in.name)
                    && "VCARD".equalsIgnoreCase(in.value)) {
                // Begin a card.
                final VcardEntity pushed = new VcardEntity();
                stack.add(pushed);
                if (result == null) {
                    result = pushed;
                }
            } else if (stack.isEmpty()) {
                // Skip lines until we find a new card.
                continue parses;
            } else if ("END".equalsIgnoreCase(in.name)
                    && "VCARD".equalsIgnoreCase(in.value)) {
                // Pop.
                stack.removeLast();
                if (stack.isEmpty()) {
                    // Stop once nesting returns to zero, so the next call starts reading after
                    // this card's END.
                    break parses;
                }
            } else {
                // Add it.
                stack.getLast().addProperty(
                        new VcardProperty(in.group, in.name, in.value, in.parameters));
            }
        }
        // Return the first card decoded.
        this.lineNumber = this.reader.lineNumber;
        // This is null only when no BEGIN:VCARD was found before end of input.
        return result;
    }// readVCard


    /**
     * {@inheritDoc}
     */
    @Override
    public void close() throws IOException {
        this.reader.close();
    }// close


}
