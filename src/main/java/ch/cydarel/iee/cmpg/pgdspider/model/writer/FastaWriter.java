/*
 * Converts a PGD dataset into FASTA text with one data type per file: DNA, NGS or SNP. write
 * filters the data types, asks the controller any writer questions still unanswered, and picks the
 * loci to use. For each individual in each population it calls one of the three parse methods and
 * prints the resulting header-suffix/sequence pairs. The concat field is set in write and read by
 * the DNA and NGS parse methods, so the locus question must be settled before parsing. NGS data
 * first needs defineMinMax to fix a shared alignment window per locus. Every sequence is
 * normalised: the missing symbol becomes N, the gap symbol becomes '-', and lines wrap at 70
 * characters unless single-line output was chosen.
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
import ch.cydarel.iee.cmpg.pgdspider.model.question.SelectDataTypeItem;
import ch.cydarel.iee.cmpg.pgdspider.model.question.SelectDataTypeQuestion;
import ch.cydarel.iee.cmpg.pgdspider.model.question.SelectDataTypeQuestionImpl;
import ch.cydarel.iee.cmpg.pgdspider.model.question.SelectItem;
import ch.cydarel.iee.cmpg.pgdspider.model.question.SelectQuestionImpl;
import ch.cydarel.iee.cmpg.pgdspider.model.question.TextQuestionImpl;
import ch.cydarel.iee.cmpg.pgdspider.pgd.DataDNA;
import ch.cydarel.iee.cmpg.pgdspider.pgd.DataNGS;
import ch.cydarel.iee.cmpg.pgdspider.pgd.DataSNP;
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
 * Writer for the FASTA format. Its answers to the user's questions persist in writerQuestions
 * between calls to write.
 */
public class FastaWriter implements SpiderWriter {

	private final Logger log = LogManager.getLogger(getClass().getName());
	private final Controller controller;
	private final FileInfo fileFormatInfo = FileInfoFactory
			.getFileInfoInstance(FileFormatEnum.FASTA);
	private final static String FORMAT = FileFormatEnum.FASTA.toString();
	/**
	 * Questions keyed by their id constants. write may replace the CONCATENATE_QUESTION entry with
	 * a select question, and later calls then reuse that replacement.
	 */
	private final Map<String, Question> writerQuestions = new HashMap<String, Question>();
	private final static String SINGLE_LINE_QUESTION = "FASTA_SINGLE_LINE_QUESTION";
	private final static String DATA_TYPE_QUESTION = "FASTA_WRITER_DATA_TYPE_QUESTION";
	private final static String SNP_CODE_QUESTION = "FASTA_WRITER_SNP_CODE_QUESTION";
	private final static String CONCATENATE_QUESTION = "FASTA_WRITER_CONCATENATE_QUESTION";
	private final static String HAPLOID_QUESTION = "FASTA_WRITER_HAPLOID_QUESTION";
	/**
	 * Filter for the data types this writer accepts; its order is also the option order of the
	 * data type question.
	 */
	private final List<DataTypeEnum> allowedDataType;
	private boolean isWriting = false;
	/**
	 * Set to true by write when the locus answer is CONCAT; the DNA and NGS parse methods then
	 * keep appending every locus into the same rows instead of emitting one record per locus.
	 */
	private boolean concat = false;
	/**
	 * Platform line separator, inserted between the 70-character chunks of wrapped sequences.
	 */
	private final static String NEWLINE = System.getProperties().getProperty(
			"line.separator");

	/**
	 * allowedDataType must be assigned before prepareQuestions, because prepareQuestions iterates
	 * over it to build the data type options.
	 */
	public FastaWriter(final Controller controller) {
		this.controller = controller;
		this.allowedDataType = this.prepareDataTypeList();
		this.prepareQuestions();
	}

	private List<DataTypeEnum> prepareDataTypeList() {
		List<DataTypeEnum> res = new ArrayList<DataTypeEnum>(3);
		res.add(DataTypeEnum.DNA);
		res.add(DataTypeEnum.NGS);
		res.add(DataTypeEnum.SNP);
		return res;
	}

	/**
	 * Registers the five writer questions under their id constants. The SNP code and locus
	 * questions are free text; the locus question may later be swapped for a select question
	 * inside write.
	 */
	private void prepareQuestions() {
		// data type
		List<SelectDataTypeItem> dataTypes = new ArrayList<SelectDataTypeItem>();
		for (DataTypeEnum name : this.allowedDataType) {
			dataTypes.add(new SelectDataTypeItem(name.toString(), name));
		}

		// Offers every allowed type here; write narrows the options to the types actually present
		// before asking.
		Question question = new SelectDataTypeQuestionImpl(null,
				DATA_TYPE_QUESTION, FORMAT + " (optional)",
				"Specify which data type should be included in the " + FORMAT
						+ " file \n(" + FORMAT
						+ " can only analyze one data type per file):",
				dataTypes, 0);
		writerQuestions.put(DATA_TYPE_QUESTION, question);

		// SNP coding
		question = new TextQuestionImpl(
				null,
				SNP_CODE_QUESTION,
				FORMAT + " (optional)",
				"If "
						+ DataTypeEnum.SNP.toString()
						+ " data are encoded as numbers, "
						+ "\nenter the integers that code for nucleotide A, T, C, G (comma separated, e.g 1,2,3,4):",
				1, true);
		writerQuestions.put(SNP_CODE_QUESTION, question);

		// write sequences on a single line or not
		question = new BooleanQuestionImpl(null, SINGLE_LINE_QUESTION, FORMAT,
				"Do you want to save sequences on a single line?", 2);
		writerQuestions.put(SINGLE_LINE_QUESTION, question);
		
		// concatenate or separate DNA loci
		question = new TextQuestionImpl(null, CONCATENATE_QUESTION,
				FORMAT + " (optional)",
				"Specify the DNA locus you want to write to the " + FORMAT
						+ " file, "
						+ "write \"CONCAT\" for concatenation or \"SEPARATE\" to separate the loci:", 3, true);
		writerQuestions.put(CONCATENATE_QUESTION, question);
		
		// Haploid or no haploid sequences
		question = new BooleanQuestionImpl(
				null,
				HAPLOID_QUESTION,
				FORMAT + " (optional)",
				"Do you want to save haploid sequences (consensus sequence with ambiguity codes is taken if ploidy is higher)?", 4);
		writerQuestions.put(HAPLOID_QUESTION, question);
	}

	/**
	 * Chooses the data type and the loci, collects the answers it needs, and then streams one
	 * FASTA record per parsed row. Early exits log an error and write nothing. An OutOfMemoryError
	 * is logged and swallowed, and any other exception is rethrown wrapped in a ConvertException.
	 */
	@Override
	public void write(final PGD pgd, final OutputStream outputStream) throws ConvertException {
		this.controller.triggerActive(false);

		try {
			PrintWriter outfile = new PrintWriter(outputStream);
			Question question;

			ArrayList<Locus> locusList;
			
			// An empty dataTypes list makes this get throw, and that error reaches the caller as a
			// ConvertException. With a single type, that type is used only if it is allowed, and
			// then all of pgd.locusList is taken.
			DataTypeEnum type = pgd.dataTypes.get(0);
			// are there sequences in the input file?
			if(pgd.dataTypes.size() == 1){
				if (!this.allowedDataType.contains(type)) {
					this.log.error("No sequence or SNP data in the input file. "
							+ FORMAT
							+ " can only handle DNA, NGS or SNP data!!!");
					outfile.close();
					return;
				}
				locusList = pgd.locusList;
			}else {
				// remove all types which are not allowed
				for (int i = pgd.dataTypes.size() - 1; i >= 0; i--) {
					// The loop walks from the last index downward so that removing an entry does
					// not shift the entries still to be checked. Note that it removes the
					// disallowed types from the PGD itself.
					if (!this.allowedDataType.contains(pgd.dataTypes.get(i))) {
						pgd.dataTypes.remove(i);
					}
				}
				if (pgd.dataTypes.size() == 0) {
					this.log.error("No sequence or SNP data in the input file. "
							+ FORMAT
							+ " can only handle DNA, NGS or SNP data!!!");
					outfile.close();
					return;
				} else {

					type = pgd.dataTypes.get(0);
					// The user is asked only when more than one allowed type remains, and only the
					// types present are offered. The answer is read even when the question was
					// answered on an earlier call.
					if (pgd.dataTypes.size() > 1) {
						question = this.writerQuestions.get(DATA_TYPE_QUESTION);
						if (!question.isAnswered()) {
							List<SelectDataTypeItem> dataTypes = new ArrayList<SelectDataTypeItem>();
							for (DataTypeEnum name : pgd.dataTypes) {
								dataTypes.add(new SelectDataTypeItem(name
										.toString(), name));
							}

							((SelectDataTypeQuestion) question).setOptions(dataTypes);
							this.controller.ask(question);
						}
						type = ((SelectDataTypeQuestion) question).getAnswerDataType();
					}
					// In the multi-type case, only the loci of the chosen type are written.
					locusList = pgd.getLociByType(type);
				}
			}

			// write sequences on a single line or not
			question = this.writerQuestions.get(SINGLE_LINE_QUESTION);
			// The single-line and haploid questions are asked only once; later calls reuse the
			// stored answers.
			if (!question.isAnswered()) {
				this.controller.ask(question);
			}
			boolean singleLine = false;
			if (((BooleanQuestion) question).isYes()) {
				singleLine = true;
			}
			
			// do we export haploid data only?
			question = this.writerQuestions.get(HAPLOID_QUESTION);
			if (!question.isAnswered()) {
				this.controller.ask(question);
			}
			boolean haploid = false;
			if (((BooleanQuestion) question).isYes()) {
				haploid = true;
			}
			
			// The locus choice matters only for sequence-like data with more than one locus; a
			// single locus is always written as is.
			if (type == DataTypeEnum.DNA || type == DataTypeEnum.NGS) {

				// typical DNA (connected) and if more than one DNA locus: which locus should be parsed?
				if (locusList.size() > 1) {

					question = this.writerQuestions
							.get(CONCATENATE_QUESTION);
					ArrayList<String> lociList = new ArrayList<String>();
					List<SelectItem> opts = new ArrayList<SelectItem>();

					for (Locus locus : locusList) {
						String name = locus.name;
						opts.add(new SelectItem(name, name));
						lociList.add(name);
					}
					// If the text answer is missing or blank, it is replaced by a select question
					// offering each locus name plus CONCAT and SEPARATE. That question is stored
					// so later calls find it answered.
					if (!question.isAnswered()
							|| question.getAnswer().trim()
									.equals("")) {

						opts.add(new SelectItem("concatenate", "CONCAT"));
						opts.add(new SelectItem("separate", "SEPARATE"));
						question = new SelectQuestionImpl(
								null, CONCATENATE_QUESTION, question.getQuestionTitle(),
								"Select the DNA lcous you want to write to the "
										+ FORMAT + " file:", opts, 0);
						
						this.writerQuestions.put(CONCATENATE_QUESTION,
								question);
						
						this.controller.ask(question);
					}
					// The answer is matched case-insensitively. CONCAT joins the loci, SEPARATE
					// keeps all loci as separate records, and any other text is taken as the name
					// of a locus. A blank answer logs an error and returns before anything is
					// printed.
					String dnaAnswer = (question.getAnswer().trim());
					if (dnaAnswer.equals("")) {
						this.log.error("Question "+CONCATENATE_QUESTION+" not answered: no DNA loci selected!");
						return;
					}
					// if concatenate: join all loci into one sequence
					if (dnaAnswer
							.equalsIgnoreCase("CONCAT")) {
						this.concat = true;
					}
					// if separate: write each locus separate to the file
					else if (dnaAnswer
							.equalsIgnoreCase("SEPARATE")) {

					}
					// take this DNA locus only, ignore the others
					else {
						// For loci A, B and C with the answer "B", locusList becomes [B]. A name
						// that is not in the list gives an indexOf of -1, the get then throws, and
						// this ends as a ConvertException. In the single-type case this list is
						// pgd.locusList, so the PGD itself is trimmed.
						String lociName = dnaAnswer;
						Locus lociToKeep = locusList.get(lociList
								.indexOf(lociName));
						locusList.clear();
						locusList.add(lociToKeep);
					}
				}			
			}

			// how are SNP data been written (pattern)
			String[] snpCodes = null;
			// The SNP codes come from the free-text answer in the order A, T, C, G. For example,
			// "1, 2,3,4" gives ["1","2","3","4"], and any entries after the fourth are ignored. A
			// blank answer leaves snpCodes null, and SNP data is then written without conversion.
			if (type == DataTypeEnum.SNP) {
				question = this.writerQuestions.get(SNP_CODE_QUESTION);
				String snpCoding = (question.getAnswer().trim());
				if (!snpCoding.equals("")) {
					String[] snpCodeList = snpCoding.split(",");
					if (snpCodeList.length < 4) {
						this.log.error("SNP coding: not enough integers provided!!!");
						outfile.close();
						return;
					}

					snpCodes = new String[4];
					snpCodes[0] = snpCodeList[0].trim();
					snpCodes[1] = snpCodeList[1].trim();
					snpCodes[2] = snpCodeList[2].trim();
					snpCodes[3] = snpCodeList[3].trim();

				}

			}
			// check if min and max of NGS data must be defined: If not set, there is no way to know where the fragments of the same individual locus should be aligned!!!
			LinkedHashMap<Locus, long[]> minMaxList = null;

			// A null result means some read has no start position, so its reads cannot be placed,
			// and nothing is written.
			if (type == DataTypeEnum.NGS) {
				minMaxList = this.defineMinMax(pgd, locusList);
				if (minMaxList == null) {
					this.log.error("NGS data cannot be aligned, as read start value is missing!!!");
					outfile.close();
					return;
				}
			}

			// Spaces in population and individual names become underscores, so each header stays
			// free of spaces inside its fields.
			for (final Pop pop : pgd.popList) {
				String popName = pop.name;
				popName = popName.replace(" ", "_");

				for (final Ind ind : pop.indList) 
				{
					
					this.controller.triggerActive(false);
					
					String indName = ind.name;
					indName = indName.replace(" ", "_");
					// purely numeric names get a prefix
					try{
						// A name that parses as an int gets a prefix, so "42" becomes "ind_42". A
						// numeric name outside the int range, such as "99999999999", fails to
						// parse and keeps its form.
						Integer.parseInt(indName);
						indName = "ind_"+indName;
					}
					catch(NumberFormatException e){}
					
					// A header is ">" plus the name, " | population:" plus the population, and
					// then the parser's suffix, for example " | locus:L1 | read:2". An individual
					// whose parser returns no rows prints nothing.
					int freq = ind.getFrequency();
					ArrayList<String[]> indDataList = new ArrayList<String[]>();
					if(type == DataTypeEnum.DNA)
						indDataList = this.parseDNASampleData(ind.indDataDNA, pgd.getMissing(), pgd.getGap(), locusList, singleLine, haploid);
					else if (type == DataTypeEnum.SNP)
						indDataList = this.parseSNPSampleData(ind.indDataSNP, pgd.getMissing(), pgd.getGap(), locusList, snpCodes, singleLine, haploid);
					else if(type == DataTypeEnum.NGS)
						indDataList = this.parseNGSSampleData(ind.indDataNGS, pgd.getMissing(), pgd.getGap(), locusList, minMaxList, singleLine, haploid);

					if (!indDataList.isEmpty()) {
						if (freq > 1) {
							// write one numbered copy per frequency
							for (String[] indData : indDataList) {
								// With a frequency of 3, each row is written three times, as
								// name_1, name_2 and name_3, which expands the grouped individual
								// into copies.
								for (int i = 1; i <= freq; i++) {
									outfile.println(">" + indName + "_" + i + " | population:"
											+ popName + indData[0]);
									outfile.println(indData[1]);
								}
							}
						} else {
							for (String[] indData : indDataList) {
								outfile.println(">" + indName + " | population:"
										+ popName + indData[0]);
								outfile.println(indData[1]);
							}
						}
					}
				}
			}
			outfile.close();

		} catch (final OutOfMemoryError e) {
			this.log.debug(e.getMessage(), e);
			this.log.error("not enough memory. To increase the allowed memory see help.");
		} catch (final Exception e) {
			throw new ConvertException(e);
		}
	}
	
	/**
	 * Computes, for each locus, the smallest read start (min) and the span from min to the
	 * furthest read end (maxLength), over every read of every individual. It returns null as soon
	 * as any read lacks a start. For example, a read starting at 10 with length 5 gives [10,5]; a
	 * following read starting at 8 with length 4 widens the span by 2 to 7 and sets min to 8, and
	 * since 8-8+4=4 is less than 7 the result stays [8,7]. A locus with no reads gets [0,0].
	 */
	private LinkedHashMap<Locus, long[]> defineMinMax(PGD pgd, ArrayList<Locus> locusList) throws JDOMException{
		
		LinkedHashMap<Locus, long[]> minMaxList = new LinkedHashMap<Locus, long[]>();
		for (Locus locus: locusList){

			long min = 0;
			long maxLength = 0;
			for (Pop pop : pgd.popList) {
				for (Ind ind : pop.indList) {
					
					DataNGS indData = ind.indDataNGS.get(locus);
					if(indData != null){
						for (Read read : indData.data){
							if(read.getStart() == null){
								return null;
							}						
							// A min of 0 is treated as not yet set. An earlier start widens the span.
							if(min != 0 && min>read.getStart()) maxLength += min-read.getStart();
							if(min == 0 || min>read.getStart())
								min = read.getStart();
							if (maxLength < (read.getStart()-min+read.read.length())){
								maxLength = read.getStart()-min+read.read.length();
							}
						}
					}
				}
			}
			minMaxList.put(locus, new long[] {min,maxLength});
		}
		
		return minMaxList;
	}

	/**
	 * Builds the rows of one individual's DNA as pairs of header suffix and sequence. Row i
	 * collects the i-th sequence of each locus, so all rows stay column-aligned. Without concat,
	 * each locus that has data yields its own records and the rows are reset; with concat, all
	 * loci go into the same rows, which are emitted at the end.
	 */
	private ArrayList<String[]> parseDNASampleData(LinkedHashMap<Locus, DataDNA> indDataDNA, String missingSymbol, char gapSymbol, ArrayList<Locus> locusList, boolean singleLine, boolean haploid) throws JDOMException {
		
		ArrayList<String[]> dataList = new ArrayList<String[]>();
		ArrayList<StringBuilder> indData = new ArrayList<StringBuilder>();
		indData.add(new StringBuilder());
		
		boolean lociExist = false;
		
		for (Locus locus: locusList){
			DataDNA data = indDataDNA.get(locus);
			if (data != null){
				lociExist = true;
				// In haploid mode, several sequences are merged into one ambiguity consensus on
				// row 0, using the first character of the missing symbol.
				if(haploid && data.data.size()>1){
					AlignmentBuilder alignmentBuilder = new AlignmentBuilder(missingSymbol.toCharArray()[0], data.data);
					StringBuilder seq = alignmentBuilder.getAmbiguityConsensus(true);
					indData.get(0).append(seq);
				}
				else{
					// Sequences fill rows in order. A locus with more sequences than existing rows
					// opens new rows.
					int count = 0;
					for(StringBuilder seq: data.data){
						if(count<indData.size()){
							indData.get(count).append(seq);
						}else{
							StringBuilder newData = new StringBuilder();
							// A new row is left-padded with N until its end lines up with the
							// previous row. For example, a previous row of length 30 and a
							// sequence of length 10 give 20 Ns followed by the sequence.
							while (indData.get(count-1).length() > newData.length()+seq.length()){
								newData.append("N");
							}
							indData.add(newData.append(seq));
						}
						count++;
					}
					String missingSeq=null;
					// Rows with no sequence at this locus get locus.getLength() Ns, built once and
					// reused for every such row.
					for(int i=data.data.size(); i<indData.size(); i++){
						if(missingSeq == null){
							StringBuilder missing = new StringBuilder();
							while(missing.length()<locus.getLength()){
								missing.append("N");
							}
							missingSeq = missing.toString();
						}							
						indData.get(i).append(missingSeq);
					}
				}
				if(!concat){
					int count = 1;
					for(StringBuilder oneData: indData){
						String seq = oneData.toString();
						
						// replace missing value
						if(!missingSymbol.equals("N")) seq = seq.replace(missingSymbol, "N");
						//set to default Fasta gap symbol - 
						// TODO how do we handle gap?
						if(gapSymbol != '-') seq = seq.replace(gapSymbol, '-');
						
						//Seventy characters per line or all on one line			
						if(!singleLine){
							
							// Wrapping example: a 150-character sequence becomes lines of 70, 70
							// and 10 characters. A sequence of exactly 140 characters becomes two
							// lines with no trailing separator.
							if(seq.length() > 70){
								String indDataSubstring = seq.substring(70);
								StringBuilder newData = new StringBuilder(seq.substring(0, 70) + FastaWriter.NEWLINE);
								while(indDataSubstring.length()>70){
									newData.append(indDataSubstring.substring(0, 70)+FastaWriter.NEWLINE);
									indDataSubstring = indDataSubstring.substring(70);
								}
								newData.append(indDataSubstring);
								seq = newData.toString();
							}
						}
						// add locus number if all loci are not concatenated and if more than 1 read
						if(indData.size()>1){
							// Read numbers start at 1 and are added only when the locus has more
							// than one row.
							dataList.add(new String[] {" | locus:" + locus.name +" | read:"+count , seq});
							count++;
						}else{
							dataList.add(new String[] {" | locus:" + locus.name, seq});
						}							
					}
					// Starts fresh rows, so the next locus is not appended to this one.
					indData = new ArrayList<StringBuilder>();
					indData.add(new StringBuilder());
				}
			}else{
				// With concat, a locus this individual lacks becomes locus-length Ns in every row,
				// keeping later loci aligned. Without concat, the locus is simply skipped.
				if(concat){
					String missingSeq = null;
					for(int i = 0; i<indData.size(); i++){
						if(missingSeq == null){
							StringBuilder missing = new StringBuilder();
							while(missing.length()<locus.getLength()) 
								missing.append("N");
							missingSeq = missing.toString();
						}							
						indData.get(i).append(missingSeq);
					}
				}
			}			
		}
		
		// If no locus had data, the list stays empty, and write then prints nothing for this
		// individual.
		if(concat && lociExist){
			
			int count = 1;
			for(StringBuilder oneData: indData){
				String seq = oneData.toString();
				// replace missing value
				if(!missingSymbol.equals("N")) seq = seq.replace(missingSymbol, "N");
				//set to default Fasta gap symbol - 
				// TODO how do we handle gap?
				if(gapSymbol != '-') seq = seq.replace(gapSymbol, '-');
				//Seventy characters per line or all on one line
				
				if(!singleLine){
					if(seq.length() > 70){
						String indDataSubstring = seq.substring(70);
						StringBuilder newData = new StringBuilder(seq.substring(0, 70) + FastaWriter.NEWLINE);
						while(indDataSubstring.length()>70){
							newData.append(indDataSubstring.substring(0, 70)+FastaWriter.NEWLINE);
							indDataSubstring = indDataSubstring.substring(70);
						}
						newData.append(indDataSubstring);
						seq = newData.toString();
					}
				}
				// Concatenated rows carry only a read number, and none at all when there is a
				// single row.
				if(indData.size()>1){
					dataList.add(new String[]{" | read:"+count, seq});
					count++;
				}else 
				{
					dataList.add(new String[]{"", seq});
				}					
			}				
		}
		return dataList;
	}

	/**
	 * Builds an individual's SNP rows: each locus adds its SNP values to rows in order, and rows
	 * are always concatenated whatever the concat flag says. Missing loci and missing alleles
	 * become N.
	 */
	private ArrayList<String[]> parseSNPSampleData(LinkedHashMap<Locus, DataSNP> indDataSNP, String missingSymbol,
			char gapSymbol, ArrayList<Locus> locusList, String[] snpCodes, boolean singleLine, boolean haploid) throws JDOMException{
		
		ArrayList<String[]> dataList = new ArrayList<String[]>();
		ArrayList<StringBuilder> indData = new ArrayList<StringBuilder>();
		indData.add(new StringBuilder());
		
		boolean lociExist = false;
		for (Locus locus: locusList){
			DataSNP data = indDataSNP.get(locus);
			if(data != null){
				// Numeric SNP data is converted in place on the individual's data object, but only
				// when codes were supplied.
				if (data.isDigit && (snpCodes != null))
					data.convertToChar(snpCodes, missingSymbol);
				lociExist = true;
				if(haploid && data.data.size()>1){
					// A missing allele is one missing column, whatever the missing code's length.
					ArrayList<String> alleles = new ArrayList<String>();
					for (String snp : data.data)
						alleles.add(snp.equals(missingSymbol) ? "N" : snp);
					AlignmentBuilder alignmentBuilder = new AlignmentBuilder(alleles, 'N');
					StringBuilder seq = alignmentBuilder.getAmbiguityConsensus(true);
					indData.get(0).append(seq);
				}
				else{
					int count = 0;
					for(String snp: data.data){
						if(count<indData.size()){
							indData.get(count).append(snp);
						}else{
							StringBuilder newData = new StringBuilder();
							// A new row is padded with N in the same way as in the DNA case, so
							// that it ends level with the previous row.
							while (indData.get(count-1).length() > newData.length()+snp.length()){
								newData.append("N");
							}
							indData.add(newData.append(snp));
						}
						count++;
					}
					// Rows without a value at this locus get a single N.
					for(int i=data.data.size(); i<indData.size(); i++){
						indData.get(i).append("N");
					}
				}
			}else{
				// A locus absent for this individual adds one N to every row.
				for(int i = 0; i<indData.size(); i++){
						indData.get(i).append("N");
				}
			}			
		}
		
		// An individual with no SNP locus at all yields an empty list and is skipped by write.
		if(lociExist){	
			int count = 1;
			for(StringBuilder oneData: indData){
				String seq = oneData.toString();
				// replace missing value
				if(!missingSymbol.equals("N")) seq = seq.replace(missingSymbol, "N");
				//set to default Fasta gap symbol - 
				// TODO how do we handle gap?
				if(gapSymbol != '-') seq = seq.replace(gapSymbol, '-');
				//Seventy characters per line or all on one line
				
				if(!singleLine){
					if(seq.length() > 70){

						String indDataSubstring = seq.substring(70);
						StringBuilder newData = new StringBuilder(seq.substring(0, 70) + FastaWriter.NEWLINE);
						while(indDataSubstring.length()>70){
							newData.append(indDataSubstring.substring(0, 70)+FastaWriter.NEWLINE);
							indDataSubstring = indDataSubstring.substring(70);
						}
						newData.append(indDataSubstring);
						seq = newData.toString();
					}
				}
				if(indData.size()>1){
					dataList.add(new String[]{" | read:"+count, seq});
					count++;
				}else 
				{
					dataList.add(new String[]{"", seq});
				}					
			}				
		}
		return dataList;
		
	}
	/**
	 * Builds an individual's NGS rows. Each read is placed into the locus window from
	 * defineMinMax: it is left-padded with the missing symbol for (start - min) positions and
	 * right-padded up to maxLength. Row handling, concat and output then follow the same pattern
	 * as the DNA method.
	 */
	private ArrayList<String[]> parseNGSSampleData(LinkedHashMap<Locus, DataNGS> indDataNGS, String missingSymbol, char gapSymbol, ArrayList<Locus> locusList, LinkedHashMap<Locus, long[]> minMaxList, boolean singleLine, boolean haploid) throws JDOMException {
		
		ArrayList<String[]> dataList = new ArrayList<String[]>();
		ArrayList<StringBuilder> indData = new ArrayList<StringBuilder>();
		indData.add(new StringBuilder());
		ArrayList<String> readNames = new ArrayList<String>();
		
		boolean lociExist = false;
		
		for (Locus locus: locusList){
			
			// The window must exist for every locus in locusList, which holds because defineMinMax
			// was built from the same list.
			long[] minMax = minMaxList.get(locus);
			long min = minMax[0];
			long maxLength = minMax[1];
			
			DataNGS data = indDataNGS.get(locus);
			
			if(data != null){
				lociExist = true;
				if(haploid && data.data.size()>1){
					ArrayList<String> seqList = new ArrayList<String>();
					for(Read read: data.data){
						String seq = read.read;
						StringBuilder alignmentStart = new StringBuilder();				
						long startpoint = read.getStart();
						// Example with window [8,7]: a read starting at 10 with "ACGTA" gets 2
						// pads in front and none after; a read starting at 8 with "ACGT" gets 0 in
						// front and 3 after. Both end up 7 wide.
						for(long i = startpoint; i>min; i--){
							alignmentStart.append(missingSymbol);
						}
						StringBuilder alignmentMax = new StringBuilder();
						long endpoint = alignmentStart.length()+seq.length();
						for(long i = endpoint; i<maxLength; i++){
							alignmentMax.append(missingSymbol);
						}
						seqList.add(alignmentStart.toString()+seq+alignmentMax.toString());
					}
					AlignmentBuilder alignmentBuilder = new AlignmentBuilder(seqList, missingSymbol.toCharArray()[0]);
					StringBuilder seq = alignmentBuilder.getAmbiguityConsensus(true);
					indData.get(0).append(seq);
				}
				else{
					int count = 0;
					for(Read read: data.data){
						//label with the original read names; otherwise the reads are numbered 1,2,...
						readNames.add(read.name);
						// Read names are collected in row order for the headers of separate loci;
						// under concat they are not used.
						StringBuilder alignmentStart = new StringBuilder();				
						long startpoint = read.getStart();
						for(long i = startpoint; i>min; i--){
							alignmentStart.append(missingSymbol);
						}
						StringBuilder alignmentMax = new StringBuilder();
						long endpoint = alignmentStart.length()+read.read.length();
						for(long i = endpoint; i<maxLength; i++){
							alignmentMax.append(missingSymbol);
						}
						String seq = alignmentStart.toString()+read.read+alignmentMax.toString();				
						if(count<indData.size()){
							indData.get(count).append(seq);
						}else{
							
							// TODO add missing if start is immediatly after max of previous, otherwise there is a gap...
							
							StringBuilder newData = new StringBuilder();
							// As in the DNA case, a new row is padded with N so that its end
							// matches the previous row.
							while (indData.get(count-1).length() > newData.length()+seq.length()){
								newData.append("N");
							}
							indData.add(newData.append(seq));
						}
						count++;
					}
					String missingSeq=null;
					// Rows that get no read at this locus are filled with maxLength missing
					// symbols, which later become N.
					for(int i=data.data.size(); i<indData.size(); i++){
						if(missingSeq == null){
							StringBuilder missing = new StringBuilder();
							while(missing.length()<maxLength){
								missing.append(missingSymbol);
							}
							missingSeq = missing.toString();
						}							
						indData.get(i).append(missingSeq);
					}
				}
				// The counter starts at 0 here so that it can index readNames; the fallback label
				// count+1 keeps the numbering 1-based.
				if(!concat){
					int count = 0;
					for(StringBuilder oneData: indData){
						String seq = oneData.toString();
						// replace missing value
						if(!missingSymbol.equals("N")) seq = seq.replace(missingSymbol, "N");
						//set to default Fasta gap symbol - 
						// TODO how do we handle gap?
						if(gapSymbol != '-') seq = seq.replace(gapSymbol, '-');
						
						//Seventy characters per line or all on one line
						if(!singleLine){
							if(seq.length() > 70){
								

								String indDataSubstring = seq.substring(70);
								StringBuilder newData = new StringBuilder(seq.substring(0, 70) + FastaWriter.NEWLINE);
								while(indDataSubstring.length()>70){
									newData.append(indDataSubstring.substring(0, 70)+FastaWriter.NEWLINE);
									indDataSubstring = indDataSubstring.substring(70);
								}
								newData.append(indDataSubstring);
								seq = newData.toString();
							}
						}
						// to be sure there is a read name, even if data are corrupted!
						if(indData.size()>1){
							// A read name is used when one exists for this row index; otherwise
							// the row number is used.
							if(count<readNames.size())
								dataList.add(new String[]{" | locus:" + locus.name +" | read:"+readNames.get(count), seq});
							else
								dataList.add(new String[]{" | locus:" + locus.name +" | read:"+(count+1), seq});
							
							count++;
						}else{
							dataList.add(new String[]{" | locus:" + locus.name, seq});
						}
							
					}
					// Rows and read names are reset, so each locus starts with empty rows.
					indData = new ArrayList<StringBuilder>();
					indData.add(new StringBuilder());
					readNames = new ArrayList<String>();
				}
			}else{
				// Under concat, a missing locus fills every row with maxLength missing symbols
				// from its window, so the rows stay aligned.
				if(concat){
					String missingSeq = null;
					for(int i = 0; i<indData.size(); i++){
						if(missingSeq == null){
							StringBuilder missing = new StringBuilder();
							while(missing.length()<maxLength) missing.append(missingSymbol);
							missingSeq = missing.toString();
						}							
						indData.get(i).append(missingSeq);
					}
				}
			}			
		}
		// Rows are emitted only if some locus had reads; otherwise the empty list makes write skip
		// the individual.
		if(concat && lociExist){
			int count = 1;
			for(StringBuilder oneData: indData){
				String seq = oneData.toString();
				// replace missing value
				if(!missingSymbol.equals("N")) seq = seq.replace(missingSymbol, "N");
				//set to default Fasta gap symbol - 
				// TODO how do we handle gap?
				if(gapSymbol != '-') seq = seq.replace(gapSymbol, '-');
				//Seventy characters per line or all on one line
				if(!singleLine){
					if(seq.length() > 70){
						

						String indDataSubstring = seq.substring(70);
						StringBuilder newData = new StringBuilder(seq.substring(0, 70) + FastaWriter.NEWLINE);
						while(indDataSubstring.length()>70){
							newData.append(indDataSubstring.substring(0, 70)+FastaWriter.NEWLINE);
							indDataSubstring = indDataSubstring.substring(70);
						}
						newData.append(indDataSubstring);
						seq = newData.toString();
					}
				}
				if(indData.size()>1){
					dataList.add(new String[]{" | read:"+count, seq});
					count++;
				}else 
				{
					dataList.add(new String[]{"", seq});
				}				
			}				
		}
		return dataList;
	}

	@Override
	public FileFormatEnum getFormat() {
		return this.fileFormatInfo.getFormat();
	}

	@Override
	public FileInfo getFileFormatInfo() {
		return this.fileFormatInfo;
	}

	@Override
	public List<Question> getWriterQuestions() {
		// Returns a new list, so callers cannot change the map through it; its order follows
		// HashMap iteration, not registration order.
		return new ArrayList<Question>(this.writerQuestions.values());
	}

	@Override
	public String toString() {
		return this.fileFormatInfo.getFormat().toString();
	}

	@Override
	public boolean isWriting() {
		return this.isWriting;
	}
}
