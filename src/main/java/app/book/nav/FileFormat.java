/*
 * Maps a file extension to one format constant by testing extension groups in a fixed order. NONE,
 * HTML and EZIMG are never returned by detectFormat.
 */
package app.book.nav;

public enum FileFormat {

    NONE,
    TEXT,
    HTML,
    IMAGE,
    EPUB,
    PDF,
    TIFF,
    ZIP,
    EZIMG;

    /**
     * Order matters because the first matching group wins: archive, EPUB, PDF, TIFF, then general
     * images, and anything unmatched, including an empty extension, falls back to TEXT.
     */
    public static FileFormat detectFormat(String fileExtension) {
        if (TextUtils.containsAny(fileExtension, FileTypes.getArchiveExtensions())) {
            return ZIP;
        } else if (TextUtils.containsAny(fileExtension, FileTypes.getEpubExtension())) {
            return EPUB;
        } else if (TextUtils.containsAny(fileExtension, FileTypes.getPdfSuffix())) {
            return PDF;
        } else if (TextUtils.containsAny(fileExtension, FileTypes.getTiffExtensions())) {
            return TIFF;
        } else if (TextUtils.containsAny(fileExtension, FileTypes.getImageFormats(false))) {
            return IMAGE;
        } else {
            return TEXT;
        }
    }

}
