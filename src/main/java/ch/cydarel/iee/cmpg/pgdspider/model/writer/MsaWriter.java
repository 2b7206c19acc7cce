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
import ch.cydarel.iee.cmpg.pgdspider.pgd.Group;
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
 * A {@link SpiderWriter} that writes MSA files.
 * 
 */
public class MsaWriter implements SpiderWriter {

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
	private static final String FORMAT = FileFormatEnum.MSA.toString();
	/**
	 * List of {@link Question}s which are to be asked later.
	 */
	private final Map<String, Question> writerQuestions = new HashMap<>();

	/**
	 * Questions: ID
	 */
	private static final String REPEAT_SIZE_QUESTION = "MSA_WRITER_REPEAT_SIZE_QUESTION";
	private static final String INBRED_OUTBRED_QUESTION = "MSA_WRITER_INBRED_OUTBRED_QUESTION";
	
	/**
	 * List of {@link DataTypeEnum}s which are allowed in this {@link SpiderWriter}.
	 */
	private final List<DataTypeEnum> allowedDataType;
	/**
	 * True if we are writing.
	 */
	private boolean isWriting = false;

	/**
	 * Constructor.
	 * 
	 * @param controller
	 *            the Controller
	 */
	public MsaWriter(final Controller controller) {
		// The controller is kept for asking questions and for the triggerActive calls made while
		// writing.
		this.controller = controller;
		this.fileFormatInfo = FileInfoFactory.getFileInfoInstance(FileFormatEnum.MSA);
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
		List<SelectItem> inbred = new ArrayList<SelectItem>();
		inbred.add(new SelectItem("inbred", "h"));
		inbred.add(new SelectItem("outbred", "d"));
		Question question = new SelectQuestionImpl(null, INBRED_OUTBRED_QUESTION,
				FORMAT,
				"Are data drawn from an inbred (h) or an outbred (d) population?",
				inbred, 0);	
		// Questions are keyed by ID, so a later put with the same ID replaces this one and
		// getWriterQuestions returns the replacement.
		writerQuestions.put(INBRED_OUTBRED_QUESTION, question);
		question = new TextQuestionImpl(	null, REPEAT_SIZE_QUESTION,
				FORMAT + " (optional)",
				"Enter the size of the " + DataTypeEnum.MICROSAT.toString()
				+ " repeated motif (same for all loci: one number; different: comma separated list (e.g.: 2,2,3,2):",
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

		try {
			PrintWriter outfile = new PrintWriter(outputStream);

			// Not all microsat data, only take microsat into account
			final DataTypeEnum type = pgd.dataTypes.get(0);
			ArrayList<Locus> locusList;
			if (pgd.dataTypes.size() == 1) {
				if (!allowedDataType.contains(type)) {
					log.error("No Microsat data in the input file. "
							+ FORMAT + " can only handle Microsat data!!!");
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
					log.error("No Microsat data in the input file. "
							+ FORMAT + " can only handle Microsat data!!!");
					outfile.close();
					return;
				}
				// only deal with the first type of file, if there are more than one
				locusList = pgd.getLociByType(pgd.dataTypes.get(0));
			}

			// print line 1 - ploidy
			int ploidyLevel = pgd.ploidy;
			// Any other ploidy is written as diploid, and only the first two reads of each locus
			// are kept.
			if (ploidyLevel != 1 && ploidyLevel != 2) {
				ploidyLevel = 2;
				log.warn(FORMAT + " is only able to deal with haploid/diploid data (only first two reads are printed)!");
			}
			// There is no newline here: line 1 continues with the repeat sizes printed below.
			outfile.print(ploidyLevel);

			// separator after each repeat size, one column per read
			String ploidyAddition;
			if (ploidyLevel == 1) {
				ploidyAddition = "\t";
			} else {
				ploidyAddition = "\t\t";
			}

			// collect loci names and repeat sizes
			StringBuilder lociString = new StringBuilder();
			StringBuilder repeatSizeString = new StringBuilder();
			boolean repeatSizeKnown = false;
			for (final Locus locus : locusList) {
				// Diploid output repeats each locus name so there is one header column per read,
				// matching ploidyAddition.
				lociString.append(locus.name + "\t");
				if (ploidyLevel == 2) {
					lociString.append(locus.name + "\t");
				}
				repeatSizeString.append(locus.getRepeatSize() + ploidyAddition);
				// A repeat size of 0 counts as unknown; the user is asked only when every locus
				// has 0.
				if (locus.getRepeatSize() != 0) {
					repeatSizeKnown = true;
				}
			}
			if (!repeatSizeKnown) {
				// Drops the zeros gathered above so the row holds only the answered sizes.
				repeatSizeString = new StringBuilder();
				Question question = writerQuestions.get(REPEAT_SIZE_QUESTION);
				if (!question.isAnswered()) {
					question = new TextQuestionImpl(
							null, REPEAT_SIZE_QUESTION,
							question.getQuestionTitle(),
							"Enter the size of the " + DataTypeEnum.MICROSAT.toString() + " repeated motif (same for all loci: one number; different: comma separated list (e.g.: 2,2,3,2):",
							0);
					// The replacement keeps the ID and title, so the answer is reused on later
					// writes instead of asking again.
					writerQuestions.put(REPEAT_SIZE_QUESTION, question);
					controller.ask(question);
				}
				final String repeatSize = question.getAnswer().trim();
				if (repeatSize.equals("")) {
					log.error("Repeated motife size is not defined!!!");
					outfile.close();
					return;
				}
				try {
					// A comma list needs one entry per locus in locusList order, e.g. "2,2,3,2"
					// for four loci; a single number applies to all. The sizes are stored on the
					// Locus objects.
					if(repeatSize.contains(",")) {
						String[] repeatSizeStringList = repeatSize.split(",");
						if (repeatSizeStringList.length != locusList.size()) {
							log.error("Repeated motife list length does not correspond to the number of loci!!!");
							outfile.close();
							return;
						}
						for (int i =0; i < repeatSizeStringList.length; i++) {
							final String oneRepeat = repeatSizeStringList[i].trim();
							locusList.get(i).setRepeatSize(Integer.parseInt(oneRepeat));
							repeatSizeString.append(oneRepeat + ploidyAddition);
						}
					} else {
						final Integer repeat = Integer.parseInt(repeatSize.trim());
						for (final Locus locus : locusList) {
							locus.setRepeatSize(repeat);
							repeatSizeString.append(repeatSize.trim() + ploidyAddition);
						}
					}
				} catch (NumberFormatException e) {
					log.error("Repeated motife is not a number!!!");
					outfile.close();
					return;
				}
			}
			// Three leading tabs line up with the population, inbred and group columns of the data
			// lines; trim drops the trailing separator.
			outfile.println("\t\t\t" + repeatSizeString.toString().trim());

			// print line 3- loci names
			outfile.println();
			outfile.println("\t\t\t" + lociString.toString().trim());

			// get input file inbred or outbred
			Question question = writerQuestions.get(INBRED_OUTBRED_QUESTION);
			if (!question.isAnswered()) {
				controller.ask(question);
			}
			// The answer is lowercased and copied into every data line.
			String inbred = question.getAnswer().toLowerCase();

			// Create map of group of each population
			// Using group information if one specified, group is populations
			int groupCount = 1;
			// Only the first structure is used; groups are numbered from 1 in list order.
			LinkedHashMap<Pop, Integer> groupMember = new LinkedHashMap<Pop, Integer>();
			if (pgd.structureList != null && pgd.structureList.size() > 0) {
				for (final Group oneGroup : pgd.structureList.get(0).groupList) {
					for (final Pop pop : oneGroup.popList) {
						groupMember.put(pop, groupCount);
					}
					groupCount = groupCount + 1;
				}
			}

			// print data lines: <Pop Id>, <inbred>, <group>, <Allele1>, <Allele2>, ...
			for (final Pop pop : pgd.popList) {
				String popName = pop.name;
				// After the loop groupCount is one past the last group, so populations in no group
				// get that number: with 3 groups they get 4, with no structure every population
				// gets 1.
				int groupNumber = groupCount;
				if (groupMember.containsKey(pop)) {
					groupNumber = groupMember.get(pop);
				}
				// Population names are cut to their first 8 characters.
				if (popName.length() > 8) {
					popName = popName.substring(0, 8);
				}
				for (final Ind ind : pop.indList) {
					controller.triggerActive(false);
					final String indData = parseMicrosatSampleData(ind.indDataMicrosat, pgd.getMicrosatMissing(), locusList, ploidyLevel);
					// An individual with no data at any locus is left out entirely.
					if (indData != null) {
						// The line is repeated once per counted copy of the individual; a
						// frequency of 0 writes nothing.
						for (int j = 1; j <= ind.getFrequency(); j++) {
							outfile.println(popName + "\t" + inbred + "\t" + groupNumber + indData);
						}
					}
				}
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
	 * Parses and returns one microsat sample data in the right order.
	 * @param indDataMicrosat
	 *            the DataMicrosat map
	 * @param missingSymbolMicrosat
	 *            the microsat value for missing data
	 * @param locusList
	 *            the ordered locus List
	 * @param ploidy
	 *            ploidy (only 1 or 2)
	 * @return tab separated microsat data, or null if no locus has data
	 * @throws JDOMException
	 */
	private String parseMicrosatSampleData(LinkedHashMap<Locus, DataMicrosat> indDataMicrosat,
			int missingSymbolMicrosat, ArrayList<Locus> locusList, int ploidy) throws JDOMException {
		final StringBuilder indData = new StringBuilder();
		boolean lociExist = false;

		for (final Locus locus : locusList) {
			final DataMicrosat data = indDataMicrosat.get(locus);
			if (data != null) {
				lociExist = true;
				if (data.numberRepeats) {
					// convert repeat number to length data
					data.convertToLength(locus, missingSymbolMicrosat);
				}
				int count = 0;

				// Only the first ploidy reads are written; a missing read becomes an empty column.
				for (final int oneData : data.data) {
					if (oneData == missingSymbolMicrosat) {
						indData.append("\t");
					} else {
						indData.append("\t" + oneData);	
					}
					count += 1;
					if (count == ploidy) {
						break;
					}
				}
				// Pads when there are fewer reads than ploidy, e.g. ploidy 2 with reads [120]
				// gives "\t120\t".
				for (int i = data.data.size() ; i < ploidy; i++) {
					indData.append("\t");
				}
			} else {// microsat data of this locus is missing
				// A locus with no data still gets ploidy empty columns, keeping the columns
				// aligned with the header.
				for (int i = 0; i < ploidy; i++) {
					indData.append("\t");
				}
			}

		}
		// missing values are left empty (written as empty columns above)
		if (lociExist) {
			return indData.toString();
		}
		return null;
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
		// Returns a new list, so changes to it don't touch the question map.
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
