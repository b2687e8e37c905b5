/*
 * Rewrites a text stream line by line: each line is tested against the registered patterns in
 * insertion order, and the first whole-line match replaces that line. Lines that match nothing
 * pass through unchanged, and each output line ends with "\n".
 */
package com.welbelor.util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StreamReplacer {
	InputStream input;
	/**
	 * A LinkedHashMap keeps patterns in registration order; Pattern does not override equals, so
	 * registering the same regex twice keeps both entries.
	 */
	Map<Pattern, Object[]> replacers = new LinkedHashMap<Pattern, Object[]>();
	
	public StreamReplacer(InputStream open) {
		this.input = open;
	}
	
	/**
	 * Number substitutions are group indexes and anything else is literal text; e.g.
	 * addReplacer("(\\w+)=(\\d+)", 2, "=", 1) turns "a=5" into "5=a".
	 */
	public void addReplacer(String pattern, Object... substitutions) {
		replacers.put(Pattern.compile(pattern), substitutions);
	}
	
	public void replace(OutputStream output) throws IOException {
		replace(input, output);
	}
	
	public void replace(InputStream input, OutputStream output) throws IOException {
		// Input is decoded and output encoded with the platform default charset, and original line
		// endings are normalized to "\n".
		BufferedReader br = new BufferedReader(new InputStreamReader(input));
		String line;
		try {
			for (line = br.readLine(); line != null; line = br.readLine()) {
				 // run through our replacers until we get a match
				for(Map.Entry<Pattern,Object[]> entry : replacers.entrySet()) {
					Pattern pattern = entry.getKey();
					Matcher matcher = pattern.matcher(line);
					if (matcher.matches()) {
						StringBuilder sb = new StringBuilder();
						for(Object o : entry.getValue()) {
							if (o instanceof Number) {
								// Group 0 inserts the whole matched line; an index above the
								// pattern's group count throws IndexOutOfBoundsException.
								sb.append(matcher.group(Integer.parseInt(o.toString())));
							} else {
								sb.append(o.toString());
							}
						}
						line = sb.toString();
						break;
					}
				}
				
				output.write(line.getBytes());
				output.write("\n".getBytes());
			}
		} finally {
			if (br != null) {
				// Closing the reader also closes the input stream; the output stream is left open
				// for the caller.
				br.close();
			}
		}
	}

}
