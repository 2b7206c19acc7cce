package ch.cydarel.iee.cmpg.pgdspider.model.fileinfo.util;

/**
 * The data file formats. name() is the id stored in SPID files.
 */
public enum FileFormatEnum {
	BAM,
	BAMOVA,
	CONVERT,
	EIGENSOFT,
	FASTA,
	FASTQ,
	FDIST2,
	GDA,
	GENEPOP,
	GENETIX,
	HGDP,
	IM,
	IMA2,
	IMMANC,
	MAF,
	MEGA,
	MIGRATE,
	MSA,
	MSVAR,
	NEWHYBRIDS,
	NEXUS,
	ONESAMP,
	PGD,
	PHYLIP,
	SAM,
	STRUCTURAMA,
	STRUCTURE,
	XMFA
}
