package ch.cydarel.iee.cmpg.pgdspider.model.fileinfo.util;

import java.util.List;

/**
 * What is known of a file format: its description and its file extensions (with the leading dot,
 * the first is the default).
 */
public class FileInfo {

	private final FileFormatEnum format;
	private final String fileDescription;
	private final List<String> fileExtensions;

	public FileInfo(FileFormatEnum format, String fileDescription, List<String> fileExtensions) {
		this.format = format;
		this.fileDescription = fileDescription;
		this.fileExtensions = fileExtensions;
	}

	public FileFormatEnum getFormat() {
		return format;
	}

	public String getFileDescription() {
		return fileDescription;
	}

	public List<String> getFileExtensions() {
		return fileExtensions;
	}
}
