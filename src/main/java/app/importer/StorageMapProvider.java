/*
 * Maps an import definition's id to the storage its rows are written into.
 */
package app.importer;

import app.core.Storage;

/**
 * Gives the Importer the open storage of each import record id.
 */
public interface StorageMapProvider {

    Storage getStorage(int id);
}
