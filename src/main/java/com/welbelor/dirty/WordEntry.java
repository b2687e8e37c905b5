/*
 * Pairs a word from the page with the location where it starts; whoever removes the entry releases
 * that location.
 */
package com.welbelor.dirty;

import com.peldevo.dlreader.jni.RMLocation;

class WordEntry {
    String word;
    RMLocation location;
    WordEntry(String word, RMLocation location) {
        this.word = word;
        this.location = location;
    }
}
