package ch.cydarel.iee.cmpg.pgdspider.model.writer;

import ch.cydarel.iee.cmpg.pgdspider.model.controller.Controller;
import ch.cydarel.iee.cmpg.pgdspider.model.exception.ConvertException;
import ch.cydarel.iee.cmpg.pgdspider.model.fileinfo.util.FileFormatEnum;
import ch.cydarel.iee.cmpg.pgdspider.model.fileinfo.util.FileInfo;
import ch.cydarel.iee.cmpg.pgdspider.model.fileinfo.util.FileInfoFactory;
import ch.cydarel.iee.cmpg.pgdspider.model.question.Question;
import ch.cydarel.iee.cmpg.pgdspider.model.question.SelectItem;
import ch.cydarel.iee.cmpg.pgdspider.model.question.SelectQuestionImpl;
import ch.cydarel.iee.cmpg.pgdspider.model.question.TextQuestionImpl;
import ch.cydarel.iee.cmpg.pgdspider.pgd.DataMicrosat;
import ch.cydarel.iee.cmpg.pgdspider.pgd.DataTypeEnum;
import ch.cydarel.iee.cmpg.pgdspider.pgd.Ind;
import ch.cydarel.iee.cmpg.pgdspider.pgd.Locus;
import ch.cydarel.iee.cmpg.pgdspider.pgd.PGD;
import ch.cydarel.iee.cmpg.pgdspider.pgd.Pop;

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
 * A {@link SpiderWriter} that writes MsVAR file
 * 
 */
public class MsvarWriter implements SpiderWriter {

	/**
	 * The log4j logger.
	 */
	private final Logger log = LogManager.getLogger(getClass().getName());
	/**
	 * The {@link Controller}.
	 */
	private final Controller controller;
	/**
	 * The targeted {@link FileInfo}.
	 */
	private final FileInfo fileFormatInfo;
	/**
	 * The {@link FileFormatEnum}.
	 */
	private static final String FORMAT = FileFormatEnum.MSVAR.toString();
	/**
	 * List of {@link Question}s which are to be asked later.
	 */
	private final Map<String, Question> writerQuestions = new HashMap<>();

	/**
	 * Questions: ID
	 */
	private static final String SELECT_POP_QUESTION = "MSVAR_WRITER_SELECT_POP_QUESTION";
	private static final String REPEAT_SIZE_QUESTION = "MSVAR_WRITER_REPEAT_SIZE_QUESTION";
	
	/**
	 * List of {@link DataTypeEnum}s which are allowed in this {@link SpiderWriter}.
	 */
	private final List<DataTypeEnum> allowedDataType;
	/**
	 * True if we are writing.
	 */
	private boolean isWriting = false;
	/**
	 * True if we already asked for microsatellite information
	 */
	boolean microsatAsked = false;

	/**
	 * Constructor.
	 * 
	 * @param controller
	 *            the Controller
	 */
	public MsvarWriter(final Controller controller) {
		this.controller = controller;
		this.fileFormatInfo = FileInfoFactory
				.getFileInfoInstance(FileFormatEnum.MSVAR);
		this.allowedDataType = prepareDataTypeList();
		prepareQuestions();
	}

	/**
	 * Returns a list of {@link DataTypeEnum}s which are allowed in this {@link SpiderWriter}.
	 * 
	 * @return a list of allowed {@link DataTypeEnum}s
	 */
	private List<DataTypeEnum> prepareDataTypeList() {
		List<DataTypeEnum> res = new ArrayList<DataTypeEnum>(1);
		res.add(DataTypeEnum.MICROSAT);
		return res;
	}

	/**
	 * Prepare {@link Question}s
	 */
	private void prepareQuestions() {
		TextQuestionImpl question = new TextQuestionImpl(	null, SELECT_POP_QUESTION,
				FORMAT,
				"Select the population you want to include or specify \"COMBINE\" to combine all populations:",
				0,
				true
		);
		writerQuestions.put(SELECT_POP_QUESTION, question);
		question = new TextQuestionImpl(	null, REPEAT_SIZE_QUESTION,
				FORMAT + " (optional)",
				"If " + DataTypeEnum.MICROSAT.toString()
				+ " data are encoded as length of PCR fragments, \n"
				+ "enter the size of the repeated motif (same for all loci: one number; different: comma separated list (e.g.: 2,2,3,2):",
				1);
		writerQuestions.put(REPEAT_SIZE_QUESTION, question);
	}

	/*
	 * @see ch.cydarel.iee.cmpg.pgdspider.model.writer.SpiderWriter#write(ch.cydarel.iee.cmpg.pgdspider.pgd.PGD,
	 *      java.io.OutputStream)
	 */
	@Override
	public void write(final PGD pgd, final OutputStream outputStream) throws ConvertException {

		controller.triggerActive(false);

		// Print first line: number of loci

		try {
			PrintWriter outfile = new PrintWriter(outputStream);

			// Not all microsat data, only take microsat into account
			final DataTypeEnum type = pgd.dataTypes.get(0);
			ArrayList<Locus> locusList;
			if (pgd.dataTypes.size() == 1) {
				if (!allowedDataType.contains(type)) {
					log.error("No Microsat data in the input file. " + FORMAT
							+ " can only handle Microsat data!!!");
					outfile.close();
					return;
				}
				locusList = pgd.locusList;
			} else {
				// loop over all data types and keep only Microsat type
				for (int i = pgd.dataTypes.size() - 1; i >= 0; i--) {
					if (!allowedDataType.contains(pgd.dataTypes.get(i))) {
						pgd.dataTypes.remove(i);
					}
				}
				if (pgd.dataTypes.size() == 0) {
					log.error("No Microsat data in the input file. " + FORMAT
							+ " can only handle Microsat data!!!");
					outfile.close();
					return;
				}
				// only deal with the first type of file, if there are more than one
				locusList = pgd.getLociByType(pgd.dataTypes.get(0));
			}

			
			// if more than 1 population, ask user
			if (pgd.popList.size() > 1) {
				Question question = writerQuestions.get(SELECT_POP_QUESTION);
				// A blank answer counts as unanswered, so a select list of "COMBINE" plus every
				// population name is offered.
				if (!question.isAnswered() || question.getAnswer().trim().equals("")) {
					// get the list of population names
					final List<SelectItem> opts = new ArrayList<SelectItem>();
					opts.add(new SelectItem("COMBINE", "COMBINE"));
					for (final Pop pop : pgd.popList) {		
						opts.add(new SelectItem(pop.name, pop.name));
					}
					question = new SelectQuestionImpl(
							null, SELECT_POP_QUESTION,
							question.getQuestionTitle(),
							question.getQuestionText(),
							opts,
							0);
					writerQuestions.put(SELECT_POP_QUESTION, question);
					controller.ask(question);
				}
				final String wishedPop = question.getAnswer();
				// keep only the selected population unless all are combined
				if (!wishedPop.equalsIgnoreCase("combine")) {
					// Removes the other populations from the caller's PGD, walking backwards to
					// keep indexes valid.
					for (int i = pgd.popList.size() - 1; i >= 0; i--) {
						if (!wishedPop.equals(pgd.popList.get(i).name)) {
							pgd.popList.remove(i);
						}
					}
					// No name matched, so every population has already been removed at this point.
					if (pgd.popList.size() == 0) {
						log.error("Specified population does not exist!!!");
						outfile.close();
						return;
					}
				}
			}

			// Number of loci in input file
			outfile.println(locusList.size());

			// loop through loci
			for (final Locus locus : locusList) {

				// all alleles at this locus
				LinkedHashMap<String, Integer> allelesCount = new LinkedHashMap<String, Integer>();
				for (final Pop pop : pgd.popList) {
					for (final Ind ind : pop.indList) {
						controller.triggerActive(false);
						if (ind.indDataMicrosat.get(locus) != null) {
							parseMicrosatSampleData(
									ind.indDataMicrosat.get(locus), 
									locus, ind.getFrequency(), 
									pgd.getMicrosatMissing(),
									allelesCount, locusList);
						}
					}
				}
				// Number of allele at this locus
				outfile.println(allelesCount.size());
				StringBuilder counts = new StringBuilder();
				StringBuilder alleles = new StringBuilder();
				for (final String oneAllele : allelesCount.keySet()) {
					counts.append(allelesCount.get(oneAllele) + "\t");
					alleles.append(oneAllele + "\t");
				}
				outfile.println(counts.toString().trim());
				outfile.println(alleles.toString().trim());
			}
			outfile.close();

		} catch (OutOfMemoryError e) {
			log.debug(e.getMessage(), e);
			log.error("not enough memory. To increase the allowed memory see help.");
		} catch (Exception e) {
			throw new ConvertException(e);
		}
	}

	/**
	 * Parses one microsat sample data in the right order.
	 * @param data
	 *            the DataMicrosat 
	 * @param locus
	 *            the current locus
	 * @param freq
	 *            the frequency of the current individual
	 * @param microsatMissing
	 *            the number of missing symbol for Microsat
	 * @param allelesCount
	 *            the map of allele and frequency   
	 * @param locusList
	 *            the ordered locus List
	 * @throws JDOMException
	 */
	private void parseMicrosatSampleData(DataMicrosat data,
			Locus locus, int freq, int microsatMissing,
			LinkedHashMap<String, Integer> allelesCount,  ArrayList<Locus> locusList) throws JDOMException {

		// ask for repeat number
		if (!data.numberRepeats) {
			// repeat size unknown or already asked: apply the answered repeat sizes to the loci
			// without one
			if (microsatAsked || locus.getRepeatSize() == 0) {
				Question question = writerQuestions.get(REPEAT_SIZE_QUESTION);
				if (!question.isAnswered() ) {
					question = new TextQuestionImpl(	
							null, REPEAT_SIZE_QUESTION,
							question.getQuestionTitle(),
							"Enter the size of the repeated motif (same for all loci: one number; different: comma separated list (e.g.: 2,2,3,2):",
							0);
					writerQuestions.put(REPEAT_SIZE_QUESTION, question);
					controller.ask(question);
				}
				final String repeatSize = question.getAnswer().trim();
				if (!repeatSize.equals("")) {
					try {
						if(repeatSize.contains(",")) {
							String[] repeatSizeStringList = repeatSize.split(",");
							// A length mismatch is only logged; the sizes given are still applied
							// by position, to the loci that have no repeat size yet.
							if (repeatSizeStringList.length != locusList.size()) {
								log.error("Repeated motife list length does not correspond to the number of loci!!!");
							}
							for (int i =0; i < repeatSizeStringList.length && i < locusList.size(); i++) {
								final String oneRepeat = repeatSizeStringList[i].trim();
								if (locusList.get(i).getRepeatSize() == 0)
									locusList.get(i).setRepeatSize(Integer.parseInt(oneRepeat));
							}
						} else {
							final Integer repeat = Integer.parseInt(repeatSize.trim());
							for (final Locus oneLocus : locusList) {
								if (oneLocus.getRepeatSize() == 0)
									oneLocus.setRepeatSize(repeat);
							}
						}
					} catch (NumberFormatException e) {
						log.error("Repeated motife is not a number!!!");
					}
				} 
				microsatAsked = true;
			}
			// Length data are always converted to repeat numbers here, with whatever repeat size
			// the locus now holds.
			data.convertToNumber(locus, microsatMissing);
		}
		// loop through all microsat data, add the frequency of the individual
		for (final Integer oneData : data.data) {
			// Missing reads are not counted.
			if (oneData != microsatMissing) {	
				final String dataString = oneData.toString();
				if (allelesCount.containsKey(dataString)) {
					// Each read adds the individual's frequency, not 1.
					allelesCount.put(dataString, allelesCount.get(dataString) + freq);
				} else {
					allelesCount.put(dataString, freq);
				}
			}
		}
	}

	/*
	 * @see ch.cydarel.iee.cmpg.pgdspider.model.writer.SpiderWriter#getFormat()
	 */

	@Override
	public FileFormatEnum getFormat() {
		return fileFormatInfo.getFormat();
	}

	/*
	 * @see ch.cydarel.iee.cmpg.pgdspider.model.writer.SpiderWriter#getFileFormatInfo()
	 */
	@Override
	public FileInfo getFileFormatInfo() {
		return fileFormatInfo;
	}

	/*
	 * @see
	 * ch.cydarel.iee.cmpg.pgdspider.model.writer.SpiderWriter#getWriterQuestions()
	 */
	@Override
	public List<Question> getWriterQuestions() {
		return new ArrayList<Question>(writerQuestions.values());
	}

	/*
	 * @see ch.cydarel.iee.cmpg.pgdspider.model.writer.SpiderWriter#toString()
	 */
	@Override
	public String toString() {
		return fileFormatInfo.getFormat().toString();
	}

	/*
	 * @see ch.cydarel.iee.cmpg.pgdspider.model.writer.SpiderWriter#isWriting()
	 */
	@Override
	public boolean isWriting() {
		return isWriting;
	}
}
