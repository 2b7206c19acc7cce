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
 * Writes the pgd into a FDIST2 file. Only one data type is written per file; if the input
 * contains several allowed data types, the user is asked which one to output.
 * 
 */
public class Fdist2Writer implements SpiderWriter {
	private final Logger log = LogManager.getLogger(getClass().getName());
	
	private final Controller controller; // gets information from controller, e.g. task to ask questions etc
	private final FileInfo fileFormatInfo;
	
	private static final String FORMAT = FileFormatEnum.FDIST2.toString();
	
	private final Map<String, Question> writerQuestions = new HashMap<String, Question>();
	private final static String DATA_TYPE_QUESTION = "FDIST2_WRITER_DATA_TYPE_QUESTION";
	private final List<DataTypeEnum> allowedDataType;
	
	private boolean isWriting = false;
	
	/**
	 * Constructor
	 * 
	 * @param controller
	 *            the controller
	 */
	public Fdist2Writer(Controller controller) {
		this.fileFormatInfo = FileInfoFactory.getFileInfoInstance(FileFormatEnum.FDIST2);
		this.controller = controller;
		// Must be set before prepareQuestions, which builds the question options from this list.
		this.allowedDataType = prepareDataTypeList();
		prepareQuestions();
	}
	
	/**
	 * Generates a list with all DataTypeEnum's that are allowed in FDIST2. Needs to be adapted if new data types should be supported!
	 * 
	 * @return the list with all allowed data types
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
	 * Generate writer questions for FDIST2 writer.
	 */
	private void prepareQuestions() {
		List<SelectDataTypeItem> dataTypes = new ArrayList<SelectDataTypeItem>();
		for (DataTypeEnum name : allowedDataType){
			dataTypes.add(new SelectDataTypeItem(name.toString(), name));
		}
		// The default answer index 0 selects the first allowed type, MICROSAT.
		Question question = new SelectDataTypeQuestionImpl(null, DATA_TYPE_QUESTION, FORMAT + " (optional)", "Specify which data type should be included in " +
												"the " + FORMAT + " file \n(" + FORMAT + " can only analyze one data type per file):", dataTypes, 0);
		writerQuestions.put(DATA_TYPE_QUESTION, question);
	}
	
	@Override
	public void write(PGD pgd, OutputStream outputStream) throws ConvertException {
		controller.triggerActive(false);
		try {
			PrintWriter outfile = new PrintWriter(outputStream);
			DataTypeEnum type = pgd.dataTypes.get(0);
			ArrayList<Locus> locusList;
			// With a single allowed type, the whole locus list is written without filtering by
			// type.
			if (pgd.dataTypes.size() == 1) { // If the data type is only one and valid, give the locus list of it to the locusList
				if (allowedDataType.contains(type)) {
				locusList = pgd.locusList; 
				} else {
					log.error("No sequence, Microsat, SNP or Standard data in the input file. " + FORMAT + " can only handle these data types!!!");
					// Closing the PrintWriter also closes outputStream, so the result is an empty
					// output and no exception, only the logged error.
					outfile.close();
					return;
				}
			} else { // If there are more than one data type or non-valid data type in the input file
				// First, remove invalid data type
				for (int i=pgd.dataTypes.size()-1; i>=0; i--) { // Backwards in order to get safe removing
					if (!allowedDataType.contains(pgd.dataTypes.get(i))) {
						// This changes the caller's PGD: after this write its dataTypes holds only
						// the types FDIST2 accepts.
						pgd.dataTypes.remove(i);
					}
				}
				if (pgd.dataTypes.size() == 0) { // There is no valid data type
					log.error("No sequence, Microsat, SNP or Standard data in the input file. " + FORMAT + " can only handle these data types!!!");
					outfile.close();
					return;
				}
				type = pgd.dataTypes.get(0);
				if (pgd.dataTypes.size() > 1) { // after removing, there is still more than one valid data data type. Ask which data type should be converted to FDIST2 file.
					SelectDataTypeQuestion question = (SelectDataTypeQuestion) writerQuestions.get(DATA_TYPE_QUESTION);
					// An answered question is reused, so the choice is asked once and then applies
					// to every later write with this writer.
					if (!question.isAnswered()) {
						List<SelectDataTypeItem> dataTypes = new ArrayList<SelectDataTypeItem>();
						for (DataTypeEnum name : pgd.dataTypes){
							dataTypes.add(new SelectDataTypeItem(name.toString(), name));
						}
						// The options shown are narrowed to the allowed types actually present,
						// replacing the full list built in prepareQuestions.
						question.setOptions(dataTypes);
						controller.ask(question);
					}
					type = question.getAnswerDataType();
				}
				locusList = pgd.getLociByType(type);
			}
						
			// Header: a line with 0, the number of populations, the number of loci written, then a
			// blank line.
			outfile.println(0);
			outfile.println(pgd.popList.size());
			outfile.println(locusList.size());
			outfile.println();
			
			for (Locus locus : locusList) { // The outer loop is "locus". First locus then population.
				ArrayList<LinkedHashMap<String, Integer>> popAlleles = new ArrayList<LinkedHashMap<String, Integer>>(); // "LinkedHashMap" keeps the allele order
				ArrayList<String> lociAlleles = new ArrayList<String>();
				for (Pop pop : pgd.popList) {
					// Counts are weighted by the individual's frequency: an individual with
					// frequency 3 carrying allele "A" in both copies adds 6 to "A".
					LinkedHashMap<String, Integer> allelesCount = new LinkedHashMap<String, Integer>(); // If the allele appears twice, "+freq" is added to its count
					for (Ind ind : pop.indList) {
						controller.triggerActive(false);
						if (type == DataTypeEnum.DNA) {
							if (ind.indDataDNA.get(locus) != null) {
								parseDNASampleData(ind.indDataDNA.get(locus).data, ind.getFrequency(), pgd.getMissing(), allelesCount, lociAlleles);
							}
						} else if (type == DataTypeEnum.SNP) {
							if (ind.indDataSNP.get(locus) != null) {
								parseStandardOrSNPSampleData(ind.indDataSNP.get(locus).data, ind.getFrequency(), pgd.getMissing(), allelesCount, lociAlleles);
							}
						} else if (type == DataTypeEnum.STANDARD) {
							if (ind.indDataStandard.get(locus) != null) {
								parseStandardOrSNPSampleData(ind.indDataStandard.get(locus).data, ind.getFrequency(), pgd.getMissing(), allelesCount, lociAlleles);
							}
						} else if (type == DataTypeEnum.MICROSAT) {
							if (ind.indDataMicrosat.get(locus) != null) {
								parseMicrosatSampleData(ind.indDataMicrosat.get(locus).data, ind.getFrequency(), pgd.getMicrosatMissing(), allelesCount, lociAlleles);
							}
						}
					}
					popAlleles.add(allelesCount);
				}
				
				// lociAlleles holds each distinct allele once, in order of first appearance across
				// all populations, so every population line below has its columns in the same
				// order.
				outfile.println(lociAlleles.size());
				
				for (LinkedHashMap<String, Integer> allelesCount : popAlleles) { // one line per population, alleles missing in it are written as 0
					for (String oneAllele : lociAlleles) {
						if (allelesCount.containsKey(oneAllele)) {
							outfile.print(allelesCount.get(oneAllele) + " ");
						} else {
							outfile.print("0 ");
						}
					}
					outfile.println();
				}
				outfile.println();
			}
			outfile.close();
			
			
		} catch (OutOfMemoryError e) {
			log.debug(e.getMessage(), e);
			log.error("not enough memory. To increase the allowed memory see help.");
			return;
		} catch (Exception e) {
			// Any other failure, including one from a parse method, reaches the caller as a
			// ConvertException.
			throw new ConvertException(e);
		}
	}
	/*
	 * Parse the data and count the number of same alleles.
	 */
	private void parseDNASampleData(ArrayList<StringBuilder> data, int freq, String missingSymbol, LinkedHashMap<String, Integer> allelesCount, ArrayList<String> lociAlleles) throws JDOMException {
		for(StringBuilder seq : data){ // Get data one by one.
			String seqString = seq.toString();
			// Keep alignment sequences as one Strings
			seqString = seqString.replaceAll("\\s+",""); // remove whitespace from the sequence
			if (!seqString.equals(missingSymbol)){
				if (!lociAlleles.contains(seqString)) { // if the allele appears for the first time...
					lociAlleles.add(seqString);
				}
				if (allelesCount.containsKey(seqString)) {
					allelesCount.put(seqString, allelesCount.get(seqString) + freq);
				} else {
					allelesCount.put(seqString, freq);
				}
			}
		}
	}
	/*
	 * Parse the data and count the number of same alleles.
	 */
	private void parseStandardOrSNPSampleData(ArrayList<String> data, int freq, String missingSymbol, LinkedHashMap<String, Integer> allelesCount, ArrayList<String> lociAlleles) throws JDOMException {
		for(String oneData : data){ // Get data one by one.
			if (!oneData.equals(missingSymbol)) {
				if (!lociAlleles.contains(oneData)) { // if the allele appears for the first time...
					lociAlleles.add(oneData);
				}
				if (allelesCount.containsKey(oneData)) {
					allelesCount.put(oneData, allelesCount.get(oneData) + freq);
				} else {
					allelesCount.put(oneData, freq);
				}
			}
		}
	}
	/*
	 * Parse the data and count the number of same alleles.
	 */
	private void parseMicrosatSampleData(ArrayList<Integer> data, int freq, int microsatMissing, LinkedHashMap<String, Integer> allelesCount, ArrayList<String> lociAlleles) throws JDOMException {
		for(Integer oneData : data){ // Get data one by one.
			// microsatMissing is an int, so oneData is unboxed and compared by value, not by
			// reference.
			if (oneData != microsatMissing) {
				String dataString = oneData.toString();
				if (!lociAlleles.contains(dataString)) { // if the allele appears for the first time...
					lociAlleles.add(dataString);
				}
				if (allelesCount.containsKey(dataString)) {
					allelesCount.put(dataString, allelesCount.get(dataString) + freq);
				} else {
					allelesCount.put(dataString, freq);
				}
			}
		}
	}
	
	@Override
	public FileFormatEnum getFormat() {
		return this.fileFormatInfo.getFormat();
		
	}
	
	@Override
	public FileInfo getFileFormatInfo() {
		return fileFormatInfo;
	}
	
	@Override
	public List<Question> getWriterQuestions() {
		// The returned list is a fresh copy, but it holds the same Question objects, so answering
		// one changes this writer's state.
		return new ArrayList<Question>(writerQuestions.values());
	}
	
	@Override
	public String toString(){
		return fileFormatInfo.getFormat().toString();
	}
	
	@Override
	public boolean isWriting() {
		return isWriting;
	}
}
