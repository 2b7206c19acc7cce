/*
 * Reads a MAF multiple-alignment file into a PGD holding DNA data, with every sequence placed in
 * the single population Pop_1. parse walks the lines once: track lines give the title, each
 * alignment line starting with "a" opens a new locus, and the "s" lines after it add one sequence
 * per individual to that locus until the next "a" line. The scanner stored in inputScanner is
 * shared with getParseProgress, which reports its byte count while parsing runs. No parser
 * questions are asked.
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

public class MafParser implements SpiderParser {
	private final Logger log = LogManager.getLogger(this.getClass().getName());

	private final FileInfo fileFormatInfo = FileInfoFactory.getFileInfoInstance(FileFormatEnum.MAF);
	private final Controller controller;
	/**
	 * Stays empty because prepareQuestions adds nothing, so getParserQuestions returns an empty
	 * list.
	 */
	private final Map<String, Question> parserQuestions = new HashMap<String, Question>();

	/** The final structure into which the captured data is put. */
	private PGD pgd = new PGD(1);
	/** Scanner to be used during parsing. */
	private StreamScanner inputScanner;
	
	public MafParser(Controller controller){
		this.controller = controller;
		prepareQuestions();
	}
	
	/**
	 * @return The current progress of the parsing of the input file, expressed as number of bytes read.
	 */
	@Override
	public int getParseProgress() {
		// Gives 0 until parse has created the scanner, and also when the scanner throws, so a
		// progress poll never fails.
		if (inputScanner == null) {
			return 0;
		}
		
		try {
			return inputScanner.getBytesRead();
		} catch (Exception e) {}
		
		return 0;
	}
	
	private void prepareQuestions() {
		// currently no questions are asked for MAF format
	}

	@Override
	public PGD parse(InputStream inputStream) {
		// The pgd field is created once per parser, so each call to parse adds to the same PGD.
		pgd.addDataType(DataTypeEnum.DNA);
		try {
			inputScanner = new StreamScanner(inputStream);
			String line = inputScanner.nextNotEmptyLine();
			if (line != null) {
				// Runs of whitespace shrink to one space so that split(" ") later finds fields by
				// position; each branch repeats this after reading a line.
				line = line.replaceAll("\\s+", " ");
			}
			int lociNb = 0;
			Pop pop = new Pop("Pop_1");
			pgd.addPopulation(pop);

			while (line != null) {
				if (line.startsWith("#")) {
					line = inputScanner.nextNotEmptyLine();
					if(line == null) {
						break;
					}
					line = line.replaceAll("\\s+", " ");

				} else if (line.startsWith("track")) {
					String[] lineItems = line.split(" ");
					for (String lineItem : lineItems) {
						if (lineItem.startsWith("name")) {
							// For a token such as name=demo the title becomes demo; a later name
							// token overwrites an earlier one.
							pgd.setTitle(lineItem.substring(lineItem.indexOf("=") + 1));
						}
					}
					line = inputScanner.nextNotEmptyLine();
					if(line == null) {
						break;
					}
					line = line.replaceAll("\\s+", " ");

				} else if (line.startsWith("a")) {
					// Loci are numbered from 1 in file order: Locus_1, Locus_2 and so on.
					lociNb++;
					Locus locus = new Locus("Locus_"+lociNb, DataTypeEnum.DNA);
					pgd.addLocus(locus);
					line = inputScanner.nextNotEmptyLine();
					if(line == null) {
						break;
					}
					line = line.replaceAll("\\s+", " ");
					// Reads the block up to the next "a" line, which stays in line so the outer
					// loop handles it without reading again; lines in the block that do not start
					// with "s" are skipped.
					while (!line.startsWith("a")) {
						if (line.startsWith("s")) {
							String[] lineItems = line.split(" ");

							// Individuals are found by name, so one Ind collects one data entry
							// per locus across blocks.
							Ind ind = pop.getIndByName(lineItems[1]);
							if (ind == null) {
								ind = new Ind(lineItems[1]);
								pop.addInd(ind);
							}

							// Field 1 is the name and field 6 the sequence: for "s seqA 10 5 + 100
							// ACNGT" the individual is seqA and the stored sequence is AC?GT.
							String seq = lineItems[6].replace("N", "?");
							// Only the first sequence of a block sets the locus length; later ones
							// do not change it.
							if (locus.getLength() == null) {
								locus.setLength(seq.length());
							}
							DataDNA data = new DataDNA();
							data.addData(new StringBuilder(seq));
							ind.addData(locus, data);
						}

						line = inputScanner.nextNotEmptyLine();
						if(line == null) {
							break;
						}
						line = line.replaceAll("\\s+", " ");
					}
				} else {
					line = inputScanner.nextNotEmptyLine();
					if (line == null) {
						break;
					}
					line = line.replaceAll("\\s+", " ");
				}
			}
			inputScanner.close();
		} catch (IOException e) {
			// Every failure path closes the scanner and returns null instead of a partly filled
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

	@Override
	public List<Question> getParserQuestions() {
		return new ArrayList<Question>(parserQuestions.values());
	}

	@Override
	public String toString() {
		return fileFormatInfo.getFormat().toString();
	}
}
