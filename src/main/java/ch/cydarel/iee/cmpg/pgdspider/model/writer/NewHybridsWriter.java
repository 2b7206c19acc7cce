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
import ch.cydarel.iee.cmpg.pgdspider.util.AlignmentBuilder;
import ch.cydarel.iee.cmpg.pgdspider.util.MergeFiles;

import java.io.File;
import java.io.FileOutputStream;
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
 * Writes a NewHybrids file for one data type: a header followed by one line per individual. Each
 * locus has two integer alleles, with -1 for missing.
 */
public class NewHybridsWriter implements SpiderWriter{

	private final Logger log;

	private final Controller controller;

	private final FileInfo fileFormatInfo;
	private final static String FORMAT = FileFormatEnum.NEWHYBRIDS.toString();


	/**
	 * Holds all questions of this writer object (question_ID-question) aviable
	 * for the user.
	 */
	private final Map<String, Question> writerQuestions;
	/**
	 * this question is used to set the datatype for datatype, set if there are
	 * more then one
	 */
	private static final String DATA_TYPE_QUESTION = 
			"NEWHYBRIDS_WRITER_DATA_TYPE_QUESTION";

	/**
	 * this question is used to set the integer codes of the SNP nucleotides
	 */
	private static final String SNP_CODE_QUESTION = 
			"NEWHYBRIDS_WRITER_SNP_CODE_QUESTION";

	
	/**
	 * This is a List of all DataTypes that this writer object
	 * can write.
	 */
	private final List<DataTypeEnum> allowedDataType;

	// used to check if the writer is writing atm.
	private boolean isWriting = false;
	String directory = null;

	// for Hybrids, the allele has to be an integer
	private ArrayList<String> alleleList = new ArrayList<String>();

	// indicate SNP code
	String[] snpCodes = null;

	public NewHybridsWriter(Controller controller) {
		log = LogManager.getLogger(this.getClass().getName());
		this.controller = controller;
		fileFormatInfo = FileInfoFactory.getFileInfoInstance(FileFormatEnum.NEWHYBRIDS);
		// makes list of DataTypes that can be written
		allowedDataType = prepareDataTypeList();
		writerQuestions = new HashMap<String, Question>();
		prepareQuestions();
	}

	/**
	 * Fills and returns the list if DataTypeEnums this writer object can write.
	 * 
	 * @return list with all legal DataTypes for this writer
	 */
	private List<DataTypeEnum> prepareDataTypeList() {
		// The order here is the order of options in the data type question.
		List<DataTypeEnum> res = new ArrayList<DataTypeEnum>(4);
		res.add(DataTypeEnum.MICROSAT);
		res.add(DataTypeEnum.STANDARD);
		res.add(DataTypeEnum.SNP);
		res.add(DataTypeEnum.DNA);
		return res;
	}

	/**
	 * This method creates the questions needed for the NewHybrids writer.
	 */
	private void prepareQuestions() {
		List<SelectDataTypeItem> dataTypes;
		Question question;
		// create question for datatype selection
		dataTypes = new ArrayList<SelectDataTypeItem>();
		for (DataTypeEnum name : allowedDataType) {
			dataTypes.add(new SelectDataTypeItem(name.toString(), name));
		}
		// Offered with all writable types. The options are replaced at write time by the types
		// actually present.
		question = new SelectDataTypeQuestionImpl(
				null,
				DATA_TYPE_QUESTION, 
				FORMAT + " (optional)", 
				"Specify which data type should be included in the " + FORMAT + " file:",
				dataTypes,
				0);
		writerQuestions.put(DATA_TYPE_QUESTION, question);

		question = new TextQuestionImpl(
				null, 
				SNP_CODE_QUESTION,
				FORMAT + " (optional)",
				"If " + DataTypeEnum.SNP.toString() + " data are encoded as nucleotides, "
				+ "\nenter the integers that code for nucleotide A, T, C, G (comma separated, e.g 1,2,3,4):",
                1, true);
		writerQuestions.put(SNP_CODE_QUESTION, question);
	}

	/**
	 * Converts the original PGD object information into a Hybrids file with
	 * a header.
	 * 
	 * @param pgd    The original PGD information data read from the input file.
	 * @param outputStream    Not used; the output file is taken from the controller.
	 * @throws ConvertException    if the conversion fails
	 */
	@Override
	public void write(PGD pgd, OutputStream outputStream)
			throws ConvertException {
		try {
			controller.triggerActive(false);
			DataTypeEnum type = pgd.dataTypes.get(0);
			ArrayList<Locus> locusList;

			// With a single data type, all loci are written, with no filtering by type.
			if (pgd.dataTypes.size() == 1) {
				if (!allowedDataType.contains(type)) {
					log.error("No Microsat, SNP or Standard data in the input file. "
							+ FORMAT + " can only handle these data types!!!");
					return;
				}
				locusList = pgd.locusList;
			} else {
            	//remove data types this writer cannot handle from list
				for (int i = pgd.dataTypes.size()-1; i >= 0; i--) {
					if (!allowedDataType.contains(pgd.dataTypes.get(i))) {
						pgd.dataTypes.remove(i);
					}
				}
				if (pgd.dataTypes.size() == 0) {
					log.error("No Microsat, SNP or Standard data in the input file. "
							+ FORMAT + " can only handle these data types!!!");
					return;
				}
				
				type = pgd.dataTypes.get(0);
    			if (pgd.dataTypes.size() > 1) {
    				//choose active data type
					SelectDataTypeQuestion question = (SelectDataTypeQuestion) writerQuestions.get(DATA_TYPE_QUESTION);
					// An answer given earlier is reused. The user is only asked when no answer
					// exists, with the options narrowed to the types present.
					if (!question.isAnswered()) {
						List<SelectDataTypeItem> dataTypes = new ArrayList<SelectDataTypeItem>();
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

			// SNP coding
			if (type == DataTypeEnum.SNP) {
				Question question = writerQuestions.get(SNP_CODE_QUESTION);
				String snpCoding = question.getAnswer().trim();
				// An empty answer leaves snpCodes unset, so nucleotide SNPs later fall back to the
				// default codes 1 to 4. Codes beyond the fourth are ignored.
				if (!snpCoding.equals("")) {
					String[] snpCodeList = snpCoding.split(",");
					if (snpCodeList.length < 4) {
						log.error("SNP coding: not enough integers provided!!!");
						return;
					}
					// Codes are kept in the order A, T, C, G, matching the question text. For
					// example, "5,6,7,8" maps A to 5 and G to 8.
					snpCodes = new String[4];
					snpCodes[0] = snpCodeList[0].trim();
					snpCodes[1] = snpCodeList[1].trim();
					snpCodes[2] = snpCodeList[2].trim();
					snpCodes[3] = snpCodeList[3].trim();
				}
			}

			// check if the data set is haploid or diploid
			int ploidyLevel = pgd.ploidy;

			// Haploid data aborts the write. Ploidy above 2 is clamped, and every parser stops
			// after two values per locus.
			if (ploidyLevel == 1) {
				log.error(FORMAT + " need diploid data!!!");
				return;
			}else if(ploidyLevel != 2){
				ploidyLevel = 2;
				log.warn(FORMAT + " is only able to deal with diploid data "
						+ "(only first two reads are printed)!");
			}

			//create data file and header file
			String outputFilePath = controller.getOutputfiles()[controller.getActiveFile()].getAbsolutePath();
			// Temporary file names come from the output path with its last extension dropped. For
			// example, /x/run.txt gives /x/run_PGDSpider_data.txt and /x/run_PGDSpider_header.txt.
			// The output name must contain a dot.
			String outputPath = outputFilePath.substring(
					0, outputFilePath.lastIndexOf(".")) + "_PGDSpider";
			File dataFile = new File(outputPath + "_data.txt");
			OutputStream outputStreamData = new FileOutputStream(dataFile);
			PrintWriter dataOutfile = new PrintWriter(outputStreamData);

			//write individual data
			int indCount = 0;
			for (Pop pop : pgd.popList) {
				for (Ind ind : pop.indList) {
					controller.triggerActive(false); //check if execution stopped by user
					String indData = null;
					if (type == DataTypeEnum.MICROSAT) {
						indData = parseMicrosatSampleData(ind.indDataMicrosat, pgd.getMicrosatMissing(),
								locusList, ploidyLevel);
					} else if (type == DataTypeEnum.SNP) {
						indData = parseSNPSampleData(ind.indDataSNP, pgd.getMissing(), locusList, ploidyLevel);
					} else if (type == DataTypeEnum.STANDARD) {
						indData = parseStandardSampleData(ind.indDataStandard, pgd.getMissing(),
								locusList, ploidyLevel);
					}else if(type == DataTypeEnum.DNA){
						indData = parseDNASampleData(ind.indDataDNA, pgd.getMissing(),
								locusList, ploidyLevel);
					}
					// A null result means the individual has none of the selected loci. It is then
					// skipped entirely and not counted.
					if (indData != null) {
						// An individual with frequency 3 is written as three lines with
						// consecutive indices.
						for (int j=1; j<=ind.getFrequency(); j++) {
							indCount++;
							// Each line is the running index followed by space-separated integer
							// alleles, for example "1 2 4 -1 -1".
							dataOutfile.println(indCount + indData.toString());
						}
					}
				}
			}
			dataOutfile.close();

			// The header is written only after the data file, because NumIndivs needs the final
			// count of written lines. That count includes repeats from individual frequencies, so
			// it can differ from the number of Ind objects.
			File headerFile = new File(outputPath + "_header.txt");
			OutputStream outputStreamHeader = new FileOutputStream(headerFile);
			PrintWriter headerOutfile = new PrintWriter(outputStreamHeader);
			headerOutfile.println("NumIndivs " + indCount);
			headerOutfile.println("NumLoci " + locusList.size());
			headerOutfile.println("Digits 1");
			headerOutfile.println("Format NonLumped");
			headerOutfile.print("LocusNames");
			for (Locus locus : locusList) {
				headerOutfile.print(" " + locus.name.replace(" ", "_"));
			}
			headerOutfile.println();
			headerOutfile.close();
			// Concatenates header then data into the chosen output file. The two temporary files
			// are removed only after a successful merge.
			MergeFiles.mergeFiles(new File(outputFilePath), new File[] {headerFile, dataFile});
			headerFile.delete();
			dataFile.delete();
		} catch (OutOfMemoryError e) {
			log.debug(e.getMessage(), e);
			log.error("not enough memory. To increase the allowed memory see help.");
		} catch (Exception e) {
			throw new ConvertException(e);
		}
	}

	/**
	 * Write data to hybrids format
	 * 
	 * @param indDataDNA     Search in this individual data HashMap for specific DNA data
	 * @param missingSymbol  Symbol marking missing data
	 * @param locusList      An ArrayList of locus that contain the data
	 * @param ploidy	     Ploidy of the data set
	 * @return               data written in hybrids format
	 */
	private String parseDNASampleData(LinkedHashMap<Locus, DataDNA> indDataDNA, String missingSymbol, 
			ArrayList<Locus> locusList, int ploidy) throws JDOMException {
		StringBuilder indData = new StringBuilder();

		boolean lociExist = false;
		for (Locus locus : locusList) {
			DataDNA data = indDataDNA.get(locus);
			if (data != null) {
				lociExist = true;
				// With more sequences than the ploidy, they are collapsed into one ambiguity
				// consensus coded as a single allele, and the second copy is written as missing.
				// The first character of the missing symbol is the gap or missing character for
				// the alignment.
				if (data.data.size() > ploidy) {
					//consensus sequence
					AlignmentBuilder alignmentBuilder = new AlignmentBuilder(missingSymbol.toCharArray()[0], data.data);
					String seq = alignmentBuilder.getAmbiguityConsensus(true).toString();
					// alleleList is shared by all loci, individuals and data types of this writer
					// instance. The same string therefore always gets the same code, numbered from
					// 1 in order of first appearance.
					if (alleleList.contains(seq)) {
						seq = Integer.toString(alleleList.indexOf(seq)+1);
					} else {
						alleleList.add(seq);
						log.info("Allele \"" + seq + "\" converted to \"" + alleleList.size() + "\"");
						seq = Integer.toString(alleleList.size());
					}
					indData.append(" " + seq);
					if (ploidy == 2) {
						indData.append(" -1");
					}
				} else {
					for (StringBuilder seq : data.data) {
						String newSeq = seq.toString();
						if (alleleList.contains(newSeq)) {
							newSeq = Integer.toString(alleleList.indexOf(newSeq)+1);
						} else {
							alleleList.add(newSeq);
							log.info("Allele \"" + newSeq + "\" converted to \"" + alleleList.size() + "\"");
							newSeq = Integer.toString(alleleList.size());
						}
						indData.append(" " + newSeq);
					}
					// Pads to the ploidy with -1 when fewer sequences than copies are present.
					for (int i=data.data.size(); i<ploidy; i++) {
						indData.append(" -1");
					}
				}
			} else {
				for (int i=0; i<ploidy; i++) {
					indData.append(" -1");
				}
			}
		}
		if (!lociExist) {
			return null;
		} else {
			return indData.toString();
		}
	}

	/**
	 * Write data to hybrids format
	 * 
	 * @param indDataSNP     Search in this individual data HashMap for specific SNP data
	 * @param missingSymbol  Symbol marking missing data
	 * @param locusList      An ArrayList of locus that contain the data
	 * @param ploidy	     Ploidy of the data set
	 * @return               data written in hybrids format
	 */
	private String parseSNPSampleData(LinkedHashMap<Locus, DataSNP> indDataSNP, String missingSymbol, 
			ArrayList<Locus> locusList, int ploidy) throws JDOMException {
		StringBuilder indData = new StringBuilder();

		boolean lociExist = false;
		for (Locus locus : locusList) {
			DataSNP data = indDataSNP.get(locus);
			if (data != null) {
				if (!data.isDigit) {
					// Default codes are chosen once and kept for the rest of the write, with a
					// single warning.
					if (snpCodes == null) {
						log.warn("SNP data are converted to integers (A=1, T=2, C=3, G=4)!");
						snpCodes = new String[4];
						snpCodes[0] = "1";
						snpCodes[1] = "2";
						snpCodes[2] = "3";
						snpCodes[3] = "4";
					}
					// Nucleotide-coded loci are converted with snpCodes before output, so only
					// integers or the missing symbol reach the loop below.
					data.convertToInt(snpCodes, missingSymbol);
				}
				lociExist = true;
				int count = 0;
				for (String snp : data.data) {
					if (snp.equals(missingSymbol)) {
						indData.append(" " + (-1));
					} else {
						indData.append(" " + snp);
					}
					// Writes at most ploidy values per locus. The loop after it pads with -1 when
					// fewer were stored.
					if (++count == ploidy) {
						break;
					}
				}
				
				for (int i=data.data.size(); i<ploidy; i++) {
					indData.append(" " + (-1));
				}
			} else {
				// A locus absent for this individual is written as ploidy missing values, so every
				// line keeps the same column count.
				for (int i=0; i<ploidy; i++) {
					indData.append(" " + (-1));
				}
			}
		}
		if (!lociExist) {
			return null;
		} else {
			return indData.toString();
		}
	}

	/**
	 * Write data to hybrids format
	 * 
	 * @param indDataStandard     Search in this individual data HashMap for specific data
	 * @param missingSymbol       Symbol marking missing data
	 * @param locusList           An ArrayList of locus that contain the data
	 * @param ploidy	          Ploidy of the data set
	 * @return                    data written in hybrids format
	 */
	private String parseStandardSampleData(LinkedHashMap<Locus, DataStandard> indDataStandard, String missingSymbol, 
			ArrayList<Locus> locusList, int ploidy) throws JDOMException {
		StringBuilder indData = new StringBuilder();

		boolean lociExist = false;
		for (Locus locus : locusList) {
			DataStandard data = indDataStandard.get(locus);
			if (data != null) {
				lociExist = true;
				int count = 0;
				for (String oneData : data.data) {
					if (oneData.equals(missingSymbol)) {
						indData.append(" " + (-1));
					} else {
						// Values that already parse as integers are written unchanged. Only
						// non-numeric values are mapped through alleleList.
						try {
							Integer.parseInt(oneData);
						} catch (NumberFormatException e) {
							if (alleleList.contains(oneData)) {
								oneData = Integer.toString(alleleList.indexOf(oneData)+1);
							} else {
								alleleList.add(oneData);
								log.info("Allele \"" + oneData + "\" converted to \"" + alleleList.size() + "\"");
								oneData = Integer.toString(alleleList.size());
							}
						}
						indData.append(" " + oneData);
					}
					if (++count == ploidy) {
						break;
					}
				}
				for (int i=data.data.size(); i<ploidy; i++) {
					indData.append(" " + (-1));
				}
			} else {
				for (int i=0; i<ploidy; i++) {
					indData.append(" " + (-1));
				}
			}
		}
		if (!lociExist) {
			return null;
		} else {
			return indData.toString();
		}
	}

	/**
	 * Write data to hybrids format
	 * 
	 * @param indDataMicrosat        Search in this individual data HashMap for specific data
	 * @param missingSymbolMicrosat  Value marking missing data
	 * @param locusList              An ArrayList of locus that contain the data
	 * @param ploidy	             Ploidy of the data set
	 * @return                       data written in hybrids format
	 */
	private String parseMicrosatSampleData(LinkedHashMap<Locus, DataMicrosat> indDataMicrosat, int missingSymbolMicrosat, 
			ArrayList<Locus> locusList, int ploidy) throws JDOMException {
		StringBuilder indData = new StringBuilder();

		boolean lociExist = false;
		for (Locus locus : locusList) {
			DataMicrosat data = indDataMicrosat.get(locus);
			if (data != null) {
				lociExist = true;
				String dataString;
				int count = 0;
				for (int oneData : data.data) {
					// Only values equal to the microsatellite missing value become -1. All others
					// are written as their integer value.
					if (oneData == missingSymbolMicrosat) {
						dataString = " " + (-1);
					} else {
						dataString = Integer.toString(oneData);
					}
					indData.append(" " + dataString);
					if (++count == ploidy) {
						break;
					}
				}
				for (int i=data.data.size(); i<ploidy; i++) {
					indData.append(" " + (-1));
				}
			} else {
				for (int i=0; i<ploidy; i++) {
					indData.append(" " + (-1));
				}
			}
		}
		if (!lociExist) {
			return null;
		} else {
			return indData.toString();
		}
	}

	/**
	 * @return The Type of file that will be given to the factory to determine which writer is used (e.g. for GUI purposes)
	 */
	@Override
	public FileFormatEnum getFormat() {
		return fileFormatInfo.getFormat();
	}

	/**
	 *  This method return the information about the file format which this spider writer writes.
	 */
	@Override
	public FileInfo getFileFormatInfo() {
		return fileFormatInfo;
	}

	/**
	 * This method returns a list of questions for the advanced tab. You have to
	 * implement the distinction between reading questions and writing questions
	 * yourself.
	 * 
	 * @return list with all questions
	 */
	@Override
	public List<Question> getWriterQuestions() {
		// Returns a new list, so callers cannot add or remove entries in writerQuestions.
		return new ArrayList<Question>(writerQuestions.values());
	}

	@Override
	public String toString(){
		return fileFormatInfo.getFormat().toString();
	}

	/**
	 * Used to check if writer is writing.
	 * @return True, if the writer is currently writing.
	 */
	@Override
	public boolean isWriting() {
		return isWriting;
	}
}
