/*
 * Converts PGD data to a BAM file by writing SAM text and a FASTA reference, then running samtools
 * on them. write picks one sequence data type (NGS or DNA), asking the user through the controller
 * when several remain, and for NGS pads reads to a common per-locus span found by defineMinMax.
 * For each locus it turns every individual's sequences into rows grouped by read-group name,
 * writes a consensus to the reference file and passes consensus and rows to the shared SamFile,
 * which fills separate header and data files. These are merged into one SAM, converted by
 * samtools, and deleted once samtools has run. The questions are built once in the constructor and
 * reused by later write calls.
 */
package ch.cydarel.iee.cmpg.pgdspider.model.writer;

import ch.cydarel.iee.cmpg.pgdspider.config.PGDSpiderConfig;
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
import ch.cydarel.iee.cmpg.pgdspider.pgd.DataNGS;
import ch.cydarel.iee.cmpg.pgdspider.pgd.DataTypeEnum;
import ch.cydarel.iee.cmpg.pgdspider.pgd.Ind;
import ch.cydarel.iee.cmpg.pgdspider.pgd.Locus;
import ch.cydarel.iee.cmpg.pgdspider.pgd.PGD;
import ch.cydarel.iee.cmpg.pgdspider.pgd.Pop;
import ch.cydarel.iee.cmpg.pgdspider.pgd.Read;
import ch.cydarel.iee.cmpg.pgdspider.util.AlignmentBuilder;
import ch.cydarel.iee.cmpg.pgdspider.util.MergeFiles;
import ch.cydarel.iee.cmpg.pgdspider.util.PGDFileFilter;
import ch.cydarel.iee.cmpg.pgdspider.util.ReadFasta;
import ch.cydarel.iee.cmpg.pgdspider.util.RunCmd;
import ch.cydarel.iee.cmpg.pgdspider.util.SamFile;
import ch.cydarel.iee.cmpg.pgdspider.util.Samtools;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.swing.filechooser.FileFilter;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.jdom.JDOMException;

/**
 * Convert PGD to bam (duplicate into separate sam format)
 *
 */
public class BamWriter implements SpiderWriter {
	private final Logger log = LogManager.getLogger(this.getClass().getName());
	
	private final Controller controller;
	private final PGDSpiderConfig config;

	/**
	 * Describes the BAM format; getFormat, getFileFormatInfo and toString all read from it.
	 */
	private final FileInfo fileFormatInfo = FileInfoFactory.getFileInfoInstance(FileFormatEnum.BAM);
	private static final String FORMAT = FileFormatEnum.BAM.toString();

	//<ID, Question>
	private final Map<String, Question> writerQuestions = new HashMap<String, Question>();
	
	//ids for map:
	//additional reference file
	private static final String REFERENCE_FILE_QUESTION = "BAM_WRITER_REFERENCE_FILE_QUESTION";
	//data type
	private static final String DATA_TYPE_QUESTION = "BAM_WRITER_DATA_TYPE_QUESTION";
	
	//which data type can handled
	private final List<DataTypeEnum> allowedDataType;
	
	private boolean isWriting = false;

	/**
	 * One SamFile instance is reused for every locus of every write call.
	 */
	private SamFile samFile;
	
	/**
	 * allowedDataType must be set before prepareQuestions, because the data type question's
	 * options are built from that list. A failure to load the configuration is rethrown as an
	 * unchecked RuntimeException.
	 */
	public BamWriter(Controller controller) {
		this.controller = controller;
		try {
			config = PGDSpiderConfig.getInstance();
		} catch (Exception e) {
			throw new RuntimeException("Unable to load PGD Spider configuration!");
		}
		
		allowedDataType = prepareDataTypeList(); 
		prepareQuestions();

		samFile = new SamFile();
	}
	
	//preparation:
	
	private List<DataTypeEnum> prepareDataTypeList() {
		// The only data types this writer accepts; write drops every other type from the input.
		List<DataTypeEnum> res = new ArrayList<DataTypeEnum>(2);
		res.add(DataTypeEnum.NGS);
		res.add(DataTypeEnum.DNA);
		return res;
	}
	
	private void prepareQuestions() {
		//optional ref file
		{
			List<String> result = new ArrayList<String>(1);
			result.add(".fa");
			result.add (".fas");
			result.add (".fasta");
			result.add (".fna");
			result.add (".fsa");
			result.add (".mpfa");
			result.add (".txt");
			// The filter accepts the FASTA extensions listed above for the optional reference
			// file.
			FileFilter fileFilter = new PGDFileFilter("FASTA (.fa, .fas, .fasta, .fna, .fsa, .mpfa or .txt)", result);
			
			Question question;
			question = new OutFileQuestionImpl(
					null, //no parent, as no conditional question
					REFERENCE_FILE_QUESTION, 
					FORMAT + " (optional)", 
					"Save an additional file with reference sequences (non-ambiguity consensus sequences)", 
					fileFilter, 0);
			// Stored under its id so write can look it up and, if it is still unanswered, replace
			// it with a fresh copy before asking.
			writerQuestions.put(REFERENCE_FILE_QUESTION, question);
		}
		
		//select data type
		List<SelectDataTypeItem> dataTypes;
		{
			dataTypes = new ArrayList<SelectDataTypeItem>();
			for (DataTypeEnum name: allowedDataType) {
				dataTypes.add(new SelectDataTypeItem(name.toString(), name));
			}
			
			// Starts with both allowed types as options; write replaces them with the types
			// actually present in the input before asking.
			Question question = new SelectDataTypeQuestionImpl(
					null, 
					DATA_TYPE_QUESTION, 
					FORMAT + " (optional)",
					"Specify which data type should be included in the " + FORMAT +" file \n(" + FORMAT + " can only handle one data type per file):", 
					dataTypes, 
					1);
			writerQuestions.put(DATA_TYPE_QUESTION, question);
		}
	}


	/**
	 * Steps run in order: choose the data type and loci, compute NGS spans, open the reference
	 * output, write the SAM header and data per locus, merge, run samtools, delete temporary
	 * files. Nothing is written through outputStream; it is only closed. Every early return closes
	 * it too.
	 */
	@Override
	public void write(PGD pgd, OutputStream outputStream) throws ConvertException {
		try {
			controller.triggerActive(false);
			
			ReadFasta readFasta = new ReadFasta();
			
			// The BAM path comes from the controller's output file list at the active index.
			String outputBamPath = controller.getOutputfiles()[controller.getActiveFile()].getAbsolutePath();

			// Strips the extension and adds a suffix used as the base for temporary files, so
			// "/out/data.bam" gives "/out/data_PGDSpider" and later
			// "/out/data_PGDSpider_header.sam". A path with no dot makes lastIndexOf return -1,
			// substring throws, and the catch below rethrows it as ConvertException.
			String outputPath =  outputBamPath.substring(0, outputBamPath.lastIndexOf(".")) + "_PGDSpider";
			
			//ask for datatype if needed
			DataTypeEnum type = pgd.dataTypes.get(0);
			ArrayList<Locus> locusList;
			// With a single data type, every locus is used as long as that type is NGS or DNA.
			if (pgd.dataTypes.size() == 1) {
				if (allowedDataType.contains(type)) {
					locusList = pgd.locusList;
				} else {
					log.error("No sequence data in the input file. " + FORMAT + " Writer can only handle NGS or DNA data!!!");
					outputStream.close();
					return;
				}
			} else {
				// Walks backwards so removing an entry never shifts the unvisited ones. This
				// changes the dataTypes list of the PGD passed in.
				for (int i = pgd.dataTypes.size() - 1; i >= 0; i--) {
					if (!allowedDataType.contains(pgd.dataTypes.get(i))) {
						pgd.dataTypes.remove(i);
					}
				}
				
				if (pgd.dataTypes.size() == 0) {
					log.error("No sequence data in the input file. " + FORMAT + " Writer can only handle NGS or DNA data!!!");
					outputStream.close();
					return;
				}
				
				type = pgd.dataTypes.get(0);
				
				// The user is asked only when more than one allowed type survives, and only if the
				// question has no earlier answer. A previous answer is therefore reused across
				// calls.
				if (pgd.dataTypes.size() > 1) {
					SelectDataTypeQuestionImpl question = (SelectDataTypeQuestionImpl) writerQuestions.get(DATA_TYPE_QUESTION);
					if (!question.isAnswered()) {
						List<SelectDataTypeItem> dataTypes;
						dataTypes = new ArrayList<SelectDataTypeItem>();
						for (DataTypeEnum name: pgd.dataTypes) {
							dataTypes.add(new SelectDataTypeItem(name.toString(), name));
						}
						question.setOptions(dataTypes);
						controller.ask(question);
					}
					
					type = question.getAnswerDataType();
				}
				
				// Restricts the loci to those of the chosen type.
				locusList = pgd.getLociByType(type);
			}
			
			LinkedHashMap<Locus, long[]> minMaxList = null;
			// Only NGS reads carry start positions, so only they need per-locus min and max values
			// for padding.
			if (type == DataTypeEnum.NGS) {	
				//write NGS, 
				//now it is also necessary to write reference
				//FOR each locus necessary to identify min and max values to fill empty with gaps
				minMaxList = defineMinMax(pgd, locusList);
				if (minMaxList == null) {
					log.error("NGS data cannot be aligned, as read start value is missing!!!");
					outputStream.close();
					return;
				}
			}

			File reffile;

			boolean deleteRefFile = false;
			// An unanswered reference question is replaced by a new question copied from the old
			// one's title, text and filter, then asked.
			OutFileQuestion refFileQuestion = (OutFileQuestion) writerQuestions.get(REFERENCE_FILE_QUESTION);
			if (!refFileQuestion.isAnswered()) {
				
				refFileQuestion = new OutFileQuestionImpl(
						null, 
						REFERENCE_FILE_QUESTION, 
						refFileQuestion.getQuestionTitle(), 
						refFileQuestion.getQuestionText(), 
						refFileQuestion.getFileFilter(), 
						0);
				writerQuestions.put(REFERENCE_FILE_QUESTION, refFileQuestion);
				controller.ask(refFileQuestion);
			}
			reffile = new File(refFileQuestion.getAnswer());
			OutputStream refOutputStream = refFileQuestion.getOutputStream();
			PrintWriter outfileRef; 
			// Without a stream from the question, the reference is still needed by samtools, so it
			// goes to a temporary file such as "/out/data_PGDSpider.fa" that is deleted later.
			if (refOutputStream != null) {
				outfileRef = new PrintWriter(refOutputStream);
			} else {
				deleteRefFile = true;
				reffile = new File(outputPath+".fa");
				refOutputStream = new FileOutputStream(reffile);
				outfileRef = new PrintWriter(refOutputStream);
			}
			
			// write main data:

			File samHeaderFile = new File(outputPath+"_header.sam");
			// Header and data go to separate files because @RG lines are found while the alignment
			// rows are written, yet SAM needs every header line before the data. The two are
			// merged at the end.
			OutputStream outputStreamSamHeader = new FileOutputStream(samHeaderFile);
			PrintWriter samHeader = new PrintWriter(outputStreamSamHeader);
			// SAM header record (format version 1.4) and program record.
			samHeader.println("@HD	VN:1.4");
			samHeader.println("@PG	ID:PGDSpider	PN:PGDSpider	VN:3.0.0.0");

			File samDataFile = new File(outputPath+"_data.sam");
			OutputStream outputStreamSamData = new FileOutputStream(samDataFile);
			PrintWriter samData = new PrintWriter(outputStreamSamData);

			// Spans all loci, so each read group's @RG line is printed only once even if the
			// individual appears at several loci.
			ArrayList<String> indNameList = new ArrayList<String>();
			
			for (Locus locus : locusList) {
				// Per locus, maps read-group name to rows of {read name, sequence, quality}.
				// Insertion order is kept.
				LinkedHashMap <String, ArrayList<String[]>> rgMap = new LinkedHashMap <String, ArrayList<String[]>> ();
				ArrayList<String> totalSeqList = new ArrayList<String>();
				//			Loop over all Pops
				for (Pop pop : pgd.popList) {
					// Spaces become underscores and colons become hyphens, so "Pop 1:a" becomes
					// "Pop_1-a". The same cleanup is applied to individual names.
					String popName = pop.name.replace(" ", "_").replace(":", "-");
					// Loop over all Individuals
					for (Ind ind : pop.indList) {
						controller.triggerActive(false);
						String indName = ind.name.replace(" ", "_").replace(":", "-");

						ArrayList<String[]> indData = null;
						if (type == DataTypeEnum.NGS) {
							if (ind.indDataNGS.get(locus) != null) {
								indData = parseNGSSampleData(ind.indDataNGS.get(locus).data, pgd.getMissing(), pgd.getGap(), minMaxList.get(locus));
							}
						} else { //DNA
							if (ind.indDataDNA.get(locus) != null) {
								indData = parseDNASampleData(ind.indDataDNA.get(locus).data, indName, pgd.getMissing(), pgd.getGap());
							}
						}

						if (indData != null) {
							//if ind name already exists, add with population name
							if(rgMap.containsKey(indName)) {
								// An individual whose cleaned name already appears at this locus
								// gets its population name added, so "A" in population "P2"
								// becomes "A_P2".
								indName = indName+"_"+popName;
							}
							// Every sequence is collected so that the consensus covers all
							// individuals at this locus.
							for (String[] indDataItem : indData) 
								totalSeqList.add(indDataItem[1]);
							
							rgMap.put(indName, indData);

							if (!indNameList.contains(indName)) {
								samHeader.println("@RG	ID:"+indName+"	SM:"+indName);
								indNameList.add(indName);
							}
							//if more than one frequency, add additionally

							int freq = ind.getFrequency();
							// With frequency 3, copies named "A_2" and "A_3" are added with row
							// names ending "_2" and "_3". Their sequences also go into
							// totalSeqList, so the consensus is weighted by frequency. A frequency
							// of 1 or less adds nothing.
							for(int j = 2; j <= freq; j++) {
								ArrayList<String[]> newIndData = new ArrayList<String[]>();
								for (String[] indDataItem : indData) {
									newIndData.add(new String[] {indDataItem[0]+"_"+j,indDataItem[1], indDataItem[2]});
									totalSeqList.add(indDataItem[1]);
								}
								rgMap.put(indName+"_"+j, newIndData);
								
								if (!indNameList.contains(indName+"_"+j)) {
									samHeader.println("@RG	ID:"+indName+"_"+j+"	SM:"+indName+"_"+j);
									indNameList.add(indName+"_"+j);
								}
							}

						}

					}
				}
				
				// if there is at least one entry
				if (!totalSeqList.isEmpty()) {				
					// Only the first character of the missing symbol is passed to the consensus
					// builder.
					AlignmentBuilder alignmentBuilder = new AlignmentBuilder(totalSeqList, pgd.getMissing().toCharArray()[0]);
					StringBuilder consensus = alignmentBuilder.getConsensus();
					
					// The locus name gets the same space cleanup that is used for the SAM
					// reference name, so samtools can match them.
					outfileRef.println(">" + locus.name.replace(" ", "_"));
					// The FASTA copy drops '-' gap characters and is wrapped into lines. The SAM
					// file receives the consensus with its gaps.
					outfileRef.println(readFasta.breakLines(consensus.toString().replace("-", "").trim()));
					
					//create sam file
					this.samFile.getSam(locus.name.replace(" ", "_"), consensus.toString(), rgMap, samHeader, samData);
				}
			}
			
			//close writers
			samHeader.close();
			// Closing flushes the PrintWriter buffers; the files must be complete before they are
			// merged and read by samtools.
			samData.close();
			outfileRef.close();
			
			// This local variable hides the samFile field, which is why the per-locus call above
			// uses this.samFile.
			File samFile = new File(outputPath+".sam");
			File[] inputFiles = {samHeaderFile, samDataFile};
			// Header content is written first, then data, giving "<base>.sam".
			MergeFiles.mergeFiles(samFile, inputFiles);
			
			// Check samtools
			String samtoolsPath = config.getPathSamtools();
			Samtools samtools = new Samtools(samtoolsPath);
			// If the check fails the method closes outputStream and returns here, so the merged
			// .sam and the temporary files are not deleted.
			if(!samtools.check()) {
				outputStream.close();
				return;
			}
			
			log.info("Run samtools...");
			RunCmd runCmd = new RunCmd();
			
			// samtools gets the temporary base path, the BAM path without its extension, and the
			// reference file's absolute path.
			runCmd.run(
					samtools.convertSamToBam(outputPath, outputBamPath.substring(0, outputBamPath.lastIndexOf(".")), reffile.getAbsolutePath()),
					null, 
					log);

			log.info("...done");
			
			//delete temp files
			if (samFile.exists())
				samFile.delete();
			// The reference file is removed only if it was created here. A user-chosen reference
			// file is kept.
			if (samHeaderFile.exists())
				samHeaderFile.delete();
			if(samDataFile.exists())
				samDataFile.delete();
			if (deleteRefFile && reffile.exists())
				reffile.delete();

			outputStream.close();
			return;

			
		} catch(OutOfMemoryError e) {
			// Running out of memory is logged rather than rethrown, so the caller sees a normal
			// return, and the streams and temporary files are left as they were.
			log.debug(e.getMessage(), e);
			log.error("not enough memory. To increase the allowed memory see help.");
		} catch (Exception e) {
			// Every other exception, including I/O failures, reaches the caller as a
			// ConvertException.
			throw new ConvertException(e);
		}
	}
	
	/**
	 * 
	 * @param pgd
	 * @param locusList
	 * @return return null if one of NGS reads does not have start defined
	 * @throws JDOMException
	 */
	private LinkedHashMap<Locus, long[]> defineMinMax(PGD pgd, ArrayList<Locus> locusList) throws JDOMException {
		// For each locus, minStart is the smallest read start over all individuals, and maxLength
		// is the distance from minStart to the furthest read end.
		LinkedHashMap<Locus, long[]> minMaxList = new LinkedHashMap<Locus, long[]>();
		
		for (Locus locus : locusList) {
			// A locus with no NGS reads keeps {0, 0}, which parseNGSSampleData reads as "no
			// padding".
			long minStart = 0;
			long maxLength = 0;
			//Loop over all Pops
			for (Pop pop : pgd.popList) {
				// Loop over all Individuals
				for (Ind ind : pop.indList) {
					
					DataNGS indData = ind.indDataNGS.get(locus);
					if (indData != null) {
						for (Read read: indData.data) {
							if (read.getStart() == null) {
								// A single read without a start aborts the whole computation,
								// because reads cannot be placed against each other.
								return null;
							} else {
								// A minStart of 0 doubles as "not yet set", so the first read
								// always sets it. Reads starting 100 (length 50) and 120 (length
								// 40) give minStart 100 and maxLength max(50, 60) = 60. An earlier
								// start widens the span.
								if (minStart != 0 && minStart > read.getStart()) maxLength += minStart - read.getStart();
								if (minStart == 0 || minStart > read.getStart()) {
									minStart = read.getStart(); 
								}
								if (maxLength < read.getStart() - minStart + read.read.length()) {
									maxLength = read.getStart() - minStart + read.read.length();
								}
							}
						}
					}
					
				}
				
			}
			minMaxList.put(locus,  new long[] {minStart, maxLength});
		}
		
		return minMaxList;
	}

	/**
	 * Builds one row per sequence, named after the individual with a 1-based index ("A_1", "A_2"),
	 * with quality "*" since DNA data has none.
	 */
	private ArrayList<String[]> parseDNASampleData(ArrayList<StringBuilder> data, String indName, String missingSymbol, char gapSymbol) throws JDOMException {
		ArrayList<String[]> indData = new ArrayList<String[]>();
		for(int i = 0; i<data.size(); i++) {
			// All whitespace is removed before the symbols are mapped.
			String seq = data.get(i).toString().replaceAll("\\s+", "");
			// The missing symbol is replaced as a whole string, mapping it to SAM's "N". The gap
			// symbol becomes '-'.
			if(!missingSymbol.equals("N")) {
				seq = seq.replace(missingSymbol, "N");
			}

			if(gapSymbol != '-') {
				seq = seq.replace(gapSymbol, '-');
			}

			//only one frequency for DNA
			indData.add(new String[] {indName+"_"+ (i+1),seq, "*"});
		}

		return indData;
	}

	/**
	 * Pads each read with spaces so all reads at a locus line up from minMax[0] over minMax[1]
	 * columns.
	 */
	private ArrayList<String[]> parseNGSSampleData(ArrayList<Read> data, String missingSymbol, char gapSymbol, long[] minMax) throws JDOMException {
		ArrayList<String[]> indData = new ArrayList<String[]>();

		long min = minMax[0];
		long maxLength = minMax[1];

		for(Read read : data) {

			String quality;
			// "*" is SAM's marker for an absent quality string.
			if (read.getQuality() != null) {
				quality = read.getQuality();
			} else {
				quality = "*";
			}
			String seq = read.read.replaceAll("\\s+", "");
			if(!missingSymbol.equals("N")) {
				seq = seq.replace(missingSymbol, "N");
			}

			if(gapSymbol != '-') {
				seq = seq.replace(gapSymbol, '-');
			}

			// {0, 0} means no start information was gathered, so reads are kept unpadded.
			if (min == 0 && maxLength == 0) {
				indData.add(new String[] {read.name,seq,quality});
			} else {
				StringBuilder alignmentStart = new StringBuilder();
				long startpoint = read.getStart();
				// Left padding is start minus min. With min 100 and maxLength 60, a read starting
				// at 120 with length 40 gets 20 spaces and no right padding.
				for (long i = startpoint; i>min; i--) {
					alignmentStart.append(" ");
				}

				StringBuilder alignmentMax = new StringBuilder();
				long endpoint = alignmentStart.length() + seq.length();
				// Right padding fills up to maxLength. A read at 100 with length 50 gets no left
				// padding and 10 trailing spaces.
				for (long i = endpoint; i<maxLength; i++) {
					alignmentMax.append(" ");
				}

				indData.add(new String[] {read.name,alignmentStart.toString()+seq+alignmentMax.toString(),quality});
			}

		}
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
		// Returns a new list, so changing it does not alter the map. Its order follows HashMap
		// iteration, not insertion order.
		return new ArrayList<Question>(writerQuestions.values());
	}

	@Override
	public String toString() {
		return fileFormatInfo.getFormat().toString();
	}

	@Override
	public boolean isWriting() {
		// Reports the isWriting field.
		return isWriting;
	}


}
