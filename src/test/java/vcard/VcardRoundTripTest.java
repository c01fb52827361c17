/*
 * Round-trips contacts through vCard files: they are written with VcardExporter or as raw bytes,
 * read back with VCardReader, and each card is passed to VcardImporter.importContact. Every
 * callback is recorded as one string, so the tests compare the exact order and arguments of the
 * calls. With multiUseSave true only onListEntry ("allowed") calls are expected, and with it false
 * only onContact ("blocked") calls. A last test checks that VcardProperty equality copes with a
 * null value and with null versus empty parameters.
 */
package vcard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class VcardRoundTripTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** Records what the importer hands on, one line a number. */
    private static final class Recorder implements VcardImporter.ContactFilter {
        final List<String> calls = new ArrayList<String>();

        @Override
        public boolean onContact(int cssType, int subType, String phone, String label) {
            calls.add("blocked " + cssType + " " + subType + " " + phone + " " + label);
            return true;
        }

        @Override
        public boolean onListEntry(String phone, String label, int listType, int roamType, int category) {
            calls.add("allowed " + phone + " " + label + " " + listType + " " + roamType + " " + category);
            return true;
        }
    }

    /**
     * Feeds every card of the file to importContact together with the reader's shared state, and
     * returns the callbacks in the order they arrived.
     */
    private static List<String> importAll(File file, boolean multiUseSave) throws Exception {
        Recorder recorder = new Recorder();
        VCardReader reader = new VCardReader(file);
        VcardEntity entity;
        // readVCard gives null after the last card, which ends the loop.
        while ((entity = reader.readVCard()) != null) {
            VcardImporter.importContact(entity, reader.state, recorder, multiUseSave);
        }
        reader.close();
        return recorder.calls;
    }

    @Test
    public void exportedListsAreReadBack() throws Exception {
        File file = tmp.newFile("backup.vch");
        VcardExporter exporter = new VcardExporter(new FileOutputStream(file));
        exporter.addContact("+85291234567", "Bad; caller", 0, 2, null);
        exporter.addContact("23456789", null, 1, 1, null);
        exporter.addContact("31234567", "Delivery", 2, 0, "");
        exporter.addContact(null, "\u9673\u5927\u6587\n\u516c\u53f8", 3, 0, "12");
        // Each collected contact is written here, then the writer is flushed and its stream
        // closed, so the whole file is on disk before importAll reads it.
        for (VcardEntity contact : exporter.contacts) {
            exporter.writer.write(contact);
        }
        exporter.writer.flush();
        exporter.writer.out.close();

        List<String> calls = importAll(file, true);

        assertEquals(4, calls.size());
        // Traced from the addContact calls: a null or empty fifth argument comes back as category
        // -1 and "12" as 12, a 0 in the fourth position becomes -1, a null label comes back empty
        // (hence the two spaces), and the semicolon and line break in labels survive.
        assertEquals("allowed +85291234567 Bad; caller 0 2 -1", calls.get(0));
        assertEquals("allowed 23456789  1 1 -1", calls.get(1));
        assertEquals("allowed 31234567 Delivery 2 -1 -1", calls.get(2));
        assertEquals("allowed null \u9673\u5927\u6587\n\u516c\u53f8 3 -1 12", calls.get(3));
    }

    @Test
    public void contactsOfOtherWritersAreRead() throws Exception {
        File file = tmp.newFile("contacts.vcf");
        FileOutputStream out = new FileOutputStream(file);
        // A UTF-8 byte order mark opens the file, and the reader has to get past it to reach
        // BEGIN.
        out.write(new byte[] { (byte) 0xEF, (byte) 0xBB, (byte) 0xBF });
        out.write(("BEGIN:VCARD\r\nVERSION:3.0\r\n"
                + "FN:Chan Tai \r\n Man\\, jr\r\n"
                + "item1.tel;type=CELL:+852 9123-4567\r\n"
                + "TEL;TYPE=home,voice:(02) 1234 5678\r\n"
                + "TEL;TYPE=FAX:no number\r\n"
                + "NOTE;ENCODING=QUOTED-PRINTABLE;CHARSET=UTF-8:=E9=99=B3=\r\n=E5=A4=A7\r\n"
                + "END:VCARD\r\n"
                + "BEGIN:VCARD\r\nVERSION:2.1\r\nN;CHARSET=UTF-8;ENCODING=QUOTED-PRINTABLE:=E9=99=B3;=\r\n;;;\r\n"
                + "FN;CHARSET=UTF-8;ENCODING=QUOTED-PRINTABLE:=E9=99=B3\r\nTEL;WORK;PAGER:12345\r\nEND:VCARD\r\n")
                .getBytes("UTF-8"));
        out.close();

        VCardReader reader = new VCardReader(file);
        VcardEntity first = reader.readVCard();
        // The quoted-printable NOTE is joined across its soft line break and decoded as UTF-8, and
        // the lowercase name still finds the NOTE property.
        assertEquals("\u9673\u5927", first.getProperty("note").value);
        // The item1. prefix of the tel line is kept as the property's group, and TEL finds the
        // lowercase tel.
        assertEquals("item1", first.getProperty("TEL").group);
        // The second card is read and dropped; the null after it shows the file holds exactly two
        // cards.
        reader.readVCard();
        assertNull(reader.readVCard());
        reader.close();
        // The reader was closed above, so importAll opens the file again.
        List<String> calls = importAll(file, false);

        assertEquals(3, calls.size());
        // The folded FN line is joined and its escaped comma restored, and spaces and the hyphen
        // are stripped from the number. The FAX line has no digits and gives no call, so four TEL
        // lines make three calls.
        assertEquals("blocked 3 0 +85291234567 Chan Tai Man, jr", calls.get(0));
        assertEquals("blocked 0 1 0212345678 Chan Tai Man, jr", calls.get(1));
        // The second card's label is its decoded quoted-printable name, and WORK;PAGER gives types
        // 2 and 2.
        assertEquals("blocked 2 2 12345 \u9673", calls.get(2));
    }

    @Test
    public void propertiesEqualWithoutValueOrParameters() {
        VcardProperty noValue = new VcardProperty(null, "NOTE", null, null);
        VcardProperty exported = new VcardProperty(null, "TEL", "12345", null);
        VcardProperty read = new VcardProperty(null, "TEL", "12345", new ArrayList<VcardParameter>());
        List<VcardProperty> card = new ArrayList<VcardProperty>();
        card.add(noValue);

        // contains calls equals on a property whose value and parameters are null, and that must
        // not fail.
        assertTrue(card.contains(noValue));
        // Null parameters and an empty list count as equal, in both directions.
        assertEquals(exported, read);
        assertEquals(read, exported);
    }
}
