package ch.cydarel.iee.cmpg.pgdspider.model.writer;

import ch.cydarel.iee.cmpg.pgdspider.model.controller.Controller;
import ch.cydarel.iee.cmpg.pgdspider.model.exception.ConvertException;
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
 * Writes DNA or NGS sequence data as one block per locus of FASTA-style records. Only one data
 * type goes into a file.
 */
public class ExtendedFastaWriter implements SpiderWriter{

	/** Logger */
	private final Logger log = LogManager.getLogger(this.getClass().getName());

	/** Controller */
	private final Controller controller;

	/** File format information. */
	private final FileInfo fileFormatInfo = FileInfoFactory
			.getFileInfoInstance(FileFormatEnum.XMFA);

	/** Writer name. Needed for the questions */
	private static final String FORMAT = FileFormatEnum.XMFA.toString();
	
	/** The writer questions: */
	private final Map<String, Question> writerQuestions = new HashMap<String, Question>();
	private static final String SINGLE_LINE_QUESTION = "XMFA_SINGLE_LINE_QUESTION";
	private static final String DATA_TYPE_QUESTION = "XMFA_WRITER_DATA_TYPE_QUESTION";
	private static final String HAPLOID_QUESTION = "XMFA_WRITER_HAPLOID_QUESTION";

	private final List<DataTypeEnum> allowedDataType;

	/** Whether the writer is currently writing */
	private boolean isWriting = false;
	
	/** Line separator character(s). */
	private static final String NEWLINE = System.getProperties().getProperty("line.separator");


	/**
	 * The accepted types must be built first, because the data type question takes its options
	 * from them.
	 */
	public ExtendedFastaWriter(Controller controller) {

		this.controller = controller;

		// Initialize the allowed data types
		allowedDataType = prepareDataTypeList();

		// Prepare the questions to be asked
		prepareQuestions();
	}
	
	/**
	 * Select the datatypes, that will be accepted by this writer
	 * 
	 * @return list of DataTypeEnums
	 */
	private List<DataTypeEnum> prepareDataTypeList() {
		List<DataTypeEnum> res = new ArrayList<DataTypeEnum>(2);
		res.add(DataTypeEnum.DNA);
		res.add(DataTypeEnum.NGS);
		return res;
	}
	
	/**
	 * Prepare questions to be asked.
	 */
	private void prepareQuestions() {

		// If multiple datatypes provided by the input reader,
		// select which to write
		List<SelectDataTypeItem> dataTypes = new ArrayList<SelectDataTypeItem>();
		for (DataTypeEnum name : allowedDataType) {
			SelectDataTypeItem item = new SelectDataTypeItem(name.toString(),
					name);
			dataTypes.add(item);
		}
		String descr = "Specify which data type should be included in the "
				+ FORMAT + " file \n(" + FORMAT + " can only analyze one data type per file):";
		Question question = new SelectDataTypeQuestionImpl(null,
				DATA_TYPE_QUESTION, FORMAT + " (optional)", descr,
				dataTypes, 0);
		writerQuestions.put(DATA_TYPE_QUESTION, question);
		
		//if multiple lines in the sequence
		descr = "Do you want to save sequences on a single line?";
		
		question = new BooleanQuestionImpl(null,
				SINGLE_LINE_QUESTION, FORMAT, descr, 1);

		writerQuestions.put(SINGLE_LINE_QUESTION, question);
		
		//if haploid data
		descr = "Do you want to save haploid sequences (consensus "
				+ "sequence with ambiguity codes is taken if ploidy is higher)?";
		
		question = new BooleanQuestionImpl(null,
				HAPLOID_QUESTION, FORMAT + " (optional)", descr, 4);

		writerQuestions.put(HAPLOID_QUESTION, question);
		
	}

	@Override
	public void write(PGD pgd, OutputStream outputStream)
			throws ConvertException {
		controller.triggerActive(false);
		try {
			// Create an instance of printwriter
			PrintWriter outfile = new PrintWriter(outputStream);
			
			//check input datatype
			//used datatype
			DataTypeEnum type = pgd.dataTypes.get(0);
			ArrayList<Locus> locusList;
			// With a single data type, all loci of pgd.locusList are written. With several types,
			// only the loci of the chosen type are written.
			if (pgd.dataTypes.size() == 1) {
				if (!allowedDataType.contains(type)) {
					log.error("No sequence data in the input file. "
							+ FORMAT + " can only handle DNA or NGS data!!!");
					// Closing the PrintWriter also closes the caller's output stream, here and on
					// every other early return.
					outfile.close();
					return;
				}
				
				locusList = pgd.locusList;
			} else {
				// delete datatypes that can't be handled
				for (int i = pgd.dataTypes.size() - 1; i >= 0; i--) {
					if (!allowedDataType.contains(pgd.dataTypes.get(i))) {
						pgd.dataTypes.remove(i);
					}
				}
				if (pgd.dataTypes.size() == 0) {
					log.error("No sequence data in the input file. "
							+ FORMAT + " can only handle DNA or NGS data!!!");
					outfile.close();
					return;
				}
				
				type = pgd.dataTypes.get(0);
				// ask which datatype to write
				if (pgd.dataTypes.size() > 1) {
					// Get the option
					SelectDataTypeQuestion question =
							(SelectDataTypeQuestion) writerQuestions
									.get(DATA_TYPE_QUESTION);
					// An answered question is not asked again, so a reused writer keeps its
					// earlier choice. The options are replaced by the types left after filtering.
					if (!question.isAnswered()) {
						List<SelectDataTypeItem> dataTypes =
								new ArrayList<SelectDataTypeItem>();
						for (DataTypeEnum name : pgd.dataTypes) {
							SelectDataTypeItem item = new SelectDataTypeItem(
									name.toString(), name);
							dataTypes.add(item);
						}
						question.setOptions(dataTypes);
						controller.ask(question);
					}
					type = question.getAnswerDataType();
				}
				locusList = pgd.getLociByType(type);
			}

			// if multiple lines in the sequence
			BooleanQuestion singleLineQuestion = (BooleanQuestion) writerQuestions
					.get(SINGLE_LINE_QUESTION);
			if (!singleLineQuestion.isAnswered()) {
				controller.ask(singleLineQuestion);
			}
			boolean singleLine = false;
			if (singleLineQuestion.isYes()) {
				singleLine = true;
			}
			
			//if haploid data
			BooleanQuestion haploidQuestion = (BooleanQuestion) writerQuestions
					.get(HAPLOID_QUESTION);
			if (!haploidQuestion.isAnswered()) {
				controller.ask(haploidQuestion);
			}
			boolean haploid = false;
			if (haploidQuestion.isYes()) {
				haploid = true;
			}
			
			//if NGS data, find the min start and the max length of all reads
			LinkedHashMap<Locus, long[]> minMaxList = null;
			if (type == DataTypeEnum.NGS) {
				minMaxList = defineMinMax(pgd, locusList);
				if (minMaxList == null) {
					log.error("NGS data cannot be aligned, as read start value is missing!!!");
					outfile.close();
					return;
				}
			}
			
			for (Locus locus : locusList) {
				//write locusname
				outfile.println("# " + locus.name);
				String locationString = "";
				long[] minMax = null;
				if (type == DataTypeEnum.DNA) {
					if (locus.getLocation() != null && locus.getLength() != null) {
						try {
							Long location = Long.parseLong(locus.getLocation());
							// The end is inclusive: location 100 with length 50 gives ":100-149".
							// A non-numeric location leaves the suffix empty.
							locationString = ":" + location + "-" +
									(location + locus.getLength() - 1);
						} catch (NumberFormatException e) {
							//do nothing
						}
					}
				} else if (type == DataTypeEnum.NGS) {
					minMax = minMaxList.get(locus);
					// Coordinates come from defineMinMax: start 8 and span 7 give ":8-14".
					// minMaxList holds an entry for every locus in locusList, because write()
					// stops earlier when it is null.
					locationString = ":" + minMax[0] + "-" +
							(minMax[0] + minMax[1] - 1);
				}
				
				for (Pop pop : pgd.popList) {
					String popName = pop.name.replace(" ", "_");
					
					for (Ind ind : pop.indList) {
						controller.triggerActive(false);
						String indName;
						// The population name is appended only when there are several populations.
						// Spaces in both names become underscores.
						if (pgd.popList.size() > 1) {
							indName = ind.name.replace(" ", "_") + "_" + popName;
						} else {
							indName = ind.name.replace(" ", "_");
						}
						
						//parse sequence data to chars
						ArrayList<String[]> indDataList = new ArrayList<String[]>();
						if (type == DataTypeEnum.DNA) {
							DataDNA data = ind.indDataDNA.get(locus);
							if (data != null) {
								indDataList = parseDNASampleData(data,
										indName, pgd.getMissing(), pgd.getGap(), singleLine, haploid);
							}
						} else if (type == DataTypeEnum.NGS) {
							DataNGS data = ind.indDataNGS.get(locus);
							if (data != null) {
								indDataList = parseNGSSampleData(data, indName, pgd.getMissing(),
										pgd.getGap(), singleLine, minMax, haploid);
							}
						}
						
						// if frequency is > 1, write each sequence freq times
						int freq = ind.getFrequency();
						if (freq > 1) {
							for ( String[] indData : indDataList) {
								// Each copy gets a suffix counting from 1, placed before the
								// coordinates. Example: frequency 2 yields ">A_1:100-149" and
								// ">A_2:100-149", both with the same sequence.
								for (int j = 1; j <= freq; j++) {
									outfile.println(indData[0]
											+ "_" + j + locationString);
									outfile.println(indData[1]);
								}
							}
						} else {
							for ( String[] indData : indDataList) {
								outfile.println(indData[0] + locationString);
								outfile.println(indData[1]);
							}
						}
					} // for (Ind ind : pop.indList)
				} // for (Pop pop : pgd.popList)
				outfile.println("=");
				
			}
			outfile.close();
			
		} catch (OutOfMemoryError e) {
			// Running out of memory is logged rather than thrown, so write() then returns
			// normally.
			log.debug(e.getMessage(), e);
			log.error("not enough memory. To increase the allowed memory see help.");
			return;
		} catch (Exception e) {
			throw new ConvertException(e);
		}
	}
	
	/**
	 * Definition of minimum start and maximum length for each locus
	 * 
	 * @param pgd
	 * @param locusList
	 * @return List of minimum start and lengths, or null if a read start is missing
	 * @throws JDOMException
	 */
	private LinkedHashMap<Locus, long[]> defineMinMax(PGD pgd, ArrayList<Locus> locusList) throws JDOMException {
		
		LinkedHashMap<Locus, long[]> minMaxList = new LinkedHashMap<Locus, long[]>();
		for (Locus locus : locusList) {
			// A locus with no reads at all keeps {0, 0}.
			long minStart = 0;
			long maxLength = 0;
			for (Pop pop : pgd.popList) {
				for (Ind ind : pop.indList) {
					DataNGS indData = ind.indDataNGS.get(locus);
					if (indData != null) {
						for (Read read : indData.data) {
							//if read start is missing --> cannot be aligned
							if (read.getStart() == null) {
								// A single read without a start drops the whole map, because the
								// reads can then no longer be padded to a common alignment.
								// write() logs this and stops.
								return null;
							}
							// Keeps minStart as the smallest read start seen so far and maxLength
							// as the span measured from it; a value of 0 means no read has been
							// seen yet. Example: a read at 10 of length 5 gives {10, 5}. A later
							// read at 8 of length 3 moves the start and adds 10 - 8 to the span,
							// giving {8, 7}, which covers positions 8..14.
							if (minStart == 0 || minStart > read.getStart()) {
								// an earlier start extends the span of the reads seen so far
								if (minStart != 0) {
									maxLength += minStart - read.getStart();
								}
								minStart = read.getStart();
							}
							// Grows the span so it covers this read's last base, measured from the
							// current minimum start.
							if (maxLength < read.getStart() - minStart + read.read.length()) {
								maxLength = read.getStart() - minStart + read.read.length();
							}
						}
					}
				}
			}
			minMaxList.put(locus, new long[] {minStart, maxLength});
		}
		return minMaxList;
	}
	
	/**
	 * Translate DNA data of a sample to readable form
	 * 
	 * @param data sequence data with haplotypes and bases
	 * @param indName individual name
	 * @return readable DNA data with individual name and sequence
	 * @throws JDOMException
	 */
	private ArrayList<String[]> parseDNASampleData(DataDNA data, String indName,
			String missingSymbol, char gapSymbol, boolean singleLine, boolean haploid)
			throws JDOMException {

		ArrayList<String[]> dataList = new ArrayList<String[]>();

		if (haploid) {
			String header = ">" + indName;
			String indData;
			// Several haplotypes are merged into one consensus with ambiguity codes. A single
			// haplotype is written as it is.
			if (data.data.size() > 1) {
				// generate an alignment with missing data and create consensus
				AlignmentBuilder alignmentBuilder =
						new AlignmentBuilder(missingSymbol.toCharArray()[0],
								data.data);

				indData = alignmentBuilder.getAmbiguityConsensus(true).toString();

			} else {
				indData = data.data.get(0).toString();
			}

			// Output always uses N for missing data and '-' for gaps, whatever symbols the input
			// used.
			if (!missingSymbol.equals("N")) {
				indData = indData.replace(missingSymbol, "N");
			}
			if (gapSymbol != '-') {
				indData = indData.replace(gapSymbol, '-');
			}
			// Wraps at 70 characters per line. Example: 150 characters give lines of 70, 70 and
			// 10, while exactly 140 give two lines with no trailing separator.
			if (!singleLine && indData.length() > 70) {
				String indDataSubstring = indData.substring(70);
				StringBuilder newData = new StringBuilder(indData.substring(0, 70) + NEWLINE);
				while (indDataSubstring.length() > 70) {
					newData.append(indDataSubstring.substring(0, 70) + NEWLINE);
					indDataSubstring = indDataSubstring.substring(70);
				}
				newData.append(indDataSubstring);
				indData = newData.toString();
			}
			dataList.add(new String[] {header, indData});
		} else { 
			// Without haploid mode each haplotype becomes its own record. It is numbered "_read1",
			// "_read2" and so on only when there are several.
			int readNumber = 0;
			for (StringBuilder oneData : data.data) {
				readNumber += 1;
				String header;
				// add read number if more than 1 read
				if (data.data.size() > 1) {
					header = ">" + indName + "_read" + readNumber;
				} else {
					header = ">" + indName;
				}

				String indData = oneData.toString();

				if (!missingSymbol.equals("N")) {
					indData = indData.replace(missingSymbol, "N");
				}
				if (gapSymbol != '-') {
					indData = indData.replace(gapSymbol, '-');
				}
				if (!singleLine && indData.length() > 70) {

					String indDataSubstring = indData.substring(70);
					StringBuilder newData = new StringBuilder(indData.substring(0, 70) + NEWLINE);
					while (indDataSubstring.length() > 70) {
						newData.append(indDataSubstring.substring(0, 70) + NEWLINE);
						indDataSubstring = indDataSubstring.substring(70);
					}
					newData.append(indDataSubstring);
					indData = newData.toString();
				}
				dataList.add(new String[] {header, indData});
			}
		}
		return dataList;
	}

	/**
	 * Translate NGS data of a sample to readable form
	 * 
	 * @param data sequence data with read names and sequences
	 * @param indName individual name
	 * @return readable NGS data with individual names and sequences
	 * @throws JDOMException
	 */
	private ArrayList<String[]> parseNGSSampleData(DataNGS data, String indName,
			String missingSymbol, char gapSymbol, boolean singleLine, long[] minMax, boolean haploid)
			throws JDOMException {
		
		ArrayList<String[]> dataList = new ArrayList<String[]>();

		long min = minMax[0];
		long maxLength = minMax[1];

		ArrayList<String> seqList = new ArrayList<String>();
		String header = ">" + indName;

		for (Read read : data.data) {

			// Headers carry the read name only when there are several reads and no consensus is
			// built. Otherwise every record uses ">indName".
			if (!haploid && data.data.size() > 1) {
				header = ">" + indName + "_" + read.name;
			}

			//create missing symbols for start of the alignment
			StringBuilder alignmentStart = new StringBuilder();
			long startpoint = read.getStart();
			// Pads the front with one N for each position this read starts after the
			// locus minimum. Example: min 8 and start 12 give four symbols.
			for (long i = startpoint; i > min; i--) {
				alignmentStart.append("N");
			}

			//create missing symbols for end of the alignment
			StringBuilder alignmentMax = new StringBuilder();
			// Pads the end up to the locus span, so the reads of one locus line up to the same
			// length with N. Example: span 7, a prefix of 4 and a read of 2 add one N.
			long endpoint = alignmentStart.length() + read.read.length();
			for (long i = endpoint; i < maxLength; i++) {
				alignmentMax.append("N");
			}
			
			String readString = read.read;
			if (!missingSymbol.equals("N")) {
				readString = readString.replace(missingSymbol, "N");
			}
			if (gapSymbol != '-') {
				readString = readString.replace(gapSymbol, '-');
			}

			String indData = alignmentStart.toString() +
					readString + alignmentMax.toString();

			if (haploid) {
				seqList.add(indData);
			} else {
				if (!singleLine && indData.length() > 70) {

					String indDataSubstring = indData.substring(70);
					StringBuilder newData = new StringBuilder(indData.substring(0, 70) + NEWLINE);
					while (indDataSubstring.length() > 70) {
						newData.append(indDataSubstring.substring(0, 70) + NEWLINE);
						indDataSubstring = indDataSubstring.substring(70);
					}
					newData.append(indDataSubstring);
					indData = newData.toString();
				}
				dataList.add(new String[] {header, indData});
			}
		}
		
		// In haploid mode the padded reads are only collected in the loop above and are merged
		// here into one consensus record.
		if (haploid) {
			// generate an alignment with consensus sequence
			AlignmentBuilder alignmentBuilder = new AlignmentBuilder(seqList, 'N');

			String indData = alignmentBuilder.getAmbiguityConsensus(true).toString();

			if (!singleLine && indData.length() > 70) {
				String indDataSubstring = indData.substring(70);
				StringBuilder newData = new StringBuilder(indData.substring(0, 70) + NEWLINE);
				while (indDataSubstring.length() > 70) {
					newData.append(indDataSubstring.substring(0, 70) + NEWLINE);
					indDataSubstring = indDataSubstring.substring(70);
				}
				newData.append(indDataSubstring);
				indData = newData.toString();
			}
			dataList.add(new String[] {header, indData});
		}
		return dataList;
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
