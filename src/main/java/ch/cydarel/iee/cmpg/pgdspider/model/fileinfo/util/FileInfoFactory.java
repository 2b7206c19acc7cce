/*
 * Maps each file format to the file chooser's description and its list of extensions, with the
 * first extension as the default. Formats that have no case of their own, CONVERT for example,
 * fall back to ".txt" alone. The SPID entry has no format.
 */
package ch.cydarel.iee.cmpg.pgdspider.model.fileinfo.util;

import java.util.Arrays;

/**
 * Gives the file information of each format.
 */
public class FileInfoFactory {

	private FileInfoFactory() {
	}

	public static FileInfo getFileInfoInstance(FileFormatEnum format) {
		switch (format) {
		case BAM: return fileInfo(format, ".bam");
		case EIGENSOFT: return fileInfo(format, ".geno", ".eigenstratgeno", ".ancestrymapgeno", ".txt");
		case FASTA: return fileInfo(format, ".fasta", ".fas", ".fa", ".fna", ".txt");
		case FASTQ: return fileInfo(format, ".fastq", ".fq", ".txt");
		case GDA: return fileInfo(format, ".nex", ".gda", ".txt");
		case GENEPOP: return fileInfo(format, ".gen", ".txt");
		case GENETIX: return fileInfo(format, ".gtx", ".txt");
		case MAF: return fileInfo(format, ".maf", ".txt");
		case MEGA: return fileInfo(format, ".meg", ".mega", ".txt");
		case NEXUS: return fileInfo(format, ".nex", ".nexus", ".txt");
		case PGD: return fileInfo(format, ".pgd", ".xml");
		case PHYLIP: return fileInfo(format, ".phy", ".phylip", ".txt");
		case SAM: return fileInfo(format, ".sam");
		case STRUCTURE: return fileInfo(format, ".str", ".stru", ".txt");
		case XMFA: return fileInfo(format, ".xmfa", ".txt");
		default: return fileInfo(format, ".txt");
		}
	}

	public static FileInfo getSpidFileInfo() {
		return new FileInfo(null, "SPID (*.spid)", Arrays.asList(".spid"));
	}

	/**
	 * Builds the description from the enum name and the extensions. GENEPOP with ".gen", ".txt"
	 * starts as "GENEPOP (". The first extension follows '(' and so gets "*", the next gets ", *",
	 * giving "GENEPOP (*.gen, *.txt)". The extensions are returned in the order given.
	 */
	private static FileInfo fileInfo(FileFormatEnum format, String... extensions) {
		StringBuilder description = new StringBuilder(format.toString() + " (");
		for (String extension : extensions) {
			// A trailing '(' means no extension has been written yet, so no separator is needed.
			description.append(description.charAt(description.length() - 1) == '(' ? "*" : ", *");
			description.append(extension);
		}
		return new FileInfo(format, description.append(")").toString(), Arrays.asList(extensions));
	}
}
