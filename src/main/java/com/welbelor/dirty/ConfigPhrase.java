/*
 * Parses one pipe-separated line of the form level | phrase | replacement, trimming each field and
 * splitting the phrase on runs of non-word characters; for example "1 | foo bar | baz" gives level
 * 1, words foo and bar, and replacement baz.
 */
package com.welbelor.dirty;

import java.util.List;

public class ConfigPhrase{
	public ConfigPhrase(String line) {
        String[] arr = line.split("\\|");
        {
            int i = 0;
            String[] tmp = new String[arr.length];
            for (String s : arr) {
                tmp[i++] = s.trim();
            }
            arr = tmp;
        }

        level    = Integer.parseInt(arr[0]);
        words    = arr[1].split("\\W+");
        wordCount = words.length;
        replacement = arr[2];
}
	String replacement;
	int level;
	String phrase;
	String[] words;
    int wordCount;

	/**
	 * Matches only a word list of exactly the same length, comparing position by position and
	 * ignoring case.
	 */
	public boolean isMatch(List<String> wordQueue) {
		if (wordCount == wordQueue.size()) {
			for (int i=0; i<wordQueue.size(); i++) {
				if (wordQueue.get(i).compareToIgnoreCase(words[i]) != 0) {
					return false;
				}
			}
			return true;
		}
		return false;
	}
	
}
