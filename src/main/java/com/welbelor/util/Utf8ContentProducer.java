/*
 * Writes a string body to an HTTP entity stream as UTF-8. A null body writes nothing, and the
 * writer is flushed but not closed, leaving the caller's stream open.
 */
package com.welbelor.util;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;

import org.apache.http.entity.ContentProducer;

public class Utf8ContentProducer implements ContentProducer {

	String body;

	public Utf8ContentProducer(String body) {
		this.body = body;
	}
	
	@Override
	public void writeTo(OutputStream outstream) throws IOException {
		Writer writer = new OutputStreamWriter(outstream, "UTF-8");
		if (this.body != null) {
			writer.write(this.body);
		}
		writer.flush();		
	}
	
}
