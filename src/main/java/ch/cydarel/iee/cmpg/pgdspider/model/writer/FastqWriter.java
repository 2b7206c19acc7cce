package ch.cydarel.iee.cmpg.pgdspider.model.writer;

import ch.cydarel.iee.cmpg.pgdspider.model.controller.Controller;
import ch.cydarel.iee.cmpg.pgdspider.model.exception.ConvertException;
import ch.cydarel.iee.cmpg.pgdspider.model.fileinfo.util.FileFormatEnum;
import ch.cydarel.iee.cmpg.pgdspider.model.fileinfo.util.FileInfo;
import ch.cydarel.iee.cmpg.pgdspider.model.fileinfo.util.FileInfoFactory;
import ch.cydarel.iee.cmpg.pgdspider.model.question.Question;
import ch.cydarel.iee.cmpg.pgdspider.pgd.DataNGS;
import ch.cydarel.iee.cmpg.pgdspider.pgd.DataTypeEnum;
import ch.cydarel.iee.cmpg.pgdspider.pgd.Ind;
import ch.cydarel.iee.cmpg.pgdspider.pgd.Locus;
import ch.cydarel.iee.cmpg.pgdspider.pgd.PGD;
import ch.cydarel.iee.cmpg.pgdspider.pgd.Pop;
import ch.cydarel.iee.cmpg.pgdspider.pgd.Read;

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
 * Writes NGS reads as four-line FASTQ records. It asks no questions, so getWriterQuestions returns
 * an empty list.
 */
public class FastqWriter implements SpiderWriter {

	/** Logger */
	private final Logger log = LogManager.getLogger(this.getClass().getName());

	/** Controller */
	private final Controller controller;

	/** File format information. */
	private final FileInfo fileFormatInfo = FileInfoFactory
			.getFileInfoInstance(FileFormatEnum.FASTQ);

	/** Writer name. Needed for the questions */
	private static final String FORMAT = FileFormatEnum.FASTQ.toString();
	
	/** The writer questions: */
	private final Map<String, Question> writerQuestions = new HashMap<String, Question>();

	private final List<DataTypeEnum> allowedDataType;

	/** Whether the writer is currently writing */
	private boolean isWriting = false;


	public FastqWriter(Controller controller) {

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
		List<DataTypeEnum> res = new ArrayList<DataTypeEnum>(1);
		res.add(DataTypeEnum.NGS);
		return res;
	}
	
	/**
	 * Prepare questions to be asked.
	 */
	private void prepareQuestions() {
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
			if (pgd.dataTypes.size() == 1) {
				if (!allowedDataType.contains(type)) {
					log.error("No NGS data in the input file. " + FORMAT
							+ " can only handle NGS data (with quality scores)!!!");
					// Closing the PrintWriter also closes the caller's output stream.
					outfile.close();
					return;
				}
				
				// With a single NGS type, all loci of pgd.locusList are written.
				locusList = pgd.locusList;
			} else {
				// delete datatypes that can't be handled
				for (int i = pgd.dataTypes.size() - 1; i >= 0; i--) {
					// Removes unsupported types from pgd.dataTypes itself, so the caller's PGD is
					// changed. Walking backwards keeps the remaining indices valid.
					if (!allowedDataType.contains(pgd.dataTypes.get(i))) {
						pgd.dataTypes.remove(i);
					}
				}
				if (pgd.dataTypes.size() == 0) {
					log.error("No NGS data in the input file. "
							+ FORMAT + " can only handle NGS data (with quality scores)!!!");
					outfile.close();
					return;
				}
				
				type = pgd.dataTypes.get(0);
				locusList = pgd.getLociByType(type);
			}

			for (Pop pop : pgd.popList) {
				String popName = pop.name.replace(" ", "_");
				
				for (Ind ind : pop.indList) {
					controller.triggerActive(false);
					String indName = ind.name.replace(" ", "_");
					//if the given ind name is completely numeric, a prefix is added
					try {
						// A purely numeric name gets an "ind_" prefix, e.g. "42" becomes "ind_42".
						Integer.parseInt(indName);
						indName = "ind_" + indName;
					} catch(NumberFormatException e) {
						//do nothing
					}
					//get frequency
					int freq = ind.getFrequency();
					
					//parse sequence data to chars
					ArrayList<String[]> indDataList = parseNGSSampleData(ind.indDataNGS, indName,
							pgd.getMissing(), String.valueOf(pgd.getGap()), locusList);
					if (!indDataList.isEmpty()) {
						// if frequency is > 1, write each read freq times
						if (freq > 1) {
							for ( String[] indData : indDataList) {
								for (int i = 1; i <= freq; i++) {
									// Copies are numbered from 1 directly after the name, e.g.
									// "@A_1 population:P locus:L read:R".
									outfile.println("@" + indName
											+ "_" + i + " population:" + popName + indData[0]);
									outfile.println(indData[1]);
									outfile.println("+");
									outfile.println(indData[2]);
								}
							}
						} else {
							for ( String[] indData : indDataList) {
								// Each record is a header such as "@A population:P locus:L
								// read:R", then the sequence, a "+" line and the quality line.
								outfile.println("@" + indName + " population:" + popName + indData[0]);
								outfile.println(indData[1]);
								outfile.println("+");
								outfile.println(indData[2]);
							}
						}
					}
				}
			}
			outfile.close();
			
		} catch (OutOfMemoryError e) {
			// Running out of memory is logged rather than thrown, so write() returns normally.
			log.debug(e.getMessage(), e);
			log.error("not enough memory. To increase the allowed memory see help.");
			return;
		} catch (Exception e) {
			throw new ConvertException(e);
		}
	}
	
	/**
	 * Translate NGS data of a sample to readable form
	 * 
	 * @param indDataNGS read data of the individual per locus
	 * @param indName individual name
	 * @param missingSymbol symbol for missing data, kept in the reads as it has a quality
	 * @param gapSymbol symbol for gaps, removed from the reads
	 * @param locusList loci to write
	 * @return readable NGS data with individual names and sequences
	 * @throws JDOMException
	 */
	private ArrayList<String[]> parseNGSSampleData(LinkedHashMap<Locus, DataNGS> indDataNGS, String indName,
			String missingSymbol, String gapSymbol, ArrayList<Locus> locusList)
			throws JDOMException {
		
		ArrayList<String[]> dataList = new ArrayList<String[]>();
		
		ArrayList<StringBuilder> indData = new ArrayList<StringBuilder>();
		indData.add(new StringBuilder());

		for (Locus locus : locusList) {
			DataNGS data = indDataNGS.get(locus);
			if (data != null) {
				for (Read read : data.data) {
					// delete gap symbol (gaps have no quality)
					String seq = read.read.replace(gapSymbol, "");
					String quality = read.getQuality();
					// A read whose quality is null or "*" is skipped with a warning. An individual
					// left with no reads writes nothing.
					if (quality != null && !quality.equals("*")) {
						dataList.add(new String [] {
								" locus:" + locus.name
								+ " read:" + read.name,
								seq, quality});
					} else {
						log.warn("Quality values are missing in "
								+ indName + " --> read removed!");
					}
				}
			}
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
