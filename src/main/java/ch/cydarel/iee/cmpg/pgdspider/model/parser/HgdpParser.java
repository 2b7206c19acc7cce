/*
 * Reads an HGDP-style genotype table into a PGD of SNP loci, using two optional side files
 * obtained through the controller. parse first asks for a map file and registers its loci with
 * chromosome and location. It then reads the table, whose first non-comment line lists sample
 * names and whose later lines each hold a locus name followed by one genotype per sample. All
 * samples go into one temporary population until an optional population file moves named samples
 * into named populations; whatever remains is added last under a numbered name. Any failure in the
 * main input makes parse return null, while an error in a side file only logs a warning and keeps
 * what was read before it.
 */
package ch.cydarel.iee.cmpg.pgdspider.model.parser;

import ch.cydarel.iee.cmpg.pgdspider.model.controller.Controller;
import ch.cydarel.iee.cmpg.pgdspider.model.fileinfo.util.FileFormatEnum;
import ch.cydarel.iee.cmpg.pgdspider.model.fileinfo.util.FileInfo;
import ch.cydarel.iee.cmpg.pgdspider.model.fileinfo.util.FileInfoFactory;
import ch.cydarel.iee.cmpg.pgdspider.model.question.FileQuestion;
import ch.cydarel.iee.cmpg.pgdspider.model.question.FileQuestionImpl;
import ch.cydarel.iee.cmpg.pgdspider.model.question.Question;
import ch.cydarel.iee.cmpg.pgdspider.pgd.DataSNP;
import ch.cydarel.iee.cmpg.pgdspider.pgd.DataTypeEnum;
import ch.cydarel.iee.cmpg.pgdspider.pgd.Ind;
import ch.cydarel.iee.cmpg.pgdspider.pgd.Locus;
import ch.cydarel.iee.cmpg.pgdspider.pgd.PGD;
import ch.cydarel.iee.cmpg.pgdspider.pgd.Pop;
import ch.cydarel.iee.cmpg.pgdspider.util.PGDFileFilter;
import ch.cydarel.iee.cmpg.pgdspider.util.StreamScanner;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.filechooser.FileFilter;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class HgdpParser implements SpiderParser {

	/** Classes logger */
	private final Logger log = LogManager
			.getLogger(this.getClass().getName());
	/** Parsers external representation of the file format */
	private final FileInfo fileFormatInfo;
	/** Format description */
	private static final String FORMAT = FileFormatEnum.HGDP.toString();
	/** Questions that this parser could ask its parsing classes ... */
	private final Controller controller;
	/**
	 * Keyed by the two ids below and filled once by the constructor; parse asks the controller
	 * only for a question whose isAnswered is false.
	 */
	private final Map<String, Question> parserQuestions = new HashMap<>();
	/** ... and their ids. */
	private static final String MAP_FILE_QUESTION = "HGDP_PARSER_MAP_FILE_QUESTION";
	private static final String POP_FILE_QUESTION = "HGDP_PARSER_POP_FILE_QUESTION";
	
	/** Parsed file */
	private PGD pgd = new PGD(2);
	/** Input scanner */
	private StreamScanner inputScanner;

	/**
	 * prepareQuestions runs here, so both file questions exist before parse looks them up by id.
	 */
	public HgdpParser(final Controller controller) {
		// get format file info
		this.fileFormatInfo = FileInfoFactory
				.getFileInfoInstance(FileFormatEnum.HGDP);
		// create question which are regularly asked.
		this.controller = controller;
		prepareQuestions();
	}

	@Override
	public int getParseProgress() {
		// Returns the scanner's byte count, or 0 before the first parse call and whenever the
		// scanner throws, so callers always get a number.
		if (inputScanner == null) {
			return 0;
		}
		try {
			return inputScanner.getBytesRead();
		} catch (Exception e) {
			return 0;
		}
	}

	
	/** Prepare questions for this parser. */
	private void prepareQuestions() {
		FileFilter fileFilter = new PGDFileFilter(FORMAT + " (*.txt)", ".txt");
		
		Question mapQuestion = new FileQuestionImpl(null,
				MAP_FILE_QUESTION, FORMAT + " (optional)",
				"Include a map file with marker information (chromosome and location):",
				fileFilter, 0);
		this.parserQuestions.put(MAP_FILE_QUESTION, mapQuestion);
		
		Question popQuestion = new FileQuestionImpl(null,
				POP_FILE_QUESTION, FORMAT + " (optional)",
				"Include a file with population definitions:",
				fileFilter, 1);
		this.parserQuestions.put(POP_FILE_QUESTION, popQuestion);
	}
	
	@Override
	public PGD parse(final InputStream inputStream) {
		try {
			// prepare parser...
			this.inputScanner = new StreamScanner(inputStream);
			// A cell such as "--" therefore yields two alleles equal to the missing symbol.
			this.pgd.setMissing("-");
			this.pgd.addDataType(DataTypeEnum.SNP);
			// read map file if available
			FileQuestion lociFileQuestion = (FileQuestion) this.parserQuestions.get(MAP_FILE_QUESTION);
			if (!lociFileQuestion.isAnswered()) {
				this.controller.ask(lociFileQuestion);
			}
			InputStream lociFileStream = lociFileQuestion.getInputStream();

			if (lociFileStream != null) {
				StreamScanner lociScanner = null;
				try {
					lociScanner = new StreamScanner(
							lociFileStream);
					String line = "";
					while (line != null) {
						line = lociScanner.nextNotEmptyLine();
						if (line == null) {
							break;
						}
						// replace multiple spaces with one space
						String[] lineItems = line.replaceAll("\\s+", " ").split(
								" ");
						Locus locus = new Locus(lineItems[0], DataTypeEnum.SNP);
						locus.setChromosome(lineItems[1]);
						locus.setLocation(lineItems[2]);
						this.pgd.addLocus(locus);
					}
					lociScanner.close();
				} catch (FileNotFoundException e) {
					this.log.warn("population definition file not found!");
					lociFileStream = null;
				} catch (Exception e) {
					this.log.warn("population definition file contains an error!");
					if (lociScanner != null) {
						lociScanner.close();
					}
					lociFileStream = null;
				}
			}
			String line = "";
			boolean first = true;
			// create a temporary population
			Pop pop = new Pop("PGDSpider");
			while (line != null) {
				line = this.inputScanner.nextNotEmptyLine();
				// Lines starting with # are skipped before the header as well as between data
				// rows.
				while (line != null && line.startsWith("#")) {
					line = this.inputScanner.nextNotEmptyLine();
				}
				if (line == null) {
					break;
				}
				// replace multiple spaces with one space
				line = line.replaceAll("\\s+", " ");
				String[] lineItems;
				// Header fields become individuals in column order, so data column i of a later
				// row belongs to the individual at index i - 1.
				if (first) {
					lineItems = line.split(" ");					
					for (String sample : lineItems) {
						Ind ind = new Ind(sample);
						pop.addInd(ind);						
					}
					first = false;
				} else {
					lineItems = line.split(" ");
					// A row for a locus absent from the map file creates a new locus without
					// chromosome or location being set.
					Locus locus = this.pgd.getLocusByName(lineItems[0]);
					if (locus == null) {
						locus = new Locus(lineItems[0], DataTypeEnum.SNP);
						this.pgd.addLocus(locus);
					}
					for (int i = 1; i < lineItems.length; i++) {
						Ind ind;
						// Extra columns beyond the header add individuals named from the current
						// count. For example, with 3 header samples, columns 4 and 5 create Ind_3
						// and Ind_4, and later rows reuse them.
						if (i <= pop.indList.size()) {
							ind = pop.indList.get(i - 1);
						} else {
							ind = new Ind("Ind_" + pop.indList.size());
							pop.addInd(ind);
						}
						// Each character is one allele, so "AG" gives A and G. A cell of another
						// length is still stored, with one allele per character, after a warning.
						char[] dataArray = lineItems[i].toCharArray();
						if (dataArray.length != 2) {
							this.log.warn("Unexpected genotype in sample \""
									+ ind.name + "\" at locus \"" + locus.name
									+ "\" (not of format AA)");
						}
						DataSNP data = new DataSNP(false);
						ind.addData(locus, data);					
						for (char oneData : dataArray) {
							data.addData(Character.toString(oneData));
						}
					}
				}
			}
			
			// read population file if available
			FileQuestion popFileQuestion = (FileQuestion) this.parserQuestions.get(POP_FILE_QUESTION);
			if (!popFileQuestion.isAnswered()) {
				this.controller.ask(popFileQuestion);
			}
			InputStream popFileStream = popFileQuestion.getInputStream();

			// Ends as one more than the number of populations created from the file, so the
			// leftover population takes the next number: Pop_3 after two file populations, Pop_1
			// with no file.
			int popCount = 1;
			if (popFileStream != null) {
				StreamScanner popScanner = null;
				try {
					popScanner = new StreamScanner(
							popFileStream);
					line = "";
					while (line != null) {
						line = popScanner.nextNotEmptyLine();
						if (line == null) {
							break;
						}
						// replace multiple spaces with one space
						String[] lineItems = line.replaceAll("\\s+", " ").split(
								" ");
						// Each line is sample name then population name. Unknown names are ignored. A
						// sample listed twice stays in its first population, because the first match
						// removes it from the temporary one.
						Ind ind = pop.getIndByName(lineItems[0]);
						if (ind != null) {
							// Populations are added in order of first appearance.
							Pop newPop = this.pgd.getPopByName(lineItems[1]);
							if (newPop == null) {
								newPop = new Pop(lineItems[1]);
								this.pgd.addPopulation(newPop);
								popCount++;
							}
							newPop.addInd(ind);	
							pop.indList.remove(ind);
						}
					}
					popScanner.close();
				} catch (FileNotFoundException e) {
					this.log.warn("population definition file not found!");
					popFileStream = null;
				} catch (Exception e) {
					this.log.warn("population definition file contains an error!");
					if (popScanner != null) {
						popScanner.close();
					}
					popFileStream = null;
				}
			}
			if (pop.indList.size() > 0) {
				pop.setName("Pop_" + popCount);
				this.pgd.addPopulation(pop);
			}
			
			this.inputScanner.close();
		} catch (IOException ioEx) {
			this.log.error("input file not readable!");
			this.log.debug(ioEx.getMessage(), ioEx);
			this.inputScanner.close();
			return null;
		} catch (OutOfMemoryError e) {
			this.log.debug(e.getMessage(), e);
			this.log.error("not enough memory. To increase the allowed memory see help.");
			this.inputScanner.close();
			return null;
		} catch (Throwable t) {
			this.log.debug(t.getMessage(), t);
			this.log.error("input file error at line: "
					+ this.inputScanner.getLineNumber());
			this.inputScanner.close();
			return null;
		}
		return this.pgd;
	}

	@Override
	public FileFormatEnum getFormat() {
		return this.fileFormatInfo.getFormat();
	}

	@Override
	public FileInfo getFileFormatInfo() {
		return this.fileFormatInfo;
	}

	@Override
	public List<Question> getParserQuestions() {
		// A new list is returned, so changing it leaves the map untouched; its order follows the
		// HashMap, not the index given to each question.
		return new ArrayList<>(this.parserQuestions.values());
	}

	/**
	 * @return String description of this parser.
	 */
	@Override
	public String toString() {
		return this.fileFormatInfo.getFormat().toString();
	}
}
