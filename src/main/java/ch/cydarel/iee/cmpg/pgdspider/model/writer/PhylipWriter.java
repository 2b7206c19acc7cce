/*
 * Writes the individuals of a PGD in PHYLIP form, either as one sequence row per individual or as
 * the first distance matrix. A map of questions is built once in the constructor, and write asks
 * the controller only for the questions still unanswered, so answers carry over to later calls. On
 * the sequence path, write picks a data type and loci and builds each individual's row from its
 * DNA, SNP or NGS data. It writes the header and the rows to two temporary files beside the
 * controller's output file, merges them into that file and deletes them. It can then write a
 * partition file. On the distance path, write prints the matrix straight to the given stream.
 */
package ch.cydarel.iee.cmpg.pgdspider.model.writer;

import ch.cydarel.iee.cmpg.pgdspider.model.controller.Controller;
import ch.cydarel.iee.cmpg.pgdspider.model.exception.ConvertException;
import ch.cydarel.iee.cmpg.pgdspider.model.fileinfo.util.FileFormatEnum;
import ch.cydarel.iee.cmpg.pgdspider.model.fileinfo.util.FileInfo;
import ch.cydarel.iee.cmpg.pgdspider.model.fileinfo.util.FileInfoFactory;
import ch.cydarel.iee.cmpg.pgdspider.model.question.BooleanQuestion;
import ch.cydarel.iee.cmpg.pgdspider.model.question.BooleanQuestionImpl;
import ch.cydarel.iee.cmpg.pgdspider.model.question.OutFileQuestion;
import ch.cydarel.iee.cmpg.pgdspider.model.question.OutFileQuestionImpl;
import ch.cydarel.iee.cmpg.pgdspider.model.question.Question;
import ch.cydarel.iee.cmpg.pgdspider.model.question.SelectDataTypeItem;
import ch.cydarel.iee.cmpg.pgdspider.model.question.SelectDataTypeQuestion;
import ch.cydarel.iee.cmpg.pgdspider.model.question.SelectDataTypeQuestionImpl;
import ch.cydarel.iee.cmpg.pgdspider.model.question.SelectItem;
import ch.cydarel.iee.cmpg.pgdspider.model.question.SelectQuestion;
import ch.cydarel.iee.cmpg.pgdspider.model.question.SelectQuestionImpl;
import ch.cydarel.iee.cmpg.pgdspider.model.question.TextQuestionImpl;
import ch.cydarel.iee.cmpg.pgdspider.pgd.DataDNA;
import ch.cydarel.iee.cmpg.pgdspider.pgd.DataNGS;
import ch.cydarel.iee.cmpg.pgdspider.pgd.DataSNP;
import ch.cydarel.iee.cmpg.pgdspider.pgd.DataTypeEnum;
import ch.cydarel.iee.cmpg.pgdspider.pgd.DistMatrix;
import ch.cydarel.iee.cmpg.pgdspider.pgd.Ind;
import ch.cydarel.iee.cmpg.pgdspider.pgd.Locus;
import ch.cydarel.iee.cmpg.pgdspider.pgd.PGD;
import ch.cydarel.iee.cmpg.pgdspider.pgd.Pop;
import ch.cydarel.iee.cmpg.pgdspider.pgd.Read;
import ch.cydarel.iee.cmpg.pgdspider.util.AlignmentBuilder;
import ch.cydarel.iee.cmpg.pgdspider.util.MergeFiles;
import ch.cydarel.iee.cmpg.pgdspider.util.PGDFileFilter;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.swing.filechooser.FileFilter;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.jdom.JDOMException;

/**
 * Instances keep state between calls: answered questions and the entries replaced during write
 * stay in writerQuestions.
 */
public class PhylipWriter implements SpiderWriter {

	private final Logger log = LogManager.getLogger(getClass().getName());

	private final Controller controller;
	/**
	 * Shared by getFormat, getFileFormatInfo and toString.
	 */
	private final FileInfo fileFormatInfo = FileInfoFactory.getFileInfoInstance(FileFormatEnum.PHYLIP);
	private static final String FORMAT = FileFormatEnum.PHYLIP.toString();

	// writerQuestions
	private final Map<String, Question> writerQuestions = new HashMap<>();

	// question keys
	private static final String DATA_KIND_QUESTION = "PHYLIP_WRITER_DATA_KIND_QUESTION";
	private static final String DATA_TYPE_QUESTION = "PHYLIP_WRITER_DATA_TYPE_QUESTION";
	private static final String RELAXED_QUESTION = "PHYLIP_WRITER_RELAXED_QUESTION";
	private static final String PARTITION_FILE_QUESTION = "PHYLIP_WRITER_PARTITION_FILE_QUESTION";
	private static final String CONCATENATE_QUESTION = "PHYLIP_WRITER_CONCATENATE_QUESTION";
	private static final String SNP_CODE_QUESTION = "PHYLIP_WRITER_SNP_CODE_QUESTION";

	// allowed data type for this file format
	private final List<DataTypeEnum> allowedDataType;
	private boolean isWriting = false;

	/**
	 * allowedDataType must be filled before prepareQuestions, because the data type options are
	 * built from that list.
	 */
	public PhylipWriter(Controller controller) {
		this.controller = controller;
		allowedDataType = prepareDataTypeList();

		prepareQuestions();
	}

	/**
	 * The order DNA, NGS, SNP becomes the default option order of the data type question.
	 */
	private List<DataTypeEnum> prepareDataTypeList() {
		List<DataTypeEnum> res = new ArrayList<>(3);
		res.add(DataTypeEnum.DNA);
		res.add(DataTypeEnum.NGS);
		res.add(DataTypeEnum.SNP);
		return res;
	}

	private void prepareQuestions() {
		// DATA_KIND_QUESTION
		List<SelectItem> dataKinds = new ArrayList<>();
		// write upper-cases the chosen value and compares it with "SEQUENCE". Any other answer
		// selects the distance matrix.
		dataKinds.add(new SelectItem("sequence data", "SEQUENCE"));
		dataKinds.add(new SelectItem("distance matrix", "DISTANCE"));
		Question question = new SelectQuestionImpl(null, DATA_KIND_QUESTION, FORMAT + " (optional)",
				"Select the kind of file you want to write:", dataKinds, 0);
		this.writerQuestions.put(DATA_KIND_QUESTION, question);

		// RELAXED_QUESTION
		Question relaxedQuestion = new BooleanQuestionImpl(question, RELAXED_QUESTION, FORMAT,
				"Save relaxed PHYLIP format (e.g. for RAxML)?", 0);
		this.writerQuestions.put(RELAXED_QUESTION, relaxedQuestion);

		// PARTITION_FILE_QUESTION
		ArrayList<String> result = new ArrayList<>(1);
		result.add(".txt");
		FileFilter fileFilter = new PGDFileFilter("text (.txt)", result);
		Question partitionQuestion = new OutFileQuestionImpl(relaxedQuestion, PARTITION_FILE_QUESTION,
				FORMAT + " (optional)", "Save an additional partition file with sequence partitions separating loci "
						+ "(may be used within RAxML)", fileFilter, 0);
		this.writerQuestions.put(PARTITION_FILE_QUESTION, partitionQuestion);

		// DATA_TYPE_QUESTION
		List<SelectDataTypeItem> dataTypes = new ArrayList<>();
		// These default options are replaced in write by the types actually present in the PGD.
		for (DataTypeEnum name : this.allowedDataType) {
			dataTypes.add(new SelectDataTypeItem(name.toString(), name));
		}
		question = new SelectDataTypeQuestionImpl(null, DATA_TYPE_QUESTION, FORMAT + " (optional)",
				"Specify which data type should be included in the " + FORMAT + " file \n(" + FORMAT
						+ " can only analyze one data type per file):", dataTypes, 1);
		this.writerQuestions.put(DATA_TYPE_QUESTION, question);

		// CONCATENATE_QUESTION
		question = new TextQuestionImpl(null, CONCATENATE_QUESTION, FORMAT + " (optional)",
				"Specify the DNA locus you want to write to the " + FORMAT + " file or write \"CONCAT\" for concatenation:",
				2, true);
		this.writerQuestions.put(CONCATENATE_QUESTION, question);

		// SNP_CODE_QUESTION
		question = new TextQuestionImpl(null, SNP_CODE_QUESTION, FORMAT + " (optional)",
				"If " + DataTypeEnum.SNP.toString() + " data are encoded as numbers, "
						+ "\nenter the integers that code for nucleotide A, T, C, G (comma separated, e.g 1,2,3,4):",
				3, true);
		this.writerQuestions.put(SNP_CODE_QUESTION, question);
	}

	@Override
	public void write(PGD pgd, OutputStream outputStream) throws ConvertException {
		controller.triggerActive(false);
		try {
			// <-----------------------GET USER INPUTS--------------------->
			boolean sequencePrint = false;
			boolean matrixPrint = false;

			// Both populations and matrices present: the user chooses. Only matrices: matrix. Only
			// populations: sequences. Neither: both flags stay false and nothing is written.
			if (pgd.popList.size() > 0 && pgd.distMatrixList.size() > 0) {
				SelectQuestion question = (SelectQuestion) this.writerQuestions.get(DATA_KIND_QUESTION);
				if (!question.isAnswered()) {
					controller.ask(question);
				}
				String fileFormat = question.getAnswer().toUpperCase();
				if (fileFormat.equals("SEQUENCE"))
					sequencePrint = true;
				else
					matrixPrint = true;
			} else if (pgd.distMatrixList.size() > 0) {
				matrixPrint = true;
			} else if (pgd.popList.size() > 0) {
				sequencePrint = true;
			}

			if (sequencePrint) {
				// <-----------------------GET DATA TYPE--------------------->
				DataTypeEnum type = pgd.dataTypes.get(0);
				ArrayList<Locus> locusList;
				// With exactly one allowed type, the PGD's own locusList is used unfiltered. Later
				// clearing of this list therefore changes the PGD itself.
				if (pgd.dataTypes.size() == 1) {
					if (allowedDataType.contains(type)) {
						locusList = pgd.locusList;
					} else {
						log.error("No sequence data in the input file. " + FORMAT + " Writer can only handle NGS, DNA and SNP data types!!!");
						return;
					}
				} else {
					// The loop walks backwards so that removing by index does not skip the
					// following element. It edits pgd.dataTypes in place.
					for (int i = pgd.dataTypes.size() - 1; i >= 0; i--) {
						if (!allowedDataType.contains(pgd.dataTypes.get(i)))
							pgd.dataTypes.remove(i);
					}
					if (pgd.dataTypes.size() == 0) {
						log.error("No sequence data in the input file. " + FORMAT + " Writer can only handle NGS, DNA and SNP data types!!!");
						return;
					}
					type = pgd.dataTypes.get(0);

					// The user is asked only when more than one allowed type remains, and the
					// options are narrowed to those types. Otherwise the single remaining type is
					// used.
					if (pgd.dataTypes.size() > 1) {
						SelectDataTypeQuestion question = (SelectDataTypeQuestion) this.writerQuestions.get(DATA_TYPE_QUESTION);
						if (!question.isAnswered()) {
							List<SelectDataTypeItem> dataTypes = new ArrayList<>();
							for (DataTypeEnum name : pgd.dataTypes) {
								dataTypes.add(new SelectDataTypeItem(name.toString(), name));
							}
							question.setOptions(dataTypes);
							controller.ask(question);
						}
						type = question.getAnswerDataType();
					}
					locusList = pgd.getLociByType(type);
				}

				// <-----------------------ASK ABOUT FILE TYPE (relaxed OR
				// strict)--------------------->
				BooleanQuestion relaxedFormat = (BooleanQuestion) this.writerQuestions.get(RELAXED_QUESTION);
				if (!relaxedFormat.isAnswered()) {
					controller.ask(relaxedFormat);
				}

				if (pgd.ploidy != 1) {
					log.warn("The consensus sequence is taken, because the ploidy level is higher than 1!");
				}
				// <-----------------------CONCATENATE DNA & NGS--------------------->
				if ((type == DataTypeEnum.DNA || type == DataTypeEnum.NGS) && locusList.size() > 1) {
					// a single locus needs no selection
					Question question = this.writerQuestions.get(CONCATENATE_QUESTION);
					// lociList mirrors locusList by index, so indexOf on a name finds the matching
					// Locus.
					ArrayList<String> lociList = new ArrayList<>();
					List<SelectItem> opts = new ArrayList<>();
					for (Locus locus : locusList) {
						String name = locus.name;
						opts.add(new SelectItem(name, name));
						lociList.add(name);
					}
					// A blank or unanswered text question is replaced by a select question listing
					// every locus plus CONCAT. The new question is stored under the same key, so
					// later writes reuse its answer.
					if (!question.isAnswered() || question.getAnswer().trim().equals("")) {
						opts.add(new SelectItem("concatenate", "CONCAT"));
						question = new SelectQuestionImpl(null, CONCATENATE_QUESTION, question.getQuestionTitle(),
								"Select the DNA lcous you want to write to the " + FORMAT + " file:", opts, 0);
						this.writerQuestions.put(CONCATENATE_QUESTION, question);
						controller.ask(question);
					}
					String dnaAnswer = question.getAnswer().trim();
					if (dnaAnswer.equals("")) {
						log.error("Question " + CONCATENATE_QUESTION + " not answered: no DNA loci selected!");
						return;
					}
					// "concat" in any case keeps all loci; anything else must match a locus name
					// exactly. For example, loci L1 and L2 with answer "L2" reduce locusList to
					// just L2.
					if (!dnaAnswer.equalsIgnoreCase("concat")) {
						if (!lociList.contains(dnaAnswer)) {
							log.error("Specified locus " + dnaAnswer + " does not exist!!!");
							return;
						}
						Locus lociToKeep = locusList.get(lociList.indexOf(dnaAnswer));
						locusList.clear();
						locusList.add(lociToKeep);
					}
				}

				// <-----------------------ASK FOR SNP CODES--------------------->
				String[] snpCodes = null;
				LinkedHashMap<Locus, long[]> minMaxList = null;
				if (type == DataTypeEnum.SNP) {
					Question question = this.writerQuestions.get(SNP_CODE_QUESTION);
					// A blank answer means no conversion. Otherwise the first four comma-separated
					// values, in the order A, T, C, G, are kept and extra values are ignored. For
					// example, "1, 2,3,4" gives ["1","2","3","4"]. Fewer than four values end
					// write without any output.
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
				} else if (type == DataTypeEnum.NGS) {
					// defineMinMax returns null if any read of a selected locus has no start, and
					// the write stops here.
					minMaxList = defineMinMax(pgd, locusList);
					if (minMaxList == null) {
						log.error("NGS data cannot be aligned, as read start value is missing!!!");
						return;
					}
				}

				// <-----------------------CREATE TEMP FILES--------------------->
				String outputFilePath = controller.getOutputfiles()[controller.getActiveFile()].getAbsolutePath();
				String outputPath = outputFilePath.substring(0, outputFilePath.lastIndexOf(".")) + "_PGDSpider";
				// create header file stream
				File headerFile = new File(outputPath + "_header.txt");
				OutputStream outputStreamHeader = new FileOutputStream(headerFile);
				PrintWriter headerOutfile = new PrintWriter(outputStreamHeader);
				// create data file stream
				File dataFile = new File(outputPath + "_data.txt");
				OutputStream outputStreamData = new FileOutputStream(dataFile);
				PrintWriter dataOutfile = new PrintWriter(outputStreamData);

				// Counts written rows, so an individual with frequency 3 adds 3.
				int numOfInd = 0; // used for the header
				ArrayList<String> identifierList = new ArrayList<>();
				// Holds the length of the last written row. The header assumes every row has that
				// same length.
				long numCharacters = 0;

				// <-----------------------WRITE DATA TO TEMP FILES--------------------->
				// fill the datafile line for each ind
				for (Pop pop : pgd.popList) {
					for (Ind ind : pop.indList) {
						controller.triggerActive(false);
						StringBuilder indData = null;
						if (type == DataTypeEnum.DNA) {
							indData = parseDNASampleData(ind.indDataDNA, pgd.getMissing(), pgd.getGap(), locusList);
						} else if (type == DataTypeEnum.SNP) {
							indData = parseSNPSampleData(ind.indDataSNP, pgd.getMissing(), pgd.getGap(), locusList, snpCodes);
						} else if (type == DataTypeEnum.NGS) {
							indData = parseNGSSampleData(ind.indDataNGS, pgd.getMissing(), locusList, minMaxList);
						}
						// A null row means the individual had no entry at any selected locus. It
						// is skipped and not counted.
						if (indData != null) {
							// <-----------------------BUILD INDIVIDUAL NAME--------------------->
							String identifier = ind.name;
							// Only first occurrences are recorded. For example, "A" in pop1 and
							// then "A" in pop2 gives "A" and "A_pop2". A third "A" in pop2 would
							// get "A_pop2" again.
							if (identifierList.contains(identifier)) {
								identifier = identifier + "_" + pop.name;
							} else {
								identifierList.add(identifier);
							}
							// Strict format needs labels of exactly 10 characters: "Sample_0001X"
							// becomes "Sample_000" and "ind1" becomes "ind1" plus six spaces.
							// Relaxed format turns spaces into underscores and appends one space
							// as the separator.
							if (relaxedFormat.isNo()) {
								if (identifier.length() > 10) {
									log.warn("Individual label " + identifier + " is truncated to 10 characters.");
									identifier = identifier.substring(0, 10);
								} else {
									for (int k = identifier.length(); k < 10; k++) {
										identifier = identifier + " ";
									}
								}
							} else {
								identifier = identifier.replace(" ", "_") + " ";
							}

							numCharacters = indData.length();
							int freq = ind.getFrequency();
							// Each copy is prefixed with "j_", and strict format cuts the label
							// back to 10 characters. For example, "ind1" padded to 10 becomes
							// "1_ind1" plus four spaces.
							if (freq > 1) {
								for (int j = 1; j <= freq; j++) {
									String oneName = j + "_" + identifier;
									if (relaxedFormat.isNo()) {
										oneName = oneName.substring(0, 10);
									}
									dataOutfile.println(oneName + indData.toString());
									numOfInd++;
								}
							} else {
								dataOutfile.println(identifier + indData.toString());
								numOfInd++;
							}
						}
					}
				}
				// PHYLIP header of three spaces, row count, three spaces and row length, for
				// example "   5   1200".
				headerOutfile.println("   " + numOfInd + "   " + numCharacters);

				// <-----------------------CREATE OUTPUT FILE FROM TEMP
				// FILES--------------------->
				// close files
				dataOutfile.close();
				// Both writers are closed first so their buffers reach disk before the files are
				// merged. The files are passed in header-then-data order.
				headerOutfile.close();
				// merge files
				MergeFiles.mergeFiles(new File(outputFilePath), new File[] { headerFile, dataFile });
				// delete temp files
				headerFile.delete();
				dataFile.delete();

				// <-----------------------ASK FOR PARTITION FILE--------------------->
				OutFileQuestion partFileQuestion = (OutFileQuestion) this.writerQuestions.get(PARTITION_FILE_QUESTION);
				// An unanswered question is replaced by a copy without a parent, so it is asked on
				// its own, and the copy is stored back under the same key.
				if (!partFileQuestion.isAnswered()) {
					partFileQuestion = new OutFileQuestionImpl(null, PARTITION_FILE_QUESTION, partFileQuestion.getQuestionTitle(),
							partFileQuestion.getQuestionText(), partFileQuestion.getFileFilter(), 0);
					this.writerQuestions.put(PARTITION_FILE_QUESTION, partFileQuestion);
					controller.ask(partFileQuestion);
				}
				// A partition file is written only when a stream is returned.
				OutputStream partOutputStream = partFileQuestion.getOutputStream(".txt");
				if (partOutputStream != null) {
					PrintWriter outfilePart = new PrintWriter(partOutputStream);
					// write partitions
					long start = 1;
					// Ranges are 1-based and inclusive and follow the order of the selected loci.
					// For example, DNA loci of length 300 and 200 give "L1=1-300" and
					// "L2=301-500". SNP loci take one column each, and NGS loci take their
					// maxLength from minMaxList.
					if (type == DataTypeEnum.DNA) {
						for (Locus locus : locusList) {
							long end = start + locus.getLength() - 1;
							outfilePart.println("DNA, " + locus.name.replace(" ", "_") + "=" + start + "-" + end);
							start = end + 1;
						}
					} else if (type == DataTypeEnum.SNP) {
						for (Locus locus : locusList) {
							outfilePart.println("DNA, " + locus.name.replace(" ", "_") + "=" + start + "-" + start);
							start++;
						}
					} else if (type == DataTypeEnum.NGS) {
						for (Locus locus : locusList) {
							long end = start + minMaxList.get(locus)[1] - 1;
							outfilePart.println("DNA, " + locus.name.replace(" ", "_") + "=" + start + "-" + end);
							start = end + 1;
						}
					}
					outfilePart.close();
				}
			} else if (matrixPrint) {
				// print the distance matrix
				// A sequential distance matrix contains all the distances (similarities) between each pair of
				// sequences. Formatting of the line is identical to the character matrix, except that only
				// floating point numbers are present.
				PrintWriter outfile = new PrintWriter(outputStream);
				// Only the first matrix is written. Labels are trimmed and fitted to 10 characters
				// whatever the relaxed answer, and null cells are left out, so a row can hold
				// fewer values than there are labels.
				DistMatrix distMatrix = pgd.distMatrixList.get(0);
				outfile.println("   " + distMatrix.labels.length);
				for (int row = 0; row < distMatrix.labels.length; row++) {
					controller.triggerActive(false);
					String label = distMatrix.labels[row].trim();
					if (label.length() > 10) {
						label = label.substring(0, 10);
					} else {
						for (int k = label.length(); k < 10; k++) {
							label = label + " ";
						}
					}
					outfile.print(label);
					for (int col = 0; col < distMatrix.labels.length; col++) {
						if (distMatrix.matrix[row][col] != null) {
							outfile.print(distMatrix.matrix[row][col] + " ");
						}
					}
					outfile.println();
				}

				// Closing the PrintWriter also closes the stream passed to write.
				outfile.close();
			}

		} catch (OutOfMemoryError e) {
			// Running out of memory is logged but not rethrown, so write returns normally,
			// possibly after writing part of the output.
			log.debug(e.getMessage(), e);
			log.error("not enough memory. To increase the allowed memory see help.");
		} catch (Exception e) {
			e.printStackTrace();
			log.info(e.toString());
			// Every other exception, including those thrown by the checks above, is wrapped so the
			// caller sees one exception type.
			throw new ConvertException(e);
		}
	}

	/**
	 * For each locus, returns {lowest read start, span from that start to the farthest read end}
	 * over all individuals. A start of 0 counts as "not yet set", and a locus without reads gives
	 * {0,0}. Trace: a read at 10 of length 5 gives {10,5}. A read at 5 of length 3 then adds the
	 * shift of 5 to the span, giving {5,10}, which covers positions 5 to 14.
	 */
	private LinkedHashMap<Locus, long[]> defineMinMax(PGD pgd, ArrayList<Locus> locusList) throws JDOMException {
		LinkedHashMap<Locus, long[]> minMaxList = new LinkedHashMap<>();
		for (Locus locus : locusList) {
			// define how long the aligned sequence is
			long minStart = 0;
			long maxLength = 0;
			for (Pop pop : pgd.popList) {
				for (Ind ind : pop.indList) {
					DataNGS indData = ind.indDataNGS.get(locus);
					if (indData != null) {
						for (Read read : indData.data) {
							if (read.getStart() == null) {
								return null;
							} else {
								// When a read starts before the current minimum, the span already
								// found is extended by the shift before the minimum moves.
								if (minStart != 0 && minStart > read.getStart()) maxLength += minStart - read.getStart();
								if (minStart == 0 || minStart > read.getStart())
									minStart = read.getStart();
								if (maxLength < read.getStart() - minStart + read.read.length())
									maxLength = read.getStart() - minStart + read.read.length();
							}
						}
					}
				}
			}
			minMaxList.put(locus, new long[] { minStart, maxLength });
		}
		return minMaxList;
	}

	/**
	 *
	 * @param indDataDNA
	 *            DNA datapoints
	 * @return Sequence for the individual
	 */
	private StringBuilder parseDNASampleData(LinkedHashMap<Locus, DataDNA> indDataDNA, String missingSymbol, char gapSymbol,
			ArrayList<Locus> locusList) throws JDOMException {
		// Concatenates one block per locus in locusList order, so every row follows the same
		// column layout.
		StringBuilder indData = new StringBuilder();
		boolean lociExist = false;
		for (Locus locus : locusList) {
			DataDNA data = indDataDNA.get(locus);
			if (data != null) {
				lociExist = true;
				// Two or more sequences are merged through AlignmentBuilder's ambiguity consensus,
				// using the first character of missingSymbol. A single sequence is copied as it
				// is.
				if (data.data.size() > 1) {
					AlignmentBuilder alignmentBuilder = new AlignmentBuilder(missingSymbol.toCharArray()[0], data.data);
					indData.append(alignmentBuilder.getAmbiguityConsensus(true));
				} else {
					for (StringBuilder seq : data.data) {
						indData.append(seq);
					}
					// This loop runs only when data.data is empty, and it fills the locus length
					// with the missing symbol; a locus of length 4 with "?" gives "????".
					for (int i = data.data.size(); i < 1; i++) {
						StringBuilder missing = new StringBuilder();
						while (missing.length() < locus.getLength()) {
							missing.append(missingSymbol);
						}
						indData.append(missing.toString());
					}
				}
			} else {
				// A locus absent for this individual is filled with missing symbols, just like an
				// empty one.
				for (int i = 0; i < 1; i++) {
					StringBuilder missing = new StringBuilder();
					while (missing.length() < locus.getLength()) {
						missing.append(missingSymbol);
					}
					indData.append(missing.toString());
				}
			}
		}
		// Returns null only when none of the selected loci had an entry, which tells write to skip
		// the individual.
		if (lociExist)
			return indData;
		else
			return null;
	}

	/**
	 * Builds one column per locus, in locusList order. Digit-coded data is converted with snpCodes
	 * on the DataSNP held by the individual before its strings are read.
	 */
	private StringBuilder parseSNPSampleData(LinkedHashMap<Locus, DataSNP> indDataSNP, String missingSymbol, char gapSymbol,
			ArrayList<Locus> locusList, String[] snpCodes) throws JDOMException {
		StringBuilder indData = new StringBuilder();
		boolean lociExist = false;
		for (Locus locus : locusList) {
			DataSNP data = indDataSNP.get(locus);
			if (data != null) {
				if (data.isDigit && (snpCodes != null)) {
					data.convertToChar(snpCodes, missingSymbol);
				}
				lociExist = true;
				// Two or more strings give an ambiguity consensus. One string is copied, and an
				// empty list or an absent locus gives a single missing symbol.
				if (data.data.size() > 1) {
					AlignmentBuilder alignmentBuilder = new AlignmentBuilder(data.data, missingSymbol.toCharArray()[0]);
					indData.append(alignmentBuilder.getAmbiguityConsensus(true));
				} else {
					for (String seq : data.data) {
						indData.append(seq);
					}
					for (int i = data.data.size(); i < 1; i++) {
						indData.append(missingSymbol);
					}
				}
			} else {
				indData.append(missingSymbol);
			}
		}
		if (lociExist)
			return indData;
		else
			return null;
	}

	/**
	 * Pads each read so it starts at the locus minimum and fills the span from minMaxList. For
	 * example, with min 5 and span 10, a read at 8 "ACG" gets three missing symbols before it and
	 * four after, giving a 10-character block.
	 */
	private StringBuilder parseNGSSampleData(LinkedHashMap<Locus, DataNGS> indDataNGS, String missingSymbol, ArrayList<Locus> locusList,
			LinkedHashMap<Locus, long[]> minMaxList) throws JDOMException {
		StringBuilder indData = new StringBuilder();

		boolean lociExist = false;
		for (Locus locus : locusList) {
			long[] minMax = minMaxList.get(locus);
			long min = minMax[0];
			long maxLength = minMax[1];

			DataNGS data = indDataNGS.get(locus);
			if (data != null) {
				lociExist = true;
				if (data.data.size() > 1) {
					ArrayList<String> seqList = new ArrayList<>();
					for (Read read : data.data) {
						String seq = read.read;
						StringBuilder alignmentStart = new StringBuilder();

						long startpoint = read.getStart();
						for (long i = startpoint; i > min; i--) {
							alignmentStart.append(missingSymbol);
						}
						StringBuilder alignmentMax = new StringBuilder();
						long endpoint = alignmentStart.length() + seq.length();
						for (long i = endpoint; i < maxLength; i++) {
							alignmentMax.append(missingSymbol);
						}
						seqList.add(alignmentStart.toString() + seq + alignmentMax.toString());
					}
					// Two or more padded reads of equal length are merged into one ambiguity
					// consensus.
					AlignmentBuilder alignmentBuilder = new AlignmentBuilder(seqList, missingSymbol.toCharArray()[0]);
					indData.append(alignmentBuilder.getAmbiguityConsensus(true));
				} else {
					for (Read read : data.data) {
						StringBuilder alignmentStart = new StringBuilder();
						long startpoint = read.getStart();
						for (long i = startpoint; i > min; i--) {
							alignmentStart.append(missingSymbol);
						}
						StringBuilder alignmentMax = new StringBuilder();
						long endpoint = alignmentStart.length() + read.read.length();
						for (long i = endpoint; i < maxLength; i++) {
							alignmentMax.append(missingSymbol);
						}
						indData.append(alignmentStart.toString() + read.read + alignmentMax.toString());
					}
					// An empty read list, like an absent locus below, gives maxLength missing
					// symbols, which keeps the columns aligned with the other individuals.
					String missingSeq = null;
					for (int i = data.data.size(); i < 1; i++) {
						if (missingSeq == null) {
							StringBuilder missing = new StringBuilder();
							while (missing.length() < maxLength) {
								missing.append(missingSymbol);
							}
							missingSeq = missing.toString();
						}
						indData.append(missingSeq);
					}
				}
			} else {
				String missingSeq = null;
				for (int i = 0; i < 1; i++) {
					if (missingSeq == null) {
						StringBuilder missing = new StringBuilder();
						while (missing.length() < maxLength) {
							missing.append(missingSymbol);
						}
						missingSeq = missing.toString();
					}
					indData.append(missingSeq);
				}
			}
		}
		if (lociExist)
			return indData;
		else
			return null;
	}

	@Override
	public FileFormatEnum getFormat() {
		return this.fileFormatInfo.getFormat();
	}

	@Override
	public FileInfo getFileFormatInfo() {
		return fileFormatInfo;
	}

	/**
	 * Returns a new list in HashMap order, not insertion order. Changing the list does not change
	 * the map.
	 */
	@Override
	public List<Question> getWriterQuestions() {
		return new ArrayList<>(writerQuestions.values());
	}

	@Override
	public String toString() {
		return this.fileFormatInfo.getFormat().toString();
	}

	@Override
	public boolean isWriting() {
		return isWriting;
	}

}
