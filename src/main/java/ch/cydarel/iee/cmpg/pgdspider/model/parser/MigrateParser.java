package ch.cydarel.iee.cmpg.pgdspider.model.parser;

import ch.cydarel.iee.cmpg.pgdspider.model.controller.Controller;
import ch.cydarel.iee.cmpg.pgdspider.model.fileinfo.util.FileFormatEnum;
import ch.cydarel.iee.cmpg.pgdspider.model.fileinfo.util.FileInfo;
import ch.cydarel.iee.cmpg.pgdspider.model.fileinfo.util.FileInfoFactory;
import ch.cydarel.iee.cmpg.pgdspider.model.question.BooleanQuestion;
import ch.cydarel.iee.cmpg.pgdspider.model.question.BooleanQuestionImpl;
import ch.cydarel.iee.cmpg.pgdspider.model.question.Question;
import ch.cydarel.iee.cmpg.pgdspider.model.question.SelectDataTypeItem;
import ch.cydarel.iee.cmpg.pgdspider.model.question.SelectDataTypeQuestion;
import ch.cydarel.iee.cmpg.pgdspider.model.question.SelectDataTypeQuestionImpl;
import ch.cydarel.iee.cmpg.pgdspider.pgd.DataDNA;
import ch.cydarel.iee.cmpg.pgdspider.pgd.DataMicrosat;
import ch.cydarel.iee.cmpg.pgdspider.pgd.DataSNP;
import ch.cydarel.iee.cmpg.pgdspider.pgd.DataStandard;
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
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class MigrateParser implements SpiderParser {
	private final Logger log = LogManager.getLogger(
		getClass()
			.getName()
	);
	private final FileInfo fileFormatInfo = FileInfoFactory.getFileInfoInstance(FileFormatEnum.MIGRATE);
	private static final String FORMAT = FileFormatEnum.MIGRATE.toString();

	/** Controller, used to ask the parser questions. */
	private final Controller controller;

	/** question map */
	private final Map<String, Question> parserQuestions = new HashMap<>();

	/** question strings, to be used with the question map */
	private static final String DATA_TYPE_QUESTION = "MIGRATE_PARSER_DATA_TYPE_QUESTION";
	private static final String DATA_INTERLEAVED_QUESTION = "MIGRATE_PARSER_DATA_INTERLEAVED_QUESTION";

	/** The pgd data which were parsed out of the original file */
	private PGD pgd = new PGD(2);
	/** StreamScanner that splits the input into lines and tokens */
	private StreamScanner inputScanner;

	/**
	 * Create an instance of this class and prepare the parser questions.
	 *
	 * @param controller
	 */
	public MigrateParser(Controller controller) {
		this.controller = controller;
		prepareQuestions();
	}

	@Override
	public int getParseProgress() {
		// Reports 0 before parse starts and whenever the scanner cannot report bytes read.
		if (inputScanner == null) {
			return 0;
		} else {
			try {
				return inputScanner.getBytesRead();
			} catch (Exception e) {
				return 0;
			}
		}
	}

	/**
	 * Create the parser question objects and register them.
	 */
	private void prepareQuestions() {
		// Data Type
		List<SelectDataTypeItem> dataTypes = new ArrayList<SelectDataTypeItem>();
		dataTypes.add(new SelectDataTypeItem(DataTypeEnum.MICROSAT.toString(), DataTypeEnum.MICROSAT));
		dataTypes.add(new SelectDataTypeItem(DataTypeEnum.STANDARD.toString(), DataTypeEnum.STANDARD));
		dataTypes.add(new SelectDataTypeItem(DataTypeEnum.DNA.toString(), DataTypeEnum.DNA));
		dataTypes.add(new SelectDataTypeItem(DataTypeEnum.SNP.toString(), DataTypeEnum.SNP));
		Question question = new SelectDataTypeQuestionImpl(
			null,
			DATA_TYPE_QUESTION,
			FORMAT,
			"Select the type of the data:",
			dataTypes,
			0
		);
		parserQuestions.put(DATA_TYPE_QUESTION, question);

		// Interleaved
		Question question2 = new BooleanQuestionImpl(
			question,
			DATA_INTERLEAVED_QUESTION,
			FORMAT,
			"Are the sequence data interleaved?",
			1
		);
		parserQuestions.put(DATA_INTERLEAVED_QUESTION, question2);
	}

	/**
	 * Parse the specified file.
	 *
	 * @param inputStream the input stream
	 * @return the parsed PGD, or null in case of error.
	 */
	@Override
	public PGD parse(InputStream inputStream) {

		try {
			inputScanner = new StreamScanner(inputStream);

			/** Get Data Type */
			SelectDataTypeQuestion question = (SelectDataTypeQuestion)parserQuestions.get(DATA_TYPE_QUESTION);
			// An answer given earlier is kept, so the controller is asked only once per question.
			if (!question.isAnswered()) {
				controller.ask(question);
			}
			DataTypeEnum dataType = question.getAnswerDataType();
			pgd.addDataType(dataType);

			boolean interleaved = false;
			/** Get interleaved question, if this datatype = DNA */
			if (dataType == DataTypeEnum.DNA) {
				BooleanQuestion dataInterleaved = (BooleanQuestion)parserQuestions.get(DATA_INTERLEAVED_QUESTION);
				if (!dataInterleaved.isAnswered()) {
					controller.ask(dataInterleaved);
				}
				if (dataInterleaved.isYes()) {
					interleaved = true;
				}
			}

			/** Some temporary variables, which could be reused later */
			int numInd = 0; // individual counter
			String delimiter = ""; // microsat and std only

			int numberLoci = 0; // dna, snp
			int lociNumberInd = 0;
			int lociName = 1; // number of loci
			int snpLociCount = 1; // snp only
			int snpLociCountStart = snpLociCount; // snp only
			String[] lociLength = null; // dna, snp

			LinkedHashMap<Integer, Integer> lociList = new LinkedHashMap<Integer, Integer>(); // dna, snp
			LinkedHashMap<Integer, String> sequentialHashMap = new LinkedHashMap<Integer, String>(); // interleaved dna only

			boolean sequenceLength = false; // dna only
			boolean hapMap = false; // snp only

			Pop pop = null; // local pop, change if new pop in the data file
			String[] repeatMotivList = null; // for microsat files

			int lineNumber = 0;
			String line = "";
			/** End of temporary variables */

			/**
			 * Start parse infile
			 */
			while(line != null) {
				line = inputScanner.nextNotEmptyLine();

				/**
				 * get the repeat motif size from each of the loci
				 */
				while (line != null && line.startsWith("#")) {
					if (line.startsWith("#M")) {
						// Tokens after the first are repeat sizes, matched to microsat loci by
						// position.
						line = line.replaceAll("\\s+"," ");
						line = line.substring(line.indexOf(" ")).trim(); // get the repeatMotif size(repeat size)
						repeatMotivList = line.split(" ");
					}
					line = inputScanner.nextLine();
				}
				if (line == null)
					break;
				lineNumber++;

				if (dataType != DataTypeEnum.MICROSAT && dataType != DataTypeEnum.STANDARD) {

					/**
					 * Data is DNA
					 */
					if (dataType == DataTypeEnum.DNA) {

						// The first token is dropped, the second is numberLoci and the rest is the
						// title. Tokens X, 3, Run, one give numberLoci 3 and title "Run one".
						if (lineNumber == 1) { // geneNumber and title [Loci Number] [Title]
							pgd.setPloidy(1);
							line = line.trim().replaceAll("\\s+"," ");
							line = line.substring(line.indexOf(" ")).trim(); // get the 2nd number in title
							String numberLociString = "";
							if ( line.contains(" ")) {
								numberLociString = line.substring(0, line.indexOf(" "));
								pgd.setTitle(line.substring(line.indexOf(" ")).trim());
							} else {
								numberLociString = line;
							}

							// A non-numeric count throws and ends up in the Throwable handler, so
							// parse returns null.
							numberLoci = Integer.parseInt(numberLociString); // 1st number

						}

						if (lineNumber == 2) { // save loci length
							line = line.trim().replaceAll("\\s+", " ");
							lociLength = line.split(" "); // Loci length[i]
						}

						if (lineNumber == 3) { // save loci list
							line = line.trim().replaceAll("\\s+", " ");
							lociList.clear();
							for (int i = 0; i < numberLoci; i++) {
								if (line.contains(" ")) {
									try {
										// If a token does not parse, lociNumberInd keeps the
										// previous locus's count.
										lociNumberInd = Integer.parseInt(line.substring(0, line.indexOf(" "))); // get the number of individuals (repeat)
									} catch (NumberFormatException nfe) {
										// ignore: quite often parts of the locus names 
										// do seem to be parsed as integers...
									}
									line = line.substring(line.indexOf(" ")).trim(); // remove the locus[i] number
								}
								// If no space remains, the last parsed count is reused for the
								// rest of the loci. Example: "2 3 PopA" with numberLoci 2 gives
								// {1:2, 2:3}, numInd 5, population "PopA".
								lociList.put(i + 1, lociNumberInd);
								numInd += lociNumberInd;
							}
							// Set indList
							lociNumberInd = lociList.get(1);

							// Whatever is left after the per-locus counts is the population name.
							pop = new Pop(line); // 3rd
							pgd.addPopulation(pop);
						}

						if (lineNumber >= 4) { // loci data
							numInd--; // counting from 0 not from 1
							if (interleaved) { // is interleaved
								// lociNumberInd counts the lines left in the current block for
								// this locus. Used as the map key, it sends each continuation line
								// to the same individual as the matching line of the first block.
								lociNumberInd--;
								if (!sequentialHashMap.containsKey(lociNumberInd)) {
									sequentialHashMap.put(lociNumberInd, line);
								} else {
									sequentialHashMap.put(lociNumberInd, sequentialHashMap.get(lociNumberInd) + line);
								}

								// The accumulated sequence, without the 10-character name field and
								// whitespace, is compared with this locus's length from line 2. Once
								// it is long enough, the locus is written out when the current block
								// ends.
								if (sequentialHashMap.get(lociNumberInd).substring(10).replaceAll("\\s+","").length() >= Integer.parseInt(lociLength[lociName - 1])) { // Create record.
									sequenceLength = true;
								}

								// Below 1 means one line per individual of this locus has been
								// read, which is one full block.
								if (lociNumberInd < 1) {
									if (sequenceLength) {
										// Map keys are the counted-down lociNumberInd values, so
										// the block's first individual sits at key count-1 and the
										// last at 0. Walking down keeps file order.
										for (int i = lociList.get(lociName) - 1; i >= 0; i--) { // loci data
											// The first 10 characters hold the name; inner
											// whitespace becomes "_". Everything after column 10
											// is sequence, with whitespace removed.
											String indName = sequentialHashMap.get(i).substring(0, 10).trim().replaceAll("\\s+","_");
											String indData = sequentialHashMap.get(i).substring(10).replaceAll("\\s+","");

											Ind ind = pop.getIndByName(indName);
											if (ind == null) {
												ind = new Ind(indName);
												pop.addInd(ind);
											}

											Locus locus = pgd.getLocusByName("Locus_" + (lociName));
											if (locus == null) {
												locus = new Locus("Locus_" + (lociName), DataTypeEnum.DNA);
												locus.setLength(indData.length());
												pgd.addLocus(locus);
											}

											DataDNA data = new DataDNA();
											data.addData(new StringBuilder(indData));
											ind.addData(locus, data);

										}
										sequentialHashMap.clear();
										sequenceLength = false;

										lociName++;
										// There is no entry after the last locus, so lociNumberInd
										// stays at or below 0 until numInd resets the population.
										if	(lociList.containsKey(lociName))
											lociNumberInd = lociList.get(lociName);
									} else {
										// sequences not complete yet: read the next block of this locus
										lociNumberInd = lociList.get(lociName);
										// Every line of an unfinished block decremented numInd.
										// Adding back the block size (one entry per individual)
										// means each individual counts once per locus, however
										// many blocks its sequence spans.
										numInd += sequentialHashMap.size();
									}
								}
							} else { // non-interleaved file
								lociNumberInd--;

								Ind ind = pop.getIndByName(line.substring(0, 10).trim());
								if (ind == null) {
									ind = new Ind(line.substring(0, 10).trim()); // first 10 chars
									pop.addInd(ind);
								}

								// now create loci
								String indData = line.substring(10).trim().replaceAll("\\s+","");

								Locus locus = pgd.getLocusByName("Locus_" + (lociName));
								if (locus == null) {
									locus = new Locus("Locus_" + (lociName), DataTypeEnum.DNA);
									locus.setLength(indData.length());
									pgd.addLocus(locus);
								}

								DataDNA data = new DataDNA();
								data.addData(new StringBuilder(indData));
								ind.addData(locus, data);

								if (lociNumberInd < 1) {
									lociName++;
									if	(lociList.containsKey(lociName))
										lociNumberInd = lociList.get(lociName);
								}
							}

							// All data lines of this population are read. Setting lineNumber to 2
							// makes the increment above treat the next line as line 3, a new
							// population header.
							if (numInd < 1) {
								lociName = 1;
								lineNumber = 2;
							}
						}
						continue;
					}

					/**
					 * Data is SNP
					 */
					if (lineNumber == 1) { // geneNumber and title [Loci Number] [Title]
						// A leading "H" selects the hapMap layout, which skips lines 2 and 3. The
						// marker letter is removed before tokenizing.
						if (line.startsWith("H")) {
							hapMap = true;
							line = line.substring(1);
						} else if (line.startsWith("N")) {
							line = line.substring(1);
						}
						pgd.setPloidy(1);
						line = line.trim().replaceAll("\\s+"," ");
						line = line.substring(line.indexOf(" ")).trim(); // get the 2nd number in title
						String numberLociString = "";
						if ( line.contains(" ")) {
							numberLociString = line.substring(0, line.indexOf(" ")); // 1st number
							pgd.setTitle(line.substring(line.indexOf(" ")).trim());
						} else {
							numberLociString = line;
						}

						numberLoci = Integer.parseInt(numberLociString); // 1st number

					}

					if (!hapMap) {
						if (lineNumber == 2) { // save loci length
							line = line.trim().replaceAll("\\s+", " ");
							lociLength = line.split(" ");
						}

						if (lineNumber == 3) { // save loci list
							line = line.trim().replaceAll("\\s+", " ");
							lociList.clear();
							for (int i = 0; i < numberLoci; i++)
							{
								if	(line.contains(" ")) {
									try {
										lociNumberInd = Integer.parseInt(line.substring(0, line.indexOf(" "))); // get the number of individuals (repeat)
									} catch (NumberFormatException nfe) {
										// ignore: quite often parts of the locus names 
										// do seem to be parsed as integers...
									}
									line = line.substring(line.indexOf(" ")).trim(); // remove the locus[i] number
								}
								lociList.put(i + 1, lociNumberInd);
								numInd += lociNumberInd;
							}
							// Set indList
							lociNumberInd = lociList.get(1);
							pop = new Pop(line); // 3rd
							pgd.addPopulation(pop);
						}

						if (lineNumber >= 4) {
							numInd--; // counting from 0 not from 1
							lociNumberInd--;
							String name = line.substring(0, 10).trim(); // first 10 chars
							// Splitting on the empty string gives one element per character, so
							// each character is one SNP locus.
							String[] snpList = line.substring(10).trim().split("");
							Ind ind = pop.getIndByName(name);
							if (ind == null) {
								ind = new Ind(name);
								pop.addInd(ind);
							}

							for (String snp : snpList) {
								Locus locus = pgd.getLocusByName ("Locus_" + snpLociCount);
								if(locus == null) {
									locus = new Locus("Locus_" + snpLociCount, DataTypeEnum.SNP);
									pgd.addLocus(locus);
								}
								DataSNP data = new DataSNP(false);
								data.addData(snp);
								ind.addData(locus, data);
								snpLociCount++;
							}

							if (lociNumberInd < 1) {
								lociName++;
								if	(lociList.containsKey(lociName))
									lociNumberInd = lociList.get(lociName);
								snpLociCountStart = snpLociCount;
							} else {
								// The next individual of the same block reuses the same locus
								// numbers. When the block ends, the start moves past this block's
								// loci.
								snpLociCount = snpLociCountStart;
							}

							if (numInd < 1) {
								lociName = 1;
								lineNumber = 2;
								// Locus numbering restarts at 1 for each population, so later
								// populations attach to the same Locus_n objects.
								snpLociCount = 1;
								snpLociCountStart = 1;
							}
						}
						continue;
					}

					// hapMap file
					if (lineNumber != 1) {
						String[] lineItems = line.trim().replaceAll("\\s+", " ").split(" "); // 0: locus, 1: allele 1, 2: frequency 1, 3: allele 2, 4: frequency 2
						if (lineItems.length != 6) {
							// The population name is everything after the first token.
							pop = new Pop(line.substring(line.indexOf(" ")).trim()); // under hapMap would have population
							pgd.addPopulation(pop);
							continue;
						}
						// locus name, create locus
						Locus locus = pgd.getLocusByName("Locus_" + lineItems[0]); // get locus number eg. Locus_123
						if (locus == null) {
							locus = new Locus("Locus_" + lineItems[0], DataTypeEnum.SNP);
							locus.setLocation(lineItems[0]);
							pgd.addLocus(locus);
						}
						// an allele with frequency "0" is skipped
						if(!lineItems[2].equals("0")) {
							// Each allele with nonzero frequency becomes a new Ind with that
							// frequency, so a population can hold many individuals with the same
							// name.
							Ind ind = new Ind("Ind_1"); // Individual 1 = lineItems[1]
							pop.addInd(ind);
							ind.setFrequency(Integer.parseInt(lineItems[2]));
							DataSNP data = new DataSNP(false);
							data.addData(lineItems[1]);
							ind.addData(locus, data);
						}
						if(!lineItems[4].equals("0")) {
							Ind ind = new Ind("Ind_2"); // Individual 2 = lineItems[3]
							pop.addInd(ind);
							ind.setFrequency(Integer.parseInt(lineItems[4]));
							DataSNP data = new DataSNP(false);
							data.addData(lineItems[3]);
							ind.addData(locus, data);
						}
					}
					continue;
				}

				/**
				 * microsat or std can be parsed in the same time
				 */
				if (lineNumber == 1) {
					pgd.setPloidy(2);
					line = line.trim().replaceAll("\\s+"," ");
					// Microsat and standard headers skip two tokens. An optional single-character
					// delimiter follows, then the title.
					line = line.substring(line.indexOf(" ")).trim(); // remove 1st token
					line = line.substring(line.indexOf(" ")).trim(); // remove 2nd token
					if (line.contains(" ")) {
						delimiter = line.substring(0, line.indexOf(" ")); // next token -> delimiter
						// A token longer than one character cannot be a delimiter, so it starts
						// the title.
						if (delimiter.length() > 1) {
							// no single character delimiter given: whole rest is the title
							delimiter = "";
							pgd.setTitle(line);
						} else {
							pgd.setTitle(line.substring(line.indexOf(" ")).trim()); // delimiter -> Title
						}
					} else {
						delimiter = line;
						if (delimiter.length() > 1) {
							delimiter = "";
							pgd.setTitle(line);
						}
					}
				}

				if (lineNumber == 2) { // [number of individuals] [population name]
					line = line.trim().replaceAll("\\s+", " ");
					pop = new Pop(line.substring(line.indexOf(" ")).trim());
					pgd.addPopulation(pop);
					// The first token is the number of individual lines that follow for this
					// population.
					numInd = Integer.parseInt(line.substring(0, line.indexOf(" ")));
				}

				if (lineNumber >= 3) {
					numInd--; // counting from 0 not from 1
					// Every line makes a new Ind with no lookup by name, because each individual
					// takes exactly one line here.
					Ind ind = new Ind(line.substring(0, 10).trim()); // first 10 chars
					pop.addInd(ind);

					line = line.substring(10).trim().replaceAll("\\s+", " ");
					String[] lociDataList = line.split(" ");

					if (dataType == DataTypeEnum.MICROSAT) { // microsat file Input line block
						for (int i = 0; i < lociDataList.length; i++) {
							String oneLociData1, oneLociData2;
							if (!delimiter.equals("")) {
								// with delimiter
								int indexDelimiter = lociDataList[i].indexOf(delimiter);
								// Skipping indexDelimiter + 1 works only because the header keeps
								// the delimiter to one character. With "/", "12/14" gives 12 and
								// 14.
								oneLociData1 = lociDataList[i].substring(0, indexDelimiter);
								oneLociData2 = lociDataList[i].substring(indexDelimiter + 1);
							} else { // delimiter not given
								// first allele is a single character
								oneLociData1 = lociDataList[i].substring(0, 1);
								oneLociData2 = lociDataList[i].substring(1);
							}

							Locus locus;
							// Loci are matched by column position. The first individual's line
							// creates them, and later lines reuse them by index.
							if (i < pgd.locusList.size()) {
								locus = pgd.locusList.get(i);
							} else {
								// Create new locus
								locus = new Locus("Locus_" + (i+1), DataTypeEnum.MICROSAT);
								pgd.addLocus(locus);
								if (repeatMotivList != null && i < repeatMotivList.length)
									locus.setRepeatSize(Integer.parseInt(repeatMotivList[i]));
							}

							DataMicrosat data;
							// The flag depends only on whether the #M line gave a repeat size for
							// this column.
							if (repeatMotivList != null && i < repeatMotivList.length) {
								// locus repeat size known
								data = new DataMicrosat(false);
							} else {
								data = new DataMicrosat(true);
							}
							ind.addData(locus, data);
							// "?" stores the PGD's microsat missing value in place of a number.
							if (oneLociData1.equals("?")) {
								// missing data
								data.addData(pgd.getMicrosatMissing());
							} else {
								data.addData(Integer.parseInt(oneLociData1));
							}
							if (oneLociData2.equals("?")) {
								// missing data
								data.addData(pgd.getMicrosatMissing());
							} else {
								data.addData(Integer.parseInt(oneLociData2));
							}
						}
					} else { // standard data input block
						for (int i = 0; i < lociDataList.length; i++) {
							String oneLociData1, oneLociData2;
							if (!delimiter.equals("")) {
								// with delimiter
								int indexDelimiter = lociDataList[i].indexOf(delimiter);
								oneLociData1 = lociDataList[i].substring(0, indexDelimiter);
								oneLociData2 = lociDataList[i].substring(indexDelimiter + 1);
							} else { // delimiter not given
								// first allele is a single character
								oneLociData1 = lociDataList[i].substring(0, 1);
								oneLociData2 = lociDataList[i].substring(1);
							}

							Locus locus;
							if (i < pgd.locusList.size()) {
								locus = pgd.locusList.get(i);
							} else {
								// Create new locus
								locus = new Locus("Locus_" + (i + 1), DataTypeEnum.STANDARD);
								pgd.addLocus(locus);
							}

							DataStandard data = new DataStandard();
							ind.addData(locus, data);
							data.addData(oneLociData1);
							data.addData(oneLociData2);
						}
					}

					if (numInd < 1) {
						// Setting 1 makes the next line count as line 2, the next population's
						// count-and-name line.
						lineNumber = 1;
					}
				}
			} // end main while

			/**
			 * finish the parse
			 */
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
			log.debug(t.getLocalizedMessage());
			// Any parse failure, such as a bad number or a line shorter than 10 characters, ends
			// up here. It reports the scanner's line and returns null.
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
		// Returns a copy, so callers cannot change the registered questions. HashMap values come
		// in no fixed order.
		return new ArrayList<>(parserQuestions.values());
	}

	@Override
	public String toString() {
		return fileFormatInfo.getFormat()
			.toString();
	}
}
