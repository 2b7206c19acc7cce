/*
 * Reads a FASTQ stream into a PGD with a single population Pop_1 and a single NGS locus Locus_1.
 * Each "@" record becomes one individual named by its header up to the first space, holding one
 * DataNGS with one read whose sequence and quality have all whitespace removed. Sequence lines run
 * until the "+" line, and quality lines run until a new "@" header once quality is at least as
 * long as the sequence. No questions are asked, and getParseProgress polls the scanner that parse
 * keeps in a field.
 */
package ch.cydarel.iee.cmpg.pgdspider.model.parser;

import ch.cydarel.iee.cmpg.pgdspider.model.controller.Controller;
import ch.cydarel.iee.cmpg.pgdspider.model.fileinfo.util.FileFormatEnum;
import ch.cydarel.iee.cmpg.pgdspider.model.fileinfo.util.FileInfo;
import ch.cydarel.iee.cmpg.pgdspider.model.fileinfo.util.FileInfoFactory;
import ch.cydarel.iee.cmpg.pgdspider.model.question.Question;
import ch.cydarel.iee.cmpg.pgdspider.pgd.DataNGS;
import ch.cydarel.iee.cmpg.pgdspider.pgd.DataTypeEnum;
import ch.cydarel.iee.cmpg.pgdspider.pgd.Ind;
import ch.cydarel.iee.cmpg.pgdspider.pgd.Locus;
import ch.cydarel.iee.cmpg.pgdspider.pgd.PGD;
import ch.cydarel.iee.cmpg.pgdspider.pgd.Pop;
import ch.cydarel.iee.cmpg.pgdspider.pgd.Read;
import ch.cydarel.iee.cmpg.pgdspider.util.StreamScanner;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * PGDSpider FASTQ parser
 */
public class FastqParser implements SpiderParser {

	private static Logger log = LogManager.getLogger(FastqParser.class);

	private final FileInfo fileFormatInfo = FileInfoFactory.getFileInfoInstance(FileFormatEnum.FASTQ);

	private static final String FORMAT = FileFormatEnum.FASTQ.toString();

	/**
	 * Stays empty, so getParserQuestions returns an empty list.
	 */
	private final Map<String, Question> parserQuestions = new HashMap<>();

	/**
	 * Created with the parser, so repeated parse calls on one instance add to the same object.
	 */
	private PGD pgd = new PGD(1);

	private StreamScanner inputScanner;

	public FastqParser(Controller controller) {
		prepareQuestions();
	}

	@Override
	public int getParseProgress() {
		if (inputScanner == null) {
			return 0;
		}
		try {
			// Any exception reading the count is reported as 0.
			return inputScanner.getBytesRead();
		} catch (Exception e) {
			return 0;
		}
	}

	/**
	 * Prepare all questions needed to convert data
	 */
	private void prepareQuestions() {
		// No user input required
	}

	@SuppressWarnings("resource")
	@Override
	public PGD parse(InputStream inputStream) {

		pgd.setMissing("N");

		// Locus, type and population are set up before reading, so every record shares Locus_1 and
		// Pop_1.
		Locus locus = new Locus("Locus_1", DataTypeEnum.NGS);
		pgd.addLocus(locus);
		pgd.addDataType(DataTypeEnum.NGS);

		Pop pop = new Pop("Pop_1");
		pgd.addPopulation(pop);

		try {
			inputScanner = new StreamScanner(inputStream);

			// get first line of input file
			String line = inputScanner.nextNotEmptyLine();

			log.warn("PGDSpider expects aligned " + FORMAT + " data!");

			// Running read number across all records, starting at 1.
			int count = 1;

			// read file
			while (line != null) {

				// skip lines until new Read
				if (!line.startsWith("@")) {
					// Only lines before the first header are skipped this way; later loops stop on
					// headers themselves.
					line = inputScanner.nextNotEmptyLine();
					continue;
				}

				// Get ID
				String identifier = line.substring(1).trim();

				// keep only the part before the first space
				if (identifier.contains(" ")) {
					// For "@r1 length=50" the individual is named "r1".
					identifier = identifier.substring(0, identifier.indexOf(" "));
				}

				// initialize individual
				Ind ind = new Ind(identifier);
				pop.addInd(ind);

				// get next line (sequence)
				line = inputScanner.nextNotEmptyLine();

				// break if next line does not exist
				if (line == null) {
					break;
				}

				// read sequence
				StringBuilder dataString = new StringBuilder();
				// Joins multi-line sequences; the "+" line ends them and is itself dropped.
				while (!line.startsWith("+")) {
					dataString.append(line);
					line = inputScanner.nextNotEmptyLine();
					if (line == null) {
						break;
					}
				}

				// get next line (quality)
				line = inputScanner.nextNotEmptyLine();

				// break if next line does not exist
				if (line == null) {
					break;
				}

				// read quality
				StringBuilder qualityString = new StringBuilder();
				// "@" is also a valid quality character, so it ends the quality block only after
				// quality is as long as the sequence; for sequence "ACGT", a first quality line
				// "@@II" is kept and a following "@r2" stops the loop.
				while (!line.startsWith("@") || qualityString.length() < dataString.length()) {
					qualityString.append(line);

					line = inputScanner.nextNotEmptyLine();
					if (line == null) {
						break;
					}
				}

				// Each individual gets its own DataNGS holding exactly one read.
				DataNGS data = new DataNGS();
				ind.addData(locus, data);

				// reads are named "Read_" plus their running number
				Read read = new Read("Read_" + count, dataString.toString().replaceAll("\\s+", "")); // remove every
																										// whitespace from
																										// string
				count++;
				read.setQuality(qualityString.toString().replaceAll("\\s+", "")); // remove every whitespace from string
				data.addData(read);
			}
		} catch (IOException e) {
			// Every failure path logs, closes the scanner and returns null instead of a partial
			// PGD.
			log.error("input file not readable!");
			inputScanner.close();
			return null;
		} catch (OutOfMemoryError e) {
			log.debug(e.getMessage(), e);
			log.error("not enough memory. To increase the allowed memory see help.");
			inputScanner.close();
			return null;
		} catch (Throwable t) {
			log.debug(t);
			log.error("input file error at line: " + inputScanner.getLineNumber());
			inputScanner.close();
			return null;
		}
		return pgd;
	}

	@Override
	public FileFormatEnum getFormat() {
		return fileFormatInfo.getFormat();
	}

	@Override
	public FileInfo getFileFormatInfo() {
		return fileFormatInfo;
	}

	@Override
	public List<Question> getParserQuestions() {
		return new ArrayList<>(parserQuestions.values());
	}

	@Override
	public String toString() {
		return fileFormatInfo.getFormat().toString();
	}
}
