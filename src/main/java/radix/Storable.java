/*
 * Lets a buffer report its byte length and write itself to a file.
 */
package radix;

import java.io.FileOutputStream;
import java.io.IOException;

public interface Storable {
	public void writeTo(FileOutputStream fos) throws IOException;
	public int length();
}
