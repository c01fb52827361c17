package app.filemode;

/**
 * What the file picker lists: every entry, or directories only.
 */
public enum FileDisplayMode {
    ALL,
    DIRECTORIES
}
