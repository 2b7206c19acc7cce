/*
 * Turns an input format into a fresh parser that is bound to the given controller, and publishes
 * the set of formats that can be read. The format array and the switch list the same 19 formats,
 * so a format added to one must be added to the other. SpidFileHandlerImpl checks a loaded
 * PARSER_FORMAT against this array.
 */
package ch.cydarel.iee.cmpg.pgdspider.model.parser.util;

import ch.cydarel.iee.cmpg.pgdspider.model.controller.Controller;
import ch.cydarel.iee.cmpg.pgdspider.model.fileinfo.util.FileFormatEnum;
import ch.cydarel.iee.cmpg.pgdspider.model.parser.ConvertParser;
import ch.cydarel.iee.cmpg.pgdspider.model.parser.EigensoftParser;
import ch.cydarel.iee.cmpg.pgdspider.model.parser.ExtendedFastaParser;
import ch.cydarel.iee.cmpg.pgdspider.model.parser.FastaParser;
import ch.cydarel.iee.cmpg.pgdspider.model.parser.FastqParser;
import ch.cydarel.iee.cmpg.pgdspider.model.parser.GdaParser;
import ch.cydarel.iee.cmpg.pgdspider.model.parser.HgdpParser;
import ch.cydarel.iee.cmpg.pgdspider.model.parser.ImParser;
import ch.cydarel.iee.cmpg.pgdspider.model.parser.Ima2Parser;
import ch.cydarel.iee.cmpg.pgdspider.model.parser.ImmancParser;
import ch.cydarel.iee.cmpg.pgdspider.model.parser.MafParser;
import ch.cydarel.iee.cmpg.pgdspider.model.parser.MegaParser;
import ch.cydarel.iee.cmpg.pgdspider.model.parser.MigrateParser;
import ch.cydarel.iee.cmpg.pgdspider.model.parser.NexusParser;
import ch.cydarel.iee.cmpg.pgdspider.model.parser.OneSampParser;
import ch.cydarel.iee.cmpg.pgdspider.model.parser.PGDParser;
import ch.cydarel.iee.cmpg.pgdspider.model.parser.PhylipParser;
import ch.cydarel.iee.cmpg.pgdspider.model.parser.SamParser;
import ch.cydarel.iee.cmpg.pgdspider.model.parser.SpiderParser;
import ch.cydarel.iee.cmpg.pgdspider.model.parser.StructureParser;

/**
 * Creates a new parser for an input format.
 */
public class ParserFactory {

	/**
	 * Must match the cases of getParserInstance; a format listed here but missing from the switch
	 * would pass the SPID check and then get a null parser.
	 */
	private static final FileFormatEnum[] PARSER_FORMATS = { FileFormatEnum.CONVERT,
			FileFormatEnum.EIGENSOFT, FileFormatEnum.FASTA, FileFormatEnum.FASTQ, FileFormatEnum.GDA,
			FileFormatEnum.HGDP, FileFormatEnum.IM, FileFormatEnum.IMA2, FileFormatEnum.IMMANC,
			FileFormatEnum.MAF, FileFormatEnum.MEGA, FileFormatEnum.MIGRATE, FileFormatEnum.NEXUS,
			FileFormatEnum.ONESAMP, FileFormatEnum.PGD, FileFormatEnum.PHYLIP, FileFormatEnum.SAM,
			FileFormatEnum.STRUCTURE, FileFormatEnum.XMFA };

	private ParserFactory() {
	}

	/**
	 * @return the formats a parser reads
	 */
	public static FileFormatEnum[] getParserFormats() {
		// A copy is returned so that callers cannot change the shared list of formats.
		return PARSER_FORMATS.clone();
	}

	/**
	 * @param controller asked by the parser, may be null where nothing is parsed
	 * @param format input format
	 * @return a new parser, null if no parser reads the format
	 */
	public static SpiderParser getParserInstance(Controller controller, FileFormatEnum format) {
		// Switching on a null enum throws NullPointerException, so null is turned into the same
		// null result as an unsupported format.
		if (format == null) {
			return null;
		}
		switch (format) {
		case CONVERT: return new ConvertParser(controller);
		case EIGENSOFT: return new EigensoftParser(controller);
		case FASTA: return new FastaParser(controller);
		case FASTQ: return new FastqParser(controller);
		case GDA: return new GdaParser(controller);
		case HGDP: return new HgdpParser(controller);
		case IM: return new ImParser(controller);
		case IMA2: return new Ima2Parser(controller);
		case IMMANC: return new ImmancParser(controller);
		case MAF: return new MafParser(controller);
		case MEGA: return new MegaParser(controller);
		case MIGRATE: return new MigrateParser(controller);
		case NEXUS: return new NexusParser(controller);
		case ONESAMP: return new OneSampParser(controller);
		case PGD: return new PGDParser(controller);
		case PHYLIP: return new PhylipParser(controller);
		case SAM: return new SamParser(controller);
		case STRUCTURE: return new StructureParser(controller);
		// XMFA is read by the extended FASTA parser.
		case XMFA: return new ExtendedFastaParser(controller);
		// Formats that are only written, such as BAM or GENEPOP, end up here.
		default: return null;
		}
	}
}
