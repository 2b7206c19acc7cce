/*
 * Reads an XMFA multiple-alignment stream into a DNA PGD with a single population, one locus per
 * alignment block. A line starting with '>' names a sample, the lines after it are joined into
 * that sample's sequence, and a line starting with '=' closes the block, storing its locus and
 * starting a fresh Locus_n. Samples are looked up by name in Pop_1, so a sample present in several
 * blocks gets one sequence per locus. Any failure is logged and yields null.
 */
package ch.cydarel.iee.cmpg.pgdspider.model.parser;

import ch.cydarel.iee.cmpg.pgdspider.model.controller.Controller;
import ch.cydarel.iee.cmpg.pgdspider.model.fileinfo.util.FileFormatEnum;
import ch.cydarel.iee.cmpg.pgdspider.model.fileinfo.util.FileInfo;
import ch.cydarel.iee.cmpg.pgdspider.model.fileinfo.util.FileInfoFactory;
import ch.cydarel.iee.cmpg.pgdspider.model.question.Question;
import ch.cydarel.iee.cmpg.pgdspider.pgd.DataDNA;
import ch.cydarel.iee.cmpg.pgdspider.pgd.DataTypeEnum;
import ch.cydarel.iee.cmpg.pgdspider.pgd.Ind;
import ch.cydarel.iee.cmpg.pgdspider.pgd.Locus;
import ch.cydarel.iee.cmpg.pgdspider.pgd.PGD;
import ch.cydarel.iee.cmpg.pgdspider.pgd.Pop;
import ch.cydarel.iee.cmpg.pgdspider.util.StreamScanner;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ExtendedFastaParser implements SpiderParser {

	private static Logger log = LogManager.getLogger(ExtendedFastaParser.class);
	private final FileInfo fileFormatInfo = FileInfoFactory.getFileInfoInstance(FileFormatEnum.XMFA);
	private final Controller controller;
	private final Map<String, Question> parserQuestions = new HashMap<String, Question>();
	/**
	 * Created once per parser instance and filled in place by parse, which returns it on success.
	 */
	private PGD pgd = new PGD(1);
	private StreamScanner inputScanner;

	public ExtendedFastaParser(Controller controller) {
		this.controller = controller;
		prepareQuestions();
	}

	/**
	 * Reports bytes read from the input so far, or 0 before parsing or when the scanner throws.
	 */
	public int getParseProgress() {
		if (inputScanner == null) {
			return 0;
		}
		try {
			return inputScanner.getBytesRead();
		} catch (Exception e) {
			return 0;
		}
	}

	private void prepareQuestions() {

	}

	/**
	 * seqLength tracks the longest sequence in the current block and becomes the locus length;
	 * nextAlignment records that an '=' line already stored the last sequence, so it is not stored
	 * again after the inner loop or at end of input.
	 */
	@Override
	public PGD parse(InputStream inputStream) {
		try {
			inputScanner = new StreamScanner(inputStream);
			StringBuilder dataString;

			// Lines before the first header are skipped by the outer else branch.
			String line = inputScanner.nextNotEmptyLine();
			pgd.addDataType(DataTypeEnum.DNA);
			long seqLength = 0;
			boolean nextAlignment = false;
			dataString = new StringBuilder();
			Pop pop = new Pop("Pop_1");
			pgd.addPopulation(pop);
			// The first block is Locus_1 and the counter then points at the name for the next
			// block.
			int locusCount = 1;
			Locus locus = new Locus("Locus_" + locusCount, DataTypeEnum.DNA);
			locusCount++;
			Ind ind = null; //avoid possible uninitialized warning
			while (line != null) {
				if (line.startsWith(">")) {
					String identifier;
					// The ID ends at the first colon, so ">s1:1-500 + chr2" gives s1; without a
					// colon the whole header after '>' is used.
					if (line.contains(":")) {
						identifier = line.substring(1, line.indexOf(":")).trim();
					} else {
						identifier = line.substring(1).trim();
					}
					ind = pop.getIndByName(identifier);
					if (ind == null) {
						ind = new Ind(identifier);
						pop.addInd(ind);
					}
					line = inputScanner.nextNotEmptyLine();
					if (line == null)
						break;
					dataString = new StringBuilder();
					nextAlignment = false;
					// Collects sequence lines until the next header or end of input; lines
					// starting with '#' are skipped and N is written as '?'.
					while (!line.startsWith(">")) {
						// The block end stores this sample's sequence under the current locus,
						// sets the locus length, registers the locus and starts the next one with
						// seqLength back at 0.
						if (line.startsWith("=")) {
							DataDNA data = new DataDNA();
							data.addData(dataString);
							ind.addData(locus, data);
							if (seqLength < dataString.length()) {
								seqLength = dataString.length();
							}
							locus.setLength(seqLength);
							pgd.addLocus(locus);
							locus = new Locus("Locus_" + locusCount, DataTypeEnum.DNA);
							locusCount++;
							seqLength = 0;
							nextAlignment = true;
						} else if (!line.startsWith("#")) {
							dataString.append(line.replaceAll("N", "?"));
						}
						line = inputScanner.nextNotEmptyLine();
						if (line == null)
							break;
					}
					// A header reached without '=' keeps the same locus, so this sequence joins it
					// and only raises seqLength.
					if (!nextAlignment) {
						DataDNA data = new DataDNA();
						data.addData(dataString);
						ind.addData(locus, data);
						if (seqLength < dataString.length()) {
							seqLength = dataString.length();
						}
					}
				} else {
					line = inputScanner.nextNotEmptyLine();
				}
			}
			// Input that does not end with '=' still closes and registers its last block here.
			if (!nextAlignment) {
				DataDNA data = new DataDNA();
				data.addData(dataString);
				ind.addData(locus, data);
				if (seqLength < dataString.length()) {
					seqLength = dataString.length();
				}
				locus.setLength(seqLength);
				pgd.addLocus(locus);
			}

			inputScanner.close();
		} catch (IOException e) {
			log.error("input file not readable!");
			inputScanner.close();
			return null;
		} catch (OutOfMemoryError e) {
			log.debug(e.getMessage(), e);
			log.error("not enough memory. To increase the allowed memory see help.");
			inputScanner.close();
			return null;
		} catch (Throwable t) {
			t.printStackTrace();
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

	/**
	 * No questions are registered, so this returns an empty list.
	 */
	@Override
	public List<Question> getParserQuestions() {
		return new ArrayList<Question>(parserQuestions.values());
	}

	@Override
	public String toString() {
		return fileFormatInfo.getFormat().toString();
	}
}
