package ch.cydarel.iee.cmpg.pgdspider.util;

import java.io.File;
import java.util.Arrays;
import java.util.List;

import javax.swing.filechooser.FileFilter;

/**
 * A file chooser filter that shows folders and the files with one of the given extensions
 * (with the leading dot).
 */
public class PGDFileFilter extends FileFilter {

	private final String description;
	private final List<String> extensions;

	public PGDFileFilter(String description, String extension) {
		this(description, Arrays.asList(extension));
	}

	public PGDFileFilter(String description, List<String> extensions) {
		this.description = description;
		this.extensions = extensions;
	}

	@Override
	public boolean accept(File file) {
		if (file.isDirectory()) {
			return true;
		}
		String name = file.getName().toLowerCase();
		for (String extension : extensions) {
			if (name.endsWith(extension.toLowerCase())) {
				return true;
			}
		}
		return false;
	}

	@Override
	public String getDescription() {
		return description;
	}
}
