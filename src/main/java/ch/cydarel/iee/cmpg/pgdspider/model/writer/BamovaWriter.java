/*
 * Converts a PGD dataset into allele-count text: each locus gets a "Marker" line, then one count
 * line per population, or per individual when NGS data use the individual model. The constructor
 * builds a fixed list of accepted data types and a set of questions keyed by string constants.
 * write reads the answers to those questions through the controller and asks only those not yet
 * answered. write first settles on one data type. Then, for each locus, it gathers allele strings
 * per population through the parse helpers, counts them and prints them. Two side outputs are
 * optional: a file of pooled-individual counts per locus and a population group file.
 */
package ch.cydarel.iee.cmpg.pgdspider.model.writer;

import ch.cydarel.iee.cmpg.pgdspider.model.controller.Controller;
import ch.cydarel.iee.cmpg.pgdspider.model.exception.ConvertException;
import ch.cydarel.iee.cmpg.pgdspider.model.fileinfo.util.FileFormatEnum;
import ch.cydarel.iee.cmpg.pgdspider.model.fileinfo.util.FileInfo;
import ch.cydarel.iee.cmpg.pgdspider.model.fileinfo.util.FileInfoFactory;
import ch.cydarel.iee.cmpg.pgdspider.model.question.OutFileQuestion;
import ch.cydarel.iee.cmpg.pgdspider.model.question.OutFileQuestionImpl;
import ch.cydarel.iee.cmpg.pgdspider.model.question.Question;
import ch.cydarel.iee.cmpg.pgdspider.model.question.SelectDataTypeItem;
import ch.cydarel.iee.cmpg.pgdspider.model.question.SelectDataTypeQuestionImpl;
import ch.cydarel.iee.cmpg.pgdspider.model.question.SelectItem;
import ch.cydarel.iee.cmpg.pgdspider.model.question.SelectQuestion;
import ch.cydarel.iee.cmpg.pgdspider.model.question.SelectQuestionImpl;
import ch.cydarel.iee.cmpg.pgdspider.pgd.DataTypeEnum;
import ch.cydarel.iee.cmpg.pgdspider.pgd.Group;
import ch.cydarel.iee.cmpg.pgdspider.pgd.Ind;
import ch.cydarel.iee.cmpg.pgdspider.pgd.Locus;
import ch.cydarel.iee.cmpg.pgdspider.pgd.PGD;
import ch.cydarel.iee.cmpg.pgdspider.pgd.Pop;
import ch.cydarel.iee.cmpg.pgdspider.pgd.Read;
import ch.cydarel.iee.cmpg.pgdspider.util.PGDFileFilter;

import java.io.OutputStream;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.swing.filechooser.FileFilter;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.jdom.JDOMException;

/**
 * The question objects live as long as the instance, and write asks one only while isAnswered
 * reports false, so its answer is read again on later uses.
 */
public class BamovaWriter implements SpiderWriter {

	private final Logger log = LogManager.getLogger(getClass().getName());

	private final Controller controller;
	private final FileInfo fileFormatInfo = FileInfoFactory
			.getFileInfoInstance(FileFormatEnum.BAMOVA);
	private static final String FORMAT = FileFormatEnum.BAMOVA.toString();

	/**
	 * Questions keyed by the four constants below; write fetches them by key and casts them to the
	 * type built in prepareQuestions, so a key and its question type must stay in step.
	 */
	private final Map<String, Question> writerQuestions = new HashMap<String, Question>();
	private static final String DATA_TYPE_QUESTION = "BAMOVA_WRITER_DATA_TYPE_QUESTION";
	private static final String NGS_MODEL_QUESTION = "BAMOVA_WRITER_NGS_MODEL_QUESTION";
	private static final String NGS_POP_FILE_QUESTION = "BAMOVA_WRITER_NGS_POP_FILE_QUESTION";
    private static final String GROUP_FILE_QUESTION = "BAPS_WRITER_GROUP_FILE_QUESTION";

    /**
     * Data types write accepts; these also become the options of the initial data type question.
     */
    private final List<DataTypeEnum> allowedDataType;

	private boolean isWriting = false;

    public BamovaWriter(Controller controller) {
		this.controller = controller;
		// The list must exist before prepareQuestions runs, because the data type options are
		// built from it.
		allowedDataType = prepareDataTypeList();
		prepareQuestions();
	}

	private List<DataTypeEnum> prepareDataTypeList() {
		List<DataTypeEnum> res = new ArrayList<DataTypeEnum>(6);
		res.add(DataTypeEnum.MICROSAT);
		res.add(DataTypeEnum.SNP);
		res.add(DataTypeEnum.STANDARD);
		res.add(DataTypeEnum.DNA);
		res.add(DataTypeEnum.NGS);
		return res;
	}

	/**
	 * The NGS model question hangs under the data type question, and the pooled-count file
	 * question hangs under the NGS model question, each passed as the first constructor argument.
	 * The group file question has no parent. One .txt file filter serves both file questions.
	 */
	private void prepareQuestions() {
		/*
		 * For the beginning the users needs to specify which kind of data
		 * should be included in the file.
		 */
		List<SelectDataTypeItem> dataTypes = new ArrayList<SelectDataTypeItem>();
		for (DataTypeEnum name : allowedDataType)
			dataTypes
					.add(new SelectDataTypeItem(name.toString(), name));

		Question question = new SelectDataTypeQuestionImpl(null,
				DATA_TYPE_QUESTION,
        				FORMAT + " (optional)",
						"Specify which data type should be included in the "
						+ FORMAT + " file \n("+FORMAT+" can only handle one data type per file):",
						dataTypes, 0);
		writerQuestions.put(DATA_TYPE_QUESTION, question);

        List<SelectItem> ngsModels = new ArrayList<SelectItem>();
        ngsModels.add(new SelectItem("individual based", "INDIVIDUAL"));
        ngsModels.add(new SelectItem("population based", "POPULATION"));

        Question ngsModelQuestion = new SelectQuestionImpl(question,
                NGS_MODEL_QUESTION,
                FORMAT + " (optional)",
                "Select the format of the NGS model:",
                ngsModels, 0);
        writerQuestions.put(NGS_MODEL_QUESTION, ngsModelQuestion);

        // Ask for a file
        FileFilter fileFilter = new PGDFileFilter(FORMAT + " (*.txt)", ".txt");
        Question ngsPopFileQuestion = new OutFileQuestionImpl(ngsModelQuestion,
				NGS_POP_FILE_QUESTION, FORMAT,
				"Save number of pooled individuals file (only required in NGS population based model)",
				fileFilter, 0);

		writerQuestions.put(NGS_POP_FILE_QUESTION, ngsPopFileQuestion);

        // The variable is reused here; the data type question is already stored in the map, so
        // reassigning it loses nothing.
        question = new OutFileQuestionImpl(null,
                GROUP_FILE_QUESTION, FORMAT + " (optional)",
                "Save an additional population group file",
                fileFilter, 1);
        writerQuestions.put(GROUP_FILE_QUESTION, question);
    }

	@Override
	public void write(PGD pgd, OutputStream outputStream) throws ConvertException {
		// triggerActive(false) is called here and again inside the loops, once per individual, per
		// locus and per group.
		controller.triggerActive(false);
		try {
			PrintWriter outfile = new PrintWriter(outputStream);

			ArrayList<Locus> locusList;
			// With a single data type, its full locus list is used directly; with several,
			// unusable types are dropped and the loci are filtered by the chosen type.
			DataTypeEnum type = pgd.dataTypes.get(0);
			if (pgd.dataTypes.size() == 1) {
				if (!allowedDataType.contains(type)) {
					log.error("No Microsat, SNP, Standard, DNA or NGS data in the input file. " + FORMAT
							+ " can only handle these data types!!!");
					outputStream.close();
					return;
				}
				locusList = pgd.locusList;
			} else {
				// Walks backwards so that removing index i does not shift entries not yet checked.
				// This removes from pgd.dataTypes itself, so afterwards the caller's PGD keeps
				// only allowed types.
				for (int i = pgd.dataTypes.size() - 1; i >= 0; i--) {

					if (!allowedDataType.contains(pgd.dataTypes.get(i)))
						pgd.dataTypes.remove(i);
				}
				// With no usable type, the stream is closed and the method returns without writing
				// or throwing.
				if (pgd.dataTypes.size() == 0) {
					log.error("No Microsat, SNP, Standard, DNA or NGS data in the input file. " + FORMAT
							+ " can only handle these data types!!!");
					outputStream.close();
					return;
				}
				type = pgd.dataTypes.get(0);

				// The user is asked only when two or more usable types remain, and the options are
				// narrowed to the types actually present. A question already answered is not asked
				// again, and its answer is taken as it is.
				if (pgd.dataTypes.size() > 1) {
					SelectDataTypeQuestionImpl question = (SelectDataTypeQuestionImpl) writerQuestions
							.get(DATA_TYPE_QUESTION);
					if (!question.isAnswered()) {
						List<SelectDataTypeItem> dataTypes = new ArrayList<SelectDataTypeItem>();
						for (DataTypeEnum name : pgd.dataTypes)
							dataTypes
									.add(new SelectDataTypeItem(
											name.toString(), name));

						question.setOptions(dataTypes);
						controller
								.ask(question);
					}
					type = question.getAnswerDataType();
				}
				locusList = pgd.getLociByType(type);
			}

			// Variables for NGS data
			String ngsModel = "";
			// ngs and ngsModel carry over from locus to locus: once any individual has NGS data,
			// ngs stays true for all later loci, and the pooled-count file is opened at most once.
			boolean ngs = false;
            PrintWriter outfilePop = null;

            int lociNumber = 0;
            // Go through all loci
			for (Locus locus : locusList) {
				// For each locus there are three maps keyed by population name in popList order.
				// popData holds every allele string of the population. popIndMap holds a parallel
				// list with the 1-based number of the individual each string came from, and
				// popIndCountMap holds how many individuals had data.
				LinkedHashMap<String, ArrayList<String>> popDataMap = new LinkedHashMap<String, ArrayList<String>>();
				LinkedHashMap<String, ArrayList<Integer>> popIndMap = new LinkedHashMap<String, ArrayList<Integer>>();
				LinkedHashMap<String, Integer> popIndCountMap = new LinkedHashMap<String, Integer>();

				// Go through all populations and individuals and get the
				// content
				// of the data
				for (Pop pop : pgd.popList) {
					ArrayList<String> popData = new ArrayList<String>();
					ArrayList<Integer> indDataList = new ArrayList<Integer>();
					int indCount = 0;
					for (Ind ind : pop.indList) {
						controller.triggerActive(false);

						// indData stays null when the individual has no entry for this locus; such
						// an individual is neither counted nor numbered.
						ArrayList<String> indData = null;

						if (type == DataTypeEnum.DNA) {
							if (ind.indDataDNA.get(locus) != null)
								indData = parseDNASampleData(ind.indDataDNA
										.get(locus).data);
						} else if (type == DataTypeEnum.SNP) {
							if (ind.indDataSNP.get(locus) != null)
								indData = parseStandardOrSNPSampleData(ind.indDataSNP
										.get(locus).data);
						} else if (type == DataTypeEnum.STANDARD) {
							if (ind.indDataStandard.get(locus) != null)
								indData = parseStandardOrSNPSampleData(ind.indDataStandard
										.get(locus).data);
						} else if (type == DataTypeEnum.MICROSAT) {
							if (ind.indDataMicrosat.get(locus) != null)
								indData = parseMicrosatSampleData(
										ind.indDataMicrosat.get(locus).data,
										Integer.toString(pgd
												.getMicrosatMissing()), pgd
												.getMissing());
						} else if (type == DataTypeEnum.NGS) {
							if (ind.indDataNGS.get(locus) != null) {
								indData = parseNGSSampleData(ind.indDataNGS
										.get(locus).data);


                                // Check for NGS pooling state
                                SelectQuestion question = (SelectQuestion) writerQuestions.get(NGS_MODEL_QUESTION);
                                // The model question is fetched for every NGS individual but asked
                                // only while unanswered; the answer is INDIVIDUAL or POPULATION,
                                // the values of the items built in prepareQuestions.
                                if (!question.isAnswered()) {
                                    controller.ask(question);
                                }
                                ngsModel = question.getAnswer();
                                
                                // In the population model the pooled-count file is requested once.
                                // If getOutputStream returns null, outfilePop stays null and no
                                // pooled counts are written.
                                if (!ngs && ngsModel.equals("POPULATION")) {
                                    OutFileQuestion ngsPopFileQuestion = (OutFileQuestion) writerQuestions.get(NGS_POP_FILE_QUESTION);
									if (!ngsPopFileQuestion.isAnswered()) {
										controller.ask(ngsPopFileQuestion);
									}
                                    OutputStream ngsPopOutputStream = ngsPopFileQuestion.getOutputStream(".txt");
                                    if (ngsPopOutputStream != null) {
                                        outfilePop = new PrintWriter(ngsPopOutputStream);
                                    }
                                }
                                ngs = true;
                            }
						}

						if (indData != null) {
							indCount++;
							// Each individual's alleles are repeated frequency times, all under
							// the same number. Example: data [A, T] with frequency 2 for the third
							// individual with data gives popData A T A T and indDataList 3 3 3 3.
							// A frequency of 0 adds nothing, but indCount still advances.
							for (int j = 1; j <= ind.getFrequency(); j++) {
								popData.addAll(indData);
								for (int k = 0; k < indData.size(); k++)
									indDataList.add(indCount);
							}
						}
					}
					popDataMap.put(pop.name, popData);
					popIndMap.put(pop.name, indDataList);
					popIndCountMap.put(pop.name, indCount);
				}

				// Print each locus
				controller.triggerActive(false);
				// Store all encountered alleles in a list for printing
				ArrayList<String> lociAlleles = new ArrayList<String>();

				// group for each locus
				outfile.println("Marker" + lociNumber);
				// Marker lines are numbered from 0 in locusList order; the counter advances after
				// printing.
				lociNumber++;

				// Non-NGS data and the NGS population model print one count line per population;
				// only NGS data with the INDIVIDUAL answer take the per-individual branch.
				if (!ngs || !ngsModel.equals("INDIVIDUAL")) {

					// Copy the information to a map with the structure:
					// Key1 Population name -> Key2 Allele -> ArrayList of all
					// alleles of this type and population
					LinkedHashMap<String, LinkedHashMap<String, ArrayList<String>>> popAlleles = new LinkedHashMap<String, LinkedHashMap<String, ArrayList<String>>>();

					for (Pop pop : pgd.popList) {
						// allelesCount maps each distinct allele to a list of its occurrences, so
						// the list's size is the count. lociAlleles collects the union over all
						// populations, each string once.
						LinkedHashMap<String, ArrayList<String>> allelesCount = new LinkedHashMap<String, ArrayList<String>>();
						for (String oneData : popDataMap.get(pop.name)) {
							if (allelesCount.containsKey(oneData)) {
								allelesCount.get(oneData).add(oneData);
							} else {
								ArrayList<String> allele = new ArrayList<String>();
								allele.add(oneData);
								allelesCount.put(oneData, allele);
							}
							if (!lociAlleles.contains(oneData))
								lociAlleles.add(oneData);
						}

						popAlleles.put(pop.name, allelesCount);
					}
					// The missing symbol is counted but left out of the printed columns; since
					// lociAlleles holds each string once, one remove suffices.
					lociAlleles.remove(pgd.getMissing());

					// Print the count of each allele of this locus for every
					// population
					int popCount = 0;

                    StringBuilder outfilePopString = new StringBuilder();

					for (Pop pop : pgd.popList) {
						StringBuilder dataString = new StringBuilder(
								"Population " + popCount);
						popCount++;
						// Sorting uses String order, so every population of a locus shares the
						// same columns, and numeric alleles sort as text. Example: alleles [A, C,
						// T] and population data A A T give "Population 0 2 0 1".
						Collections.sort(lociAlleles);
						for (String oneAllele : lociAlleles) {
							if (popAlleles.get(pop.name).containsKey(oneAllele))
								dataString.append(" "
										+ popAlleles.get(pop.name)
												.get(oneAllele).size());
							else
								dataString.append(" 0");
						}
						outfile.println(dataString.toString());

                        // The pooled-count file gets one line per locus, listing each population's
                        // individual count, space separated in popList order.
                        if (ngs && outfilePop != null) {
                            outfilePopString.append(popIndCountMap.get(pop.name) + " ");
                        }
                    }

                    if (ngs && outfilePop != null) {
                        outfilePop.println(outfilePopString.toString().trim());
                    }

				} else {

					// popMap lists each population's individual keys in order; indAlleles holds
					// each key's allele counts.
					LinkedHashMap<String, ArrayList<String>> popMap = new LinkedHashMap<String, ArrayList<String>>();
					LinkedHashMap<String, LinkedHashMap<String, ArrayList<String>>> indAlleles = new LinkedHashMap<String, LinkedHashMap<String, ArrayList<String>>>();

					for (Pop pop : pgd.popList) {
						ArrayList<Integer> indList = popIndMap.get(pop.name);

						popMap.put(pop.name, new ArrayList<String>());
						LinkedHashMap<String, ArrayList<String>> allelesCount = new LinkedHashMap<String, ArrayList<String>>();
						ArrayList<String> popData = popDataMap.get(pop.name);

						int ind = 0;
						// indList holds runs of equal ids in the same order as popData. When the
						// id changes, the finished individual's counts are stored under pop.name +
						// "_" + id; the separator keeps "A" + 11 apart from "A1" + 1. An id of 0
						// means no individual has started yet, since ids begin at 1.
						for (int row = 0; row < popData.size(); row++) {

							if (ind == 0)
								ind = indList.get(row);

							if (ind != indList.get(row)) {
								popMap.get(pop.name).add(pop.name + "_" + ind);
								indAlleles.put(pop.name + "_" + ind, allelesCount);
								ind = indList.get(row);
								allelesCount = new LinkedHashMap<String, ArrayList<String>>();
							}

							String oneData = popData.get(row);
							if (allelesCount.containsKey(oneData)) {
								allelesCount.get(oneData).add(oneData);
							} else {
								ArrayList<String> allele = new ArrayList<String>();
								allele.add(oneData);
								allelesCount.put(oneData, allele);
							}
							if (!lociAlleles.contains(oneData))
								lociAlleles.add(oneData);
						}
						// Stores the last individual. If the population has no data for this
						// locus, ind is still 0, so a key ending in _0 is stored with an empty map
						// and later prints a row of zeros.
						popMap.get(pop.name).add(pop.name + "_" + ind);
						indAlleles.put(pop.name + "_" + ind, allelesCount);
					}

					lociAlleles.remove(pgd.getMissing());
					int popCount = 0;

					// Each population prints a header line, then one line of counts per individual
					// in the same sorted allele order, with no leading label.
					for (Pop pop : pgd.popList) {
						outfile.println("Population " + popCount);
						popCount++;

						Collections.sort(lociAlleles);
						for (String ind : popMap.get(pop.name)) {

							StringBuilder datastring = new StringBuilder();

							for (String oneAllele : lociAlleles) {

								if (indAlleles.get(ind).containsKey(oneAllele))
									datastring.append(" "
											+ indAlleles.get(ind)
													.get(oneAllele).size());
								else
									datastring.append(" 0");
							}
							outfile.println(datastring.toString().trim());
						}
					}
				}
            }

			// Check if output file is set
            OutFileQuestion groupFileQuestion = (OutFileQuestion) writerQuestions.get(GROUP_FILE_QUESTION);
            // The group file is requested only after all loci are written; a null stream from
            // getOutputStream skips it.
            if (!groupFileQuestion.isAnswered()) {
                controller.ask(groupFileQuestion);
            }
            OutputStream groupOutputStream = groupFileQuestion.getOutputStream(".txt");
            if (groupOutputStream != null) {
                PrintWriter outfileGroup = new PrintWriter(groupOutputStream);

                // GroupFile
                if (pgd.structureList.size() > 0) {
                    int groupCount = 0;
                    for (Group group : pgd.structureList.get(0).groupList) {
                        controller.triggerActive(false);
                        StringBuilder groupMember = new StringBuilder();
                        for (Pop pop : group.popList) {
                            groupMember.append(" " + pgd.popList.indexOf(pop));
                        }

                        if (groupMember.length() != 0) {
                            outfileGroup.println("Group" + groupCount
                                    + groupMember.toString());
                            groupCount++;
                        }
                    }
                } else {
                    // Without structure data, all populations form one group; for example, three
                    // populations give "Group0 0 1 2", printed without a line break.
                    outfileGroup.print("Group0");
                    for (int i = 0; i < pgd.popList.size(); i++) {
                        outfileGroup.print(" " + i);
                    }
                }
                outfileGroup.close();
            }

            // Side files are closed before the main writer; closing a PrintWriter also closes the
            // stream under it.
            if (outfilePop != null) {
                outfilePop.close();
            }

			// At the end of the job
            outfile.close();
		} catch (OutOfMemoryError e) {
			// OutOfMemoryError is only logged, so the caller sees a normal return; any other
			// exception, including a failed question cast, is wrapped in ConvertException.
			log.debug(e.getMessage(), e);
			log.error("not enough memory. To increase the allowed memory see help.");
		} catch (Exception e) {
			throw new ConvertException(e);
		}

	}

	/**
	 * Each sequence becomes one allele string with all whitespace removed, so whole sequences, not
	 * single sites, are counted as alleles.
	 */
	private ArrayList<String> parseDNASampleData(ArrayList<StringBuilder> data)
			throws JDOMException {

		ArrayList<String> indData = new ArrayList<String>();
		for (StringBuilder seq : data)
            indData.add(seq.toString().replaceAll("\\s+", ""));

		return indData;
	}

	/**
	 * Returns the given list itself; write only copies its elements into popData.
	 */
	private ArrayList<String> parseStandardOrSNPSampleData(ArrayList<String> data)
			throws JDOMException {

		return data;
	}

	/**
	 * Turns each integer allele into text and replaces the text of the microsatellite missing code
	 * with the general missing symbol, so lociAlleles.remove later drops such entries from the
	 * columns.
	 */
	private ArrayList<String> parseMicrosatSampleData(ArrayList<Integer> data,
			String microsatMissing, String missing) throws JDOMException {

		ArrayList<String> indData = new ArrayList<String>();

		for (Integer oneData : data)
			indData.add(oneData.toString().replace(microsatMissing, missing));

		return indData;
	}

	/**
	 * Each read, with its whitespace removed, becomes one allele string.
	 */
	private ArrayList<String> parseNGSSampleData(ArrayList<Read> data)
			throws JDOMException {

		ArrayList<String> indData = new ArrayList<String>();

		for (Read read : data)
            indData.add(read.read.replaceAll("\\s+", ""));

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

	@Override
	public List<Question> getWriterQuestions() {
		// A fresh list in the HashMap's iteration order, not in the order the questions were
		// built.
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
