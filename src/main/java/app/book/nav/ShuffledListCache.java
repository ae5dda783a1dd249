/*
 * Caches random orderings of word lists and text-chunk lists under a normalized key, so repeated
 * requests for the same key get back the same order. Both lookups share one static list of
 * entries, pruned before each lookup and appended to on each miss. removeEntry and clear let
 * callers force a fresh shuffle.
 */
package app.book.nav;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class ShuffledListCache {

    /**
     * One cached shuffle; a single key may hold words, items or both, and the lookups ignore
     * whichever list is empty.
     */
    public static class Entry {
        public final List<String> words = new ArrayList<>();
        public final List<TextChunk> items = new ArrayList<>();
        public String key = "";
    }

    private static final List<Entry> entries = new ArrayList<>();

    public static void clear() {
        entries.clear();
    }

    /**
     * Keys that parse as a library entry are replaced by their normalized path; anything else is
     * used as given.
     */
    public static String resolveText(String key) {
        LibraryEntry entry = LibraryEntry.parse(key);
        if (entry == null) return key;
        return TextUtils.normalizeText(entry.getPath());
    }

    public static List<String> getShuffledStrings(String key, List<String> wordList) {
        key = resolveText(key);
        // keep only the most recent shuffles
        while (entries.size() > 5) {
            entries.remove(0);
        }
        // Matching ignores case, and the cached list object itself is returned, so changes made by
        // a caller show up on later hits.
        for (Entry entry : entries) {
            if (entry.key.equalsIgnoreCase(key) && entry.words.size() > 0) {
                return entry.words;
            }
        }
        List<String> words = new ArrayList<>(wordList);
        KeyValueStore keyStore = new KeyValueStore();
        Random rand = new Random();
        Entry entry = new Entry();
        entry.key = key;
        try {
            // Repeatedly picks a random remaining element and moves it across, giving a
            // permutation that keeps every element once; an empty input leaves an empty list,
            // which will not count as a hit next time.
            while (words.size() > 0) {
                int index = rand.nextInt(words.size());
                if (index >= 0) {
                    entry.words.add(words.get(index));
                    words.remove(index);
                }
            }
        } catch (Exception e) {}
        entries.add(entry);
        return entry.words;
    }

    public static List<TextChunk> getShuffledItems(String key, List<TextChunk> itemList) {
        key = resolveText(key);
        // keep only the most recent shuffles
        while (entries.size() > 5) {
            entries.remove(0);
        }
        // An entry holding only words for this key does not count as a hit here, so a second entry
        // with the same key is added.
        for (Entry entry : entries) {
            if (entry.key.equalsIgnoreCase(key) && entry.items.size() > 0) {
                return entry.items;
            }
        }
        List<TextChunk> items = new ArrayList<>(itemList);
        KeyValueStore keyStore = new KeyValueStore();
        Random rand = new Random();
        Entry entry = new Entry();
        entry.key = key;
        while (items.size() > 0) {
            int index = rand.nextInt(items.size());
            if (index >= 0) {
                entry.items.add(items.get(index));
                items.remove(index);
            }
        }
        entries.add(entry);
        return entry.items;
    }

    public static void removeEntry(String key) {
        key = resolveText(key);
        // Only the first entry whose key matches, ignoring case, is removed.
        for (int i = 0; i < entries.size(); i++) {
            Entry entry = entries.get(i);
            if (entry.key.equalsIgnoreCase(key)) {
                entries.remove(i);
                return;
            }
        }
    }

}
