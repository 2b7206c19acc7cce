/*
 * Converts a PGD dataset into Genepop text: a title line, one locus name per line, then "Pop"
 * separators, each followed by one line per individual with every locus written as three-digit
 * allele codes. write settles on a single data type, asking through the controller when several
 * supported types remain, and reads the optional SNP nucleotide codes. It then sends each
 * individual to the parse method for that type, which builds its genotype string. The fields
 * alleleList and snpCodes live as long as the writer, so integer codes for alleles stay the same
 * from one individual and one call to the next. A parse method returns null when an allele needs
 * more than three digits, which stops writing, and returns an empty builder when the individual
 * has no data at any locus, which skips that individual.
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

public class GenepopWriter implements SpiderWriter {
	
    private final Logger log = LogManager.getLogger(this.getClass().getName());
    private final Controller controller;
    
	private final FileInfo            fileFormatInfo;
    private final static String FORMAT = FileFormatEnum.GENEPOP.toString();

    /**
     * Holds the two writer questions, keyed by DATA_TYPE_QUESTION and SNP_CODE_QUESTION; write
     * looks them up by those keys, so the keys and the map entries must stay in step.
     */
    private final Map<String, Question> writerQuestions = new HashMap<String, Question>();
    private static final String DATA_TYPE_QUESTION = "GENEPOP_WRITER_DATA_TYPE_QUESTION";
    private static final String SNP_CODE_QUESTION = "GENEPOP_WRITER_SNP_CODE_QUESTION";

    /**
     * Fixed at construction to MICROSAT, STANDARD, SNP and DNA. It serves both as the filter for
     * the input's data types and as the first option list of the data-type question.
     */
    private final List<DataTypeEnum> allowedDataType;
    private boolean isWriting = false;
    
    /**
     * Codes non-numeric alleles as integers: the allele at index i is written as i + 1, so the
     * first new DNA sequence or standard symbol becomes "001", the next "002", and so on. It is
     * shared by the DNA and standard parsers and is never cleared.
     */
    private ArrayList<String> alleleList = new ArrayList<String>();
    /**
     * Integer codes for A, T, C and G, in that order. It stays null until write reads them from
     * the SNP answer or parseSNPSampleData installs the defaults, and it is not reset between
     * calls.
     */
    String[] snpCodes = null;
    
    /**
     * Constructor.
     * 
     * @param controller
     */
    public GenepopWriter(Controller controller) {
    		this.controller     = controller;
        this.fileFormatInfo = FileInfoFactory.getFileInfoInstance(FileFormatEnum.GENEPOP);
        // prepareDataTypeList must run before prepareQuestions, because the question's options are
        // built by iterating allowedDataType.
        this.allowedDataType = prepareDataTypeList();
        prepareQuestions();
    }
    
    /**
     * The externally supported (i.e. from output file format point of view) data types.
     * @return A list of supported data types.
     */
    private List<DataTypeEnum> prepareDataTypeList() {
        List<DataTypeEnum> res = new ArrayList<DataTypeEnum>(4);
        res.add(DataTypeEnum.MICROSAT);
        res.add(DataTypeEnum.STANDARD);
        res.add(DataTypeEnum.SNP);
        res.add(DataTypeEnum.DNA);
        return res;
    }
    
    private void prepareQuestions(){

        Question question;

        List<SelectDataTypeItem> dataTypes = new ArrayList<SelectDataTypeItem>();
        for (DataTypeEnum name : allowedDataType) {
            dataTypes.add(new SelectDataTypeItem(name.toString(), name));
        }
        // The options list every supported type here; write replaces them with only the types
        // found in the input before it asks.
        question = new SelectDataTypeQuestionImpl(null,
                DATA_TYPE_QUESTION,
                FORMAT + " (optional)", "Specify which data type should be included in the " + FORMAT
                + " file \n(" + FORMAT + " can only analyze one data type per file):",
                dataTypes, 0);
        writerQuestions.put(DATA_TYPE_QUESTION, question);

        question = new TextQuestionImpl(null,
                SNP_CODE_QUESTION,
                FORMAT+" (optional)", "If "+DataTypeEnum.SNP.toString()+" data are encoded as nucleotides, \nenter the integers that code for nucleotide A, T, C, G (comma separated, e.g 1,2,3,4):",
                3, true);
        writerQuestions.put(SNP_CODE_QUESTION, question);
    }
    
	/**
     * Write a file in Genepop format based on the given PGD object.
     * 
     * @param pgd
     *            PGD object to be converted into Genepop format.
     * @param outputStream
     *            Output stream to write result to.
     * @throws ConvertException
     */
    @Override
    public void write(PGD pgd, OutputStream outputStream) throws ConvertException {

        controller.triggerActive(false);

        try {
            // Every early return below closes outfile, which also closes the given outputStream.
            PrintWriter outfile = new PrintWriter(outputStream);

            // 1. title line
            if (pgd.getTitle() != null) {
                outfile.println(pgd.getTitle());
            } else {
                // An empty line keeps the first line reserved for the title, so the locus names
                // always start on the second line.
                outfile.println();
            }

            // 2. loci names
            DataTypeEnum type = pgd.dataTypes.get(0);
            ArrayList<Locus> locusList;
            if (pgd.dataTypes.size() == 1) {
                // With a single data type the whole pgd.locusList is written, unfiltered, as long
                // as the type is supported.
                if (!allowedDataType.contains(type)) {
                    log.error("No Microsat, Standard or SNP data in the input file. " + FORMAT + " can only handle these data types!!!");
                    outfile.close();
                    return;
                }
                locusList = pgd.locusList;
            } else {
                // If multiple data types, remove the non-supported types of data from the list
                for (int i = pgd.dataTypes.size() - 1; i >= 0; i--) {
                    if (!allowedDataType.contains(pgd.dataTypes.get(i))) {
                        pgd.dataTypes.remove(i);
                    }
                }
                if (pgd.dataTypes.size() == 0) {
                    log.error("No Microsat, Standard or SNP data in the input file. " + FORMAT + " can only handle these data types!!!");
                    outfile.close();
                    return;
                }
                type = pgd.dataTypes.get(0);

                // Only ask question if more than one data type
                if (pgd.dataTypes.size() > 1) {
                    SelectDataTypeQuestion question = (SelectDataTypeQuestion) writerQuestions.get(DATA_TYPE_QUESTION);
                    // An answer given earlier is reused without asking again, so later calls keep
                    // the first choice.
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
                // Only loci of the chosen type are written, both in the header and in each
                // individual's genotype.
                locusList = pgd.getLociByType(type);
            }

            // An empty SNP answer leaves snpCodes as it is, and the defaults may be used later.
            // For "1,2,3,4" snpCodes becomes {"1","2","3","4"}, and any entries beyond the fourth
            // are ignored; three or fewer entries log an error and stop the write.
            if (type == DataTypeEnum.SNP) {
                Question question = writerQuestions.get(SNP_CODE_QUESTION);
                String snpCoding = question.getAnswer().trim();
                if(!snpCoding.equals("")) {
                    String[] snpCodeList = snpCoding.split(",");
                    if (snpCodeList.length < 4) {
                        log.error("SNP coding: not enough integers provided!!!");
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
            
            for (Locus locus : locusList) {
                outfile.println(locus.name);
            }

            // 3. POP - IND line
            int ploidyLevel = pgd.ploidy;
            // Ploidy 0 or above 2 becomes 2. With ploidy 4, for example, each parser stops after
            // the first two alleles of a locus. Ploidy 1 stays haploid, with one three-digit code
            // per locus.
            if ((ploidyLevel == 0) || (ploidyLevel > 2)) {
                ploidyLevel = 2;
                log.warn(FORMAT + " is only able to deal with haploid/diploid data (only first two reads are printed)!");
            }

            // "Pop" is printed before the first population, and before each later one only if the
            // previous population wrote at least one individual. For populations A (with data), B
            // (all empty) and C, the output is Pop, A's lines, Pop, then C's lines with no
            // separator of their own.
            boolean popContainsInd = true; // consider first population containing individual(s)
            for (Pop pop : pgd.popList) {
                if (popContainsInd) {
                    outfile.println("Pop");
                }
                popContainsInd = false;
                for (Ind ind : pop.indList) {

                    controller.triggerActive(false);

                    StringBuilder indData = null;

                    if (type == DataTypeEnum.MICROSAT) {
                        indData = parseMicrosatSampleData(ind.indDataMicrosat, pgd.getMicrosatMissing(), locusList, ploidyLevel);
                    } else if (type == DataTypeEnum.SNP) {
                        indData = parseSNPSampleData(ind.indDataSNP, pgd.getMissing(), locusList, ploidyLevel);
                    } else if (type == DataTypeEnum.STANDARD) {
                        indData = parseStandardSampleData(ind.indDataStandard, pgd.getMissing(), locusList, ploidyLevel);
                    } else if (type == DataTypeEnum.DNA) {
                        indData = parseDNASampleData(ind.indDataDNA, pgd.getMissing(), locusList, ploidyLevel);
                    }

                    // Null means an allele code was longer than three digits. The output written
                    // so far is closed and the method returns without throwing.
                    if (indData == null) {
                        // error! something went wrong!
                        outfile.close();
                        return;
                    }

                    // An empty builder means the individual had no data at any chosen locus, so it
                    // gets no line. With frequency 3 the same genotype is written as name, name_2
                    // and name_3; with frequency 0 nothing is written.
                    if (indData.length() > 0) {
                        popContainsInd = true; // set pop status
                        for (int j = 1; j <= ind.getFrequency(); j++) {
                            if (j == 1) {
                                // indData begins with a space, so a line reads like "ind1 , 001002
                                // 003004".
                                outfile.println(ind.name + " ," + indData.toString());
                            } else {
                                outfile.println(ind.name + "_" + j + " ," + indData.toString());
                            }
                        }
                    }
                }
            }
            outfile.close();
        } catch (OutOfMemoryError e) {
            // Running out of memory is only logged and not rethrown, so the caller gets no
            // ConvertException in this case.
            log.debug(e.getMessage(), e);
            log.error("not enough memory. To increase the allowed memory see help.");
        } catch (Exception ex) {
            log.debug(ex.getMessage(), ex);
            // Any other failure, including one thrown by a parser, reaches the caller wrapped in a
            // ConvertException.
            throw new ConvertException(ex);
        }
    }

    /**
     * For each locus, appends a space and then ploidy three-digit codes, turning DNA sequences
     * into integers through alleleList. Starting from an empty alleleList, diploid sequences
     * "ACGT" and "ACGA" give " 001002"; if a later individual has "ACGA", it is written as "002"
     * again.
     */
    private StringBuilder parseDNASampleData(LinkedHashMap<Locus, DataDNA> indDataDNA, String missingSymbol, ArrayList<Locus> locusList, int ploidy) throws JDOMException {
        StringBuilder indData = new StringBuilder();

        boolean lociExist = false;

        for (Locus locus : locusList) {

            DataDNA data = indDataDNA.get(locus);

            indData.append(" ");

            if (data != null) {
                lociExist = true;

                // When there are more sequences than ploidy, they are merged into one ambiguity
                // consensus sequence, built with the first character of the missing symbol. That
                // sequence is coded as a single allele and, for diploid data, followed by "000".
                if(data.data.size() > ploidy) {
                    // Contract DNA data into an ambiguity code
                    AlignmentBuilder alignmentBuilder = new AlignmentBuilder(missingSymbol.toCharArray()[0], data.data);
                    String seq = alignmentBuilder.getAmbiguityConsensus(true).toString();
                    if(alleleList.contains(seq)) {
                        seq = Integer.toString(alleleList.indexOf(seq) + 1);
                    } else {
                        alleleList.add(seq);
                        log.info("Allele \"" + seq + "\" converted to \""+alleleList.size() + "\"");
                        seq = Integer.toString(alleleList.size());
                    }
                    // Pads the code to three digits, so "7" becomes "007". The thousandth distinct
                    // allele gives "1000", which aborts the write.
                    if (seq.length() <= 3) {
                        for (int j = seq.length(); j < 3; j++) {
                            seq = "0" + seq;
                        }
                        indData.append(seq);
                        if (ploidy == 2) {
                            indData.append("000");
                        }
                    } else {
                        log.error("data \"" + seq + " is too long!!!");
                        log.info("In " + FORMAT + ", alleles cannot be coded with more than 3 digits.");
                        return null;
                    }
                } else {
                    for (StringBuilder seq : data.data) {
                        String newSeq = seq.toString();
                        if(alleleList.contains(newSeq)) {
                            newSeq = Integer.toString(alleleList.indexOf(newSeq) + 1);
                        } else {
                            alleleList.add(newSeq);
                            log.info("Allele \"" + newSeq + "\" converted to \""+alleleList.size() + "\"");
                            newSeq = Integer.toString(alleleList.size());
                        }
                        if (newSeq.length() <= 3) {
                            for (int j = newSeq.length(); j < 3; j++) {
                                newSeq = "0" + newSeq;
                            }
                            indData.append(newSeq);
                        } else {
                            log.error("data \"" + newSeq + " is too long!!!");
                            log.info("In " + FORMAT + ", alleles cannot be coded with more than 3 digits.");
                            return null;
                        }
                    }
                    // Fills the missing allele slots when there are fewer sequences than ploidy,
                    // for example one sequence in diploid data gives "001000".
                    for (int i = data.data.size(); i < ploidy; i++) {
                        indData.append("000");
                    }
                }
            } else {
                // the individual do not have any data for this locus, fill the entry with "missing"
                for (int i = 0; i < ploidy; i++) {
                    indData.append("000");
                }
            }
        }

        // The builder already holds spaces and "000" entries, but if no locus had data it is
        // replaced by an empty one so that write skips the individual.
        if (!lociExist) {
            indData = new StringBuilder();
        }

        return indData;

    }

    /**
     * SNP data given as nucleotides are converted to integers; by default 001=A, 002=T, 003=C, 004=G
     */
    private StringBuilder parseSNPSampleData(LinkedHashMap<Locus, DataSNP> indDataSNP, String missingSymbol, ArrayList<Locus> locusList, int ploidy) throws JDOMException {

        StringBuilder indData = new StringBuilder();

        boolean lociExist = false;

        for (Locus locus : locusList) {

            DataSNP data = indDataSNP.get(locus);

            indData.append(" ");

            if (data != null) {
            	
                // Nucleotide SNPs are recoded with snpCodes before output. If no codes were given,
                // the defaults are installed once here and are then kept for all later loci,
                // individuals and calls.
                if (!data.isDigit) {
                    if(snpCodes == null) {
                        log.warn("SNP data are converted to integers (A=001, T=002, C=003, G=004)!");
                        snpCodes = new String[4];
                        snpCodes[0] = "001";
                        snpCodes[1] = "002";
                        snpCodes[2] = "003";
                        snpCodes[3] = "004";
                    }
                    data.convertToInt(snpCodes, missingSymbol);
                }

                lociExist = true;
                int count = 0;
                // Writes at most ploidy values. The missing symbol becomes "000", and any other
                // value is left-padded, so "12" becomes "012" and "1234" aborts with null.
                for (String snp : data.data) {
                    if(snp.equals(missingSymbol)){
                        indData.append("000");
                    } else {
                        if (snp.length() > 3) {
                            log.error("data \"" + snp + " is too long!!!");
                            log.info("In " + FORMAT + ", alleles cannot be coded with more than 3 digits.");
                            return null;
                        }
                        for (int j = snp.length(); j < 3; j++) {
                            snp = "0" + snp;
                        }
                        indData.append(snp);
                    }
                    count++;
                    if (count == ploidy) {
                        break;
                    }
                }
                // Only adds "000" when there are fewer values than ploidy. When there are more,
                // the break above has already capped the output.
                for (int i = data.data.size(); i < ploidy; i++) {
                    indData.append("000");
                }

            } else {
                // the individual do not have any data for this locus, fill the entry with "missing"
                for (int i = 0; i < ploidy; i++) {
                    indData.append("000");
                }
            }
        }

        if (!lociExist) {
            indData = new StringBuilder();
        }

        return indData;
    }

    private StringBuilder parseStandardSampleData(LinkedHashMap<Locus, DataStandard> indDataStandard, String missingSymbol, ArrayList<Locus> locusList, int ploidy) throws JDOMException {

        StringBuilder indData = new StringBuilder();

        boolean lociExist = false;

        for (Locus locus : locusList) {

            DataStandard data = indDataStandard.get(locus);

            indData.append(" ");

            if (data != null) {

                lociExist = true;
                int count = 0;
                
                // Numeric strings are kept as they are, while non-numeric ones are coded through
                // alleleList. Starting from an empty list, "A" becomes "001" and "15" becomes
                // "015".
                for (String oneData : data.data) {
                    if(oneData.equals(missingSymbol)){
                        indData.append("000");
                    } else {
                        try{
                            // The parsed value is discarded; the call only tests whether the
                            // string is numeric, and a NumberFormatException selects the coding
                            // branch.
                            Integer.parseInt(oneData);
                        } catch (NumberFormatException ex) {
                            if(alleleList.contains(oneData)) {
                                oneData = Integer.toString(alleleList.indexOf(oneData) + 1);
                            } else {
                                alleleList.add(oneData);
                                log.info("Allele \"" + oneData + "\" converted to \""+alleleList.size() + "\"");
                                oneData = Integer.toString(alleleList.size());
                            }
                        }
                        if (oneData.length() > 3) {
                            log.error("data \"" + oneData + " is too long!!!");
                            log.info("In " + FORMAT + ", alleles cannot be coded with more than 3 digits.");
                            return null;
                        }
                        for (int j = oneData.length(); j < 3; j++) {
                            oneData = "0" + oneData;
                        }
                        indData.append(oneData);
                    }
                    count++;
                    if (count == ploidy) {
                        break;
                    }
                }
                // Pads with "000" up to ploidy when the individual has fewer values than that.
                for (int i = data.data.size(); i < ploidy; i++) {
                    indData.append("000");
                }

            } else {
                // the individual do not have any data for this locus, fill the entry with "missing"
                for (int i = 0; i < ploidy; i++) {
                    indData.append("000");
                }
            }
        }

        if (!lociExist) {
            indData = new StringBuilder();
        }

        return indData;
    }

    /**
     * Writes each stored integer in decimal, padded to three digits, so 5 gives "005" and 123
     * gives "123". A value equal to missingSymbolMicrosat is written as "000", and a value above
     * 999 returns null.
     */
    private StringBuilder parseMicrosatSampleData(LinkedHashMap<Locus, DataMicrosat> indDataMicrosat, int missingSymbolMicrosat, ArrayList<Locus> locusList, int ploidy) throws JDOMException {
        StringBuilder indData = new StringBuilder();

        boolean lociExist = false;

        for (Locus locus : locusList) {

            DataMicrosat data = indDataMicrosat.get(locus);

            indData.append(" ");

            if (data != null) {

                lociExist = true;
                int count = 0;
                
                for (int oneData : data.data) {
                    String dataString;
                    if(oneData == missingSymbolMicrosat) {
                        dataString = "000";
                    } else {
                        dataString = Integer.toString(oneData);
                    }
                    if (dataString.length() > 3) {
                        log.error("data \"" + dataString + " is too long!!!");
                        log.info("In " + FORMAT + ", alleles cannot be coded with more than 3 digits.");
                        return null;
                    }
                    for (int j = dataString.length(); j < 3; j++) {
                        dataString = "0" + dataString;
                    }
                    indData.append(dataString);
                    count++;
                    // Stops after ploidy values, so with diploid output only the first two reads
                    // of a locus are written.
                    if (count == ploidy) {
                        break;
                    }
                }
                for (int i = data.data.size(); i < ploidy; i++) {
                    indData.append("000");
                }

            } else {
                // the individual do not have any data for this locus, fill the entry with "missing"
                for (int i = 0; i < ploidy; i++) {
                    indData.append("000");
                }
            }
        }

        if (!lociExist) {
            indData = new StringBuilder();
        }

        return indData;
    }
    
    /**
     * Gets the format which is supported by this class.
     * 
     * @return Returns the supported format.
     */
    @Override
    public FileFormatEnum getFormat() {
        // The format comes from the FileInfo that the factory supplied in the constructor.
        return fileFormatInfo.getFormat();
    }
    
    @Override
    public FileInfo getFileFormatInfo() {
        return fileFormatInfo;
    }
    
    @Override
    public List<Question> getWriterQuestions() {
        // Returns a new list on each call, in the HashMap's iteration order, so changing the list
        // does not change the stored questions.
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
