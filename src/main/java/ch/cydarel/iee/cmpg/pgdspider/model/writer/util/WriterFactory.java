/*
 * Turns an output format into a fresh writer that is bound to the given controller, and publishes
 * the set of formats that can be written. The array and the switch list the same 16 formats.
 * SpidFileHandlerImpl accepts a loaded WRITER_FORMAT only if it appears in this array, so a format
 * added to the switch but not to the array could never be loaded from a SPID file.
 */
package ch.cydarel.iee.cmpg.pgdspider.model.writer.util;

import ch.cydarel.iee.cmpg.pgdspider.model.controller.Controller;
import ch.cydarel.iee.cmpg.pgdspider.model.fileinfo.util.FileFormatEnum;
import ch.cydarel.iee.cmpg.pgdspider.model.writer.BamWriter;
import ch.cydarel.iee.cmpg.pgdspider.model.writer.BamovaWriter;
import ch.cydarel.iee.cmpg.pgdspider.model.writer.ExtendedFastaWriter;
import ch.cydarel.iee.cmpg.pgdspider.model.writer.FastaWriter;
import ch.cydarel.iee.cmpg.pgdspider.model.writer.FastqWriter;
import ch.cydarel.iee.cmpg.pgdspider.model.writer.Fdist2Writer;
import ch.cydarel.iee.cmpg.pgdspider.model.writer.GdaWriter;
import ch.cydarel.iee.cmpg.pgdspider.model.writer.GenepopWriter;
import ch.cydarel.iee.cmpg.pgdspider.model.writer.GenetixWriter;
import ch.cydarel.iee.cmpg.pgdspider.model.writer.ImWriter;
import ch.cydarel.iee.cmpg.pgdspider.model.writer.Ima2Writer;
import ch.cydarel.iee.cmpg.pgdspider.model.writer.MsaWriter;
import ch.cydarel.iee.cmpg.pgdspider.model.writer.MsvarWriter;
import ch.cydarel.iee.cmpg.pgdspider.model.writer.NewHybridsWriter;
import ch.cydarel.iee.cmpg.pgdspider.model.writer.PhylipWriter;
import ch.cydarel.iee.cmpg.pgdspider.model.writer.SpiderWriter;
import ch.cydarel.iee.cmpg.pgdspider.model.writer.StructuramaWriter;

/**
 * Creates a new writer for an output format.
 */
public class WriterFactory {

	/**
	 * Must match the cases of getWriterInstance; a format listed here but missing from the switch
	 * would pass the SPID check and then get a null writer.
	 */
	private static final FileFormatEnum[] WRITER_FORMATS = { FileFormatEnum.BAM,
			FileFormatEnum.BAMOVA, FileFormatEnum.FASTA, FileFormatEnum.FASTQ, FileFormatEnum.FDIST2,
			FileFormatEnum.GDA, FileFormatEnum.GENEPOP, FileFormatEnum.GENETIX, FileFormatEnum.IM,
			FileFormatEnum.IMA2, FileFormatEnum.MSA, FileFormatEnum.MSVAR, FileFormatEnum.NEWHYBRIDS,
			FileFormatEnum.PHYLIP, FileFormatEnum.STRUCTURAMA, FileFormatEnum.XMFA };

	private WriterFactory() {
	}

	/**
	 * @return the formats a writer writes
	 */
	public static FileFormatEnum[] getWriterFormats() {
		// A copy is returned so that callers cannot change the shared list of formats.
		return WRITER_FORMATS.clone();
	}

	/**
	 * @param controller asked by the writer, may be null where nothing is written
	 * @param format output format
	 * @return a new writer, null if no writer writes the format
	 */
	public static SpiderWriter getWriterInstance(Controller controller, FileFormatEnum format) {
		// Switching on a null enum throws NullPointerException, so null is handled here and gives
		// the same null result as an unsupported format.
		if (format == null) {
			return null;
		}
		switch (format) {
		case BAM: return new BamWriter(controller);
		case BAMOVA: return new BamovaWriter(controller);
		case FASTA: return new FastaWriter(controller);
		case FASTQ: return new FastqWriter(controller);
		case FDIST2: return new Fdist2Writer(controller);
		case GDA: return new GdaWriter(controller);
		case GENEPOP: return new GenepopWriter(controller);
		case GENETIX: return new GenetixWriter(controller);
		case IM: return new ImWriter(controller);
		case IMA2: return new Ima2Writer(controller);
		case MSA: return new MsaWriter(controller);
		case MSVAR: return new MsvarWriter(controller);
		case NEWHYBRIDS: return new NewHybridsWriter(controller);
		case PHYLIP: return new PhylipWriter(controller);
		case STRUCTURAMA: return new StructuramaWriter(controller);
		// XMFA is written by the extended FASTA writer, which mirrors the parser side.
		case XMFA: return new ExtendedFastaWriter(controller);
		// Formats that are only read, such as NEXUS, PGD or SAM, end up here.
		default: return null;
		}
	}
}
