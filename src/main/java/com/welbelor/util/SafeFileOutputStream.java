package com.welbelor.util;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;

/**
 * A FileOutputStream that first creates the missing parent directories of its file, so writes
 * into a cache or content folder that was removed (or never made) still succeed.
 */
public class SafeFileOutputStream extends FileOutputStream {

	public SafeFileOutputStream(String path) throws FileNotFoundException {
		this(new File(path));
	}

	public SafeFileOutputStream(File file) throws FileNotFoundException {
		super(withParentDirs(file));
	}

	private static File withParentDirs(File file) {
		// getAbsoluteFile gives a bare relative name a parent to check.
		File parent = file.getAbsoluteFile().getParentFile();
		if (parent != null && !parent.isDirectory()) {
			// The result is not checked: if the directories cannot be made, the FileOutputStream
			// constructor throws FileNotFoundException.
			parent.mkdirs();
		}
		return file;
	}
}
