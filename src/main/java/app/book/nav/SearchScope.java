/*
 * Chooses whether the background walk matches names, contents, both, or stops.
 */
package app.book.nav;

public enum SearchScope {
    NONE,
    FILENAME,
    CONTENTS,
    ALL;
}
