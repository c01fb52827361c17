/*
 * Streams an XML document through a SAX parser with this object as the handler, so rows are
 * written during parsing and never collected in memory. For each start tag, every definition whose
 * element matches the tag name is tried. A match whose key attribute is present copies all of the
 * tag's attributes into a new record and writes it to the storage for that definition's id.
 */
package app.importer;

import app.codec.ByteCodec;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Reads an XML import file and writes one app.core.Record per element that a record definition
 * names, with the element's attributes as fields. Elements without their key attribute and
 * elements no definition names are skipped.
 */
public final class Importer extends DefaultHandler {

    public final ArrayList<Record> records;
    public final InputStream inputStream;
    public final StorageMapProvider storages;

    public Importer(ArrayList<Record> records, InputStream inputStream, StorageMapProvider storages) {
        this.records = records;
        this.inputStream = inputStream;
        this.storages = storages;
    }

    public void run() throws IOException, SAXException {
        try {
            SAXParserFactory.newInstance().newSAXParser().parse(new InputSource(inputStream), this);
        } catch (ParserConfigurationException e) {
            // Wraps a parser setup failure so that callers only ever see IOException and
            // SAXException.
            throw new SAXException(e);
        }
    }

    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes) {
        for (Record def : records) {
            // Matching uses qName, the tag name as written including any prefix. If two
            // definitions share an element name, each of them writes a row.
            if (def.element.equals(qName)) {
                String key = attributes.getValue(def.keyField);
                if (key == null)
                    continue;
                app.core.Record row = new app.core.Record();
                for (int i = 0; i < attributes.getLength(); i++) {
                    row.buffer.put(attributes.getQName(i), attributes.getValue(i), true);
                }
                storages.getStorage(def.id).write(row, ByteCodec.toUtf8Bytes(key));
            }
        }
    }
}
