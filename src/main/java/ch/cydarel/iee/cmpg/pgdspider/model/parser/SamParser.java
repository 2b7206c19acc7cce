/*
 * Converts SAM input into a PGD structure with one population, in one of four modes picked by a
 * select question: aligned reads, unaligned reads, consensus sequences or SNPs. The constructor
 * builds the questions once and stores them by request name. parse asks each question through the
 * controller only if it has no answer yet. Aligned mode reads a FASTA reference and parses either
 * the stream or a samtools extract of the requested regions, while the consensus and SNP modes
 * hand the input file path to GetVariant_Consensus. Failures inside parse are logged and return
 * null instead of throwing, and the scanner is kept in a field so getParseProgress can report
 * bytes read.
 */
package ch.cydarel.iee.cmpg.pgdspider.model.parser;

import ch.cydarel.iee.cmpg.pgdspider.config.PGDSpiderConfig;
import ch.cydarel.iee.cmpg.pgdspider.model.controller.Controller;
import ch.cydarel.iee.cmpg.pgdspider.model.fileinfo.util.FileFormatEnum;
import ch.cydarel.iee.cmpg.pgdspider.model.fileinfo.util.FileInfo;
import ch.cydarel.iee.cmpg.pgdspider.model.fileinfo.util.FileInfoFactory;
import ch.cydarel.iee.cmpg.pgdspider.model.question.FileQuestion;
import ch.cydarel.iee.cmpg.pgdspider.model.question.FileQuestionImpl;
import ch.cydarel.iee.cmpg.pgdspider.model.question.Question;
import ch.cydarel.iee.cmpg.pgdspider.model.question.SelectItem;
import ch.cydarel.iee.cmpg.pgdspider.model.question.SelectQuestion;
import ch.cydarel.iee.cmpg.pgdspider.model.question.SelectQuestionImpl;
import ch.cydarel.iee.cmpg.pgdspider.model.question.TextQuestionImpl;
import ch.cydarel.iee.cmpg.pgdspider.pgd.DataNGS;
import ch.cydarel.iee.cmpg.pgdspider.pgd.DataTypeEnum;
import ch.cydarel.iee.cmpg.pgdspider.pgd.Ind;
import ch.cydarel.iee.cmpg.pgdspider.pgd.Locus;
import ch.cydarel.iee.cmpg.pgdspider.pgd.PGD;
import ch.cydarel.iee.cmpg.pgdspider.pgd.Pop;
import ch.cydarel.iee.cmpg.pgdspider.pgd.Read;
import ch.cydarel.iee.cmpg.pgdspider.util.Bcftools;
import ch.cydarel.iee.cmpg.pgdspider.util.GetAlignment;
import ch.cydarel.iee.cmpg.pgdspider.util.GetVariant_Consensus;
import ch.cydarel.iee.cmpg.pgdspider.util.PGDFileFilter;
import ch.cydarel.iee.cmpg.pgdspider.util.ReadFasta;
import ch.cydarel.iee.cmpg.pgdspider.util.Samtools;
import ch.cydarel.iee.cmpg.pgdspider.util.StreamScanner;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.filechooser.FileFilter;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * parser for SAM files.
 */
public class SamParser implements SpiderParser {
	private final Logger	log	= LogManager.getLogger(this.getClass()
										.getName());

	/**
	 * Obtained once from the factory; getFormat and toString both read the format from it.
	 */
	private final FileInfo	fileFormatInfo;
	
	/**
	 * textual representation
	 */
	private static final String	FORMAT															= FileFormatEnum.SAM
																										.toString();

	/**
	 * Asks any unanswered questions, and in region, consensus and SNP modes gives the path of the
	 * active input file on disk.
	 */
	private final Controller	controller;

	/**
	 * Supplies the samtools and bcftools paths that parse checks before doing anything else.
	 */
	private final PGDSpiderConfig config;

	/**
	 * Keyed by the request-name constants below and filled only by prepareQuestions.
	 */
	private final Map<String, Question> parserQuestions = new HashMap<String, Question>();

	/**
	 * Request name: reference file
	 */
	private static final String REF_FILE_QUESTION = "SAM_PARSER_REF_FILE_QUESTION";

	/**
	 * Request name: Data input type
	 */
	private static final String DATA_INPUT_QUESTION = "SAM_PARSER_DATA_INPUT_QUESTION";

	/**
	 * Request name: ploidy
	 */
	private static final String PLOIDY_QUESTION = "SAM_PARSER_PLOIDY_QUESTION";

	/**
	 * Request name: regions
	 */
	private static final String REGION_QUESTION = "SAM_PARSER_REGION_QUESTION";

	/**
	 * resulting pgd structure
	 */
	private PGD pgd = new PGD(2);
	
	/**
	 * Stays null until parse runs, which is why getParseProgress and the error handlers test for
	 * null before using it.
	 */
	private StreamScanner	inputScanner;
	
	
	/**
	 * initialises the parser
	 * 
	 * @param controller
	 */
	public SamParser(Controller controller) {
		fileFormatInfo = FileInfoFactory.getFileInfoInstance(FileFormatEnum.SAM);
		this.controller = controller;
		try {
			// Any failure to load the configuration becomes a RuntimeException, so the parser
			// cannot be built without it.
			this.config = PGDSpiderConfig.getInstance();
		} catch (Exception e) {
			throw new RuntimeException(
					"Unable to load PGD Spider configuration!");
		}
		// Questions are built here so getParserQuestions can return them before parse is called.
		this.prepareQuestions();
	}

	@Override
	public int getParseProgress() {
		// Nothing has been parsed yet, so there is no progress to report.
		if(this.inputScanner == null){
			return 0;
		}
		
		// Any error while reading the counter is reported as 0 progress rather than passed on.
		try {
			return this.inputScanner.getBytesRead();
		} catch (Exception e) {
			return 0;
		}
	}
	
	/**
	 * Prepares the questions for this parser. Called from the constructor of the
	 * parser.
	 */
	private void prepareQuestions() {
		// Ask which datatype
		List<SelectItem> dataInputTypes = new ArrayList<SelectItem>();
		// The second argument is the value parse compares against after upper-casing the answer.
		dataInputTypes.add(new SelectItem("All reads (aligned)",
				"READS_ALIGNED"));
		dataInputTypes.add(new SelectItem("All reads (unaligned)",
				"READS_UNALIGNED"));
		dataInputTypes.add(new SelectItem(
				"Consensus sequences (Polymorphisms as ambiguity codes)",
				"CONSENSUS"));
		dataInputTypes.add(new SelectItem("Variant sites (SNP)",
				"SNP"));
		Question question = new SelectQuestionImpl(null,
				DATA_INPUT_QUESTION, FORMAT,
				"Select what should be imported:", dataInputTypes,0);
		parserQuestions.put(DATA_INPUT_QUESTION, question);

		// REF_FILE
		List<String> extensionList = new ArrayList<String>(1);
		// These extensions are passed to the file filter together with the matching description
		// text.
		extensionList.add(".fa");
		extensionList.add(".fas");
		extensionList.add(".fasta");
		extensionList.add(".fna");
		extensionList.add(".fsa");
		extensionList.add(".mpfa");
		extensionList.add(".txt");
		FileFilter fileFilter = new PGDFileFilter(
				FileFormatEnum.FASTA.toString()
						+ " (.fa, .fas, .fasta, .fna, .fsa, .mpfa or .txt)",
				extensionList);
		// The label says optional, but aligned, consensus and SNP modes return null unless the
		// answer names an existing file; only unaligned mode ignores it.
		question = new FileQuestionImpl(null,
				REF_FILE_QUESTION, FORMAT + " (optional)",
				"Open reference file", fileFilter,1);
		parserQuestions.put(REF_FILE_QUESTION, question);

		// Ploidy question
		List<SelectItem> ploidy = new ArrayList<SelectItem>();
		ploidy.add(new SelectItem("diploid", "DIPLOID"));
		ploidy.add(new SelectItem("haploid", "HAPLOID"));
		question = new SelectQuestionImpl(null,PLOIDY_QUESTION,
				FORMAT,"What is the ploidy of the data?", ploidy, 2);
		parserQuestions.put(PLOIDY_QUESTION, question);
		
		//set regions
		question = new TextQuestionImpl(null, REGION_QUESTION, FORMAT
				+ " (optional)",
				"Only input following regions (refSeqName:star:end, "
						+ "multiple regions: whitespace separated):",3,true);
		// The answer is free text; parse trims it and collapses runs of whitespace before passing
		// it to the tools.
		parserQuestions.put(REGION_QUESTION, question);
		
	}

	@Override
	public PGD parse(InputStream inputStream) {
		// check that samtools can be used
		String samtoolsPath = config
				.getPathSamtools();
		
		// Both tools are checked before any question is asked, so even the unaligned mode, which
		// uses neither tool, returns null when one is unusable.
		Samtools samtools = new Samtools(samtoolsPath);
		if (!samtools.check()) {
			// samtools can not be used
			return null;
		}
		
		String bcftoolsPath = config
				.getPathBcftools();
		
		Bcftools bcftools = new Bcftools(bcftoolsPath);
		if (!bcftools.check()) {
			// bcftools can not be used
			return null;
		}
		
		// An empty string means no region restriction, and the aligned mode then reads the stream
		// directly.
		String regions="";

		// set regions
		Question textQuestion = this.parserQuestions
				.get(REGION_QUESTION);
		if (!textQuestion.isAnswered()) {
			controller.ask(textQuestion);
		}
		//get region
		if (!textQuestion.getAnswer().trim().equals("")) {
			// For example, " chr1:1:100   chr2:5:50 " becomes "chr1:1:100 chr2:5:50".
			regions = textQuestion.getAnswer().trim()
					.replaceAll("\\s+"," ");
		}
		
		try {
			// data type input
			SelectQuestion question = (SelectQuestion) parserQuestions
					.get(DATA_INPUT_QUESTION);
			if (!question.isAnswered()) {
				controller.ask(question);
			}
			// Upper-casing makes the answer match the item values such as "READS_ALIGNED".
			String inputType = question.getAnswer().toUpperCase();
			
			this.inputScanner = new StreamScanner(inputStream);
			
			// Missing data in the resulting structure is written as "N".
			pgd.setMissing("N");

			// single population holding all individuals
			Pop pop = new Pop("Pop_1");
			pgd.addPopulation(pop);
			
			if (inputType.equals("READS_ALIGNED")
					|| inputType.equals("READS_UNALIGNED")) {					
				
				//ploidy
				question = (SelectQuestion) parserQuestions
						.get(PLOIDY_QUESTION);
				if (!question.isAnswered()) {
					controller.ask(question);
				}
				String value = question.getAnswer().toUpperCase();
				// Any other answer keeps the ploidy of 2 set when the pgd field was created.
				if(value.equals("HAPLOID")){
					//set ploidy
					pgd.setPloidy(1);
				}
				
				//set datatype
				pgd.addDataType(DataTypeEnum.NGS);
				
				if (inputType.equals("READS_ALIGNED")) {
					// ask for the reference file
					FileQuestion refFileQuestion = (FileQuestion) parserQuestions
							.get(REF_FILE_QUESTION);
					if (!refFileQuestion.isAnswered()) {
						controller.ask(refFileQuestion);
					}
					String refFilePath = refFileQuestion.getAnswer();
					
					File refFile = new File(refFilePath);
					// reference file must exist
					if (!refFile.exists()) {
						this.log.error(refFilePath + " reference file does not exist!");
						inputScanner.close();
						return null;
					}
					
					ReadFasta readFasta=new ReadFasta();
					// Lookups below prepend ">" to the contig name, so sequences are found under
					// their header text including the ">".
					HashMap< String, String> refMap=readFasta.readFastaFile(refFile,false,true);
					
					LinkedHashMap< String, ArrayList<String>> contigMap;
					GetAlignment alignment;
					// With regions, samtools writes a reduced SAM file next to the input. For
					// /data/x.sam the path becomes /data/x and the file read back is
					// /data/x_PGDSpider_sorted_short.sam. A path with no dot makes substring
					// throw, which ends in the Throwable handler and null.
					if(!regions.equals("")){
						String inputFilePath=controller.getInputfiles()[controller.getActiveFile()].getAbsolutePath();
						String inputPath=inputFilePath.substring(0,inputFilePath.lastIndexOf("."));					
						
						//run this		
						this.log.info("Run samtools/bcftools...");
						samtools.getSAMSubfile(inputPath,refFilePath,regions);
						this.log.info("...done");
						
						File newSamFile=new File(inputPath+"_PGDSpider_sorted_short.sam");
						alignment=new GetAlignment(newSamFile);
						contigMap=alignment.parse();
						
						// An empty result from the extracted file is taken to mean samtools did
						// not finish correctly.
						if(contigMap.isEmpty()){
							this.log.error("Samtools fail to finish correctly!");
							inputScanner.close();
							return null;
						}
						
						// delete temporary file
						if(newSamFile.exists()){
							newSamFile.delete();
						}						
					}else{					
						// Without regions the open stream is parsed directly, so the bytes counted
						// for progress come from it.
						alignment=new GetAlignment(inputScanner);
						contigMap=alignment.parse();
					}
					
					// The keys are copied because the loop removes entries from contigMap.
					// Iterating a HashSet also means loci are added in hash order, not file order.
					Set<String> keySet=new HashSet<String>(contigMap.keySet());
					LinkedHashMap<String,Ind> indMap=new LinkedHashMap<String,Ind>();
					
					for(String contig:keySet){
						Locus locus=new Locus(contig,DataTypeEnum.NGS);
						locus.setChromosome(contig);
						pgd.addLocus(locus);	
						Ind ind;
						DataNGS data;
						
						// Every contig seen in the alignment must exist in the reference, or the
						// whole parse returns null.
						if(!refMap.containsKey(">" + contig)){
							this.log.error("reference file does not contain "+contig+"!");
							inputScanner.close();
							return null;
						}
						
						// Each array is used as name, start position, sequence and quality, with
						// "*" in the quality slot meaning none.
						LinkedHashMap<String,ArrayList<String[]>> rgMap=alignment.getAlignment(contigMap.get(contig),refMap.get(">" + contig));
						
						// indMap is shared across contigs, so a read group found in several
						// contigs maps to one individual.
						for(String rg:rgMap.keySet()){
							//get indivisual
							if(indMap.containsKey(rg)){
								ind=indMap.get(rg);
							}else{
								ind=new Ind(rg);
								pop.addInd(ind);
								//add ind to hashmap
								indMap.put(rg, ind);
							}
							// Each contig is visited once, so each individual gets one new DataNGS
							// per locus here.
							data=new DataNGS();
							ind.addData(locus, data);
							for(String[] readItems:rgMap.get(rg)){
								Read read=new Read(readItems[0],readItems[2]);
								read.setStart(Long.parseLong(readItems[1]));
								if(!readItems[3].equals("*")){
									read.setQuality(readItems[3]);
								}
								
								data.addData(read);
							}
						}
											
						//release memory
						contigMap.get(contig).clear();
						// The contig's reads are dropped as soon as they are converted, to keep
						// memory use down on large files.
						contigMap.remove(contig);
					}
					
				}else{//READS_UNALIGNED
					// read the SAM records
					inputScanner = new StreamScanner(inputStream);
					
					String line="";
					Ind ind;
					DataNGS data;
					LinkedHashMap< String, Ind> indMap=new LinkedHashMap< String, Ind>();
					// The loop ends when nextNotEmptyLine returns null at end of input, tested
					// again after the header skip.
					while(line!=null){
						line=inputScanner.nextNotEmptyLine();					
						//skip the header lines
						while (line != null && line.startsWith("@")) {
							line = inputScanner.nextNotEmptyLine();
						}
						
						if(line==null){
							break;
						}

						// SAM fields are tab separated: 0 is the read name, 2 the reference name
						// used as the locus, 9 the sequence, 10 the quality, and optional tags
						// start at 11.
						String[] lineItems=line.split("\t");
						Locus locus=pgd.getLocusByName(lineItems[2]);
						if(locus==null){
							locus = new Locus(lineItems[2],DataTypeEnum.NGS);
							locus.setChromosome(lineItems[2]);
							pgd.addLocus(locus);
						}
						
						// Reads without an RG tag go to "ind_1". A tag such as "RG:Z:sample1"
						// gives "sample1", the text after the last colon.
						String rgName="ind_1";
						for (int i = 11; i < lineItems.length; i++) {
							String lineItem = lineItems[i];
							if (lineItem.startsWith("RG")) {
								rgName = lineItem.substring(lineItem.lastIndexOf(":")+1);
								break;
							}
						}
						
						//get indivisual by read group
						if(indMap.containsKey(rgName)){
							ind=indMap.get(rgName);
						}else{
							ind=new Ind(rgName);
							pop.addInd(ind);
							//add ind to hashmap
							indMap.put(rgName, ind);
						}
						
						// NGS data
						// take the data
						if(ind.indDataNGS.containsKey(locus)){
							data=ind.indDataNGS.get(locus);
						}else{
							// The DataNGS is made on the first read of an individual at this
							// locus, and later reads are added to the same object.
							data=new DataNGS();
							ind.addData(locus, data);	
						}
						
						//get other information
						String name=lineItems[0];
						// Unlike aligned mode, no start position is set on these reads; a quality
						// of "*" means none is stored.
						String seq=lineItems[9].toUpperCase();						
						String quality=lineItems[10];//for sam format, the quality always exist
						Read read=new Read(name,seq);
						if(!quality.equals("*")){
							read.setQuality(quality);
						}						
						data.addData(read);
					}					
				}
			} else{//CONSENSUS/SNP
				//check reference file
				FileQuestion refFileQuestion = (FileQuestion) this.parserQuestions
						.get(REF_FILE_QUESTION);
				// Both consensus and SNP modes need an existing reference file, checked just as in
				// aligned mode.
				if (!refFileQuestion.isAnswered()) {
					controller.ask(refFileQuestion);
				}

				String refFilePath = refFileQuestion.getAnswer();
				File refFile = new File(refFilePath);

				// reference file must exist
				if (!refFile.exists()) {
					this.log.error(refFilePath + " reference file does not exist!");
					inputScanner.close();
					return null;
				}								
				
				// The tools work on the input file on disk, so the stream itself is not read in
				// these modes.
				String inputFilePath=controller.getInputfiles()[controller.getActiveFile()].getAbsolutePath();

				this.log.info("Run samtools/bcftools...");
				
				GetVariant_Consensus getVariant_Consensus=new GetVariant_Consensus(inputFilePath,refFilePath);

				if(inputType.equals("SNP")){
					// set data type SNP
					pgd.addDataType(DataTypeEnum.SNP);		
					
					question = (SelectQuestion) parserQuestions
							.get(PLOIDY_QUESTION);
					if (!question.isAnswered()) {
						controller.ask(question);
					}
					String value = question.getAnswer().toUpperCase();
					if(value.equals("HAPLOID")){
						//set ploidy
						pgd.setPloidy(1);
					}
					
					// The helper adds individuals straight into pgd and pop, so an empty
					// individual list after the call is treated as a tool failure.
					getVariant_Consensus.getFiles(samtools, bcftools, true, true, regions, pgd,pop,false);
					
					if(pop.indList.isEmpty()){
						this.log.error("Samtools/Bcftools fail to finish correctly!");
						this.inputScanner.close();
						return null;
					}
			
					this.log.info("...done");
				}else{//CONSENSUS
					//add datatype
					pgd.addDataType(DataTypeEnum.DNA);
					// Consensus output is set to ploidy 1 without asking the ploidy question.
					pgd.setPloidy(1);
					
					getVariant_Consensus.getFiles(samtools, bcftools, true, false, regions, pgd,pop,true);
					
					if(pop.indList.isEmpty()){
						this.log.error("Samtools/Bcftools fail to finish correctly!");
						this.inputScanner.close();
						return null;
					}
			
					this.log.info("...done");

				}
			}
			
			// The scanner is closed on success as well as on each error path.
			inputScanner.close();
			
		} catch (IOException e) {
			this.log.error("input file not readable!");
			if (this.inputScanner != null) {
				this.inputScanner.close();
			}
			return null;
		} catch (OutOfMemoryError e){
			this.log.debug(e.getMessage(), e);
			this.log.error("not enough memory. To increase the allowed memory see help.");
			if (this.inputScanner != null) {
				this.inputScanner.close();
			}
			return null;
		} catch (Throwable t) {
			// The scanner's line number points at the failing input line; it is 0 if the error
			// came before the scanner existed.
			this.log.error("input file error at line: "+(this.inputScanner == null ? 0 : this.inputScanner.getLineNumber()));
			this.log.debug("Error", t);
			if (inputScanner != null) {
				inputScanner.close();
			}
			return null;
		}

		// pgd is created once per parser instance, so a second parse call adds another population
		// and more loci to the same object.
		return pgd;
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
	public List<Question> getParserQuestions() {
		// A new list is returned each time, in the HashMap's iteration order rather than the order
		// the questions were built.
		return new ArrayList<Question>(this.parserQuestions.values());
	}

	@Override
	public String toString() {
		return fileFormatInfo.getFormat().toString();
	}
}
