/*
 * Reads a contact file on a background thread and sorts its entries into an ImportResult of text
 * and draft records. The parser is chosen from the file-name extension found in the argument
 * bundle. A .txt file is read line by line as UTF-16LE. A .vcf or .vch file is read as vCards, and
 * each card is handed to a filter sink that is built with this loader and the shared result. The
 * result code holds a negative error code, or for text files the count of lines that could not be
 * parsed. The lifecycle overrides cache the last result so that a restart delivers it again
 * instead of reloading.
 */
package app.importer;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.content.AsyncTaskLoader;

import app.core.Record;
import com.obdalio.headuckblocker.dev.R;
import txt.TxtImporter;
import vcard.VCardReader;
import vcard.VcardEntity;
import vcard.VcardImporter;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.regex.Matcher;

public final class ContactImportLoader extends AsyncTaskLoader<ContactImportLoader.ImportResult> {


	/**
	 * Set only when the bundle carries "res_filename". A null value makes loadInBackground return
	 * code 0 with empty buckets.
	 */
	public String fileName = null;
	public Bundle args;	
	/**
	 * Holds the last delivered result. onReset clears it, and onStartLoading uses it to skip a
	 * reload.
	 */
	public ImportResult result;
	
	public ContactImportLoader(Context context, Bundle args) {
		super(context);
		this.args = args;
		if (args != null) {
			String filePath = args.getString("res_filename");
			if (filePath != null) {
				this.fileName = filePath;
			}
		}		
	}
	
	@Override
	public final ImportResult loadInBackground() {

		ImportResult result = new ImportResult();
		Context context = getContext();
		// ImportResult starts at -1, so this reset makes a missing name or an unknown extension
		// report 0 rather than an error.
		result.resultCode = 0;

		if (fileName == null) {
			// Do nothing - Fail silently
			
		} else if (fileName.toLowerCase().endsWith(".txt")) {

			// Returns the number of unparsed lines, or one of the negative RESULT_ERROR codes.
			result.resultCode = txtStringImport(fileName, result, context);
			
		} else {
			VcardImporter.ContactFilter filter = null;
			boolean isLegacy = false;
			
			// Extensions are matched case-insensitively, so "CONTACTS.VCF" also takes this branch.
			if (fileName.toLowerCase().endsWith(".vcf")) {
				// Bundle getters return false or 0 for keys that are absent, so missing options
				// fall back to those values.
				boolean isBlackList = args.getBoolean("res_black_list");
				boolean isExclusive = args.getBoolean("res_exclude");
				boolean isAnnotated = args.getBoolean("res_annotate");
				int roam = args.getInt("res_roam");
				
				filter = new VcfImportSink(this, isExclusive, isAnnotated, context, isBlackList, result, roam);
			} else if (fileName.toLowerCase().endsWith(".vch")) {
				filter = new VchImportSink(this, result, context);
				// The legacy flag is only passed through to VcardImporter.importContact for each
				// card.
				isLegacy = true;
			}
			
			// Any other extension leaves the filter null, and the result code stays 0.
			if (filter != null) {
				result.resultCode = vcardFileImport(fileName, filter, isLegacy);
			}
		}
		
		return result;
	}
	
    @Override
    public final void onStopLoading() {
        // Attempt to cancel the current load task if possible.
        cancelLoad();
    }
    
	@Override
    public final void deliverResult(ImportResult data) {
        // The result is cached even when the loader is stopped, so that onStartLoading can deliver
        // it later.
        result = data;

        if (isStarted()) {
            // If the Loader is in a started state, deliver the results to the
            // client.  The superclass method does this for us.
            super.deliverResult(data);
        }
	}   
    
    @Override 
    public final void onReset() {
        super.onReset();

        // Ensure the loader is stopped
        cancelLoad();

        // At this point we can release the resources associated with 'data'
        // if needed.
        if (result != null) {
        	result = null;
        }

    }
    
    @Override
    public final void onCanceled(ImportResult data) {
        super.onCanceled(data);
    }
    
    @Override 
    public final void onStartLoading() {
        if (result != null) {
            // If we currently have a result available, deliver it
            // immediately.
            deliverResult(result);
        }

        // A load is forced whenever nothing is cached. A cached result is reloaded only if the
        // content was flagged as changed.
        if (takeContentChanged() || result == null) {
            // If the data has changed since the last time it was loaded
            // or is not currently available, start a load.
            forceLoad();
        }
    }	   
	
	/*
	 * *********************************************************** TXT IMPORTER
	 * ***********************************************************
	 */
    
	private int txtStringImport(String filePath, ImportResult result, Context context) {

		// setup the input

		final long TXT_FILESIZE_MAX = 102400L;

		// This stays the result only if no branch below overwrites it.
		int retValue = RESULT_ERROR_IO_EXCEPTION;
		int successfulLines = 0;
		int unparsedLines = 0;

		FileInputStream fis = null;

		try {
			File contactFile = new File(filePath);

			if (!contactFile.exists()) {
				retValue = RESULT_ERROR_FILE_NOT_FOUND;
			} else if (contactFile.length() > TXT_FILESIZE_MAX) {
				retValue = RESULT_ERROR_FILE_TOO_BIG;
			} else {

				// Check for file markers (BOM Markers)

				fis = new FileInputStream(contactFile);
				byte[] bomBytes = new byte[2];
				int bytesRead = fis.read(bomBytes);

				// Only the UTF-16LE byte order mark FF FE is accepted. A file shorter than two
				// bytes also fails here. Because decoding continues on the same stream, the mark
				// is not read into the first line.
				if (bytesRead != 2 || bomBytes[0] != (byte) 0xff || bomBytes[1] != (byte) 0xfe) {
					retValue = RESULT_ERROR_BAD_FORMAT;
				} else {

					// File marker is correct - read on from the same stream, past the BOM

					BufferedReader reader = null;

					try {

						String line;

						reader = new BufferedReader(new InputStreamReader(fis, "UTF-16LE"));
						while ((line = reader.readLine()) != null) {
							
							// Group 1 is the status, group 2 the escaped number and group 3 the
							// name.
							Matcher matcher = TxtImporter.LINE_PATTERN.matcher(line);
							if (matcher.matches()) {
								int status;
								try {
									status = Integer.parseInt(matcher.group(1));
								} catch (NumberFormatException nfe) {
									unparsedLines++;
									continue;
								}
								String number = TxtImporter.unescape(matcher.group(2));
								String name = matcher.group(3).trim();

								if (number.length() > 0) {
									// Status -1 goes to the success bucket. Status -2 goes to the
									// error bucket. Status -3 also goes to the error bucket with
									// roam 2, which appends the roam text and sets "rm" to "2".
									// Any other status counts as unparsed.
									switch (status) {
									case -1:
										ImportResult.addEntry(result, context, number, name, 0, RESULTS_SUCCESS);
										break;
									case -2:
										ImportResult.addEntry(result, context, number, name, 0, RESULTS_ERROR);
										break;
									case -3:
										ImportResult.addEntry(result, context, number, name, 2, RESULTS_ERROR);
										break;
									default:
										unparsedLines++;
										continue;
									}
								} else {
									// Lines without a number are skipped without being counted
									continue;
								}

								// This count is only printed. It does not affect the return value.
								successfulLines++;

							} else {
								unparsedLines++;
								continue;
							}

							// Every skip path continues before reaching here, so cancellation is
							// only checked after a line is accepted.
							if (isLoadInBackgroundCanceled()) {
								System.out.println("Loading cancel requested");
								break;
							}
						}

						System.out.format("Error %d Success %d%n", unparsedLines, successfulLines);

						// When cancelled, this is the count of unparsed lines up to the point of
						// stopping.
						retValue = unparsedLines;

					} catch (UnsupportedEncodingException e) {
						retValue = RESULT_ERROR_UNSUPPORTED_ENCODING;
					} finally {
						// Make sure reader is closed
						if (reader != null) {
							// Closing the reader also closes fis. The second close in the outer
							// finally has no further effect.
							reader.close();
						}
					}
				}
			}

		} catch (SecurityException e) {
			retValue = RESULT_ERROR_ACCESS_DENIED;
		} catch (FileNotFoundException e) {
			retValue = RESULT_ERROR_FILE_NOT_FOUND;
		} catch (IOException e) {
			retValue = RESULT_ERROR_IO_EXCEPTION;
		} finally {

			// Make sure the FileInputStream is closed
			try {
				if (fis != null) {
					fis.close();
				}
			} catch (IOException e) {
				// Do nothing
			}
		}

		return retValue;
	}

	/*
	 * *********************************************************** VCARD IMPORTER
	 * ***********************************************************
	 */

	private static int vcardFileImport(String filePath, VcardImporter.ContactFilter filter, boolean isLegacy) {

		// The limit is 409600 bytes, which is 400 KiB.
		final long VCARD_FILESIZE_MAX = 409600L;

		// This stays 0 on success, even when the filter stops reading early.
		int retValue = 0;
		VCardReader reader = null;

		try {
			File vcardFile = new File(filePath);

			if (!vcardFile.exists()) {
				retValue = RESULT_ERROR_FILE_NOT_FOUND;
			} else if (vcardFile.length() > VCARD_FILESIZE_MAX) {
				retValue = RESULT_ERROR_FILE_TOO_BIG;
			} else {
				reader = new VCardReader(vcardFile);
				VcardEntity entity;
				// Stop at the end of the file or as soon as an entry is not accepted
				while ((entity = reader.readVCard()) != null) {
					// A false return ends the loop. Cards accepted earlier stay in whatever the
					// filter has already recorded.
					if (!VcardImporter.importContact(entity, reader.state, filter, isLegacy)) {
						break;
					}
				}
			}

		} catch (SecurityException e) {
			retValue = RESULT_ERROR_ACCESS_DENIED;
		} catch (FileNotFoundException e) {
			retValue = RESULT_ERROR_FILE_NOT_FOUND;
		} catch (IllegalArgumentException e) {
			// An IllegalArgumentException from reading or importing is reported as a bad format.
			retValue = RESULT_ERROR_BAD_FORMAT;
		} catch (IOException e) {
			retValue = RESULT_ERROR_IO_EXCEPTION;
		} finally {
			try {
				if (reader != null) {
					reader.close();
				}
			} catch (IOException e) {
				// Do nothing
			}
		}

		return retValue;
	}
        
	/**
	 * These are the bucket indices the text import passes to addEntry.
	 */
	private static final int RESULTS_SUCCESS = 0;
	private static final int RESULTS_ERROR = 1;

	/**
	 * The error codes are negative so that they cannot be confused with a non-negative count of
	 * unparsed lines.
	 */
	private static final int RESULT_ERROR_FILE_NOT_FOUND = -1;
	private static final int RESULT_ERROR_ACCESS_DENIED = -2;
	private static final int RESULT_ERROR_FILE_TOO_BIG = -3;
	private static final int RESULT_ERROR_IO_EXCEPTION = -4;
	private static final int RESULT_ERROR_BAD_FORMAT = -5;
	private static final int RESULT_ERROR_UNSUPPORTED_ENCODING = -6;

    
	
	public static final class ImportResult {
		
        public int resultCode = -1;
    	
    	/**
    	 * The class is non-static, so each bucket belongs to an ImportResult instance.
    	 */
    	public final class ResultBucket {
    		public final StringBuilder text = new StringBuilder();
    		public final ArrayList<Record> drafts = new ArrayList<Record>();
    	}
    	
    	/**
    	 * The constructor fills all four slots, so addEntry never finds a null bucket.
    	 */
    	public final ResultBucket[] buckets = new ResultBucket[4];
    	
    	public ImportResult() {
	
    		for (int i = 0; i < buckets.length; i++) {
    			buckets[i] = new ResultBucket();
    		}
    	}

		/**
		 * Each call adds a line of the form number, tab, name to the bucket text, with lines
		 * separated by newlines. For example, two calls give "123\tAnn\n456\tBob". It also adds a
		 * Record with "pn" and "cn". An index outside 0 to 3 throws
		 * ArrayIndexOutOfBoundsException.
		 */
		public static void addEntry(ImportResult result, Context context, String number, String name, int roam, int bucketIndex) {
			ResultBucket bucket = result.buckets[bucketIndex];
			if (bucket.text.length() > 0) {
				bucket.text.append("\n");
			}

			bucket.text.append(number).append("\t").append(name);

			// Create a contact to be imported
			Record contact = new Record();
			contact.buffer.put("pn", number, true);
			contact.buffer.put("cn", name, true);

			// Roam 0 adds nothing. Roam 1 appends the no-roam text and sets "rm" to "1". Roam 2
			// appends the roam text and sets "rm" to "2".
			if (roam == 1) {
				bucket.text.append(context.getResources().getString(R.string.dialog_import_text_noroam));
				contact.buffer.put("rm", "1", true);
			} else if (roam == 2) {
				bucket.text.append(context.getResources().getString(R.string.dialog_import_text_roam));
				contact.buffer.put("rm", "2", true);
			}

			bucket.drafts.add(contact);
		}
	}
}
