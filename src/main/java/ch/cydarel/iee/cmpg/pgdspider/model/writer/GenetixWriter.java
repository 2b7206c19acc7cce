/*
 * Converts the in-memory genetic data into a GENETIX text file. One supported data type is kept,
 * and the user is asked to choose when several remain. Each allele at each locus becomes a
 * three-digit code, and each genotype becomes six digits. Individual lines are written to a
 * temporary data file as each population is processed. A temporary header file gets the locus
 * count first, then the population count and per-locus allele lists, which are only known after
 * every individual is parsed. The two files are then merged into the controller's active output
 * file. The parse methods record every code they emit in alleleLocusMap, and the header is built
 * from that map.
 */
package ch.cydarel.iee.cmpg.pgdspider.model.writer;

import ch.cydarel.iee.cmpg.pgdspider.model.controller.Controller;
import ch.cydarel.iee.cmpg.pgdspider.model.exception.ConvertException;
import ch.cydarel.iee.cmpg.pgdspider.model.fileinfo.util.FileFormatEnum;
import ch.cydarel.iee.cmpg.pgdspider.model.fileinfo.util.FileInfo;
import ch.cydarel.iee.cmpg.pgdspider.model.fileinfo.util.FileInfoFactory;
import ch.cydarel.iee.cmpg.pgdspider.model.question.Question;
import ch.cydarel.iee.cmpg.pgdspider.model.question.SelectDataTypeItem;
import ch.cydarel.iee.cmpg.pgdspider.model.question.SelectDataTypeQuestion;
import ch.cydarel.iee.cmpg.pgdspider.model.question.SelectDataTypeQuestionImpl;
import ch.cydarel.iee.cmpg.pgdspider.model.question.TextQuestionImpl;
import ch.cydarel.iee.cmpg.pgdspider.pgd.DataDNA;
import ch.cydarel.iee.cmpg.pgdspider.pgd.DataMicrosat;
import ch.cydarel.iee.cmpg.pgdspider.pgd.DataSNP;
import ch.cydarel.iee.cmpg.pgdspider.pgd.DataStandard;
import ch.cydarel.iee.cmpg.pgdspider.pgd.DataTypeEnum;
import ch.cydarel.iee.cmpg.pgdspider.pgd.Ind;
import ch.cydarel.iee.cmpg.pgdspider.pgd.Locus;
import ch.cydarel.iee.cmpg.pgdspider.pgd.PGD;
import ch.cydarel.iee.cmpg.pgdspider.pgd.Pop;
import ch.cydarel.iee.cmpg.pgdspider.util.MergeFiles;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.jdom.JDOMException;

/**
 * Implements SpiderWriter for GENETIX. It keeps allele and SNP-code state in fields, and that
 * state builds up across calls to the parse methods while write runs.
 */
public class GenetixWriter implements SpiderWriter {

	private final Logger log = LogManager.getLogger(this.getClass().getName());

	private final Controller controller;
	/**
	 * Information about the file format.
	 */
	private final FileInfo fileFormatInfo;
	/**
	 * Display name of the format, used in question titles and log messages.
	 */
	private final static String FORMAT = FileFormatEnum.GENETIX
			.toString();

	/*
	 * questions that will be asked to the user
	 */
	private final Map<String, Question> writerQuestions;
	// IDs of the questions asked by this writer
	private static final String DATA_TYPE_QUESTION = "GENETIX_WRITER_DATA_TYPE_QUESTION";
	private static final String SNP_CODE_QUESTION = "GENETIX_WRITER_SNP_CODE_QUESTION";

	// information
	private final List<DataTypeEnum> allowedDataType;
	private boolean isWriting = false;
	/**
	 * Codes for nucleotides A, T, C, G, in that order. write fills them from the user's answer, or
	 * parseSNPSampleData fills them with defaults at the first letter-coded SNP. Once set, they
	 * stay set for all later individuals.
	 */
	String[] snpCodes = null;
	/**
	 * Shared by the Standard and DNA parsers across all loci. A non-numeric allele's code is its
	 * 1-based position here, so the first new allele seen becomes 1, the next 2, and so on.
	 */
	private ArrayList<String> alleleList = new ArrayList<String>();
	/**
	 * Keyed by the loci chosen for output, in insertion order, which is the order the header lists
	 * them. Each list holds the distinct three-digit codes seen at that locus, in first-seen
	 * order.
	 */
	private LinkedHashMap<Locus, ArrayList<String>> alleleLocusMap = new LinkedHashMap<Locus, ArrayList<String>>();
	private final static String NEWLINE = System.getProperties()
			.getProperty("line.separator");

	/**
	 * Questions are built here so that getWriterQuestions can offer them before write runs.
	 */
	public GenetixWriter(Controller controller) {

		writerQuestions = new HashMap<String, Question>();

		this.controller = controller;
		this.fileFormatInfo = FileInfoFactory
				.getFileInfoInstance(FileFormatEnum.GENETIX);

		allowedDataType = prepareDataTypeList();

		prepareQuestions();
	}

	/**
	 * List order sets the order of options in the data-type question.
	 */
	private List<DataTypeEnum> prepareDataTypeList() {
		List<DataTypeEnum> res = new ArrayList<DataTypeEnum>(4);

		res.add(DataTypeEnum.MICROSAT);
		res.add(DataTypeEnum.SNP);
		res.add(DataTypeEnum.STANDARD);
		res.add(DataTypeEnum.DNA);

		return res;
	}

	/**
	 * Prepare the questions for the user.
	 */
	private void prepareQuestions() {

		// create list of data types
		List<SelectDataTypeItem> dataTypes = new ArrayList<SelectDataTypeItem>();
		// At first every allowed type is offered; write replaces the options with the types
		// actually present in the data.
		for (DataTypeEnum name : allowedDataType) {
			dataTypes.add(new SelectDataTypeItem(name.toString(), name));
		}

		// data type question
		//@formatter:off
		Question question = new SelectDataTypeQuestionImpl(
				null,
				DATA_TYPE_QUESTION,
				FORMAT+" (optional)",
				"Specify which data type should be included in the "+FORMAT+" file \n("+FORMAT+" can only analyze one data type per file):",
				dataTypes,
				0);
		//@formatter:on
		writerQuestions.put(DATA_TYPE_QUESTION, question);

		// SNP coding
		//@formatter:off
		question = new TextQuestionImpl(
				null,
				SNP_CODE_QUESTION,
				FORMAT+" (optional)",
				"If "+DataTypeEnum.SNP.toString()+" data are encoded as nucleotides, \nenter the integers that code for nucleotide A, T, C, G (comma separated, e.g 1,2,3,4):",
				1,
				true);
		//@formatter:on
		writerQuestions.put(SNP_CODE_QUESTION, question);
	}

	/**
	 * Output goes to the path of the controller's active output file rather than through the
	 * outputStream argument. On any early return (unsupported data, a bad SNP code answer, an
	 * over-long code), nothing is merged into that file.
	 */
	@Override
	public void write(PGD pgd, OutputStream outputStream)
			throws ConvertException {

		controller.triggerActive(false);

		try {

			ArrayList<Locus> locusList;

			// choose data type
			DataTypeEnum type = pgd.dataTypes.get(0);

			// With a single data type, the whole locus list is used unfiltered. Otherwise the
			// types are filtered and only loci of the chosen type are used.
			if (pgd.dataTypes.size() == 1) {
				if (!allowedDataType.contains(type)) {
					log.error("No Microsat, SNP, or Standard data in the input file. "
							+ FORMAT + " can only handle these data types!!!");
					return;
				} else {
					locusList = pgd.locusList;
				}
			} else {
				// Walks backwards so that removing index i does not shift entries not yet visited.
				// pgd.dataTypes is changed in place.
				for (int i = pgd.dataTypes.size() - 1; i >= 0; i--) {
					if (!allowedDataType.contains(pgd.dataTypes.get(i))) {
						pgd.dataTypes.remove(i);
					}
				}
				if (pgd.dataTypes.size() == 0) {
					log.error("No Microsat, SNP, or Standard data in the input file. "
							+ FORMAT + " can only handle these data types!!!");
					return;
				} else {
					type = pgd.dataTypes.get(0);
					// The user is asked only when more than one allowed type remains. A question
					// already answered is not asked again, so a later write reuses the earlier
					// choice.
					if (pgd.dataTypes.size() > 1) {
						// ask the user which data type should be exported
						SelectDataTypeQuestion question = (SelectDataTypeQuestion) this.writerQuestions
								.get(DATA_TYPE_QUESTION);

						if (!question.isAnswered()) {
							// create list of data types
							List<SelectDataTypeItem> dataTypes = new ArrayList<SelectDataTypeItem>();
							for (DataTypeEnum name : pgd.dataTypes) {
								dataTypes.add(new SelectDataTypeItem(name
										.toString(), name));
							}
							question.setOptions(dataTypes);
							controller.ask(question);
						}
						type = question.getAnswerDataType();
					}
					locusList = pgd.getLociByType(type);
				}
			}

			// Every chosen locus gets an empty list first. That lets the parsers always find a
			// list, and the header lists every locus, with count 0 if no allele was coded.
			for (Locus locus : locusList) {
				alleleLocusMap.put(locus, new ArrayList<String>());
			}

			// SNP coding
			if (type == DataTypeEnum.SNP) {
				Question question = writerQuestions.get(SNP_CODE_QUESTION);
				String snpCoding = question.getAnswer().trim();
				if (!snpCoding.equals("")) {
					String[] snpCodeList = snpCoding.split(",");
					if (snpCodeList.length < 4) {
						log.error("SNP coding: not enough integers provided!!!");
						return;
					}
					snpCodes = new String[4];
					snpCodes[0] = snpCodeList[0].trim();
					snpCodes[1] = snpCodeList[1].trim();
					snpCodes[2] = snpCodeList[2].trim();
					snpCodes[3] = snpCodeList[3].trim();
				}
			}

			// Ploidy
			int ploidyLevel = pgd.ploidy;
			// Zero or more than two allele sets only trigger a warning. Each parser keeps at most
			// the first two alleles per locus.
			if (ploidyLevel == 0 || ploidyLevel > 2) {
				ploidyLevel = 2;
				log.warn(FORMAT
						+ " is only able to deal with haploid/diploid data (only first two reads are printed)!");
			}

			// get output file path and location
			String outputFilePath = controller.getOutputfiles()
					[controller.getActiveFile()].getAbsolutePath();
			// Drops everything from the last '.' and appends "_PGDSpider". For example,
			// "/data/run.gtx" gives temporary files "/data/run_PGDSpider_header.txt" and
			// "/data/run_PGDSpider_data.txt".
			String outputPath = outputFilePath.substring(0,
					outputFilePath.lastIndexOf("."))
					+ "_PGDSpider";

			File headerFile = new File(outputPath + "_header.txt");
			OutputStream outputStreamHeader = new FileOutputStream(headerFile);
			PrintWriter headerOutfile = new PrintWriter(outputStreamHeader);

			// (1) number of loci
			headerOutfile.println(locusList.size());

			File dataFile = new File(outputPath + "_data.txt");
			OutputStream outputStreamData = new FileOutputStream(dataFile);
			PrintWriter dataOutfile = new PrintWriter(outputStreamData);

			// Pop
			int popCount = 0;
			for (Pop pop : pgd.popList) {

				int indCount = 0;
				// A population's lines are buffered because its block starts with the individual
				// count, which is known only after the loop.
				StringBuilder indData = new StringBuilder();
				for (Ind ind : pop.indList) {

					controller.triggerActive(false);

					// individual data string
					String indName = ind.name;
					StringBuilder genotypes = null;
					// truncate ind name to 10 chars
					if (indName.length() > 10) {
						log.warn("Individual label "
								+ indName
								+ " is truncated to 10 characters");
						indName = indName.substring(0, 10);
					} else {
						// fill up ind name if short than 10 chars
						for (int k = indName.length(); k < 10; k++) {
							indName = indName + " ";
						}
					}

					if (type == DataTypeEnum.MICROSAT) {
						genotypes = parseMicrosatSampleData(
								ind.indDataMicrosat,
								pgd.getMicrosatMissing(), locusList, pgd.ploidy);

					} else if (type == DataTypeEnum.SNP) {
						genotypes = parseSNPSampleData(ind.indDataSNP,
								pgd.getMissing(), locusList, pgd.ploidy);

					} else if (type == DataTypeEnum.STANDARD) {
						genotypes = parseStandardSampleData(
								ind.indDataStandard, pgd.getMissing(),
								locusList, pgd.ploidy);

					} else if (type == DataTypeEnum.DNA) {
						genotypes = parseDNASampleData(ind.indDataDNA,
								pgd.getMissing(), locusList, pgd.ploidy);
					}
					// A null result means some allele code needed more than three digits. Both
					// files are closed and write returns without merging or deleting them.
					if (genotypes == null) {
						headerOutfile.close();
						dataOutfile.close();
						return;
					}

					// An empty genotype string means the individual has no data at any chosen
					// locus, so it is skipped. Each frequency copy after the first gets the prefix
					// "j_" and is cut to 10 characters. For example, j=2 with "sample1   " gives
					// "2_sample1 ".
					if (genotypes.length() > 0) {
						for (int j = 1; j <= ind.getFrequency().intValue(); j++) {
							indCount++;
							if (j == 1) {
								indData.append(indName + genotypes.toString()
										+ NEWLINE);
							} else {
								// change ID
								String identifier = j + "_" + indName;
								identifier = identifier.substring(0, 10);
								indData.append(identifier + genotypes.toString()
										+ NEWLINE);
							}
						}
					}
				} // end ind
				if (indCount > 0) {
					popCount++;
					String popName = pop.name;
					// Population names longer than 15 characters are cut; shorter ones are written
					// as they are, without padding.
					if (popName.length() > 15) {
						// truncate pop name to 15 chars
						log.warn("Population label "
								+ popName
								+ " is truncated to 15 characters");
						popName = popName.substring(0, 15);
					}
					dataOutfile.println(popName);
					dataOutfile.println(indCount);
					dataOutfile.print(indData.toString());
				}
			} // end pop

			headerOutfile.println(popCount);
			// For each locus the header gets a name line, then a line with the number of distinct
			// codes followed by the codes. Names longer than five characters keep their last five
			// if they start with "Locus" (e.g. "Locus12" gives "cus12"), and their first five
			// otherwise.
			for (Entry<Locus, ArrayList<String>> entry : alleleLocusMap
					.entrySet()) {
				String locusName = entry.getKey().name;
				if (locusName.length() > 5) {
					log.warn("Locus name "
							+ locusName
							+ " is truncated to 5 characters");
					if (locusName.startsWith("Locus")) {
						locusName = locusName.substring(locusName.length() - 5);
					} else {
						locusName = locusName.substring(0, 5);
					}
				}
				headerOutfile.println(locusName);
				headerOutfile.print(entry.getValue().size());
				for (String allele : entry.getValue()) {
					headerOutfile.print(" " + allele);
				}
				headerOutfile.println();
			}

			// Both writers are closed, which flushes them, before the files are handed to
			// MergeFiles with the header first. The temporary files are deleted after the merge.
			dataOutfile.close();
			headerOutfile.close();

			MergeFiles.mergeFiles(new File(outputFilePath), new File[] {
					headerFile, dataFile });

			headerFile.delete();
			dataFile.delete();

		} catch (OutOfMemoryError e) {
			log.debug(e.getMessage(), e);
			log.error("not enough memory. To increase the allowed memory see help.");
		} catch (Exception ex) {
			// just for any missed exceptions ...
			log.debug(ex.getMessage(), ex);
			throw new ConvertException(ex);
		}

	}

	/**
	 * For each locus, appends a space and six digits: two alleles, each zero-padded to three
	 * digits. Codes are added to the locus's list in alleleLocusMap. Returns an empty builder if
	 * the individual has no entry at any locus, and null if an allele exceeds three digits.
	 */
	private StringBuilder parseMicrosatSampleData(
			LinkedHashMap<Locus, DataMicrosat> indDataMicrosat,
			int missingSymbolMicrosat, ArrayList<Locus> locusList, int ploidy)
			throws JDOMException {

		StringBuilder indData = new StringBuilder();

		// extract data
		boolean lociExist = false;
		for (Locus locus : locusList) {

			String genotype = "";
			boolean missing = false;
			int oneData;

			ArrayList<String> alleleLocusList = alleleLocusMap.get(locus);

			indData.append(" ");
			DataMicrosat data = indDataMicrosat.get(locus);

			if (data != null) {

				lociExist = true;

				int count = 0;
				for (Iterator<Integer> iterator = data.data.iterator(); iterator
						.hasNext();) {
					oneData = iterator.next();
					// The missing symbol, if met before a second allele is taken, makes the whole
					// locus "000000", even when the other allele is present.
					if (oneData == missingSymbolMicrosat) {
						missing = true;
						break;

					} else {
						String oneDataString = Integer.toString(oneData);
						// Pads to three digits, e.g. 7 becomes "007". A value such as 1234 stays
						// four long, is rejected below, and the whole write stops.
						while (oneDataString.length() < 3) {
							oneDataString = "0" + oneDataString;
						}
						if (oneDataString.length() > 3) {
							log.error("data \"" + oneDataString
									+ "\" is too long!!!");
							return null;
						}
						if (!alleleLocusList.contains(oneDataString)) {
							alleleLocusList.add(oneDataString);
						}

						genotype += oneDataString;
						if (++count == 2) {
							break;
						}
					}
				}

				if (missing) {
					indData.append("000000");

				} else {
					// A single allele is doubled only for haploid data, e.g. "007" becomes
					// "007007". Otherwise an incomplete genotype is written as missing.
					if (count < 2) {
						if (ploidy == 1 && !genotype.equals("")) {
							indData.append(genotype + genotype);
						} else {
							indData.append("000000");
						}

					} else {
						indData.append(genotype);
					}
				}

			} else {
				indData.append("000000");
			}
		}
		// Lets write skip an individual whose loci are all absent, instead of printing a line of
		// zeros.
		if (!lociExist) {
			indData = new StringBuilder();
		}

		return indData;
	}

	/**
	 * Uses the same six-digit scheme as the microsatellite parser, but compares string values with
	 * the missing symbol.
	 */
	private StringBuilder parseSNPSampleData(
			LinkedHashMap<Locus, DataSNP> indDataSNP,
			String missingSymbol, ArrayList<Locus> locusList, int ploidy)
			throws JDOMException {

		StringBuilder indData = new StringBuilder();

		boolean lociExist = false;
		for (Locus locus : locusList) {

			String genotype = "";
			boolean missing = false;

			ArrayList<String> alleleLocusList = alleleLocusMap.get(locus);

			indData.append(" ");
			DataSNP data = indDataSNP.get(locus);

			if (data != null) {

				lociExist = true;

				// Letter-coded SNPs are passed to convertToInt with the current codes before their
				// values are read. The defaults are chosen only when no codes exist yet, so the
				// warning appears once per writer.
				if (!data.isDigit) {
					if (snpCodes == null) {
						log.warn("SNP data are converted to integers (A=001, T=002, C=003, G=004)!");
						snpCodes = new String[4];
						snpCodes[0] = "001";
						snpCodes[1] = "002";
						snpCodes[2] = "003";
						snpCodes[3] = "004";
					}

					data.convertToInt(snpCodes, missingSymbol);
				}

				int count = 0;
				for (Iterator<String> iterator = data.data.iterator(); iterator
						.hasNext();) {
					String oneData = iterator.next();
					if (oneData.equals(missingSymbol)) {
						missing = true;
						break;

					} else {
						while (oneData.length() < 3) {
							oneData = "0" + oneData;
						}
						if (oneData.length() > 3) {
							log.error("data \"" + oneData + "\" is too long!!!");
							return null;
						}

						if (!alleleLocusList.contains(oneData)) {
							alleleLocusList.add(oneData);
						}

						genotype += oneData;
						if (++count == 2) {
							break;
						}
					}
				}

				if (missing) {
					indData.append("000000");

				} else {
					if (count < 2) {
						if (ploidy == 1 && !genotype.equals("")) {
							indData.append(genotype + genotype);
						} else {
							indData.append("000000");
						}

					} else {
						indData.append(genotype);
					}
				}

			} else {
				indData.append("000000");
			}
		}
		if (!lociExist) {
			indData = new StringBuilder();
		}

		return indData;
	}

	/**
	 * Numeric alleles keep their value. Any other allele is replaced by its 1-based position in
	 * the shared alleleList. For example, "A","B","A" gives "001","002","001".
	 */
	private StringBuilder parseStandardSampleData(
			LinkedHashMap<Locus, DataStandard> indDataStandard,
			String missingSymbol, ArrayList<Locus> locusList, int ploidy)
			throws JDOMException {

		StringBuilder indData = new StringBuilder();

		boolean lociExist = false;
		for (Locus locus : locusList) {

			String genotype = "";
			boolean missing = false;
			String oneData;
			int number;

			ArrayList<String> alleleLocusList = alleleLocusMap.get(locus);

			indData.append(" ");
			DataStandard data = indDataStandard.get(locus);

			if (data != null) {

				lociExist = true;

				int count = 0;
				for (Iterator<String> iterator = data.data.iterator(); iterator
						.hasNext();) {
					oneData = iterator.next();
					if (oneData.equals(missingSymbol)) {
						missing = true;
						break;

					} else {
						try {
							// Used only as a test; the original text is kept when it parses, so
							// "05" stays "05" and is padded to "005".
							Integer.parseInt(oneData);
						} catch (NumberFormatException nfe) {

							if (alleleList.contains(oneData)) {
								number = alleleList.indexOf(oneData) + 1;
							} else {
								alleleList.add(oneData);
								number = alleleList.size();
								log.info("Allele \"" + oneData + "\" converted to \""
										+ number + "\"");
							}
							
							oneData = Integer.toString(number);
						}

						while (oneData.length() < 3) {
							oneData = "0" + oneData;
						}
						if (oneData.length() > 3) {
							log.error("data \"" + oneData + "\" is too long!!!");
							return null;
						}

						if (!alleleLocusList.contains(oneData)) {
							alleleLocusList.add(oneData);
						}

						genotype += oneData;
						if (++count == 2) {
							break;
						}
					}
				}

				if (missing) {
					indData.append("000000");

				} else {
					if (count < 2) {
						if (ploidy == 1 && !genotype.equals("")) {
							indData.append(genotype + genotype);
						} else {
							indData.append("000000");
						}
					} else {
						indData.append(genotype);
					}
				}

			} else {
				indData.append("000000");
			}
		}
		if (!lociExist) {
			indData = new StringBuilder();
		}

		return indData;
	}

	/**
	 * Each allele sequence, with all whitespace removed, is numbered by its position in the shared
	 * alleleList. Identical sequences get the same code at every locus. The 1000th distinct
	 * sequence would give "1000" and make the method return null.
	 */
	private StringBuilder parseDNASampleData(
			LinkedHashMap<Locus, DataDNA> indDataDNA,
			String missingSymbol, ArrayList<Locus> locusList, int ploidy)
			throws JDOMException {

		StringBuilder indData = new StringBuilder();

		boolean lociExist = false;
		for (Locus locus : locusList) {

			String genotype = "";
			String oneDataString = "";
			boolean missing = false;
			int number;

			ArrayList<String> alleleLocusList = alleleLocusMap.get(locus);

			indData.append(" ");
			DataDNA data = indDataDNA.get(locus);

			if (data != null) {

				lociExist = true;

				int count = 0;
				for (Iterator<StringBuilder> iterator = data.data.iterator(); iterator
						.hasNext();) {
					StringBuilder seq = iterator.next();
					String seqString = seq.toString().replaceAll("\\s+", "");
					// The missing-symbol comparison uses the sequence with whitespace already
					// stripped.
					if (seqString.equals(missingSymbol)) {
						missing = true;
						break;

					} else {

						if (alleleList.contains(seqString)) {
							number = alleleList.indexOf(seqString) + 1;
						} else {
							alleleList.add(seqString);
							number = alleleList.size();
							log.info("Allele \"" + seqString
									+ "\" converted to \"" + number + "\"");
						}

						oneDataString = Integer.toString(number);

						while (oneDataString.length() < 3) {
							oneDataString = "0" + oneDataString;
						}
						if (oneDataString.length() > 3) {
							log.error("data \"" + oneDataString
									+ "\" is too long!!!");
							return null;
						}

						if (!alleleLocusList.contains(oneDataString)) {
							alleleLocusList.add(oneDataString);
						}

						genotype += oneDataString;
						if (++count == 2) {
							break;
						}
					}
				}

				if (missing) {
					indData.append("000000");

				} else {
					if (count < 2) {
						if (ploidy == 1 && !genotype.equals("")) {
							indData.append(genotype + genotype);
						} else {
							indData.append("000000");
						}

					} else {
						indData.append(genotype);
					}
				}

			} else {
				indData.append("000000");
			}
		}
		if (!lociExist) {
			indData = new StringBuilder();
		}

		return indData;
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
	 * Returns a new list, so callers cannot change the question map. The order follows the
	 * HashMap, not the order in which the questions were added.
	 */
	@Override
	public List<Question> getWriterQuestions() {
		return new ArrayList<Question>(writerQuestions.values());
	}

	@Override
	public String toString() {
		return fileFormatInfo.getFormat().toString();
	}

	@Override
	public boolean isWriting() {
		return isWriting;
	}
}
