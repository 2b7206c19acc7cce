/*
 * Writes a population genetic dataset (PGD) to a stream as an IMa2 input text file. write sorts
 * the loci into microsat, DNA and NGS lists and prints the header: title, population count,
 * population names, a population tree with names replaced by indices, and the locus count. It then
 * prints either one combined "allLoci" block when the loci are linked, or one block per locus.
 * Each block opens with a line of per-population gene-copy counts, a length, a type code and an
 * inheritance scalar, and the data lines follow. The three parse methods turn one individual's
 * data into one StringBuilder per ploidy level, and defineMinMax gives the window that NGS reads
 * are padded to. Question answers in writerQuestions, together with microsatAsked and
 * microsatLoci, persist on the instance across write calls.
 */
package ch.cydarel.iee.cmpg.pgdspider.model.writer;

import ch.cydarel.iee.cmpg.pgdspider.model.controller.Controller;
import ch.cydarel.iee.cmpg.pgdspider.model.exception.ConvertException;
import ch.cydarel.iee.cmpg.pgdspider.model.fileinfo.util.FileFormatEnum;
import ch.cydarel.iee.cmpg.pgdspider.model.fileinfo.util.FileInfo;
import ch.cydarel.iee.cmpg.pgdspider.model.fileinfo.util.FileInfoFactory;
import ch.cydarel.iee.cmpg.pgdspider.model.question.BooleanQuestion;
import ch.cydarel.iee.cmpg.pgdspider.model.question.BooleanQuestionImpl;
import ch.cydarel.iee.cmpg.pgdspider.model.question.Question;
import ch.cydarel.iee.cmpg.pgdspider.model.question.SelectItem;
import ch.cydarel.iee.cmpg.pgdspider.model.question.SelectQuestion;
import ch.cydarel.iee.cmpg.pgdspider.model.question.SelectQuestionImpl;
import ch.cydarel.iee.cmpg.pgdspider.model.question.TextQuestionImpl;
import ch.cydarel.iee.cmpg.pgdspider.pgd.DataDNA;
import ch.cydarel.iee.cmpg.pgdspider.pgd.DataMicrosat;
import ch.cydarel.iee.cmpg.pgdspider.pgd.DataNGS;
import ch.cydarel.iee.cmpg.pgdspider.pgd.DataTypeEnum;
import ch.cydarel.iee.cmpg.pgdspider.pgd.Ind;
import ch.cydarel.iee.cmpg.pgdspider.pgd.Locus;
import ch.cydarel.iee.cmpg.pgdspider.pgd.PGD;
import ch.cydarel.iee.cmpg.pgdspider.pgd.Pop;
import ch.cydarel.iee.cmpg.pgdspider.pgd.Read;
import ch.cydarel.iee.cmpg.pgdspider.util.AlignmentBuilder;

import java.io.OutputStream;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.jdom.JDOMException;

/**
 * One instance keeps its questions, answers and microsat state between write calls, so a second
 * write on the same instance reuses answers that were given earlier.
 */
public class Ima2Writer implements SpiderWriter {

	/**
	 * Several conditions that stop writing are only logged here, and write then returns normally.
	 * A caller sees no exception for them, only a partial or empty output.
	 */
	private final Logger log = LogManager.getLogger(this.getClass().getName());

	private final Controller controller;

	/**
	 * Used by getFormat, getFileFormatInfo and toString, so all three report IMA2.
	 */
	private final FileInfo fileFormatInfo = FileInfoFactory.getFileInfoInstance(FileFormatEnum.IMA2);

	/**
	 * Serves as the question group title, as the prefix of log messages, and as the default first
	 * line when the data have no title.
	 */
	private static final String FORMAT = FileFormatEnum.IMA2.toString();

	/**
	 * Keyed by the id constants below. write and parseMicrosatSampleData may put a new question
	 * object under the same key, so code must look an entry up again rather than keep an old
	 * reference.
	 */
	private final Map<String, Question> writerQuestions = new HashMap<String, Question>();
	/**
	 * These ids are both the map keys and the ids passed to each question object.
	 */
	private static final String POP_TREE_QUESTION = "IMA2_WRITER_POP_TREE_QUESTION";
	private static final String LINKED_LOCI_QUESTION = "IMA2_WRITER_LINKED_LOCI_QUESTION";
	private static final String INHERITANCE_SCALAR_QUESTION = "IMA2_WRITER_INHERITANCE_SCALAR_QUESTION";
	private static final String REPEAT_SIZE_QUESTION = "IMA2_WRITER_REPEAT_SIZE_QUESTION";

	/**
	 * write only tests membership, so the order of this list has no effect.
	 */
	private final List<DataTypeEnum> allowedDataType;

	// do we have data to write
	private boolean isWriting = false;

	// whether the repeat size for microsat data has already been asked for
	boolean microsatAsked = false;

	// all microsat loci written, to which a comma list of repeat sizes applies by position
	private ArrayList<Locus> microsatLoci;

	/**
	 * Ends the data lines collected in StringBuilders. println uses the same system separator, so
	 * header and data lines end alike.
	 */
	private static final String NEWLINE = System.getProperties().getProperty("line.separator");

	/**
	 * The controller is used to ask questions, to check interactive mode and for triggerActive.
	 * The questions are built once here, before any write.
	 */
	public Ima2Writer(Controller controller) {
		this.controller = controller;
		this.allowedDataType = prepareDataTypeList();
		prepareQuestions();
	}

	private List<DataTypeEnum> prepareDataTypeList() {
		List<DataTypeEnum> res = new ArrayList<DataTypeEnum>(3);
		res.add(DataTypeEnum.DNA);
		res.add(DataTypeEnum.NGS);
		res.add(DataTypeEnum.MICROSAT);
		return res;
	}

	private void prepareQuestions() {

		Question question = new TextQuestionImpl(null, POP_TREE_QUESTION, FORMAT,
				"Enter the population tree string (modified Newick format with population names):", 0, true);
		writerQuestions.put(POP_TREE_QUESTION, question);

		question = new BooleanQuestionImpl(null, LINKED_LOCI_QUESTION, FORMAT, "Are the loci linked?", 1);
		writerQuestions.put(LINKED_LOCI_QUESTION, question);

		// The three options match the scalars write can also derive from a locus chromosome: "1"
		// for a numeric chromosome, "0.75" for X, and "0.25" for Y or mtDNA.
		List<SelectItem> scalar = new ArrayList<SelectItem>();
		scalar.add(new SelectItem("1: autosome", "1"));
		scalar.add(new SelectItem("0.75: X-linked", "0.75"));
		scalar.add(new SelectItem("0.25: Y-linked or mtDNA", "0.25"));
		question = new SelectQuestionImpl(null, INHERITANCE_SCALAR_QUESTION, FORMAT,
				"Please select the inheritance scalar for the loci:", scalar, 2);
		writerQuestions.put(INHERITANCE_SCALAR_QUESTION, question);

		// The answer is parsed in parseMicrosatSampleData, either as one integer for all loci or
		// as a comma list matched to loci by position.
		question = new TextQuestionImpl(null, REPEAT_SIZE_QUESTION, FORMAT + " (optional)", "If "
				+ DataTypeEnum.MICROSAT.toString() + " data are encoded as length of PCR fragments, \n"
				+ "enter the size of the repeated motif (same for all loci: one number; "
				+ "different: comma separated list (e.g.: 2,2,3,2):", 3);
		writerQuestions.put(REPEAT_SIZE_QUESTION, question);

	}

	/**
	 * The PrintWriter wraps outputStream, and closing it on the normal path or an early-return
	 * path also closes the stream. An OutOfMemoryError is logged and write returns; any other
	 * exception is rethrown wrapped in ConvertException.
	 */
	@Override
	public void write(PGD pgd, OutputStream outputStream) throws ConvertException {

		controller.triggerActive(false);
		try {
			PrintWriter outfile = new PrintWriter(outputStream);

			ArrayList<Locus> locusListMicrosat = new ArrayList<Locus>();
			ArrayList<Locus> locusListDNA = new ArrayList<Locus>();
			ArrayList<Locus> locusListNGS = new ArrayList<Locus>();

			// Only the single-type branch uses this value. If dataTypes is empty, get(0) throws,
			// and the catch below turns that into a ConvertException.
			DataTypeEnum type = pgd.dataTypes.get(0);

			// remove data types this writer cannot handle
			if (pgd.dataTypes.size() == 1) {
				if (!allowedDataType.contains(type)) {
					log.error("No sequence or Microsat data in the input file. " + FORMAT + " Writer can only handle "
							+ "DNA, NGS or Microsat data!!!");
					outfile.close();
					return;
				}
				// With a single type, the whole locusList goes into one list and the other two
				// lists stay empty.
				if (type == DataTypeEnum.MICROSAT) {
					locusListMicrosat = pgd.locusList;
				} else if (type == DataTypeEnum.DNA) {
					locusListDNA = pgd.locusList;
				} else if (type == DataTypeEnum.NGS) {
					locusListNGS = pgd.locusList;
				}
			} else {
				// The loop runs backwards so that removing index i does not shift the indices
				// still to be visited. It removes entries from the caller's pgd.dataTypes itself.
				for (int i = pgd.dataTypes.size() - 1; i >= 0; i--) {
					if (!allowedDataType.contains(pgd.dataTypes.get(i))) {
						pgd.dataTypes.remove(i);
					}
				}
				if (pgd.dataTypes.size() == 0) {
					log.error("No sequence or Microsat data in the input file. " + FORMAT + " Writer can only handle "
							+ "DNA, NGS or Microsat data!!!");
					outfile.close();
					return;
				}
				// With mixed types, each list holds only the loci of its own type.
				locusListMicrosat = pgd.getLociByType(DataTypeEnum.MICROSAT);
				locusListDNA = pgd.getLociByType(DataTypeEnum.DNA);
				locusListNGS = pgd.getLociByType(DataTypeEnum.NGS);

			}
			// parseMicrosatSampleData maps a comma-separated repeat size list onto this list by
			// position. It has to be set before any microsat parsing.
			microsatLoci = locusListMicrosat;

			// The first line is text, and a file without title gets one, since empty lines are
			// skipped when the file is read.
			if (pgd.getTitle() != null && !pgd.getTitle().trim().equals(""))
				outfile.println(pgd.getTitle());
			else
				outfile.println(FORMAT + " data");

			// A ploidy of 1 stays haploid. A ploidy of 0 or above 2 becomes 2, and the parse
			// methods then handle the surplus data. Example with ploidy 4: microsat alleles after
			// the second are dropped. DNA or NGS with more than two sequences become one consensus
			// line plus one line of N.
			int ploidyLevel = pgd.ploidy;
			if (ploidyLevel == 0 || ploidyLevel > 2) {
				ploidyLevel = 2;
				log.warn(FORMAT + " is only able to deal with haploid/diploid data "
						+ "(only first two reads are printed)!");
			}

			// Computed only when NGS loci exist, since only parseNGSSampleData reads it. A null
			// result means some read has no start position, and writing stops.
			LinkedHashMap<Locus, long[]> minMaxList = null;
			if (!locusListNGS.isEmpty()) {
				minMaxList = defineMinMax(pgd, locusListNGS);
				if (minMaxList == null) {
					log.error("NGS data cannot be aligned, as read start value is missing!!!");
					outfile.close();
					return;
				}
			}

			String popTree;
			// One or two populations get a fixed tree, so the question is asked only for three or
			// more. It is asked only when unanswered or when the answer is blank.
			if (pgd.popList.size() == 1) {
				popTree = "0";
			} else if (pgd.popList.size() == 2) {
				popTree = "(0,1):2";
			} else {
				Question question = writerQuestions.get(POP_TREE_QUESTION);
				if (!question.isAnswered() || question.getAnswer().trim().equals("")) {
					controller.ask(question);
				}
				popTree = question.getAnswer().trim();
			}
			// An empty tree is only logged. The header still goes out with an empty tree line.
			if (popTree.equals("")) {
				log.error("Question " + POP_TREE_QUESTION + " not answered: no population tree specified!");
			}

			// Header order is title, population count, population names, tree, locus
			// count, then one block per locus.
			outfile.println(pgd.popList.size());
			// The names are joined by single spaces, with the spaces inside each name turned into
			// underscores, because a space separates names on this line.
			StringBuilder popNameString = new StringBuilder();
			for (int i = 0; i < pgd.popList.size(); i++) {
				String popName = pgd.popList.get(i).name;
				popNameString.append(popName.replace(" ", "_") + " ");

				// Names in the tree are replaced by their population index, in list order, with
				// the name as it was before spaces became underscores. Only a whole name between
				// brackets, commas, colons or spaces is replaced, so "pop1" leaves "pop10" alone.
				// Each index is marked until all names are replaced, so a later name such as "0"
				// leaves an index alone. Example: "((popA,popB),popC)" becomes "((0,1),2)".
				if (popTree.contains(popName)) {
					// Pattern.quote makes characters such as '.' or '+' in a name match literally.
					// The replacement holds only the marker and digits, so replaceAll reads it as
					// plain text.
					popTree = popTree.replaceAll("(?<![^(,\\s])" + Pattern.quote(popName) + "(?![^),:\\s])",
							"\0" + i);
				}
			}
			// Removes the markers once all names are replaced, leaving only the indices.
			popTree = popTree.replace("\0", "");
			outfile.println(popNameString.toString().trim());
			outfile.println(popTree);

			// Asked when unanswered, or on every write in interactive mode. In interactive mode a
			// new question object replaces the stored one, so the earlier answer is not reused.
			BooleanQuestion linkedLoci = (BooleanQuestion) writerQuestions.get(LINKED_LOCI_QUESTION);
			if (!linkedLoci.isAnswered() || controller.isInteractive()) {
				if (controller.isInteractive()) {
					linkedLoci = new BooleanQuestionImpl(null, LINKED_LOCI_QUESTION, linkedLoci.getQuestionTitle(),
							"Are the loci linked?", 0);
					writerQuestions.put(LINKED_LOCI_QUESTION, linkedLoci);

				}

				controller.ask(linkedLoci);
			}

			// if yes, only one locus line
			if (linkedLoci.isYes()) {
				// In linked mode there is one locus, named allLoci. Its line continues below with
				// one count per population, then a length, type code and scalar.
				outfile.println(1);
				outfile.print("allLoci");

				// if no Microsat data available (DNA and/or NGS only)
				if (locusListMicrosat.isEmpty()) {
					// Data lines are buffered because the per-population counts must be printed on
					// the locus line before any data line.
					StringBuilder dataString = new StringBuilder();
					// Taken from the first line written, trimmed, so every line is assumed to have
					// the same length.
					int seqLength = 0;

					// for each population
					for (Pop pop : pgd.popList) {
						// Counts the data lines written for this population, one per gene copy,
						// including repeats for frequency.
						int indCount = 0;
						// for each individual
						for (Ind ind : pop.indList) {

							controller.triggerActive(false);
							// parse the indDataDNA
							ArrayList<StringBuilder> indDataDNA = null;
							ArrayList<StringBuilder> indDataNGS = null;
							// printAll is true, so an individual with no data at any locus still
							// gets lines of N. Every individual is then written with ploidy lines.
							if (!locusListDNA.isEmpty()) {
								indDataDNA = parseDNASampleData(ind.indDataDNA, pgd.getMissing(), pgd.getGap(),
										locusListDNA, ploidyLevel, true);
							}
							if (!locusListNGS.isEmpty()) {
								indDataNGS = parseNGSSampleData(ind.indDataNGS, pgd.getMissing(), locusListNGS,
										ploidyLevel, minMaxList, true);
							}

							// The DNA branch also covers DNA combined with NGS. The branch below
							// runs only when there is NGS data and no DNA data.
							if (indDataDNA != null) {

								// ind name max 10 character long
								String indName = ind.name.replace(" ", "_");
								// Labels are exactly 10 characters. Spaces become underscores,
								// then the label is cut or padded. Example: "ind 1" becomes
								// "ind_1" followed by five spaces.
								if (indName.length() > 10) {
									log.warn("Individual label " + indName + " is truncated to 10 characters.");
									indName = indName.substring(0, 10);
								} else {
									for (int k = indName.length(); k < 10; k++) {
										indName = indName + " ";
									}
								}
								String identifier = indName;

								// print out once per frequency count
								for (int j = 1; j <= ind.getFrequency(); j++) {
									// Each frequency copy adds one line per ploidy level. Example:
									// a diploid individual with frequency 2 adds 4 to indCount.
									indCount += indDataDNA.size();
									// print out for each ploidy level
									for (int i = 0; i < indDataDNA.size(); i++) {

										// if DNA and NGS combined
										if (indDataNGS != null) {
											// When DNA and NGS are combined, each line holds the
											// DNA bases followed directly by the NGS bases, so the
											// length is the sum of both.
											if (seqLength == 0)
												seqLength = indDataDNA.get(i).toString().trim().length()
														+ indDataNGS.get(i).toString().trim().length();
											dataString.append(identifier + indDataDNA.get(i).toString().trim()
													+ indDataNGS.get(i).toString().trim() + NEWLINE);
										} else {
											if (seqLength == 0)
												seqLength = indDataDNA.get(i).toString().trim().length();
											dataString
													.append(identifier + indDataDNA.get(i).toString().trim() + NEWLINE);
										}
									}
									// Later frequency copies get "2_", "3_" and so on in front of
									// the name, cut to 10 characters. Example: "ind_1     "
									// becomes "2_ind_1   ". indName is always 10 characters, so
									// the cut never runs past the end.
									identifier = j + 1 + "_" + indName;
									identifier = identifier.substring(0, 10);
								}
							} else if (indDataNGS != null) {

								// ind name max 10 character long
								String indName = ind.name.replace(" ", "_");
								if (indName.length() > 10) {
									log.warn("Individual label " + indName + " is truncated to 10 characters.");
									indName = indName.substring(0, 10);
								} else {
									for (int k = indName.length(); k < 10; k++) {
										indName = indName + " ";
									}
								}
								String identifier = indName;

								// print out once per frequency count
								for (int j = 1; j <= ind.getFrequency(); j++) {
									indCount += indDataNGS.size();
									// print out for each ploidy level
									for (StringBuilder oneData : indDataNGS) {
										if (seqLength == 0)
											seqLength = oneData.toString().trim().length();
										dataString.append(identifier + oneData.toString().trim() + NEWLINE);
									}
									identifier = j + 1 + "_" + indName;
									identifier = identifier.substring(0, 10);
								}
							}
						}
						// Each population's count is appended to the locus name line. It counts
						// one per data line, i.e. per gene copy.
						outfile.print(" " + indCount);
					}

					// take over the chromosome info from the locus information
					String scalar = "";
					// if DNA data
					if (!locusListDNA.isEmpty()) {
						// Only the first DNA locus is checked for the whole block. Example: "7"
						// gives 1, "x" gives 0.75, and "chrX" matches neither rule, so the user is
						// asked.
						if (locusListDNA.get(0).getChromosome() != null) {
							String chromosome = locusListDNA.get(0).getChromosome();
							try {
								Integer.parseInt(chromosome);
								scalar = "1";
							} catch (NumberFormatException e) {
								if (chromosome.equalsIgnoreCase("X")) {
									scalar = "0.75";
								}
								if (chromosome.equalsIgnoreCase("Y") || chromosome.equalsIgnoreCase("mtDNA")) {
									scalar = "0.25";
								}
							}
						}
					} else {
						// if NGS data
						if (!locusListNGS.isEmpty()) {
							// The NGS loci decide the scalar only when there are no DNA loci.
							if (locusListNGS.get(0).getChromosome() != null) {
								String chromosome = locusListNGS.get(0).getChromosome();
								try {
									Integer.parseInt(chromosome);
									scalar = "1";
								} catch (NumberFormatException e) {
									if (chromosome.equalsIgnoreCase("X")) {
										scalar = "0.75";
									}
									if (chromosome.equalsIgnoreCase("Y") || chromosome.equalsIgnoreCase("mtDNA")) {
										scalar = "0.25";
									}
								}
							}
						}
					}
					// if no scalar can be deduced from the locus information, ask
					// the user
					if (scalar.equals("")) {

						// Asked when unanswered, or on every write in interactive mode with a new
						// question object. Otherwise the stored answer is reused.
						SelectQuestion scalarQuestion = (SelectQuestion) writerQuestions.get(INHERITANCE_SCALAR_QUESTION);
						if (!scalarQuestion.isAnswered() || controller.isInteractive()) {
							if (controller.isInteractive()) {
								scalarQuestion = new SelectQuestionImpl(null, INHERITANCE_SCALAR_QUESTION,
										scalarQuestion.getQuestionTitle(), "Please select the inheritance scalar: ",
										scalarQuestion.getOptions(), 0);
								writerQuestions.put(INHERITANCE_SCALAR_QUESTION, scalarQuestion);
							}
							controller.ask(scalarQuestion);
						}
						scalar = scalarQuestion.getAnswer();
					}
					// Example: two populations of 3 and 2 diploid individuals with 500 bases on
					// autosomes give the locus line "allLoci 6 4 500 I 1".
					outfile.println(" " + seqLength + " I " + scalar);
					outfile.print(dataString.toString());
				} else {
					// if only Microsat data available
					if (locusListDNA.isEmpty() && locusListNGS.isEmpty()) {
						// printAll is false here, so an individual with no microsat data at any
						// locus is left out of both the counts and the data lines.
						StringBuilder dataString = new StringBuilder();

						// for each population
						for (Pop pop : pgd.popList) {
							int indCount = 0;
							// for each individual
							for (Ind ind : pop.indList) {

								controller.triggerActive(false);
								// The full microsat list is passed, so each line holds one allele
								// per locus, separated by spaces.
								ArrayList<StringBuilder> indData = parseMicrosatSampleData(ind.indDataMicrosat,
										pgd.getMicrosatMissing(), locusListMicrosat, ploidyLevel, false);

								if (indData != null) {

									// ind name max 10 character long
									String indName = ind.name.replace(" ", "_");
									if (indName.length() > 10) {
										log.warn("Individual label " + indName + " is truncated to 10 characters.");
										indName = indName.substring(0, 10);
									} else {
										for (int k = indName.length(); k < 10; k++) {
											indName = indName + " ";
										}
									}
									String identifier = indName;

									// print out once per frequency count
									for (int j = 1; j <= ind.getFrequency(); j++) {
										indCount += indData.size();
										for (StringBuilder oneData : indData) {
											dataString.append(identifier + oneData.toString().trim() + NEWLINE);
										}
										identifier = j + 1 + "_" + indName;
										identifier = identifier.substring(0, 10);
									}
								}
							}
							outfile.print(" " + indCount);
						}

						// take over the chromosome info from the locus information
						String scalar = "";
						// As with sequences, only the first microsat locus decides the scalar for
						// the combined block.
						if (locusListMicrosat.get(0).getChromosome() != null) {
							String chromosome = locusListMicrosat.get(0).getChromosome();
							try {
								Integer.parseInt(chromosome);
								scalar = "1";
							} catch (NumberFormatException e) {
								if (chromosome.equalsIgnoreCase("X")) {
									scalar = "0.75";
								}
								if (chromosome.equalsIgnoreCase("Y") || chromosome.equalsIgnoreCase("mtDNA")) {
									scalar = "0.25";
								}
							}
						}
						if (scalar.equals("")) {
							SelectQuestion scalarQuestion = (SelectQuestion) writerQuestions.get(INHERITANCE_SCALAR_QUESTION);
							if (!scalarQuestion.isAnswered() || controller.isInteractive()) {
								if (controller.isInteractive()) {
									scalarQuestion = new SelectQuestionImpl(null,
											INHERITANCE_SCALAR_QUESTION, scalarQuestion.getQuestionTitle(),
											"Please select the inheritance scalar:", scalarQuestion.getOptions(), 0);
									writerQuestions.put(INHERITANCE_SCALAR_QUESTION, scalarQuestion);
								}

								controller.ask(scalarQuestion);
							}
							scalar = scalarQuestion.getAnswer();
						}

						// The length field is 1, followed by S and the microsat locus count.
						// Example: four autosomal loci give " 1 S4 1".
						outfile.println(" 1 S" + locusListMicrosat.size() + " " + scalar);
						outfile.print(dataString.toString());
					} else {

						// Microsat data combined with DNA and/or NGS data
						StringBuilder dataString = new StringBuilder();
						int seqLength = 0;
						// for each population
						for (Pop pop : pgd.popList) {
							int indCount = 0;
							// for each individual
							for (Ind ind : pop.indList) {

								controller.triggerActive(false);
								ArrayList<StringBuilder> indDataDNA = null;
								ArrayList<StringBuilder> indDataNGS = null;
								// printAll is true, so this list is never null and every
								// individual is written. Each line is also padded with N where a
								// locus is missing.
								ArrayList<StringBuilder> indDataMicrosat = parseMicrosatSampleData(ind.indDataMicrosat,
										pgd.getMicrosatMissing(), locusListMicrosat, ploidyLevel, true);
								if (!locusListDNA.isEmpty()) {
									indDataDNA = parseDNASampleData(ind.indDataDNA, pgd.getMissing(), pgd.getGap(),
											locusListDNA, ploidyLevel, true);
								}
								if (!locusListNGS.isEmpty()) {

									indDataNGS = parseNGSSampleData(ind.indDataNGS, pgd.getMissing(), locusListNGS,
											ploidyLevel, minMaxList, true);
								}

								// indDataMicrosat.size() equals ploidyLevel, and the DNA and NGS
								// lists have the same size, so index i matches across all three.
								if (indDataMicrosat != null) {

									// ind name max 10 character long
									String indName = ind.name.replace(" ", "_");
									if (indName.length() > 10) {
										log.warn("Individual label " + indName + " is truncated to 10 characters.");
										indName = indName.substring(0, 10);
									} else {
										for (int k = indName.length(); k < 10; k++) {
											indName = indName + " ";
										}
									}
									String identifier = indName;

									// print out once per frequency count
									for (int j = 1; j <= ind.getFrequency(); j++) {
										indCount += indDataMicrosat.size();
										for (int i = 0; i < indDataMicrosat.size(); i++) {

											if (indDataDNA != null) {
												if (indDataNGS != null) {
													if (seqLength == 0)
														seqLength = indDataDNA.get(i).toString().trim().length()
																+ indDataNGS.get(i).toString().trim().length();
													dataString.append(identifier
															+ indDataMicrosat.get(i).toString().trim() + " "
															+ indDataDNA.get(i).toString().trim()
															+ indDataNGS.get(i).toString().trim() + NEWLINE);
												} else {
													if (seqLength == 0)
														seqLength = indDataDNA.get(i).toString().trim().length();
													dataString.append(identifier
															+ indDataMicrosat.get(i).toString().trim() + " "
															+ indDataDNA.get(i).toString().trim() + NEWLINE);
												}
											} else if (indDataNGS != null) {
												if (seqLength == 0)
													seqLength = indDataNGS.get(i).toString().trim().length();
												dataString.append(
														identifier + indDataMicrosat.get(i).toString().trim() + " "
																+ indDataNGS.get(i).toString().trim() + NEWLINE);
											}
										}

										identifier = j + 1 + "_" + indName;
										identifier = identifier.substring(0, 10);
									}
								}
							}
							outfile.print(" " + indCount);
						}

						// take over the chromosome info from the locus information
						String scalar = "";
						// The scalar again comes from the first microsat locus only, even though
						// the block also holds sequence loci.
						if (locusListMicrosat.get(0).getChromosome() != null) {
							String chromosome = locusListMicrosat.get(0).getChromosome();
							try {
								Integer.parseInt(chromosome);
								scalar = "1";
							} catch (NumberFormatException e) {
								if (chromosome.equalsIgnoreCase("X")) {
									scalar = "0.75";
								}
								if (chromosome.equalsIgnoreCase("Y") || chromosome.equalsIgnoreCase("mtDNA")) {
									scalar = "0.25";
								}
							}
						}
						if (scalar.equals("")) {
							SelectQuestion scalarQuestion = (SelectQuestion) writerQuestions.get(INHERITANCE_SCALAR_QUESTION);
							if (!scalarQuestion.isAnswered() || controller.isInteractive()) {
								if (controller.isInteractive()) {
									scalarQuestion = new SelectQuestionImpl(null,
											INHERITANCE_SCALAR_QUESTION, scalarQuestion.getQuestionTitle(),
											"Please select the inheritance scalar:", scalarQuestion.getOptions(), 0);
									writerQuestions.put(INHERITANCE_SCALAR_QUESTION, scalarQuestion);
								}

								controller.ask(scalarQuestion);
							}
							scalar = scalarQuestion.getAnswer();
						}

						// The sequence length comes first, then J with the microsat locus count,
						// then the scalar.
						outfile.println(" " + seqLength + " J" + locusListMicrosat.size() + " " + scalar);
						outfile.print(dataString.toString());

					}
				}
			} else {
				// In unlinked mode there is one block per locus: all microsat loci first, then
				// DNA, then NGS. The loci are therefore grouped by type rather than kept in their
				// input order.
				outfile.println(locusListMicrosat.size() + locusListDNA.size() + locusListNGS.size());

				// for microsats in different loci

				for (Locus locus : locusListMicrosat) {
					outfile.print(locus.name.replace(" ", "_"));
					StringBuilder dataString = new StringBuilder();

					// A one-locus list lets the shared parse method produce the lines for this
					// locus alone.
					ArrayList<Locus> locusList = new ArrayList<Locus>();
					locusList.add(locus);

					// for each population
					for (Pop pop : pgd.popList) {
						int indCount = 0;
						// for each individual
						for (Ind ind : pop.indList) {

							controller.triggerActive(false);
							// parse microsat-data
							ArrayList<StringBuilder> indData = parseMicrosatSampleData(ind.indDataMicrosat,
									pgd.getMicrosatMissing(), locusList, ploidyLevel, false);

							if (indData != null) {

								// ind name max 10 character long
								String indName = ind.name.replace(" ", "_");
								if (indName.length() > 10) {
									log.warn("Individual label " + indName + " is truncated to 10 characters.");
									indName = indName.substring(0, 10);
								} else {
									for (int k = indName.length(); k < 10; k++) {
										indName = indName + " ";
									}
								}
								String identifier = indName;

								// print out once per frequency count
								for (int j = 1; j <= ind.getFrequency(); j++) {
									indCount += indData.size();
									for (StringBuilder oneData : indData) {
										dataString.append(identifier + oneData.toString().trim() + NEWLINE);
									}
									identifier = j + 1 + "_" + indName;
									identifier = identifier.substring(0, 10);
								}
							}
						}
						outfile.print(" " + indCount);
					}

					// take over the chromosome info from the locus information
					String scalar = "";
					// Each locus is checked on its own chromosome. In non-interactive mode, a
					// single stored answer covers every later locus that has no usable chromosome.
					if (locus.getChromosome() != null) {
						try {
							Integer.parseInt(locus.getChromosome());
							scalar = "1";
						} catch (NumberFormatException e) {
							if (locus.getChromosome().equalsIgnoreCase("X")) {
								scalar = "0.75";
							}
							if (locus.getChromosome().equalsIgnoreCase("Y")
									|| locus.getChromosome().equalsIgnoreCase("mtDNA")) {
								scalar = "0.25";
							}
						}
					}
					if (scalar.equals("")) {
						SelectQuestion scalarQuestion = (SelectQuestion) writerQuestions.get(INHERITANCE_SCALAR_QUESTION);
						if (!scalarQuestion.isAnswered() || controller.isInteractive()) {
							if (controller.isInteractive()) {
								scalarQuestion = new SelectQuestionImpl(null,
										INHERITANCE_SCALAR_QUESTION, scalarQuestion.getQuestionTitle(),
										"Please select the inheritance scalar for locus " + locus.name,
										scalarQuestion.getOptions(), 0);
								writerQuestions.put(INHERITANCE_SCALAR_QUESTION, scalarQuestion);
							}

							controller.ask(scalarQuestion);
						}
						scalar = scalarQuestion.getAnswer();
					}

					// Every microsat locus is written as its own block with length 1 and type S1.
					outfile.println(" 1 S1 " + scalar);
					outfile.print(dataString.toString());
				}

				for (Locus locus : locusListDNA) {
					outfile.print(locus.name.replace(" ", "_"));
					StringBuilder dataString = new StringBuilder();
					// Reset per locus, so each DNA block reports the length of its own first
					// written line.
					int seqLength = 0;
					ArrayList<Locus> locusList = new ArrayList<Locus>();
					locusList.add(locus);

					// for each population
					for (Pop pop : pgd.popList) {
						int indCount = 0;
						// for each individual
						for (Ind ind : pop.indList) {

							// The gap symbol is passed so that gaps become '-' in the output.
							controller.triggerActive(false);
							// parse genetic-data
							ArrayList<StringBuilder> indData = parseDNASampleData(ind.indDataDNA, pgd.getMissing(),
									pgd.getGap(), locusList, ploidyLevel, false);

							if (indData != null) {

								// ind name max 10 character long
								String indName = ind.name.replace(" ", "_");
								if (indName.length() > 10) {
									log.warn("Individual label " + indName + " is truncated to 10 characters.");
									indName = indName.substring(0, 10);
								} else {
									for (int k = indName.length(); k < 10; k++) {
										indName = indName + " ";
									}
								}
								String identifier = indName;

								// print out once per frequency count
								for (int j = 1; j <= ind.getFrequency(); j++) {
									indCount += indData.size();
									for (StringBuilder oneData : indData) {
										if (seqLength == 0)
											seqLength = oneData.toString().trim().length();
										dataString.append(identifier + oneData.toString().trim() + NEWLINE);
									}
									identifier = j + 1 + "_" + indName;
									identifier = identifier.substring(0, 10);
								}
							}
						}
						outfile.print(" " + indCount);
					}

					// take over the chromosome info from the locus information
					String scalar = "";
					if (locus.getChromosome() != null) {
						try {
							Integer.parseInt(locus.getChromosome());
							scalar = "1";
						} catch (NumberFormatException e) {
							if (locus.getChromosome().equalsIgnoreCase("X")) {
								scalar = "0.75";
							}
							if (locus.getChromosome().equalsIgnoreCase("Y")
									|| locus.getChromosome().equalsIgnoreCase("mtDNA")) {
								scalar = "0.25";
							}
						}
					}
					if (scalar.equals("")) {
						SelectQuestion scalarQuestion = (SelectQuestion) writerQuestions.get(INHERITANCE_SCALAR_QUESTION);
						if (!scalarQuestion.isAnswered() || controller.isInteractive()) {
							if (controller.isInteractive()) {
								scalarQuestion = new SelectQuestionImpl(null,
										INHERITANCE_SCALAR_QUESTION, scalarQuestion.getQuestionTitle(),
										"Please select the inheritance scalar for locus " + locus.name,
										scalarQuestion.getOptions(), 0);
								writerQuestions.put(INHERITANCE_SCALAR_QUESTION, scalarQuestion);
							}
							controller.ask(scalarQuestion);
						}
						scalar = scalarQuestion.getAnswer();
					}
					outfile.println(" " + seqLength + " I " + scalar);
					outfile.print(dataString.toString());
				}

				// NGS blocks use the window from minMaxList, so all lines of a locus share the
				// same padded length.
				for (Locus locus : locusListNGS) {
					outfile.print(locus.name.replace(" ", "_"));
					StringBuilder dataString = new StringBuilder();
					int seqLength = 0;
					ArrayList<Locus> locusList = new ArrayList<Locus>();
					locusList.add(locus);

					// for each population
					for (Pop pop : pgd.popList) {
						int indCount = 0;
						// for each individual
						for (Ind ind : pop.indList) {

							controller.triggerActive(false);
							// parse genetic-data
							ArrayList<StringBuilder> indData = parseNGSSampleData(ind.indDataNGS, pgd.getMissing(),
									locusList, ploidyLevel, minMaxList, false);

							if (indData != null) {

								// ind name max 10 character long
								String indName = ind.name.replace(" ", "_");
								if (indName.length() > 10) {
									log.warn("Individual label " + indName + " is truncated to 10 characters.");
									indName = indName.substring(0, 10);
								} else {
									for (int k = indName.length(); k < 10; k++) {
										indName = indName + " ";
									}
								}
								String identifier = indName;

								// print out once per frequency count
								for (int j = 1; j <= ind.getFrequency(); j++) {
									indCount += indData.size();
									for (StringBuilder oneData : indData) {
										if (seqLength == 0)
											seqLength = oneData.toString().trim().length();
										dataString.append(identifier + oneData.toString().trim() + NEWLINE);
									}
									identifier = j + 1 + "_" + indName;
									identifier = identifier.substring(0, 10);
								}
							}
						}
						outfile.print(" " + indCount);
					}

					// take over the chromosome info from the locus information
					String scalar = "";
					if (locus.getChromosome() != null) {
						try {
							Integer.parseInt(locus.getChromosome());
							scalar = "1";
						} catch (NumberFormatException e) {
							if (locus.getChromosome().equalsIgnoreCase("X")) {
								scalar = "0.75";
							}
							if (locus.getChromosome().equalsIgnoreCase("Y")
									|| locus.getChromosome().equalsIgnoreCase("mtDNA")) {
								scalar = "0.25";
							}
						}
					}
					if (scalar.equals("")) {
						SelectQuestion scalarQuestion = (SelectQuestion) writerQuestions.get(INHERITANCE_SCALAR_QUESTION);
						if (!scalarQuestion.isAnswered() || controller.isInteractive()) {
							if (controller.isInteractive()) {
								scalarQuestion = new SelectQuestionImpl(null,
										INHERITANCE_SCALAR_QUESTION, scalarQuestion.getQuestionTitle(),
										"Please select the inheritance scalar for locus " + locus.name,
										scalarQuestion.getOptions(), 0);
								writerQuestions.put(INHERITANCE_SCALAR_QUESTION, scalarQuestion);
							}

							controller.ask(scalarQuestion);
						}
						scalar = scalarQuestion.getAnswer();
					}

					// The length is the padded window length maxLength, taken from the first
					// written line.
					outfile.println(" " + seqLength + " I " + scalar);
					outfile.print(dataString.toString());
				}
			}

			// Flushes the buffered writer and closes outputStream.
			outfile.close();

		} catch (OutOfMemoryError e) {
			log.debug(e.getMessage(), e);
			log.error("not enough memory. To increase the allowed memory see help.");
			return;
		} catch (Exception e) {
			log.debug("Error", e);
			throw new ConvertException(e);
		}
	}

	/**
	 * For each NGS locus, finds the smallest read start over all individuals and the length from
	 * that start to the furthest read end. Returns null as soon as one read lacks a start. A locus
	 * without reads maps to {0, 0}.
	 */
	private LinkedHashMap<Locus, long[]> defineMinMax(PGD pgd, ArrayList<Locus> locusList) throws JDOMException {

		LinkedHashMap<Locus, long[]> minMaxList = new LinkedHashMap<Locus, long[]>();
		for (Locus locus : locusList) {
			long minStart = 0;
			long maxLength = 0;

			for (Pop pop : pgd.popList) {
				for (Ind ind : pop.indList) {
					DataNGS indData = ind.indDataNGS.get(locus);
					if (indData != null) {
						for (Read read : indData.data) {
							if (read.getStart() == null)
								return null;
							// minStart 0 means no start has been seen yet.
							if (minStart == 0 || minStart > read.getStart()) {
								// When a smaller start is found, the window is extended by the
								// shift so it still reaches the old end. Example: a read at 100
								// with length 50 gives {100, 50}. A read at 90 with length 20
								// raises the length to 60, and 90 - 90 + 20 = 20 leaves it at 60.
								if (minStart != 0) maxLength += minStart - read.getStart();
								minStart = read.getStart();
							}
							// The window grows when a read ends beyond the current end, measured
							// from minStart.
							if (maxLength < (read.getStart() - minStart + read.read.length())) {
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

	/* parse the indData into one StringBuilder per ploidy level */
	private ArrayList<StringBuilder> parseMicrosatSampleData(LinkedHashMap<Locus, DataMicrosat> indDataMicrosat,
			int missingSymbolMicrosat, ArrayList<Locus> locusList, int ploidy, boolean printAll) throws JDOMException {

		// Line k collects allele k from every locus, so each builder becomes one data line per
		// gene copy.
		ArrayList<StringBuilder> indData = new ArrayList<StringBuilder>();
		// one line per ploidy level
		for (int i = 0; i < ploidy; i++)
			indData.add(new StringBuilder());

		// Becomes true if the individual has data at any locus in locusList. Together with
		// printAll it decides whether null is returned.
		boolean lociExist = false;

		// for each locus
		for (Locus locus : locusList) {
			// Data with numberRepeats false are handled as fragment lengths. convertToNumber runs
			// on them after the repeat size handling below.
			DataMicrosat data = indDataMicrosat.get(locus);
			if (data != null) {
				lociExist = true;
				// if data values are repeat lengths
				if (!data.numberRepeats) {

					// if microsat data are encoded as PCR fragment length, and
					// the repeated motif has not been defined so far, ask for
					// it
					if (microsatAsked || locus.getRepeatSize() == 0) {
						// microsatAsked is only ever set to true, so after the first pass this
						// block runs for every later locus and on later write calls of this
						// instance. The controller is asked only while the question is unanswered,
						// and the stored answer is applied again each time, to the loci that have
						// no repeat size yet; a repeat size from the input is kept.
						Question question = writerQuestions.get(REPEAT_SIZE_QUESTION);
						if (!question.isAnswered()) {

							// A new question with a shorter prompt replaces the stored one and is
							// asked. Its answer then stays stored for later loci and calls.
							question = new TextQuestionImpl(null, REPEAT_SIZE_QUESTION,
									question.getQuestionTitle(),
									"Enter the size of the repeated motif (same for "
											+ "all loci: one number; different: comma separated list (e.g.: 2,2,3,2):",
									0);
							writerQuestions.put(REPEAT_SIZE_QUESTION, question);
							controller.ask(question);
						}
						// An empty answer sets no repeat size, and the loci keep 0.
						String repeatSize = question.getAnswer().trim();
						if (!repeatSize.equals("")) {
							try {
								if (repeatSize.contains(",")) {
									// A comma list is applied by position to all microsat loci, while a
									// single number is applied to every locus in locusList; either
									// sets only loci without a repeat size.
									// Example: "2,2,3" with three loci sets repeat sizes 2, 2 and
									// 3.
									String[] repeatSizeStringList = repeatSize.split(",");
									// A length mismatch is only logged. The loop stops at the
									// shorter of the two. Example: "2,3" with three loci sets the
									// first two, and the third stays 0.
									if (repeatSizeStringList.length != microsatLoci.size()) {
										log.error("Repeated motife list length does not correspond"
												+ " to the number of loci!!!");
									}
									for (int i = 0; i < repeatSizeStringList.length && i < microsatLoci.size(); i++) {
										String oneRepeat = repeatSizeStringList[i].trim();
										if (microsatLoci.get(i).getRepeatSize() == 0)
											microsatLoci.get(i).setRepeatSize(Integer.parseInt(oneRepeat));
									}
								} else {
									// A single number goes only to the loci in locusList. In
									// unlinked mode that is just the current locus.
									Integer repeat = Integer.parseInt(repeatSize.trim());
									for (Locus oneLocus : locusList) {
										if (oneLocus.getRepeatSize() == 0)
											oneLocus.setRepeatSize(repeat);
									}
								}
							} catch (NumberFormatException e) {
								// Entries before the bad one stay set. Example: "2,x,3" sets the
								// first locus to 2, then stops at "x".
								log.error("Repeated motife is not a number!!!");
							}
						}

						microsatAsked = true;
					}

					// Runs for every fragment-length locus, whether or not a repeat size was just
					// set.
					data.convertToNumber(locus, missingSymbolMicrosat);
				}

				int count = 0;
				for (int oneData : data.data) {
					if (oneData == missingSymbolMicrosat) {
						indData.get(count).append(" N");
					} else if (oneData < 5) {
						log.warn("Microsat repeat count is too small for IMa2 (<5) "
								+ "and will be encoded as missing!");
						indData.get(count).append(" N");
					} else {
						indData.get(count).append(" " + oneData);
					}
					count++;
					// no more alleles than ploidy
					if (count == ploidy)
						break;
				}

				// fill up with missing if not enough genotypes
				for (int i = data.data.size(); i < ploidy; i++)
					indData.get(i).append(" N");

			} else {
				// An absent locus still adds N to every line, so the columns stay aligned across
				// individuals.
				for (int i = 0; i < ploidy; i++) {
					indData.get(i).append(" N");
				}
			}
		}

		// Returns null only when the individual has no data at any listed locus and printAll is
		// false.
		if (lociExist || printAll)
			return indData;
		else
			return null;
	}

	/* parse the indData into one StringBuilder per ploidy level */
	private ArrayList<StringBuilder> parseDNASampleData(LinkedHashMap<Locus, DataDNA> indDataDNA, String missingSymbol,
			char gapSymbol, ArrayList<Locus> locusList, int ploidy, boolean printAll) throws JDOMException {

		// Line k collects sequence k of every locus, appended with no separator.
		ArrayList<StringBuilder> indData = new ArrayList<StringBuilder>();
		// one line per ploidy level
		for (int i = 0; i < ploidy; i++)
			indData.add(new StringBuilder());

		boolean lociExist = false;
		for (Locus locus : locusList) {
			DataDNA data = indDataDNA.get(locus);

			if (data != null) {
				lociExist = true;
				// if there are too many sequences, 'merge' the two sequences
				// into a consensus sequence
				if (data.data.size() > ploidy) {

					AlignmentBuilder alignmentBuilder = new AlignmentBuilder(missingSymbol.toCharArray()[0],
							data.data);
					StringBuilder seq = alignmentBuilder.getAmbiguityConsensus(true);
					// Missing symbols become N and gap symbols become '-', so the output uses the
					// same symbols for every input.
					indData.get(0).append(seq.toString().replace(missingSymbol, "N").replace(gapSymbol, '-'));

					// fill up with missing if not enough genotypes
					String missingSeq = null;
					for (int i = 1; i < ploidy; i++) {
						if (missingSeq == null) {
							StringBuilder missing = new StringBuilder();
							// The fill line is a run of N the length of the locus, so lines keep
							// the same length when sequences match the locus length.
							while (missing.length() < locus.getLength()) {
								missing.append("N");
							}
							missingSeq = missing.toString();
						}

						indData.get(i).append(missingSeq);
					}
				} else {
					// if there are sufficient sequence, take one seq
					int count = 0;
					// This branch has at most ploidy sequences, so count stays within the
					// builders. Example: ploidy 2, one sequence "AC?T" with missing "?" and locus
					// length 4 gives "ACNT" and "NNNN".
					for (StringBuilder seq : data.data) {
						indData.get(count)
								.append(seq.toString().replace(missingSymbol, "N").replace(gapSymbol, '-'));
						count++;
					}

					// fill up with missing if not enough genotypes
					String missingSeq = null;
					for (int i = data.data.size(); i < ploidy; i++) {
						if (missingSeq == null) {
							StringBuilder missing = new StringBuilder();
							while (missing.length() < locus.getLength()) {
								missing.append("N");
							}
							missingSeq = missing.toString();
						}

						indData.get(i).append(missingSeq);
					}
				}

			} else {
				// An absent locus gives N runs of locus length on every line, keeping all lines
				// aligned.
				String missingSeq = null;
				for (int i = 0; i < ploidy; i++) {
					if (missingSeq == null) {
						StringBuilder missing = new StringBuilder();
						while (missing.length() < locus.getLength()) {
							missing.append("N");
						}
						missingSeq = missing.toString();
					}

					indData.get(i).append(missingSeq);
				}
			}
		}

		// Same null rule as for microsat data.
		if (lociExist || printAll)
			return indData;
		else
			return null;
	}

	/* parse the indData into one StringBuilder per ploidy level */
	private ArrayList<StringBuilder> parseNGSSampleData(LinkedHashMap<Locus, DataNGS> indDataNGS, String missingSymbol,
			ArrayList<Locus> locusList, int ploidy, LinkedHashMap<Locus, long[]> minMaxList, boolean printAll)
			throws JDOMException {

		ArrayList<StringBuilder> indData = new ArrayList<StringBuilder>();
		// one line per ploidy level
		for (int i = 0; i < ploidy; i++) {
			indData.add(new StringBuilder());
		}

		boolean lociExist = false;
		for (Locus locus : locusList) {
			// defineMinMax put an entry for every NGS locus, so the lookup finds one whenever the
			// same locus list is used.
			long[] minMax = minMaxList.get(locus);
			long min = minMax[0];
			long maxLength = minMax[1];

			DataNGS data = indDataNGS.get(locus);
			if (data != null) {

				lociExist = true;
				// if there are too many sequences, 'merge' the two sequences
				// into a consensus sequence
				if (data.data.size() > ploidy) {
					ArrayList<String> seqList = new ArrayList<String>();
					for (Read read : data.data) {
						String seq = read.read;
						StringBuilder alignmentStart = new StringBuilder();
						long startpoint = read.getStart();
						// Pads the left with one N per position between the window start and the
						// read start.
						for (long i = startpoint; i > min; i--)
							alignmentStart.append("N");

						StringBuilder alignmentMax = new StringBuilder();
						// Pads the right up to the window length. Example: window {90, 60} and a
						// read at 100 with length 30 give 10 N, 30 bases and 20 N, 60 characters
						// in total.
						long endpoint = alignmentStart.length() + seq.length();
						for (long i = endpoint; i < maxLength; i++)
							alignmentMax.append("N");
						seqList.add(alignmentStart.toString() + seq + alignmentMax.toString());
					}

					log.warn("The consensus sequence is taken, because number of reads exceed ploidy level");

					// The consensus is built from the padded reads, so they are all aligned to the
					// same window.
					AlignmentBuilder alignmentBuilder = new AlignmentBuilder(seqList, missingSymbol.toCharArray()[0]);
					indData.get(0)
							.append(alignmentBuilder.getAmbiguityConsensus(true).toString().replace(missingSymbol, "N"));
					// fill up with missing if not enough genotypes
					String missingSeq = null;
					for (int i = 1; i < ploidy; i++) {
						if (missingSeq == null) {
							StringBuilder missing = new StringBuilder();
							while (missing.length() < maxLength) {
								missing.append("N");
							}
							missingSeq = missing.toString();
						}

						indData.get(i).append(missingSeq);
					}

				} else {

					// if there are sufficient sequence, take one read
					int count = 0;
					for (Read read : data.data) {

						StringBuilder alignmentStart = new StringBuilder();
						long startpoint = read.getStart();
						for (long i = startpoint; i > min; i--)
							alignmentStart.append("N");

						StringBuilder alignmentMax = new StringBuilder();
						long endpoint = alignmentStart.length() + read.read.length();
						for (long i = endpoint; i < maxLength; i++)
							alignmentMax.append("N");

						// Missing symbols are replaced only inside the read, because the padding
						// is already N.
						indData.get(count).append(alignmentStart.toString() + read.read.replace(missingSymbol, "N")
								+ alignmentMax.toString());
						count++;
					}

					// fill up with missing if not enough genotypes
					String missingSeq = null;
					for (int i = data.data.size(); i < ploidy; i++) {
						if (missingSeq == null) {
							StringBuilder missing = new StringBuilder();
							while (missing.length() < maxLength) {
								missing.append("N");
							}
							missingSeq = missing.toString();
						}

						indData.get(i).append(missingSeq);
					}
				}

			} else {
				// An absent locus gives a run of N of the window length on every line.
				String missingSeq = null;
				for (int i = 0; i < ploidy; i++) {
					if (missingSeq == null) {
						StringBuilder missing = new StringBuilder();
						while (missing.length() < maxLength) {
							missing.append("N");
						}
						missingSeq = missing.toString();
					}

					indData.get(i).append(missingSeq);
				}
			}
		}

		// Same null rule as the other parse methods.
		if (lociExist || printAll)
			return indData;
		else
			return null;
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
	 * Returns a new list built from the current map values, including any question objects that
	 * write put in place of the originals.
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
		return this.isWriting;
	}
}
