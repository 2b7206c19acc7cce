/*
 * Reads a line-oriented genotype text file into a PGD model, with one Pop per population block and
 * one Ind per individual row. parse reads a title line, then an "nloci=N" line followed by a line
 * of locus names, then "pop=..." blocks whose following lines each hold an individual name and its
 * allele values. When the nloci line is reached, the data type and, for Microsat, the allele
 * coding come from two questions held in parserQuestions. These are passed to the Controller only
 * if they are still unanswered. The first individual line decides whether each individual's
 * alleles span two lines or sit as pairs on one line. Any read or format error is logged, the
 * input is closed and null is returned instead of the model.
 */
package ch.cydarel.iee.cmpg.pgdspider.model.parser;

import ch.cydarel.iee.cmpg.pgdspider.model.controller.Controller;
import ch.cydarel.iee.cmpg.pgdspider.model.fileinfo.util.FileFormatEnum;
import ch.cydarel.iee.cmpg.pgdspider.model.fileinfo.util.FileInfo;
import ch.cydarel.iee.cmpg.pgdspider.model.fileinfo.util.FileInfoFactory;
import ch.cydarel.iee.cmpg.pgdspider.model.question.Question;
import ch.cydarel.iee.cmpg.pgdspider.model.question.SelectDataTypeItem;
import ch.cydarel.iee.cmpg.pgdspider.model.question.SelectDataTypeQuestion;
import ch.cydarel.iee.cmpg.pgdspider.model.question.SelectDataTypeQuestionImpl;
import ch.cydarel.iee.cmpg.pgdspider.model.question.SelectItem;
import ch.cydarel.iee.cmpg.pgdspider.model.question.SelectQuestion;
import ch.cydarel.iee.cmpg.pgdspider.model.question.SelectQuestionImpl;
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
import java.util.List;
import java.util.Map;
import java.util.Scanner;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ConvertParser implements SpiderParser{
	private final Logger log = LogManager.getLogger(this.getClass().getName());
	private final FileInfo fileFormatInfo = FileInfoFactory.getFileInfoInstance(FileFormatEnum.CONVERT);
	private final static String FORMAT = FileFormatEnum.CONVERT.toString();
	private final Controller controller;
	/**
	 * Holds both parser questions under their id constants; they are built once in the
	 * constructor, so an answer given before or during one parse is reused and not asked again.
	 */
	private final Map<String, Question> parserQuestions = new HashMap<String, Question>();
	private final static String DATA_TYPE_QUESTION = "CONVERT_PARSER_DATA_TYPE_QUESTION";
	private final static String MICROSAT_CODING_QUESTION = "CONVERT_PARSER_MICROSAT_CODING_QUESTION";
	/**
	 * Created once per parser object, so every call to parse adds its title, loci and populations
	 * to this same model.
	 */
	private PGD pgd = new PGD(2);
	private StreamScanner inputScanner;

	public ConvertParser(Controller controller){
		this.controller = controller;
		prepareQuestions();
	}
	@Override
	public int getParseProgress(){
		// Progress is only known once parse has created the scanner; before that, or if the byte
		// count cannot be read, 0 is reported.
		if(inputScanner == null){
			return 0;
		}
		try {
			return inputScanner.getBytesRead();
		} catch (Exception e) {
			return 0;
		}
	}
	private void prepareQuestions(){
		List<SelectDataTypeItem> dataTypes = new ArrayList<SelectDataTypeItem>();
		dataTypes.add(new SelectDataTypeItem(DataTypeEnum.MICROSAT.toString(), DataTypeEnum.MICROSAT));
		dataTypes.add(new SelectDataTypeItem(DataTypeEnum.SNP.toString(), DataTypeEnum.SNP));
		dataTypes.add(new SelectDataTypeItem(DataTypeEnum.STANDARD.toString(), DataTypeEnum.STANDARD));
		// Offers the three data types; parse casts this entry back to SelectDataTypeQuestion, so
		// it must stay a data-type question under DATA_TYPE_QUESTION.
		Question question = new SelectDataTypeQuestionImpl(null, DATA_TYPE_QUESTION, FORMAT,
				"Select the type of the data:", dataTypes, 0);
		parserQuestions.put(DATA_TYPE_QUESTION, question);

		List<SelectItem> microsatCoding = new ArrayList<SelectItem>();
		microsatCoding.add(new SelectItem("as number of repeats", "REPEATS"));
		microsatCoding.add(new SelectItem("as the length of the PCR fragments", "LENGTH"));

		// parse upper-cases the chosen item's answer and only compares it with "LENGTH", so any
		// other answer keeps the default of counting repeats.
		question = new SelectQuestionImpl(null, MICROSAT_CODING_QUESTION, FORMAT,
				"How are Microsat alleles coded?", microsatCoding, 1);
		parserQuestions.put(MICROSAT_CODING_QUESTION, question);

	}
	@Override
	public PGD parse(InputStream inputStream) {
		String key = "";
		int lociCount = 0;
		//set numberRepeats as default value
		boolean numberRepeats = true;
		try {
			//read file
			inputScanner = new StreamScanner(inputStream);

			//read title
			String line = inputScanner.nextNotEmptyLine();
			pgd.setTitle(line);

			//iterate lines
			boolean wrappedData = false; // data wrapped into several lines?
			// Set to false after the first individual line of the whole file, so the
			// wrapped/unwrapped layout found there applies to every later population too.
			boolean first = true; // first line with data?
			//data type
			DataTypeEnum dataType = null;
			while (line != null) {
				// The population block stops when it reads a "pop" line and leaves it in line, so
				// that line is handled here without reading past it.
				if (!key.equalsIgnoreCase("pop")) {
					// a pop line is already read by the population block,
					// otherwise read the next line
					line = inputScanner.nextNotEmptyLine();
					if (line == null) {
						// end of file
						break;
					}
				}
				// split line
				Scanner lineScanner = new Scanner(line);
				// Splitting on "=" makes key the text before the first "=", so "nloci=5" gives key
				// "nloci" and "pop=North" gives "pop"; a data line without "=" yields the whole
				// line.
				lineScanner.useDelimiter("=");

				key = lineScanner.next().trim();

				if (key.equalsIgnoreCase("nloci")) {

					key = lineScanner.next().trim();
					// The count is only used to detect wrapped data; loci are created from the
					// names line, and more are added later if rows hold more values than names.
					lociCount = Integer.parseInt(key);

					//question data type
					SelectDataTypeQuestion question = (SelectDataTypeQuestion) parserQuestions.get(DATA_TYPE_QUESTION);
					// The Controller is asked only for an unanswered question, so an answer set
					// beforehand lets parse run without interaction.
					if (!question.isAnswered()){
						controller.ask(question);
					}
					dataType = question.getAnswerDataType();
					pgd.addDataType(dataType);

					if (dataType == DataTypeEnum.MICROSAT){
						//question microsat coding
						SelectQuestion microsatQuestion = (SelectQuestion) parserQuestions.get(MICROSAT_CODING_QUESTION);
						if (!microsatQuestion.isAnswered()){
							controller.ask(microsatQuestion);
						}
						String dataStyle = microsatQuestion.getAnswer().toUpperCase();
						if (dataStyle.equals("LENGTH")){
							numberRepeats = false;
						}
					}

					// next line
					line = inputScanner.nextNotEmptyLine();
					if (line == null) {
						break;
					}
					// Runs of whitespace are collapsed to single spaces so that splitting on " "
					// yields one locus name per token, for example "L1\t L2" gives L1 and L2.
					line = line.replaceAll("\\s+", " ");

					// create locus
					Scanner locusScanner = new Scanner(line);
					locusScanner.useDelimiter(" ");
					while (locusScanner.hasNext()) {
						final Locus locus = new Locus(locusScanner.next().trim(), dataType);
						pgd.addLocus(locus);
					}
					locusScanner.close();
				}
				if (key.equalsIgnoreCase("pop")) {

					// create new population
					final Pop pop = new Pop(lineScanner.next().trim());
					// The population name is the text after "=" on the pop line, read from the
					// same lineScanner that produced the key.
					pgd.addPopulation(pop);

					// next line
					line = inputScanner.nextNotEmptyLine();
					if (line == null) {
						break;
					}
					line = line.replaceAll("\\s+", " ");

					lineScanner.close();

					lineScanner = new Scanner(line);
					lineScanner.useDelimiter("=");

					// Each individual line is also checked for a "pop" key, which marks the start
					// of the next population and ends this loop.
					key = lineScanner.next().trim();
					boolean end = false;
					while (!key.equalsIgnoreCase("pop") && !end) {
						// read individuals
						String[] dataList = line.split(" ");

						// check for wrapped data in first line
						if (first) {
							// A row is treated as wrapped when it holds fewer values than two per
							// locus; with lociCount 3, "ind1 12 8 5" has 3 values, which is less
							// than 6, so each individual spans two lines.
							if ((dataList.length - 1) < (2 * lociCount)) {
								wrappedData = true;
							}
							first = false;
						}


						// read data
						Ind ind = new Ind(dataList[0]);
						pop.addInd(ind);

						// In the wrapped layout the first line holds one allele per locus and the
						// next non-empty line the second allele in the same locus order, with no
						// individual name.
						if (wrappedData) {

							if(dataType == DataTypeEnum.MICROSAT){

								for (int i=1; i<dataList.length; i++) {
									Locus locus = null;
									// check for more loci than names
									if (i <= pgd.locusList.size()) {
										// Value i, counting from 1 after the name, belongs to
										// locus i-1; values beyond the named loci get new loci
										// named "Locus_" plus i, so the first extra locus after
										// two names is Locus_3.
										locus = pgd.locusList.get(i - 1);
									} else {
										log.warn("Fewer loci names than loci!");
										locus = new Locus("Locus_"
												+ i, DataTypeEnum.MICROSAT);
										pgd.addLocus(locus);
									}

									// create data Microsat
									final DataMicrosat data = new DataMicrosat(numberRepeats);
									ind.addData(locus, data);

									// add data to the new locus
									if (dataList[i].equals("?")) {
										// A "?" marks a missing Microsat allele and is stored as
										// -9; any other value must parse as an integer.
										data.addData(-9);
									} else {
										try {
											data.addData(Integer.parseInt(dataList[i]));
										} catch (final NumberFormatException e) {
											log.error("Value " + dataList[i] + " within ind " + ind.name + " at locus "
													+ locus.name + " is not a number!!!");
											inputScanner.close();
											// A non-numeric Microsat value aborts the whole parse,
											// and the partly filled model is not returned.
											return null;
										}
									}

								}

								// get all remaining data for this individual
								line = inputScanner.nextNotEmptyLine();
								// If the file ends before the second line of a wrapped individual,
								// the loop stops; that individual keeps only its first alleles.
								if(line == null){
									end = true;
									break;
								}
								dataList = line.replaceAll("\\s+", " ").split(" ");

								// Second-line values are matched to loci by position from index 0
								// and reuse the data objects created from the first line, so this
								// line should not hold more values than the loci created so far.
								for (int i=0; i<dataList.length; i++) {

									final Locus locus = pgd.locusList
											.get(i);
									final DataMicrosat data = ind.indDataMicrosat.get(locus);

									// add data to the new locus
									if (dataList[i].equals("?")) {
										data.addData(-9);
									} else {
										try {
											data.addData(Integer.parseInt(dataList[i]));
										} catch (final NumberFormatException e) {
											log.error("Value " + dataList[i] + " within ind " + ind.name + " at locus "
													+ locus.name + " is not a number!!!");
											inputScanner.close();
											return null;
										}
									}

								}
							} else if(dataType == DataTypeEnum.SNP){

								for (int i=1; i<dataList.length; i++) {
									// get locus (loci must occur in same order)
									Locus locus = null;
									// check for more loci than names
									if (i <= pgd.locusList.size()) {
										locus = pgd.locusList.get(i - 1);
									} else {
										log.warn("Fewer loci names than loci!");
										locus = new Locus("Locus_"
												+ i, DataTypeEnum.SNP);
										pgd.addLocus(locus);
									}

									// create data SNP
									final DataSNP data =new DataSNP(true);
									ind.addData(locus, data);

									// add data to the new locus
									data.addData(dataList[i]);


								}

								// get all remaining data for this individual
								line = inputScanner.nextNotEmptyLine();
								if(line == null){
									end = true;
									break;
								}
								dataList = line.replaceAll("\\s+", " ").split(" ");

								for (int i=0; i<dataList.length; i++) {

									final Locus locus = pgd.locusList
											.get(i);
									final DataSNP data = ind.indDataSNP.get(locus);

									// add data to the new locus
									data.addData(dataList[i]);

								}
							} else if(dataType == DataTypeEnum.STANDARD){

								for (int i=1; i<dataList.length; i++) {
									// get locus (loci must occur in same order)
									Locus locus = null;
									// check for more loci than names
									if (i <= pgd.locusList.size()) {
										locus = pgd.locusList.get(i - 1);
									} else {
										log.warn("Fewer loci names than loci!");
										locus = new Locus("Locus_"
												+ i, DataTypeEnum.STANDARD);
										pgd.addLocus(locus);
									}

									// create data Standard
									final DataStandard data = new DataStandard();
									ind.addData(locus, data);

									// add data to the new locus
									data.addData(dataList[i]);


								}

								// get all remaining data for this individual
								line = inputScanner.nextNotEmptyLine();
								if(line == null){
									end = true;
									break;
								}
								dataList = line.replaceAll("\\s+", " ").split(" ");

								for (int i=0; i<dataList.length; i++) {

									final Locus locus = pgd.locusList.get(i);
									final DataStandard data = ind.indDataStandard.get(locus);

									// add data to the new locus
									data.addData(dataList[i]);

								}
							}
						} else {
							if(dataType == DataTypeEnum.MICROSAT){
								DataMicrosat data = null;
								Locus locus = null;

								//locus count
								int locusCount = 0;

								// In the one-line layout values come in pairs, and each odd index
								// starts a new data object for the next locus; "ind1 12 14 8 10"
								// gives 12 and 14 to the first locus and 8 and 10 to the second.
								for (int i=1; i<dataList.length; i++){

									// two entries for each locus
									if (i % 2 != 0) {

										// get locus (loci must occur in same order)
										// check for more loci than names
										if (locusCount < pgd.locusList.size()) {
											locus = pgd.locusList
													.get(locusCount);
										} else {
											log.warn("Fewer loci names than loci!");
											// Unlike the wrapped branch, extra loci here are named
											// from the zero-based locusCount, so with two names
											// the third pair creates "Locus_2".
											locus = new Locus(
													"Locus_"
															+ locusCount, DataTypeEnum.MICROSAT);
											pgd.addLocus(locus);
										}
										// create data Microsat
										data = new DataMicrosat(numberRepeats);
										ind.addData(locus, data);
										locusCount++;

									}

									// add data to the new locus
									if (dataList[i].equals("?")) {
										data.addData(-9);
									} else {
										try {
											data.addData(Integer.parseInt(dataList[i]));
										} catch (final NumberFormatException e) {
											log.error("Value " + dataList[i] + " within ind " + ind.name + " at locus "
													+ locus.name + " is not a number!!!");
											inputScanner.close();
											return null;
										}
									}
								}
							} else if(dataType == DataTypeEnum.SNP){
								DataSNP data = null;
								Locus locus = null;

								//locus count
								int locusCount = 0;

								for (int i=1; i<dataList.length; i++){

									// two entries for each locus
									if (i % 2 != 0) {

										// get locus (loci must occur in same order)
										// check for more loci than names
										if (locusCount < pgd.locusList.size()) {
											locus = pgd.locusList
													.get(locusCount);
										} else {
											log.warn("Fewer loci names than loci!");
											locus = new Locus(
													"Locus_"
															+ locusCount, DataTypeEnum.SNP);
											pgd.addLocus(locus);
										}
										// create data SNP
										data = new DataSNP(true);
										ind.addData(locus, data);
										locusCount++;

									}

									// add data to the new locus
									data.addData(dataList[i]);
								}
							} else if(dataType == DataTypeEnum.STANDARD){
								DataStandard data = null;
								Locus locus = null;

								//locus count
								int locusCount = 0;

								for (int i=1; i<dataList.length; i++){

									// two entries for each locus
									if (i % 2 != 0) {

										// get locus (loci must occur in same order)
										// check for more loci than names
										if (locusCount < pgd.locusList.size()) {
											locus = pgd.locusList
													.get(locusCount);
										} else {
											log.warn("Fewer loci names than loci!");
											locus = new Locus(
													"Locus_"
															+ locusCount, DataTypeEnum.STANDARD);
											pgd.addLocus(locus);
										}
										// create data Standard
										data = new DataStandard();
										ind.addData(locus, data);
										locusCount++;

									}

									// add data to the new locus
									data.addData(dataList[i]);
								}
							}
						}

						// next line
						line = inputScanner.nextNotEmptyLine();
						// Reaching end of file ends the population; the outer loop then reads null
						// and finishes.
						if (line == null) {
							end = true;
						} else {
							line = line.replaceAll("\\s+", " ");

							// split line
							lineScanner = new Scanner(line);
							lineScanner.useDelimiter("=");

							key = lineScanner.next().trim();
						}
					}
				}

				// The population loop exits either at end of file or with key still "pop", which
				// makes the outer loop start the next population from the line already read.
				lineScanner.close();
			}

			inputScanner.close();

		} catch (final IOException e) {
			// I/O errors, running out of memory and any other error during reading all close the
			// input and make parse return null.
			log.error("input file not readable!");
			inputScanner.close();
			return null;
		} catch(final OutOfMemoryError e){
			log.debug(e.getMessage(), e);
			log.error("not enough memory. To increase the allowed memory see help.");
			inputScanner.close();
			return null;
		} catch (final Throwable t) {
			// The full stack trace goes only to debug logging, while the error message gives the
			// scanner's current line number to locate the bad input.
			log.debug(t, t);
			log.error("input file error at line: " + inputScanner.getLineNumber());
			inputScanner.close();
			return null;
		}

		// Reached only when the input was read without error, returning the model that holds all
		// data added by this parser object.
		return pgd;
	}


	@Override
	public FileFormatEnum getFormat() {
		// The format comes from the FileInfo built for FileFormatEnum.CONVERT, the same constant
		// used for the FORMAT label on both questions.
		return fileFormatInfo.getFormat();
	}
	@Override
	public FileInfo getFileFormatInfo() {
		return fileFormatInfo;
	}
	@Override
	public List<Question> getParserQuestions() {
		// Returns a new list, so callers can answer the questions but cannot add or remove entries
		// in the map; its order follows the HashMap and is not fixed.
		return new ArrayList<Question>(parserQuestions.values());
	}

	@Override
	public String toString() {
		return fileFormatInfo.getFormat().toString();
	}

}
