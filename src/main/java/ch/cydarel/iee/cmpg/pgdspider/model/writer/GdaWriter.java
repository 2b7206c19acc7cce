/*
 * Converts a PGD data set into a GDA Nexus text file. write picks one allowed data type: either
 * the only one present, or the one the user chooses through a select-data-type question. It then
 * gathers the loci of that type and prints a GdaData block with dimensions, format, locus labels
 * and a matrix of populations and individuals. Each individual's genotype string comes from one of
 * four parse methods, one per data type; each joins alleles with "/" and pads absent reads with
 * the missing symbol up to the ploidy. DNA sequences are replaced by 1-based numbers kept in
 * alleleList, which lives as long as this writer, so numbering carries on across calls to write.
 */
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

public class GdaWriter implements SpiderWriter {
	
	/** Instance of the log4j logger */
	private final Logger log = LogManager.getLogger(this.getClass().getName());
	
	/**
	 * Format descriptor for GDA, shared by getFormat, getFileFormatInfo and toString.
	 */
	private final FileInfo fileFormatInfo = FileInfoFactory
			.getFileInfoInstance(FileFormatEnum.GDA);
	
	private final Controller controller;
	
	/** format of the output file, in this case GDA */
    private static final String FORMAT = FileFormatEnum.GDA.toString();
	
	/**
	 * Questions keyed by their id; only DATA_TYPE_QUESTION is stored, and getWriterQuestions hands
	 * out a copy of the values.
	 */
	private final Map<String, Question> writerQuestions = new HashMap<String, Question>();
	
	/** question about dataType */
	private static final String DATA_TYPE_QUESTION = "GDA_WRITER_DATA_TYPE_QUESTION";
	
	/** data types that can be handled by GDA*/
	private final List<DataTypeEnum> allowedDataType;
	
	/** indicate whether a conversion is happening. */
	private boolean isWriting = false;
	
	/**
	 * Number table for DNA alleles: the sequence at index i is written as the number i+1, and new
	 * sequences are appended.
	 */
	private ArrayList<String> alleleList = new ArrayList<String>();
	
	/** newline */
    private static final String NEWLINE = System.getProperties().getProperty("line.separator");
	/**
	 * allowedDataType must be set before prepareQuestions runs, because the question's initial
	 * options are built from that list.
	 */
	public GdaWriter(Controller controller) {
		this.controller = controller;
		allowedDataType = prepareDataTypeList();
		prepareQuestions();
	}
	
	private List<DataTypeEnum> prepareDataTypeList() {
		List<DataTypeEnum> res = new ArrayList<DataTypeEnum>(6);
		
		res.add(DataTypeEnum.MICROSAT);
		res.add(DataTypeEnum.SNP);
		res.add(DataTypeEnum.STANDARD);
		res.add(DataTypeEnum.DNA);
		
		return res;
	}
	
	private void prepareQuestions() {		
		List<SelectDataTypeItem> dataTypes = new ArrayList<SelectDataTypeItem>();
		for (DataTypeEnum name : allowedDataType) {
			dataTypes.add(new SelectDataTypeItem(name.toString(), name));
		}
		
		// The initial options list all four allowed types; write replaces them with the types
		// actually present in the input before asking.
		Question question = new SelectDataTypeQuestionImpl(null, DATA_TYPE_QUESTION,
				FORMAT + " (optional)", "Specify which data type should be included in the " + FORMAT + " file \n(" + FORMAT + " can only analyze one data type per file):",
				dataTypes, 0);
		
		writerQuestions.put(DATA_TYPE_QUESTION, question);
	}
	
	@Override
	public void write(PGD pgd, OutputStream outputStream) throws ConvertException {
		controller.triggerActive(false);
		try {
		// create output writer
		PrintWriter outfile = new PrintWriter(outputStream);
		
		// An empty dataTypes list makes get(0) throw IndexOutOfBoundsException, which the generic
		// catch below wraps in a ConvertException.
		DataTypeEnum type = pgd.dataTypes.get(0);
		
		ArrayList<Locus> locusList;
		// With a single data type, the whole pgd.locusList is used unfiltered; with several, only
		// the loci of the chosen type are taken.
		if (pgd.dataTypes.size() == 1) {
			if (allowedDataType.contains(type)) {
				locusList = pgd.locusList;
			} else {
				log.error("No Microsat, SNP, or Standard data in the input file. " + FORMAT + " can only handle these data types!!!");
				outfile.close();
				return;
			}
		} else {
			// remove types that are not allowed
			for (int i = pgd.dataTypes.size() - 1; i >= 0; i--) {
				if (!allowedDataType.contains(pgd.dataTypes.get(i))) {
					pgd.dataTypes.remove(i);
				}
			}
			if (pgd.dataTypes.size() == 0) {
				log.error("No Microsat, SNP, or Standard data in the input file. " + FORMAT + " can only handle these data types!!!");
				outfile.close();
				return;
			} else {
				type = pgd.dataTypes.get(0);
				// The user is asked only when two or more allowed types survive, e.g. DNA plus
				// MICROSAT; a single survivor is used directly.
				if (pgd.dataTypes.size() > 1) {
					SelectDataTypeQuestion question = (SelectDataTypeQuestion) writerQuestions.get(DATA_TYPE_QUESTION);
					// Once answered, the question is not asked again by this writer, and the
					// stored answer is reused for later writes.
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
		}
		
		// Nothing has been printed yet, so returning here leaves the output empty.
		if (locusList.size() == 0) {
			log.error("No " + type + " data!");
			outfile.close();
			return;
		}
		
		int ploidyLevel = pgd.ploidy;
		
		// Example: ploidy 4 becomes 2, so each parse method prints only the first two reads per
		// locus; ploidy 0 is also treated as diploid.
		if (ploidyLevel == 0 || ploidyLevel > 2) {
			ploidyLevel = 2;
			log.warn(FORMAT + " is only able to deal with haploid/diploid data (only first two reads are printed)!");
		}
		
		
		outfile.println("#Nexus");
		outfile.println();
		
		// start conversion~

		// 1. Datatype
		outfile.println("begin GdaData;");

		// 2. Number of populations and loci
		outfile.println("   dimensions  npops=" + pgd.popList.size() + " nloci=" + locusList.size() + ";");

		// 3. format
		if (ploidyLevel == 1) {
			// Haploid output has no separator; with ploidy 1 the parse methods write one value per
			// locus and never a "/".
			outfile.print("   format  haploid");
		} else {
			outfile.print("   format  separator=/");
		}

		outfile.println(" missing=" + pgd.getMissing() + ";");

		
		// 5. locus allele labels
		outfile.println("   locusallelelabels");
		// Loci are labelled 1..n, with all but the last ending in a comma. Example, three loci: "1
		// a,", "2 b,", then "3 c;". With one locus the loop does not run and only the closing line
		// is printed.
		for (int i = 0; i < locusList.size()-1; i++) {
			outfile.println("\t" + (i+1) + " " + locusList.get(i).name.replace(" ", "_") + ",");
		}
		outfile.println("\t" + locusList.size() + " " + locusList.get(locusList.size()-1).name.replace(" ", "_") + ";");
		
		// 6. Start Matrix
		outfile.println("   matrix");
		
		// 7~9. the population name and individual samples

		int popCount = 0;
		// Each population name opens a line followed by its individuals on new lines. A comma
		// follows every population but the last, and the final ";" closes the matrix.
		for (Pop pop : pgd.popList) {
			outfile.print("\t" + pop.name.replace(" ", "_") + ":");
			for (Ind ind : pop.indList) {
				controller.triggerActive(false);
				String oneData = null;
				if (type == DataTypeEnum.DNA) {
					oneData = parseDNASampleData(ind.indDataDNA, pgd.getMissing(), locusList, ploidyLevel);
					
				} else if (type == DataTypeEnum.SNP){
					oneData = parseSNPSampleData(ind.indDataSNP, pgd.getMissing(), locusList, ploidyLevel);
					
				} else if (type == DataTypeEnum.STANDARD){
					oneData = parseStandardSampleData(ind.indDataStandard, pgd.getMissing(), locusList, ploidyLevel);
					
				} else if (type == DataTypeEnum.MICROSAT){
					oneData = parseMicrosatSampleData(ind.indDataMicrosat, pgd.getMissing(), pgd.getMicrosatMissing(), locusList, ploidyLevel);
				}
				// A null result means the individual has no data at any selected locus, so its
				// line is left out.
				if (oneData != null) {
					outfile.print(NEWLINE + "\t    " + ind.name.trim().replaceAll(" ", "_") + " " + oneData);
				}
				// A frequency above 1 is appended as a tab, a colon and the count.
				if (ind.getFrequency() > 1) {
					outfile.print("\t:" + ind.getFrequency());
				}
			}
			popCount++;
			if (popCount < pgd.popList.size()) outfile.println(",");
		}

		outfile.println(";");
		// end conversion

		// 10. End block
		outfile.println("end;");

		outfile.close();
		} catch (OutOfMemoryError e) {
			log.debug(e.getMessage(), e);
			log.error("not enough memory. To increase the allowed memory see help.");
		} catch (Exception e) {
			throw new ConvertException(e);
		}
	}

	
	/**
	 * Builds " a1/a2 b1/b2 ..." for one individual over locusList, writing each DNA allele as its
	 * number from alleleList. Returns null when the individual has data for none of the loci.
	 */
	private String parseDNASampleData(LinkedHashMap<Locus, DataDNA> indDataDNA, String missingSymbol, ArrayList<Locus> locusList, int ploidy) throws JDOMException {
		StringBuilder indData = new StringBuilder();
		boolean lociExist = false;
		for (Locus locus : locusList) {
			DataDNA data = indDataDNA.get(locus);
			if (data != null) {
				lociExist = true;
				
				// Example with ploidy 2 and three sequences: they collapse into one ambiguity
				// consensus, numbered like any allele, and the second slot is the missing symbol,
				// e.g. " 4/?" if the missing symbol is "?".
				if (data.data.size() > ploidy) {
					// more sequences than ploidy: write the ambiguity consensus as a single allele
					AlignmentBuilder alignmentBuilder = new AlignmentBuilder(missingSymbol.toCharArray()[0], data.data);
					String seq = alignmentBuilder.getAmbiguityConsensus(true).toString();
					// indexOf is 0-based, so adding 1 gives the allele's 1-based number; a new
					// sequence takes number size() after being appended.
					if (alleleList.contains(seq)) {
						seq = Integer.toString(alleleList.indexOf(seq) + 1);
					} else {
						alleleList.add(seq);
						log.info("Allele \"" + seq + "\" converted to \"" + alleleList.size() + "\"");
						seq = Integer.toString(alleleList.size());
					}
					indData.append(" " + seq);
					if (ploidy == 2) {
						indData.append("/" + missingSymbol);
					}
				} else {
					boolean first = true;
					for (StringBuilder seq : data.data) {
						String newSeq = seq.toString();
						if (alleleList.contains(newSeq)) {
							newSeq = Integer.toString(alleleList.indexOf(newSeq) + 1);
						} else {
							alleleList.add(newSeq);
							log.info("Allele \"" + newSeq + "\" converted to \"" + alleleList.size() + "\"");
							newSeq = Integer.toString(alleleList.size());
						}
						if (first) {
							indData.append(" " + newSeq);
							first = false;
						} else {
							indData.append("/" + newSeq);
						}
					}
					// for missing data
					for (int i = data.data.size(); i < ploidy; i++) {
						if (first) {
							indData.append(" " + missingSymbol);
							first = false;
						} else {
							indData.append("/" + missingSymbol);
						}
					}
				}
			} else {
				// for missing data
				boolean first = true;
				for (int i = 0; i < ploidy; i++) {
					if (first) {
						indData.append(" " + missingSymbol);
						first = false;
					} else {
						indData.append("/" + missingSymbol);
					}
				}
			}
		}
		// lociExist becomes true as soon as any locus has data, so a partly missing individual is
		// still written.
		if (lociExist) {
			return indData.toString();
		} else {
			return null;
		}
	}

	
	/**
	 * Same layout as the DNA method, but SNP values are written as they are. Example, ploidy 2
	 * with values A and G: " A/G"; an absent locus gives the missing symbol twice.
	 */
	private String parseSNPSampleData(LinkedHashMap<Locus, DataSNP> indDataSNP, String missingSymbol, ArrayList<Locus> locusList, int ploidy) throws JDOMException {
		StringBuilder indData = new StringBuilder();
		boolean lociExist = false;
		for (Locus locus : locusList) {
			DataSNP data = indDataSNP.get(locus);
			if (data != null) {
				lociExist = true;
				int count = 0;
				for (String snp : data.data) {
					if (count == 0) {
						indData.append(" " + snp);
					} else {
						indData.append("/" + snp);
					}
					count++;
					// Extra reads beyond the ploidy are dropped, so three reads at ploidy 2 print
					// only the first two.
					if (count == ploidy) break;
				}
				// for missing data
				for (int i = data.data.size(); i < ploidy; i++) {
					if (count == 0) {
						indData.append(" " + missingSymbol);
					} else {
						indData.append("/" + missingSymbol);
					}
					count++;
				}
			} else {
				// for missing data
				boolean first = true;
				for (int i = 0; i < ploidy; i++) {
					if (first) {
						indData.append(" " + missingSymbol);
						first = false;
					} else {
						indData.append("/" + missingSymbol);
					}
				}
			}
		}
		if (lociExist) {
			return indData.toString();
		} else {
			return null;
		}
	}
	
	
	/**
	 * Same layout as the SNP method, applied to standard character values.
	 */
	private String parseStandardSampleData(LinkedHashMap<Locus, DataStandard> indDataStandard, String missingSymbol, ArrayList<Locus> locusList, int ploidy) throws JDOMException {
		StringBuilder indData = new StringBuilder();
		boolean lociExist = false;
		for (Locus locus : locusList) {
			DataStandard data = indDataStandard.get(locus);
			if (data != null) {
				lociExist = true;
				int count = 0;
				for (String oneData : data.data) {
					if (count == 0) {
						indData.append(" " + oneData);
					} else {
						indData.append("/" + oneData);
					}
					count++;
					if (count == ploidy) break;
				}
				// for missing data
				for (int i = data.data.size(); i < ploidy; i++) {
					if (count == 0) {
						indData.append(" " + missingSymbol);
					} else {
						indData.append("/" + missingSymbol);
					}
					count++;
				}
			} else {
				// for missing data
				boolean first = true;
				for (int i = 0; i < ploidy; i++) {
					if (first) {
						indData.append(" " + missingSymbol);
						first = false;
					} else {
						indData.append("/" + missingSymbol);
					}
				}
			}
		}
		if (lociExist) {
			return indData.toString();
		} else {
			return null;
		}
	}	
	
	
	/**
	 * Same layout as the SNP method, but each integer equal to the microsat missing code is
	 * written as the general missing symbol, and every other value as its decimal text.
	 */
	private String parseMicrosatSampleData(LinkedHashMap<Locus, DataMicrosat> indDataMicrosat, String missingSymbol, int missingSymbolMicrosat, ArrayList<Locus> locusList, int ploidy) throws JDOMException {
		StringBuilder indData = new StringBuilder();
		boolean lociExist = false;
		for (Locus locus : locusList) {
			DataMicrosat data = indDataMicrosat.get(locus);
			if (data != null) {
				lociExist = true;
				int count = 0;
				for (int oneData : data.data) {
					String dataString;
					if (oneData == missingSymbolMicrosat) {
						dataString = missingSymbol;
					} else {
						dataString = Integer.toString(oneData);
					}
					if (count == 0) {
						indData.append(" " + dataString);
					} else {
						indData.append("/" + dataString);
					}
					count++;
					if (count == ploidy) break;
				}
				// for missing data
				for (int i = data.data.size(); i < ploidy; i++) {
					if (count == 0) {
						indData.append(" " + missingSymbol);
					} else {
						indData.append("/" + missingSymbol);
					}
					count++;
				}
			} else {
				// for missing data
				boolean first = true;
				for (int i = 0; i < ploidy; i++) {
					if (first) {
						indData.append(" " + missingSymbol);
						first = false;
					} else {
						indData.append("/" + missingSymbol);
					}
				}
			}
		}
		if (lociExist) {
			return indData.toString();
		} else {
			return null;
		}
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
		// Returns a new list, so callers cannot change the stored question map through it.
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
