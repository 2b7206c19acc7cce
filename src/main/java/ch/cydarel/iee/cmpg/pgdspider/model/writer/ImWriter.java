/*
 * Converts a PGD data set of DNA, NGS and microsatellite loci into the text layout of IM/IMa2
 * input files and writes it to the caller's output stream. write drives the run: it drops
 * unsupported data types, writes a title and exactly two population names, then emits either one
 * combined block named allLoci or one block per locus. Each block header holds per-population row
 * counts, a length, a model letter and an inheritance scalar. The three parse methods turn one
 * individual's data into one row per gene copy, and for NGS data defineMinMax must run first so
 * reads can be padded into a common window. Questions are read from and replaced in the shared
 * writerQuestions map and asked through the controller, while microsatAsked and microsatLoci carry
 * the repeat-size answer across parse calls.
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

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.jdom.JDOMException;

/**
 * Class to write content to IM2/IMa2 format.
 */
public class ImWriter implements SpiderWriter{
	
	/** The logger. */
	private final Logger log = LogManager.getLogger(this.getClass().getName());

	/** The controller mediator. */
	private final Controller controller;
	
	/** The file format info. */
	private final FileInfo fileFormatInfo = FileInfoFactory.getFileInfoInstance(FileFormatEnum.IM);
	
	/**
	 * The format name is the title of every question and also appears in log messages and in the
	 * fallback title line.
	 */
	private static final String FORMAT = FileFormatEnum.IM.toString();
	
	/** The writer questions. */
	private final Map<String, Question> writerQuestions = new HashMap<String, Question>();
	
	/** The first pop question. */
	private static final String FIRST_POP_QUESTION = "IM_WRITER_FIRST_POP_QUESTION";
	
	/** The second pop question. */
	private static final String SECOND_POP_QUESTION = "IM_WRITER_SECOND_POP_QUESTION";
	
	/** The linked loci question. */
	private static final String LINKED_LOCI_QUESTION = "IM_WRITER_LINKED_LOCI_QUESTION";
	
	/** The inheritance scalar question. */
	private static final String INHERITANCE_SCALAR_QUESTION = "IM_WRITER_INHERITANCE_SCALAR_QUESTION";
	
	/** The repeat size question. */
	private static final String REPEAT_SIZE_QUESTION = "IM_WRITER_REPEAT_SIZE_QUESTION";
	
	/** The allowed data type. */
	private final List<DataTypeEnum> allowedDataType;
	
	/** True, if the writing process started. */
	private boolean isWriting = false;
	
	/** Whether microsatellite question was asked already. */
	boolean microsatAsked = false;
	
	/** All microsat loci written, to which a comma list of repeat sizes applies by position. */
	private ArrayList<Locus> microsatLoci;
	
	/** The system specific newline character. */
	private static final String NEWLINE = System.getProperties().getProperty("line.separator");

	/**
	 * Constructor of {@code ImWriter}.
	 * @param controller the controller mediator
	 */
	public ImWriter(Controller controller) {
		this.controller = controller;
		allowedDataType = prepareDataTypeList();
		// The map holds default questions that can be answered before write runs; write swaps some
		// entries for rebuilt questions when it has to ask.
		prepareQuestions();
	}
	
	/**
	 * Prepares the allowed data type list of {@code ImWriter}.
	 * @return the allowed data type list
	 */
	private List<DataTypeEnum> prepareDataTypeList() {
		// Only these three types are accepted; write removes any other type from the input's type
		// list, or stops when none is left.
		List<DataTypeEnum> res = new ArrayList<DataTypeEnum>(3);
		res.add(DataTypeEnum.DNA);
		res.add(DataTypeEnum.NGS);
		res.add(DataTypeEnum.MICROSAT);
		return res;
	}

	/**
	 * Prepare all questions of {@code ImWriter} and store to a HashMap.
	 */
	private void prepareQuestions() {
		Question question, question2;
		
		// Stored as free text so a name can be preset; if it is unset or blank when more than two
		// populations exist, write swaps in a select question that lists the population names.
		question = new TextQuestionImpl(null, FIRST_POP_QUESTION, FORMAT, "Only two populations can be defined in " + FORMAT + "! Enter the first population:", 1, true);
		writerQuestions.put(FIRST_POP_QUESTION, question);
		
		// Built with the first population question as its first argument; write rebuilds it as a
		// select question over the populations left after the first choice.
		question2 = new TextQuestionImpl(question, SECOND_POP_QUESTION, FORMAT, "Select the second population:", 0, true);
		writerQuestions.put(SECOND_POP_QUESTION, question2);
		
		// The answer decides whether all loci go out as one combined locus or as one block per
		// locus.
		question = new BooleanQuestionImpl(null, LINKED_LOCI_QUESTION, FORMAT, "Are the loci linked?", 2);
		writerQuestions.put(LINKED_LOCI_QUESTION, question);
		
		// The option values are the same strings write derives itself from chromosome names, so
		// asked and derived scalars look the same in the output.
		List<SelectItem> scalar = new ArrayList<SelectItem>();
		scalar.add(new SelectItem("1: autosome", "1"));
		scalar.add(new SelectItem("0.75: X-linked", "0.75"));
		scalar.add(new SelectItem("0.25: Y-linked or mtDNA", "0.25"));
		
		question = new SelectQuestionImpl(null, INHERITANCE_SCALAR_QUESTION, FORMAT, "Please select the inheritance scalar for the loci:", scalar, 3);
		writerQuestions.put(INHERITANCE_SCALAR_QUESTION, question);
		
		// Optional: a blank answer leaves repeat sizes unchanged; parseMicrosatSampleData reads
		// either one number for all loci or a comma separated list matched to loci by position.
		question = new TextQuestionImpl(null, REPEAT_SIZE_QUESTION, FORMAT + " (optional)", "If " + DataTypeEnum.MICROSAT.toString() + " data are encoded as length of PCR fragments, \n"
				+ "enter the size of the repeated motif (same for all loci: one number; different: comma separated list (e.g.: 2,2,3,2):", 4);
		writerQuestions.put(REPEAT_SIZE_QUESTION, question);
	}
	
	/**
	 * Writes PGD content to IM2 format to destination <code>OutputStream</code>.
	 * 
	 * @param pgd
	 *            the pgd file content
	 * @param outputStream
	 *            the output stream of the converted file (destination)
	 * @throws ConvertException
	 *             if a problem occurs
	 */
	@Override
	public void write(PGD pgd, OutputStream outputStream) throws ConvertException {
		Question question;
		Pop selectedPop, selectedPop2;
		ArrayList<Pop> newPopList;
		
		// Called again for every individual processed below.
		controller.triggerActive(false);
		try {
			// Closing this writer also closes outputStream, which happens on each early return and
			// after the last block.
			PrintWriter outfile = new PrintWriter(outputStream);

			// The lists start empty rather than null, so the isEmpty checks below choose the
			// layout even for types absent from the input.
			ArrayList<Locus> locusListMicrosat = new ArrayList<Locus>();
			ArrayList<Locus> locusListDNA = new ArrayList<Locus>();
			ArrayList<Locus> locusListNGS = new ArrayList<Locus>();
			// Only used when there is a single type; an empty type list throws here and reaches
			// the caller as a ConvertException.
			DataTypeEnum type = pgd.dataTypes.get(0);
			
			if(pgd.dataTypes.size() == 1) {
				if(!allowedDataType.contains(type)) {
					log.error("No sequence or Microsat data in the input file. " + FORMAT + " Writer can only handle DNA, NGS or Microsat data!!!");
					outfile.close();
					return;
				}
				// With one type the whole locus list is taken as it is, without filtering by type.
				if(type == DataTypeEnum.MICROSAT)
					locusListMicrosat = pgd.locusList;
				else if(type == DataTypeEnum.DNA)
					locusListDNA = pgd.locusList;
				else if(type == DataTypeEnum.NGS)
					locusListNGS = pgd.locusList;
			} else {
				// Walks backwards so removing an entry does not shift indices still to be visited;
				// this changes the type list of the PGD itself.
				for (int i = pgd.dataTypes.size() - 1; i >= 0; i--) {
					if(!allowedDataType.contains(pgd.dataTypes.get(i)))
						pgd.dataTypes.remove(i);
				}
				// All types were unsupported: the run ends with an error log and no exception.
				if(pgd.dataTypes.size() == 0) {
					log.error("No sequence or Microsat data in the input file. " + FORMAT + " Writer can only handle DNA, NGS or Microsat data!!!");
					outfile.close();
					return;
				}

				// With several types the loci are split by type, and any of the three lists may
				// come back empty.
				locusListMicrosat = pgd.getLociByType(DataTypeEnum.MICROSAT);
				locusListDNA = pgd.getLociByType(DataTypeEnum.DNA);
				locusListNGS = pgd.getLociByType(DataTypeEnum.NGS);
			}
			// Kept for parseMicrosatSampleData, which assigns comma separated repeat sizes by
			// position in this full list even when it is called for a single locus.
			microsatLoci = locusListMicrosat;

			// define title: the first line is text, and a file without title gets one, since empty
			// lines are skipped when the file is read
			if(pgd.getTitle() != null && !pgd.getTitle().trim().equals("")) 
				outfile.println(pgd.getTitle());
			else
				outfile.println(FORMAT + " data");
			
			// Ploidy 1 and 2 are kept; 0 and anything above 2 become 2, so for ploidy 4 only the
			// first two gene copies per individual are written.
			int ploidyLevel = pgd.ploidy;
			if(ploidyLevel == 0 || ploidyLevel > 2) {
				ploidyLevel = 2;
				log.warn(FORMAT + " is only able to deal with haploid/diploid data (only first two reads are printed)!");
			}
			
			// Stays null when there are no NGS loci; the NGS parser is only called when that list
			// is non-empty, so it never reads a null map.
			LinkedHashMap<Locus, long[]> minMaxList = null;
			if(!locusListNGS.isEmpty()) {
				// Null comes back if any read of any NGS locus lacks a start position, and the run
				// then stops.
				minMaxList = defineMinMax(pgd, locusListNGS);
				// no read start position declared, so NGS data cannot be handled
				if(minMaxList == null) {
					log.error("NGS data cannot be aligned, as read start value is missing!!!");
					outfile.close();
					return;
				}
			}
			
			// prepare pop list
			if(pgd.popList.size() < 2) {
				// Fewer than two populations: the title line has already been written, and the run
				// stops without an exception.
				log.error("two populations must be defined in an " + FORMAT + " file!!!");
				outfile.close();
				return;
				
			} else if(pgd.popList.size() > 2) {
				// With more than two populations two are picked, and the PGD keeps only those.
				newPopList = new ArrayList<Pop>();
				
				question = writerQuestions.get(FIRST_POP_QUESTION);
				// The empty statement means a preset non-blank answer is used as it is, without
				// asking.
				if(question.isAnswered() && !question.getAnswer().trim().equals(""));
				else {
					List<SelectItem> opts = new ArrayList<SelectItem>();
					for(Pop pop:pgd.popList)
						opts.add(new SelectItem(pop.name, pop.name));
					// The rebuilt select question is put back into the map, so the map holds the
					// question that was actually asked.
					question = new SelectQuestionImpl(null, FIRST_POP_QUESTION, question.getQuestionTitle(), question.getQuestionText(), opts, 0);
					writerQuestions.put(FIRST_POP_QUESTION, question);
					controller.ask(question);
				}
				// The answer is matched as a population name after trimming; no match ends the
				// run.
				selectedPop = pgd.getPopByName(question.getAnswer().trim());
				if(selectedPop == null) {
					log.error("Specified first population does not exist!!!");
					outfile.close();
					return;
				}
				newPopList.add(selectedPop);
				// Removing the first choice from the PGD list keeps it out of the second
				// question's options; a preset second answer naming the same population is then
				// not found and ends the run.
				pgd.popList.remove(selectedPop);
				
				question = writerQuestions.get(SECOND_POP_QUESTION);
				// Same reuse rule as for the first population.
				if(question.isAnswered() && !question.getAnswer().trim().equals(""));
				else {
					List<SelectItem> opts = new ArrayList<SelectItem>();
					for(Pop pop:pgd.popList)
						opts.add(new SelectItem(pop.name, pop.name));
					question = new SelectQuestionImpl(null, SECOND_POP_QUESTION, question.getQuestionTitle(), question.getQuestionText(), opts, 0);
					writerQuestions.put(SECOND_POP_QUESTION, question);
					controller.ask(question);
				}
				selectedPop2 = pgd.getPopByName(question.getAnswer().trim());
				if(selectedPop2 == null) {
					log.error("Specified second population does not exist!!!");
					outfile.close();
					return;
				}
				newPopList.add(selectedPop2);
				
				// Populations not chosen are dropped from the PGD, and the order picked here is
				// the order of the count columns in every header.
				pgd.popList = newPopList;
			}
			
			// print pops
			outfile.println(pgd.popList.get(0).name.replace(" ", "_") + "  " + pgd.popList.get(1).name.replace(" ", "_"));
			
			// Asked when no answer exists yet, and in interactive mode always, through a fresh
			// question so an earlier answer is not reused.
			BooleanQuestion linkedLoci = (BooleanQuestion)writerQuestions.get(LINKED_LOCI_QUESTION);
			if(!linkedLoci.isAnswered() || controller.isInteractive()) {
				if(controller.isInteractive()) {
					linkedLoci = new BooleanQuestionImpl(null, LINKED_LOCI_QUESTION, linkedLoci.getQuestionTitle(), "Are the loci linked?", 0);
					writerQuestions.put(LINKED_LOCI_QUESTION, linkedLoci);
				}
				controller.ask(linkedLoci);
			}
			// Linked loci are written as one locus: a locus count of 1, the name allLoci, then
			// per-population row counts, length, model letter and scalar all on the same line.
			if(linkedLoci.isYes()) {
				outfile.println(1);
				outfile.print("allLoci");

				// Three layouts follow: sequences only (model I), microsatellites only (S plus the
				// locus count), or both (J plus the locus count).
				if(locusListMicrosat.isEmpty()) {
					StringBuilder dataString = new StringBuilder();
					String indName, identifier;
					int seqLength = 0;
					for (Pop pop : pgd.popList) {
						int indCount = 0;
						for (Ind ind : pop.indList) {
							controller.triggerActive(false);
							
							ArrayList<StringBuilder> indDataDNA = null;
							ArrayList<StringBuilder> indDataNGS = null;
							
							if(!locusListDNA.isEmpty())
								indDataDNA = parseDNASampleData(ind.indDataDNA, pgd.getMissing(), pgd.getGap(), locusListDNA, ploidyLevel, true);
							if(!locusListNGS.isEmpty())
								indDataNGS = parseNGSSampleData(ind.indDataNGS, pgd.getMissing(), locusListNGS, ploidyLevel, minMaxList, true);
							
							// DNA rows come first and the NGS rows are appended to them; with no
							// DNA loci the NGS rows are written alone.
							if(indDataDNA != null) {
								// format individual labels
								indName = ind.name.replace(" ", "_");
								// Labels are exactly 10 characters: longer names are cut and
								// shorter ones padded with spaces, so 'Ind 1' becomes 'Ind_1'
								// followed by five spaces.
								if (indName.length() > 10) {
									log.warn("Individual label " + indName + " is truncated to 10 characters.");
									indName = indName.substring(0, 10);
								} else
									for (int k = indName.length(); k < 10; k++)
										indName += " ";
								
								// print separate lines for individuals with frequency > 1
								identifier = indName;
								// An individual with frequency n is written n times, and each copy
								// counts its rows, one per gene copy.
								for (int j = 1; j <= ind.getFrequency(); j++) {
									// Each copy of an individual adds one row per gene copy, so
									// frequency 3 at ploidy 2 adds 6 to the population count.
									indCount += indDataDNA.size();
									// print DNA and NGS data
									for (int i = 0; i < indDataDNA.size(); i++) {
										if(indDataNGS != null) {
											// The length is taken from the first row written only;
											// for 20 DNA and 15 NGS sites it is 35.
											if(seqLength == 0)
												seqLength = indDataDNA.get(i).toString().trim().length() + indDataNGS.get(i).toString().trim().length();
											dataString.append(identifier + indDataDNA.get(i).toString().trim() + indDataNGS.get(i).toString().trim() + NEWLINE);
										} else {
											if(seqLength == 0)
												seqLength = indDataDNA.get(i).toString().trim().length();
											dataString.append(identifier + indDataDNA.get(i).toString().trim() + NEWLINE);
										}
									}

									// prepare identifier for the next individuals with frequency > 1
									identifier = (j + 1) + "_" + indName;
									// The numbered label is cut back to 10 characters: for indName
									// 'Sample_AB ' the second copy is labelled '2_Sample_A'.
									identifier = identifier.substring(0, 10);
								}
							} else {
								if(indDataNGS != null) {
									// format individual labels
									indName = ind.name.replace(" ", "_");
									if (indName.length() > 10) {
										log.warn("Individual label " + indName + " is truncated to 10 characters.");
										indName = indName.substring(0, 10);
									} else
										for (int k = indName.length(); k < 10; k++)
											indName += " ";
									
									// print separate lines for individuals with frequency > 1
									identifier = indName;
									for (int j = 1; j <= ind.getFrequency(); j++) {
										indCount += indDataNGS.size();
										// print NGS data
										for (StringBuilder oneData : indDataNGS) {
											if(seqLength == 0)
												seqLength = oneData.toString().trim().length();
											// NGS-only rows; the length again comes from the first
											// row.
											dataString.append(identifier + oneData.toString().trim() + NEWLINE);
										}
	
										// prepare identifier for the next individuals with frequency > 1
										identifier = (j + 1) + "_" + indName;
										identifier = identifier.substring(0, 10);
									}
								}
							}
						}
						// Each population's count follows the fields already printed on the header
						// line, in population order.
						outfile.print(" " + indCount);
					}
	
					// print data
					String scalar = "";
					// The scalar comes from the first DNA locus, else the first NGS locus: a
					// numeric chromosome gives 1, X gives 0.75, Y or mtDNA gives 0.25 (ignoring
					// case); anything else, such as 'chrX', or no chromosome leaves it blank.
					if(!locusListDNA.isEmpty()) {
						if(locusListDNA.get(0).getChromosome() != null) {
							String chromosome = locusListDNA.get(0).getChromosome();
							try {
								Integer.parseInt(chromosome);
								scalar = "1";
							} catch (NumberFormatException e) {
								if(chromosome.equalsIgnoreCase("X"))
									scalar = "0.75";
								if(chromosome.equalsIgnoreCase("Y") || chromosome.equalsIgnoreCase("mtDNA"))
									scalar = "0.25";
							}
						}
					} else if(!locusListNGS.isEmpty()) {
						if(locusListNGS.get(0).getChromosome() != null) {
							String chromosome = locusListNGS.get(0).getChromosome();
							try {
								Integer.parseInt(chromosome);
								scalar = "1";
							} catch (NumberFormatException e) {
								if(chromosome.equalsIgnoreCase("X"))
									scalar = "0.75";
								if(chromosome.equalsIgnoreCase("Y") || chromosome.equalsIgnoreCase("mtDNA"))
									scalar = "0.25";
							}
						}
					}
					
					// A blank scalar is asked for; outside interactive mode an existing answer is
					// reused, in interactive mode a fresh question is always asked.
					if(scalar.equals("")) {
						SelectQuestion scalarQuestion = (SelectQuestion)writerQuestions.get(INHERITANCE_SCALAR_QUESTION);
						if(!scalarQuestion.isAnswered() || controller.isInteractive()) {
							if(controller.isInteractive()) {
								scalarQuestion = new SelectQuestionImpl(null, INHERITANCE_SCALAR_QUESTION, scalarQuestion.getQuestionTitle(), "Please select the inheritance scalar: ", scalarQuestion.getOptions(), 0);
								writerQuestions.put(INHERITANCE_SCALAR_QUESTION, scalarQuestion);
							}
							controller.ask(scalarQuestion);
						}
						scalar = scalarQuestion.getAnswer();
					}
					
					// Ends the header line, for example ' 35 I 1', and the buffered rows are
					// printed beneath it.
					outfile.println(" " + seqLength + " I " + scalar);
					outfile.print(dataString.toString());
					
				} else if(locusListDNA.isEmpty() && locusListNGS.isEmpty()) {
					StringBuilder dataString = new StringBuilder();
					String indName, identifier;
					for (Pop pop : pgd.popList) {
						int indCount = 0;
						for (Ind ind : pop.indList) {
							controller.triggerActive(false);
							
							// With printAll false an individual with none of the microsat loci
							// gets null and is neither written nor counted.
							ArrayList<StringBuilder> indData = parseMicrosatSampleData(ind.indDataMicrosat, pgd.getMicrosatMissing(), locusListMicrosat, ploidyLevel, false);
							if(indData != null) {
								// format individual labels
								indName = ind.name.replace(" ", "_");
								if (indName.length() > 10) {
									log.warn("Individual label " + indName + " is truncated to 10 characters.");
									indName = indName.substring(0, 10);
								} else
									for (int k = indName.length(); k < 10; k++)
										indName += " ";
								
								// print separate lines for individuals with frequency > 1
								identifier = indName;
								for (int j = 1; j <= ind.getFrequency(); j++) {
									indCount += indData.size();
									// print microsat data
									for (StringBuilder oneData : indData)
										dataString.append(identifier + oneData.toString().trim() + NEWLINE);

									// prepare identifier for the next individuals with frequency > 1
									identifier = (j + 1) + "_" + indName;
									identifier = identifier.substring(0, 10);
								}
							}
						}
						// Individuals skipped as null add nothing here, so a population can show a
						// count of 0.
						outfile.print(" " + indCount);
					}
	
					// print data
					String scalar = "";
					// This branch is only reached with microsat loci present, so the first entry
					// exists.
					if(locusListMicrosat.get(0).getChromosome() != null) {
						String chromosome = locusListMicrosat.get(0).getChromosome();
						try {
							Integer.parseInt(chromosome);
							scalar = "1";
						} catch (NumberFormatException e) {
							if(chromosome.equalsIgnoreCase("X"))
								scalar = "0.75";
							if(chromosome.equalsIgnoreCase("Y") || chromosome.equalsIgnoreCase("mtDNA"))
								scalar = "0.25";
						}
					}
					
					if(scalar.equals("")) {
						SelectQuestion scalarQuestion = (SelectQuestion) writerQuestions.get(INHERITANCE_SCALAR_QUESTION);
						if(!scalarQuestion.isAnswered() || controller.isInteractive()) {
							if(controller.isInteractive()) {
								scalarQuestion = new SelectQuestionImpl(null, INHERITANCE_SCALAR_QUESTION, scalarQuestion.getQuestionTitle(), "Please select the inheritance scalar:", scalarQuestion.getOptions(), 0);
								writerQuestions.put(INHERITANCE_SCALAR_QUESTION, scalarQuestion);
							}
							controller.ask(scalarQuestion);
						}
						scalar = scalarQuestion.getAnswer();
					}
					
					// For three loci and an autosomal scalar this writes ' 1 S3 1'.
					outfile.println(" 1 S" + locusListMicrosat.size() + " " + scalar);
					outfile.print(dataString.toString());
					
				} else {
					StringBuilder dataString = new StringBuilder();
					String indName, identifier;
					int seqLength = 0;
					for (Pop pop : pgd.popList) {
						int indCount = 0;
						for (Ind ind : pop.indList) {
							controller.triggerActive(false);
							
							ArrayList<StringBuilder> indDataDNA = null;
							ArrayList<StringBuilder> indDataNGS = null;
							
							// MICROSAT data of the individual are included
							ArrayList<StringBuilder> indDataMicrosat = parseMicrosatSampleData(ind.indDataMicrosat, pgd.getMicrosatMissing(), locusListMicrosat, ploidyLevel, true);
							if(!locusListDNA.isEmpty())
								indDataDNA = parseDNASampleData(ind.indDataDNA, pgd.getMissing(), pgd.getGap(), locusListDNA, ploidyLevel, true);
							if(!locusListNGS.isEmpty())
								indDataNGS = parseNGSSampleData(ind.indDataNGS, pgd.getMissing(), locusListNGS, ploidyLevel, minMaxList, true);
							
							// Each row holds the microsat values, a space, then the DNA sequence
							// followed by the NGS sequence, whichever of those exist.
							if(indDataMicrosat != null) {
								// format individual labels
								indName = ind.name.replace(" ", "_");
								if (indName.length() > 10) {
									log.warn("Individual label " + indName + " is truncated to 10 characters.");
									indName = indName.substring(0, 10);
								} else
									for (int k = indName.length(); k < 10; k++)
										indName += " ";
								
								// print separate lines for individuals with frequency > 1
								identifier = indName;
								for (int j = 1; j <= ind.getFrequency(); j++) {
									indCount += indDataMicrosat.size();
									// print microsat, DNA and NGS data
									for (int i = 0; i < indDataMicrosat.size(); i++) {
										if(indDataDNA != null) {
											if(indDataNGS != null) {
												if(seqLength == 0)
													seqLength = indDataDNA.get(i).toString().trim().length() + indDataNGS.get(i).toString().trim().length();
												dataString.append(identifier + indDataMicrosat.get(i).toString().trim() + " " + indDataDNA.get(i).toString().trim() + indDataNGS.get(i).toString().trim() + NEWLINE);
											} else {
												if(seqLength == 0)
													seqLength = indDataDNA.get(i).toString().trim().length();
												dataString.append(identifier + indDataMicrosat.get(i).toString().trim() + " " + indDataDNA.get(i).toString().trim() + NEWLINE);
											}
										} else {
											if(indDataNGS != null) {
												if(seqLength == 0)
													seqLength = indDataNGS.get(i).toString().trim().length();
												dataString.append(identifier + indDataMicrosat.get(i).toString().trim() + " " + indDataNGS.get(i).toString().trim() + NEWLINE);
											}
										}
									}
									
									// prepare identifier for the next individuals with frequency > 1
									identifier = (j + 1) + "_" + indName;
									identifier = identifier.substring(0, 10);
								}
							}
						}
						outfile.print(" " + indCount);
					}
	
					// print data
					String scalar = "";
					// The scalar follows the first microsat locus here, not the sequence loci.
					if(locusListMicrosat.get(0).getChromosome() != null) {
						String chromosome = locusListMicrosat.get(0).getChromosome();
						try {
							Integer.parseInt(chromosome);
							scalar = "1";
						} catch (NumberFormatException e) {
							if(chromosome.equalsIgnoreCase("X"))
								scalar = "0.75";
							if(chromosome.equalsIgnoreCase("Y") || chromosome.equalsIgnoreCase("mtDNA"))
								scalar = "0.25";
						}
					}
					
					if(scalar.equals("")) {
						SelectQuestion scalarQuestion = (SelectQuestion) writerQuestions.get(INHERITANCE_SCALAR_QUESTION);
						if(!scalarQuestion.isAnswered() || controller.isInteractive()) {
							if(controller.isInteractive()) {
								scalarQuestion = new SelectQuestionImpl(null, INHERITANCE_SCALAR_QUESTION, scalarQuestion.getQuestionTitle(), "Please select the inheritance scalar:", scalarQuestion.getOptions(), 0);
								writerQuestions.put(INHERITANCE_SCALAR_QUESTION, scalarQuestion);
							}
							controller.ask(scalarQuestion);
						}
						scalar = scalarQuestion.getAnswer();
					}
					
					// For example ' 35 J3 1': sequence length, J with the microsat locus count,
					// then the scalar.
					outfile.println(" " + seqLength + " J" + locusListMicrosat.size() + " " + scalar);
					outfile.print(dataString.toString());
				}
			} else {
				// Unlinked loci each get their own block, and this line holds the total locus
				// count over all types.
				outfile.println(locusListMicrosat.size() + locusListDNA.size() + locusListNGS.size());
				
				// print microsat data list
				for(Locus locus : locusListMicrosat) {
					outfile.print(locus.name.replace(" ", "_"));
					
					StringBuilder dataString = new StringBuilder();
					ArrayList<Locus> locusList = new ArrayList<Locus>();
					locusList.add(locus);
					String indName, identifier;
					for (Pop pop : pgd.popList) {
						int indCount = 0;
						for (Ind ind : pop.indList) {
							controller.triggerActive(false);
							// printAll false: individuals without this locus are skipped and left
							// out of the counts.
							ArrayList<StringBuilder> indData = parseMicrosatSampleData(ind.indDataMicrosat, pgd.getMicrosatMissing(), locusList, ploidyLevel, false);
							
							if(indData != null) {
								// format individual labels
								indName = ind.name.replace(" ", "_");
								if (indName.length() > 10) {
									log.warn("Individual label " + indName + " is truncated to 10 characters.");
									indName = indName.substring(0, 10);
								} else
									for (int k = indName.length(); k < 10; k++)
										indName += " ";
								
								// print separate lines for individuals with frequency > 1
								identifier = indName;
								for (int j = 1; j <= ind.getFrequency(); j++) {
									indCount += indData.size();
									// print microsat data
									for (StringBuilder oneData : indData)
										dataString.append(identifier + oneData.toString().trim() + NEWLINE);
									
									// prepare identifier for the next individuals with frequency > 1
									identifier = (j + 1) + "_" + indName;
									identifier = identifier.substring(0, 10);
								}
							}
						}
						outfile.print(" " + indCount);
					}
	
					// print data
					String scalar = "";
					// Each locus derives its own scalar from its own chromosome.
					if(locus.getChromosome() != null) {
						try {
							Integer.parseInt(locus.getChromosome());
							scalar = "1";
						} catch (NumberFormatException e) {
							if(locus.getChromosome().equalsIgnoreCase("X"))
								scalar = "0.75";
							if(locus.getChromosome().equalsIgnoreCase("Y") || locus.getChromosome().equalsIgnoreCase("mtDNA"))
								scalar = "0.25";
						}
					}
					
					if(scalar.equals("")) {
						SelectQuestion scalarQuestion = (SelectQuestion) writerQuestions.get(INHERITANCE_SCALAR_QUESTION);
						if(!scalarQuestion.isAnswered() || controller.isInteractive()) {
							if(controller.isInteractive()) {
								// In interactive mode the user is asked per locus; otherwise one
								// stored answer serves every locus without a usable chromosome.
								scalarQuestion = new SelectQuestionImpl(null, INHERITANCE_SCALAR_QUESTION, scalarQuestion.getQuestionTitle(), "Please select the inheritance scalar for locus " + locus.name, scalarQuestion.getOptions(), 0);
								writerQuestions.put(INHERITANCE_SCALAR_QUESTION, scalarQuestion);
							}
							controller.ask(scalarQuestion);
						}
						scalar = scalarQuestion.getAnswer();
					}
					
					// A single microsat locus gets length field 1 and model S1.
					outfile.println(" 1 S1 " + scalar);
					outfile.print(dataString.toString());
				}

				// print DNA data list
				for(Locus locus : locusListDNA) {
					outfile.print(locus.name.replace(" ", "_"));
					
					StringBuilder dataString = new StringBuilder();
					int seqLength = 0;
					ArrayList<Locus> locusList = new ArrayList<Locus>();
					locusList.add(locus);
					String indName, identifier;
					for (Pop pop : pgd.popList) {
						int indCount = 0;
						for (Ind ind : pop.indList) {
							controller.triggerActive(false);
							// DNA blocks use printAll false too, so individuals lacking this locus
							// are dropped from the block.
							ArrayList<StringBuilder> indData = parseDNASampleData(ind.indDataDNA, pgd.getMissing(), pgd.getGap(), locusList, ploidyLevel, false);
							
							if(indData != null) {
								// format individual labels
								indName = ind.name.replace(" ", "_");
								if (indName.length() > 10) {
									log.warn("Individual label " + indName + " is truncated to 10 characters.");
									indName = indName.substring(0, 10);
								} else
									for (int k = indName.length(); k < 10; k++)
										indName += " ";
								
								// print separate lines for individuals with frequency > 1
								identifier = indName;
								for (int j = 1; j <= ind.getFrequency(); j++) {
									indCount += indData.size();
									// print DNA data
									for (StringBuilder oneData : indData) {
										// The length comes from the first written row of this
										// locus.
										if(seqLength == 0)
											seqLength = oneData.toString().trim().length();
										dataString.append(identifier + oneData.toString().trim() + NEWLINE);
									}

									// prepare identifier for the next individuals with frequency > 1
									identifier = (j + 1) + "_" + indName;
									identifier = identifier.substring(0, 10);
								}
							}
						}
						outfile.print(" " + indCount);
					}
	
					// print data
					String scalar = "";
					if(locus.getChromosome() != null) {
						try {
							Integer.parseInt(locus.getChromosome());
							scalar = "1";
						} catch (NumberFormatException e) {
							if(locus.getChromosome().equalsIgnoreCase("X"))
								scalar = "0.75";
							if(locus.getChromosome().equalsIgnoreCase("Y") || locus.getChromosome().equalsIgnoreCase("mtDNA"))
								scalar = "0.25";
						}
					}
					
					if(scalar.equals("")) {
						SelectQuestion scalarQuestion = (SelectQuestion) writerQuestions.get(INHERITANCE_SCALAR_QUESTION);
						if(!scalarQuestion.isAnswered() || controller.isInteractive()) {
							if(controller.isInteractive()) {
								scalarQuestion = new SelectQuestionImpl(null, INHERITANCE_SCALAR_QUESTION, scalarQuestion.getQuestionTitle(), "Please select the inheritance scalar for locus " + locus.name, scalarQuestion.getOptions(), 0);
								writerQuestions.put(INHERITANCE_SCALAR_QUESTION, scalarQuestion);
							}
							controller.ask(scalarQuestion);
						}
						scalar = scalarQuestion.getAnswer();
					}
					
					// Writes ' <length> I <scalar>' for this DNA locus.
					outfile.println(" " + seqLength + " I " + scalar);
					outfile.print(dataString.toString());
				}

				// print NGS data list
				for(Locus locus : locusListNGS) {
					outfile.print(locus.name.replace(" ", "_"));
					
					StringBuilder dataString = new StringBuilder();
					int seqLength = 0;
					ArrayList<Locus> locusList = new ArrayList<Locus>();
					locusList.add(locus);
					String indName, identifier;
					for (Pop pop : pgd.popList) {
						int indCount = 0;
						for (Ind ind : pop.indList) {
							controller.triggerActive(false);
							// Uses the alignment window defineMinMax computed for this locus.
							ArrayList<StringBuilder> indData = parseNGSSampleData(ind.indDataNGS, pgd.getMissing(), locusList, ploidyLevel, minMaxList, false);
							
							if(indData != null) {
								// format individual labels
								indName = ind.name.replace(" ", "_");
								if (indName.length() > 10) {
									log.warn("Individual label " + indName + " is truncated to 10 characters.");
									indName = indName.substring(0, 10);
								} else
									for (int k = indName.length(); k < 10; k++)
										indName += " ";
								
								// print separate lines for individuals with frequency > 1
								identifier = indName;
								for (int j = 1; j <= ind.getFrequency(); j++) {
									indCount += indData.size();
									// print NGS data
									for (StringBuilder oneData : indData) {
										if(seqLength == 0)
											seqLength = oneData.toString().trim().length();
										dataString.append(identifier + oneData.toString().trim() + NEWLINE);
									}
									
									// prepare identifier for the next individuals with frequency > 1
									identifier = (j + 1) + "_" + indName;
									identifier = identifier.substring(0, 10);
								}
							}
						}
						outfile.print(" " + indCount);
					}
	
					// print data
					String scalar = "";
					if(locus.getChromosome() != null) {
						try {
							Integer.parseInt(locus.getChromosome());
							scalar = "1";
						} catch (NumberFormatException e) {
							if(locus.getChromosome().equalsIgnoreCase("X"))
								scalar = "0.75";
							if(locus.getChromosome().equalsIgnoreCase("Y") || locus.getChromosome().equalsIgnoreCase("mtDNA"))
								scalar = "0.25";
						}
					}
					
					if(scalar.equals("")) {
						SelectQuestion scalarQuestion = (SelectQuestion) writerQuestions.get(INHERITANCE_SCALAR_QUESTION);
						if(!scalarQuestion.isAnswered() || controller.isInteractive()) {
							if(controller.isInteractive()) {
								scalarQuestion = new SelectQuestionImpl(null, INHERITANCE_SCALAR_QUESTION, scalarQuestion.getQuestionTitle(), "Please select the inheritance scalar for locus " + locus.name, scalarQuestion.getOptions(), 0);
								writerQuestions.put(INHERITANCE_SCALAR_QUESTION, scalarQuestion);
							}
							controller.ask(scalarQuestion);
						}
						scalar = scalarQuestion.getAnswer();
					}
					
					outfile.println(" " + seqLength + " I " + scalar);
					outfile.print(dataString.toString());
				}
			}
			// Reached only when every block was written.
			outfile.close();
		}
		catch (OutOfMemoryError e) {
			// Running out of memory is logged and not rethrown, so the caller sees a normal
			// return.
			log.debug(e.getMessage(), e);
			log.error("not enough memory. To increase the allowed memory see help.");
		}
		catch (Exception e) {
			// Any other failure, including number parse errors, reaches the caller as a
			// ConvertException.
			log.debug("Error", e);
			throw new ConvertException(e);
		}
	}

	/**
	 * Define the minimum and the maximum length of NGS data sequences.
	 * 
	 * @param pgd
	 *            the genotype list
	 * @param locusList
	 *            the list of different loci
	 * @return the Map of minimum and maximum values of sequence alignment for each locus
	 * @throws JDOMException 
	 */
	private LinkedHashMap<Locus, long[]> defineMinMax(PGD pgd, ArrayList<Locus> locusList) throws JDOMException {
		// Insertion order follows the locus list; a locus with no reads at all maps to {0, 0}.
		LinkedHashMap<Locus, long[]> minMaxList = new LinkedHashMap<Locus, long[]>();
		
		for(Locus locus:locusList) {
			// A minStart of 0 stands for not yet set; maxLength is the span from minStart to the
			// farthest read end.
			long minStart = 0, maxLength = 0;
			for(Pop pop:pgd.popList) {
				for(Ind ind:pop.indList) {
					// Individuals without reads for the locus do not affect its window.
					DataNGS indData = ind.indDataNGS.get(locus);
					if(indData != null) {
						for(Read read:indData.data) {
							// One read without a start makes the whole result null, and write
							// stops.
							if(read.getStart() == null)
								return null;
							// A new smaller start shifts the window left, so the span grows by the
							// shift: reads at 10 (length 5), then 8 (length 4), then 12 (length
							// 10) give minStart 8 and maxLength 5, then 7, then 14.
							if(minStart != 0 && minStart > read.getStart()) maxLength += minStart - read.getStart();
							if(minStart == 0 || minStart > read.getStart())
								minStart = read.getStart(); 
							if(maxLength < read.getStart() - minStart + read.read.length())
								maxLength = read.getStart() - minStart + read.read.length();
						}
					}
				}
			}
			minMaxList.put(locus, new long[] {minStart, maxLength});
		}
		return minMaxList;
	}

	/**
	 * Parse all microsat sequences in a given file to IM2 format.
	 * 
	 * @param indDataMicrosat
	 *            the microsat data of the individual
	 * @param missingSymbolMicrosat
	 *            the symbol of missing data in microsat sequence
	 * @param locusList
	 *            the list of different loci
	 * @param ploidy
	 *            the ploidy level
	 * @param printAll
	 *            if true no loci should be skipped
	 * @return the list of microsat sequences defined for all loci
	 * @throws JDOMException 
	 */
	private ArrayList<StringBuilder> parseMicrosatSampleData(LinkedHashMap<Locus, DataMicrosat> indDataMicrosat, int missingSymbolMicrosat, ArrayList<Locus> locusList, int ploidy, boolean printAll) throws JDOMException {
		// One builder per gene copy; every locus appends to all of them, so the loci stay in the
		// same column order across rows.
		ArrayList<StringBuilder> indData = new ArrayList<StringBuilder>();
		
		for (int i = 0; i < ploidy; i++)
			indData.add(new StringBuilder());
		
		boolean lociExist = false;
		for(Locus locus:locusList) {
			// Each locus of the list is looked up in this individual's map; absent ones are padded
			// with N.
			DataMicrosat data = indDataMicrosat.get(locus);
			if(data != null) {
				lociExist = true;
				Question question;
				
				// not yet defined, so define size of repeated motif later
				if(!data.numberRepeats) {
					// Entered when this locus has no repeat size, or once any locus has asked.
					// After the first answer the question is not asked again, and the stored
					// answer is reapplied on every call to the loci that have no repeat size yet;
					// a repeat size from the input is kept.
					if(microsatAsked || locus.getRepeatSize() == 0) {
						question = writerQuestions.get(REPEAT_SIZE_QUESTION);
	
						if(!question.isAnswered()) {
							// The replacement drops the preface about fragment lengths and is
							// stored in the map so its answer is found on later calls.
							question = new TextQuestionImpl(null, REPEAT_SIZE_QUESTION, question.getQuestionTitle(), "Enter the size of the repeated motif (same for all loci: one number; different: comma separated list (e.g.: 2,2,3,2):", 0);
							writerQuestions.put(REPEAT_SIZE_QUESTION, question);
							controller.ask(question);
						}
						
						String repeatSize = question.getAnswer().trim();
						if(!repeatSize.equals("")) {
							try {
								if(repeatSize.contains(",")) {
									// For '2,2,3' and three microsat loci, the first two get 2 and
									// the third gets 3, unless a locus already has a size.
									String[] repeatSizeStringList = repeatSize.split(",");
									// A length mismatch is only logged; sizes are still assigned
									// to the microsat loci by position.
									if(repeatSizeStringList.length != microsatLoci.size()) // not equal to the number of loci
										log.error("Repeated motife list length does not correspond to the number of loci!!!");
									for(int i = 0; i < repeatSizeStringList.length && i < microsatLoci.size(); i++) {
										String oneRepeat = repeatSizeStringList[i].trim();
										// A size already on the locus is kept; only loci at 0 take
										// the listed value.
										if(microsatLoci.get(i).getRepeatSize() == 0)
											microsatLoci.get(i).setRepeatSize(Integer.parseInt(oneRepeat));
									}
								} else {
									// A single number goes only to loci in the current list, which
									// in the per-locus layout is just the locus being written;
									// later calls reapply it to the rest.
									Integer repeat = Integer.parseInt(repeatSize.trim());

									// all loci without a repeat size get the same defined one
									for(Locus oneLocus : locusList)
										if(oneLocus.getRepeatSize() == 0)
											oneLocus.setRepeatSize(repeat);
								}
							} catch (NumberFormatException e) {
								// On a bad entry, sizes set before it stay and the rest remain 0.
								log.error("Repeated motife is not a number!!!");
							}
						}

						// Set even after a blank answer, so later loci keep entering this block
						// and reuse the stored answer.
						microsatAsked = true;
					}
					
					data.convertToNumber(locus, missingSymbolMicrosat);
				}

				// At most ploidy values are written per locus; extra values are ignored.
				int count = 0;
				for(int oneData:data.data) {
					if(oneData == missingSymbolMicrosat)
						indData.get(count).append(" N");
					else {
						// Values under 5 are written as missing with a warning: 4 becomes ' N',
						// while 12 stays ' 12'.
						if(oneData < 5) {
							log.warn("Microsat repeat count is too small for IMa2 (<5) and will be encoded as missing!");
							indData.get(count).append(" N");
						} else
							indData.get(count).append(" " + oneData);
					}
					// count also indexes the row, so value k goes to gene copy k.
					if(++count == ploidy)
						break;
				}
				// data not defined for all individual parts
				for(int i = data.data.size(); i < ploidy; i++)
					indData.get(i).append(" N");
			} else {
				// A locus the individual lacks gives N in every row.
				for(int i = 0; i < ploidy; i++)
					indData.get(i).append(" N");
			}
		}
		
		// Null only when no locus of the list was found and printAll is false, so callers can skip
		// the individual.
		if(!lociExist && !printAll)
			return null;
		
		return indData;
	}
	
	/**
	 * Parse all DNA sequences in a given file to IM2 format.
	 * 
	 * @param indDataDNA
	 *            the DNA data of the individual
	 * @param missingSymbol
	 *            the symbol of missing data in PGD format
	 * @param gapSymbol
	 *            the symbol of gaps in PGD format
	 * @param locusList
	 *            the list of different loci (only DNA)
	 * @return the list of DNA sequences defined for all loci
	 * @throws JDOMException 
	 */
	private ArrayList<StringBuilder> parseDNASampleData(LinkedHashMap<Locus, DataDNA> indDataDNA, String missingSymbol, char gapSymbol, ArrayList<Locus> locusList, int ploidy, boolean printAll) throws JDOMException {
		ArrayList<StringBuilder> indData = new ArrayList<StringBuilder>();
		
		for (int i = 0; i < ploidy; i++)
			indData.add(new StringBuilder());
		
		boolean lociExist = false;
		for(Locus locus:locusList) {
			DataDNA data = indDataDNA.get(locus);
			if(data != null) {
				lociExist = true;
				// for DNA data more sequence than ploidy level exist => get consensus sequence
				if(data.data.size() > ploidy) {
					// Only the first character of the missing symbol is passed to the consensus
					// builder.
					AlignmentBuilder alignmentBuilder = new AlignmentBuilder(missingSymbol.toCharArray()[0], data.data);
					StringBuilder seq = alignmentBuilder.getAmbiguityConsensus(true);

					// The consensus fills the first row; the remaining rows become all-N strings
					// of the locus length, so at ploidy 2 with three sequences the second row is
					// all N.
					indData.get(0).append(seq.toString().replace(missingSymbol, "N").replace(gapSymbol, '-'));
					
					String missingSeq = null;
					for(int i = 1; i < ploidy; i++) {
						if(missingSeq == null) {
							StringBuilder missing = new StringBuilder();
							// The all-N string is built once per locus and reused for each
							// remaining row.
							while(missing.length() < locus.getLength())
								missing.append("N");
							missingSeq = missing.toString();
						}
						indData.get(i).append(missingSeq);
					}
					
				} else {
					// Sequences fill rows in order; rows without a sequence are padded with N of
					// the locus length.
					int count = 0;
					for(StringBuilder seq:data.data) {
						// The whole missing symbol string is replaced by N and the gap character
						// by '-'.
						indData.get(count).append(seq.toString().replace(missingSymbol, "N").replace(gapSymbol, '-'));
						count++;
					}
					
					String missingSeq = null;
					for(int i = data.data.size(); i < ploidy; i++) {
						if(missingSeq == null) {
							StringBuilder missing = new StringBuilder();
							while(missing.length() < locus.getLength())
								missing.append("N");
							missingSeq = missing.toString();
						}
						indData.get(i).append(missingSeq);
					}
				}
			} else {
				// Locus absent: every row gets all N of the locus length.
				String missingSeq = null;
				for(int i = 0; i < ploidy; i++) {
					if(missingSeq == null) {
						StringBuilder missing = new StringBuilder();
						while(missing.length() < locus.getLength())
							missing.append("N");
						missingSeq = missing.toString();
					}
					indData.get(i).append(missingSeq);
				}
			}
		}
		
		if(!lociExist && !printAll)
			return null;
		
		return indData;
	}

	/**
	 * Parse all NGS sequences in a given file to IM2 format.
	 * 
	 * @param indDataNGS
	 *            the NGS data of the individual
	 * @param missingSymbol
	 *            the symbol of missing data in PGD format
	 * @param locusList
	 *            the list of different loci
	 * @param minMaxList
	 *            the Map of minimum and maximum values of sequence alignment for each locus
	 * @return the list of NGS sequences defined for all loci
	 * @throws JDOMException 
	 */
	private ArrayList<StringBuilder> parseNGSSampleData(LinkedHashMap<Locus, DataNGS> indDataNGS, String missingSymbol, ArrayList<Locus> locusList, int ploidy, LinkedHashMap<Locus, long[]> minMaxList, boolean printAll) throws JDOMException {
		// One row per gene copy, with each locus appended to all rows, as in the other parsers.
		ArrayList<StringBuilder> indData = new ArrayList<StringBuilder>();
		
		for (int i = 0; i < ploidy; i++)
			indData.add(new StringBuilder());

		boolean lociExist = false;
		for(Locus locus:locusList) {
			// A window must exist for every locus passed here; write only calls this with the NGS
			// loci that defineMinMax covered.
			long[] minMax = minMaxList.get(locus);
			long min = minMax[0];
			long maxLength = minMax[1];
			
			DataNGS data = indDataNGS.get(locus);
			if(data != null) {
				lociExist = true;
				// for NGS data more sequence than ploidy level exist => get consensus sequence
				if(data.data.size() > ploidy) {
					// align NGS sequences
					ArrayList<String> seqList = new ArrayList<String>();
					// Each read is padded to the full window before merging, so all inputs to the
					// consensus have the same length.
					for(Read read:data.data) {
						String seq = read.read;
						
						StringBuilder alignmentStart = new StringBuilder();
						long startpoint = read.getStart();
						for(long i = startpoint; i > min; i--)
							alignmentStart.append("N");
						
						StringBuilder alignmentMax = new StringBuilder();
						long endpoint = alignmentStart.length() + seq.length();
						for(long i = endpoint; i < maxLength; i++)
							alignmentMax.append("N");
						
						seqList.add(alignmentStart.toString() + seq + alignmentMax.toString());
					}
					// More reads than gene copies: the padded reads are merged into one ambiguity
					// consensus.
					log.warn("The consensus sequence is taken, because number of reads exceed ploidy level");
					AlignmentBuilder alignmentBuilder = new AlignmentBuilder(seqList, missingSymbol.toCharArray()[0]);
					
					// Missing symbols are replaced after the consensus is formed; the other rows
					// become all N over maxLength.
					indData.get(0).append(alignmentBuilder.getAmbiguityConsensus(true).toString().replace(missingSymbol, "N"));
					
					String missingSeq = null;
					for(int i = 1; i < ploidy; i++) {
						if(missingSeq == null) {
							StringBuilder missing = new StringBuilder();
							while(missing.length() < maxLength)
								missing.append("N");
							missingSeq = missing.toString();
						}
						indData.get(i).append(missingSeq);
					}
				} else {
					int count = 0;
					for(Read read:data.data) {
						StringBuilder alignmentStart = new StringBuilder();
						long startpoint = (read.getStart());
						// Left padding is the read start minus the window start, and right padding
						// fills to maxLength: with window start 8 and maxLength 14, a read at 12
						// of length 3 gets 4 N, the read, then 7 N.
						for(long i = startpoint; i > min; i--)
							alignmentStart.append("N");
						StringBuilder alignmentMax = new StringBuilder();
						long endpoint = alignmentStart.length() + read.read.length();
						for(long i = endpoint; i < maxLength; i++)
							alignmentMax.append("N");
						
						// Only the read itself needs the missing symbol replaced, because the
						// padding is already N.
						indData.get(count).append(alignmentStart.toString() + read.read.replace(missingSymbol, "N") + alignmentMax.toString());
						count++;
					}
					
					String missingSeq = null;
					for(int i = data.data.size(); i < ploidy; i++) {
						if(missingSeq == null) {
							StringBuilder missing = new StringBuilder();
							while(missing.length() < maxLength)
								missing.append("N");
							missingSeq = missing.toString();
						}
						indData.get(i).append(missingSeq);
					}
				}
			} else {
				// Locus absent: each row is all N over the window length.
				String missingSeq = null;
				for(int i = 0; i < ploidy; i++) {
					if(missingSeq == null) {
						StringBuilder missing = new StringBuilder();
						while(missing.length() < maxLength)
							missing.append("N");
						missingSeq = missing.toString();
					}
					indData.get(i).append(missingSeq);
				}
			}
		}
		
		if(!lociExist && !printAll)
			return null;
		
		return indData;
	}
	
	@Override
	public FileFormatEnum getFormat() {
		// Format and file info come from the FileInfo looked up for the IM format when the writer
		// is created.
		return fileFormatInfo.getFormat();
	}

	@Override
	public FileInfo getFileFormatInfo() {
		return fileFormatInfo;
	}

	@Override
	public List<Question> getWriterQuestions() {
		// Returns a new list of the map's current questions, including any rebuilt during write;
		// the HashMap gives no fixed order.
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
