/*
 * Builds a PGD of loci, populations and individuals from a STRUCTURE-format genotype text stream.
 * The layout settings come from a fixed set of questions that the constructor builds once. parse
 * asks the controller only for those still unanswered, in this order: ploidy and phase row, data
 * type and microsat coding, missing code, locus names and extra rows, then the name and population
 * columns. It then reads the header rows in file order (locus names, recessive-alleles row,
 * distances) and turns each data row, or pair of rows, into an individual. The PGD and the scanner
 * are instance fields shared by parse and getParseProgress, and any failure closes the scanner and
 * makes parse return null.
 */
package ch.cydarel.iee.cmpg.pgdspider.model.parser;

import ch.cydarel.iee.cmpg.pgdspider.model.controller.Controller;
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
import ch.cydarel.iee.cmpg.pgdspider.model.question.SelectQuestion;
import ch.cydarel.iee.cmpg.pgdspider.model.question.SelectQuestionImpl;
import ch.cydarel.iee.cmpg.pgdspider.model.question.TextQuestionImpl;
import ch.cydarel.iee.cmpg.pgdspider.pgd.DataMicrosat;
import ch.cydarel.iee.cmpg.pgdspider.pgd.DataSNP;
import ch.cydarel.iee.cmpg.pgdspider.pgd.DataStandard;
import ch.cydarel.iee.cmpg.pgdspider.pgd.DataTypeEnum;
import ch.cydarel.iee.cmpg.pgdspider.pgd.Ind;
import ch.cydarel.iee.cmpg.pgdspider.pgd.Locus;
import ch.cydarel.iee.cmpg.pgdspider.pgd.PGD;
import ch.cydarel.iee.cmpg.pgdspider.pgd.Pop;
import ch.cydarel.iee.cmpg.pgdspider.util.StreamScanner;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * STRUCTURE format parser.
 *
 * STRUCTURE format consists of the following columns in this order:
 * - Optional individual identification label
 * - Optional population information
 * - one or more columns of genotypic data
 *
 * Optional rows of data:
 * - row of locus names
 * - a row labelled "Recessive Alleles"
 * - a row of estimated inter-locus distances
 */
public class StructureParser implements SpiderParser {
    private final Logger log = LogManager.getLogger(getClass().getName());
    /**
     * A single format description used by getFormat, getFileFormatInfo and toString.
     */
    private final FileInfo fileFormatInfo = FileInfoFactory.getFileInfoInstance(FileFormatEnum.STRUCTURE);
    private final static String FORMAT = FileFormatEnum.STRUCTURE.toString();
    private final Controller controller;
    /**
     * Questions keyed by the id constants below. parse asks a question only when it is unanswered,
     * so answers given once are reused by later parse calls on the same parser.
     */
    private final Map<String, Question> parserQuestions = new HashMap<>();

    /**
     * Each id serves both as the map key and as the id passed to the question's constructor.
     */
    private final static String PLOIDY_QUESTION = "STRUCTURE_PARSER_PLOIDY_QUESTION";
    private final static String PHASE_ROW_QUESTION = "STRUCTURE_PARSER_PHASE_ROW_QUESTION";
    private final static String MISSING_CODE_QUESTION = "STRUCTURE_PARSER_MISSING_CODE_QUESTION";
    private final static String DATA_TYPE_QUESTION = "STRUCTURE_PARSER_DATA_TYPE_QUESTION";
    private final static String MICROSAT_CODING_QUESTION = "STRUCTURE_PARSER_MICROSAT_CODING_QUESTION";
    private final static String LOCI_NAMES_QUESTION = "STRUCTURE_PARSER_LOCI_NAMES_QUESTION";
    private final static String NUMBER_LOCI_QUESTION = "STRUCTURE_PARSER_NUMBER_LOCI_QUESTION";
    private final static String IND_NAMES_QUESTION = "STRUCTURE_PARSER_IND_NAMES_QUESTION";
    private final static String POP_DATA_PRESENT_QUESTION = "STRUCTURE_PARSER_POP_DATA_PRESENT_QUESTION";
    private final static String ADDITIONAL_ROW_QUESTION = "STRUCTURE_PARSER_ADDITIONAL_ROW_QUESTION";

    /**
     * Created with the parser and never replaced: parse sets its ploidy, adds loci and populations
     * to it, and returns this same object.
     */
    private PGD pgd = new PGD(1);
    /**
     * Assigned by parse for each stream and null before the first parse, which is what makes
     * getParseProgress report 0 at that point.
     */
    private StreamScanner inputScanner; // to scan the input file


    public StructureParser( Controller controller){
        this.controller = controller;
        prepareQuestions();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getParseProgress() {
        // Progress is the scanner's byte count. With no scanner yet, or if reading the count
        // fails, the method reports 0.
        if (inputScanner == null) return 0;
        try {
            return inputScanner.getBytesRead();
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * Builds every question once per parser. The trailing integer runs from 0 to 7 across the
     * top-level questions. The two sub-questions pass their parent as the first argument and 0 as
     * that integer.
     */
    private void prepareQuestions(){

        // Question about ploidy
        List<SelectItem> ploidy = new ArrayList<>();
        // The second value of each item is the code parse compares with the upper-cased answer.
        // HAPLOID gives ploidy 1, and either diploid code gives 2. DIPLOID_TWO_ROWS also makes
        // parse read each individual's alleles from two consecutive rows.
        ploidy.add(new SelectItem("haploid", "HAPLOID"));
        ploidy.add(new SelectItem("diploid (on one row)", "DIPLOID_ONE_ROW"));
        ploidy.add(new SelectItem("diploid (on two consecutive rows)", "DIPLOID_TWO_ROWS"));
        Question question = new SelectQuestionImpl(null, PLOIDY_QUESTION, FORMAT,
                "What is the ploidy of the data?", ploidy, 0);
        parserQuestions.put(PLOIDY_QUESTION, question);

        // Question about presence of "Phase Information" row
        question = new BooleanQuestionImpl(null, PHASE_ROW_QUESTION, FORMAT,
                "Is the \"Phase Information\" row present?", 1);
        parserQuestions.put(PHASE_ROW_QUESTION, question);

        // Question about missing data code
        question = new TextQuestionImpl(null, MISSING_CODE_QUESTION, FORMAT,
                "What is the missing value code (-9, -999, ...):", 2);
        parserQuestions.put(MISSING_CODE_QUESTION, question);

        // Question about data type
        List<SelectDataTypeItem> dataTypes = new ArrayList<>();
        dataTypes.add(new SelectDataTypeItem(DataTypeEnum.MICROSAT.toString(), DataTypeEnum.MICROSAT));
        dataTypes.add(new SelectDataTypeItem(DataTypeEnum.SNP.toString(), DataTypeEnum.SNP));
        dataTypes.add(new SelectDataTypeItem(DataTypeEnum.STANDARD.toString(), DataTypeEnum.STANDARD));
        // The chosen DataTypeEnum decides which container parse fills for every locus:
        // DataMicrosat, DataSNP or DataStandard.
        question = new SelectDataTypeQuestionImpl(null, DATA_TYPE_QUESTION, FORMAT,
                "Select the type of the data:", dataTypes, 3);
        parserQuestions.put(DATA_TYPE_QUESTION, question);

        // Sub-Question about Microsat coding (optional)
        List<SelectItem> microsatCoding = new ArrayList<>();
        microsatCoding.add(new SelectItem("as number of repeats", "REPEATS"));
        microsatCoding.add(new SelectItem("as the length of the PCR fragments", "LENGTH"));
        // The parent here is the data type question, since question still refers to it. parse asks
        // this only for microsat data, and only the LENGTH code clears the repeat-count flag given
        // to each DataMicrosat.
        Question question2 = new SelectQuestionImpl(question, MICROSAT_CODING_QUESTION, FORMAT,
                "How are Microsat alleles coded?", microsatCoding, 0);
        parserQuestions.put(MICROSAT_CODING_QUESTION, question2);

        // Question about loci (markers) names
        question = new BooleanQuestionImpl(null, LOCI_NAMES_QUESTION, FORMAT,
                "Are marker (locus) names included?", 4);
        parserQuestions.put(LOCI_NAMES_QUESTION, question);

        // Sub-Question about number of loci (markers) in case when marker names not included (optional)
        question2 = new TextQuestionImpl(question, NUMBER_LOCI_QUESTION, FORMAT + " (optional)",
                "Enter the number of markers (loci) listed in the input file:", 0, true);
        parserQuestions.put(NUMBER_LOCI_QUESTION, question2);

        // Question about individuals names (labels)
        question = new BooleanQuestionImpl(null, IND_NAMES_QUESTION, FORMAT,
                "Are individual names (labels) included in the input file?", 5);
        parserQuestions.put(IND_NAMES_QUESTION, question);

        // Question about population info
        question = new BooleanQuestionImpl(null, POP_DATA_PRESENT_QUESTION, FORMAT,
                "Is the \"PopData\" column (population identifier) present in the input file?", 6);
        parserQuestions.put(POP_DATA_PRESENT_QUESTION, question);

        // Question about additional (optional) rows
        List<SelectItem> additionalRow = new ArrayList<>();
        // parse maps these codes to two settings. RECESSIVE and BOTH mean one row to skip,
        // MARKERDIST and BOTH mean a distance row to read, and NONE means neither.
        additionalRow.add(new SelectItem("None", "NONE"));
        additionalRow.add(new SelectItem("Only recessive alleles", "RECESSIVE"));
        additionalRow.add(new SelectItem("Only inter-marker distances", "MARKERDIST"));
        additionalRow.add(new SelectItem("Both", "BOTH"));
        question = new SelectQuestionImpl(null, ADDITIONAL_ROW_QUESTION, FORMAT,
                "Are the \"Recessive Alleles\" row and/or the \"Inter-Marker Distance\" row present in the input file?", additionalRow, 7);
        parserQuestions.put(ADDITIONAL_ROW_QUESTION, question);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public PGD parse(InputStream inputStream) {
        try {
            // Starts as an empty string rather than null, so the row loop below is entered even
            // when no header row was read.
            String line = "";

            // A new scanner for each stream; getParseProgress reports its byte count while the
            // rest of parse runs.
            inputScanner = new StreamScanner(inputStream); // to scan the input file

            // Get the ploidy
            SelectQuestion question = (SelectQuestion) parserQuestions.get(PLOIDY_QUESTION);
            if (!question.isAnswered()) {
                controller.ask(question);
            }
            String ploidy = question.getAnswer().toUpperCase();
            boolean twoRow = false;
            boolean phasePresence = false;
            // The phase question is asked only in the diploid branch, so haploid data never has a
            // phase row skipped.
            if (ploidy.equals("HAPLOID")) {
                pgd.setPloidy(1);
            } else {
                pgd.setPloidy(2);
                BooleanQuestion phaseRowQuestion = (BooleanQuestion) parserQuestions.get(PHASE_ROW_QUESTION);
                if(!phaseRowQuestion.isAnswered()) {
                    controller.ask(phaseRowQuestion);
                }
                if (phaseRowQuestion.isYes()) {
                    phasePresence = true;
                }
                if (ploidy.equals("DIPLOID_TWO_ROWS")) {
                    twoRow = true;
                }
            }
            // Get type of data
            SelectDataTypeQuestion dataTypeQuestion = (SelectDataTypeQuestion) parserQuestions.get(DATA_TYPE_QUESTION);
            if (!dataTypeQuestion.isAnswered()) {
                controller.ask(dataTypeQuestion);
            }
            DataTypeEnum dataType = dataTypeQuestion.getAnswerDataType();
            pgd.addDataType(dataType);

            // Get Microsat style of data
            boolean numberRepeats = true;
            if (dataType == DataTypeEnum.MICROSAT) {
                SelectQuestion microsatQuestion = (SelectQuestion)parserQuestions.get(MICROSAT_CODING_QUESTION);
                if (!microsatQuestion.isAnswered()) {
                    controller.ask(microsatQuestion);
                }
                String dataStyle = microsatQuestion.getAnswer().toUpperCase();
                if(dataStyle.equals("LENGTH")) {
                    numberRepeats = false;
                }
            }

            // Get the code for missing data
            Question textQuestion = parserQuestions.get(MISSING_CODE_QUESTION);
            if (!textQuestion.isAnswered()) {
                controller.ask(textQuestion);
            }
            String missingSymbol = textQuestion.getAnswer().trim();
            if (missingSymbol.equals("")) {
                log.error("Missing value code is not defined!!!");
                inputScanner.close();
                return null;
            }
            pgd.setMissing(missingSymbol);
            // The missing code is kept as text for all data types; for microsat data a non-numeric
            // code falls back to -9 as the integer missing value, stored for each allele that
            // equals the code.
            try {
                pgd.setMicrosatMissing(Integer.parseInt(missingSymbol));
            } catch (NumberFormatException e) {
                pgd.setMicrosatMissing(-9);
            }

            //Get information about loci
            BooleanQuestion lociNamesPresence = (BooleanQuestion) parserQuestions.get(LOCI_NAMES_QUESTION);
            if(!lociNamesPresence.isAnswered()) {
                controller.ask(lociNamesPresence);
            }

            //Get information about additional rows
            question = (SelectQuestion) parserQuestions.get(ADDITIONAL_ROW_QUESTION);
            if (!question.isAnswered()) {
                controller.ask(question);
            }
            String extraRow = question.getAnswer().toUpperCase();
            int rowCount = 0; //number of additional rows (rows to be skipped)
            boolean distInfo = false; //true if inter-marker distance present, false otherwise
            // Trace: BOTH gives rowCount 1 and distInfo true, RECESSIVE gives 1 and false,
            // MARKERDIST gives 0 and true, and NONE leaves 0 and false.
            if(!extraRow.equals("NONE")) {
                if(extraRow.equals("BOTH") || extraRow.equals("RECESSIVE"))
                    rowCount = 1;
                if(extraRow.equals("BOTH") || extraRow.equals("MARKERDIST"))
                    distInfo = true;
            }

            // Without a names row the locus count must come from the user. The header then begins
            // with the recessive-alleles row, if there is one.
            if(lociNamesPresence.isNo()) { //if loci names not present question about loci number is asked
                textQuestion = parserQuestions.get(NUMBER_LOCI_QUESTION);
                if(!textQuestion.isAnswered() || textQuestion.getAnswer().trim().equals("")) {
                    controller.ask(textQuestion);
                }
                String lociNumber = textQuestion.getAnswer().trim(); //number of loci in the data
                if (lociNumber.equals("")) {
                    log.error("Number of markers (loci) listed in the input file not defined!!!");
                    inputScanner.close();
                    return null;
                } else {
                    // A non-numeric count throws here, and the Throwable handler at the end logs
                    // the line number and returns null.
                    int numberLoci = Integer.parseInt(lociNumber);
                    //recessive alleles row skipped
                    for (int i = 0; i < rowCount; i++) {
                        // Reading the row only moves the scanner past it. If the stream ends
                        // first, the loop stops early.
                        line = inputScanner.nextNotEmptyLine();
                        if(line == null) {
                           break;
                        }
                        //replace space sequences (one or longer) from input file with one space
                        line = line.replaceAll("\\s+", " ");
                    }
                    // The distance row comes after any recessive row, so these reads must stay in
                    // this order.
                    if(distInfo) {
                        line = inputScanner.nextNotEmptyLine();
                        if (line == null) {
                            inputScanner.close();
                            return null;
                        }
                        line = line.replaceAll("\\s+", " ");
                        String[] distList = line.trim().split(" ");
                        // multi-chromosome option: a distance of -1 starts a new chromosome
                        String distance;
                        Locus locus;
                        int chr = 0; // for multiple chromosomes format
                        // Loci are named Locus_1 to Locus_n from the count, not from the distance
                        // row. Each locus with a distance gets a chromosome and a location; loci
                        // past the end of the distance list get neither. Trace for distances "-1 5
                        // -1 3": chromosomes 1, 1, 2, 2 with locations 1, 5, 1, 3. A first
                        // distance other than -1 leaves those loci on chromosome 0.
                        for( int i = 0; i < numberLoci; i++) {
                            locus = new Locus( "Locus_" + (i + 1), dataType);
                            pgd.addLocus(locus);
                            //adding info about Inter-Marker Distance
                            if(i < distList.length) {
                                distance = distList[i];
                                if(distance.equals("-1")) {
                                    chr += 1;
                                    distance = "1";
                                }
                                locus.setChromosome(Integer.toString(chr));
                                locus.setLocation(distance);
                            }
                        }
                    } else {
                        // With no distance row, loci get names only; no chromosome or location is
                        // set here.
                        for( int i = 0; i < numberLoci; i++) {
                            Locus locus = new Locus( "Locus_" + (i + 1), dataType);
                            pgd.addLocus(locus);
                        }
                    }
                }
            } else { //if loci names present, all loci are added with their names
                // With names present, the names row is the first non-empty line, and the number of
                // names fixes the number of loci.
                line = inputScanner.nextNotEmptyLine();
                if(line == null) {
                    inputScanner.close();
                    return null;
                }
                line = line.replaceAll("\\s+", " ");
                //get the list of loci names
                String[] lociList = line.trim().split(" ");
                //recessive alleles row skipped
                for (int i = 0; i < rowCount; i++) {
                    line = inputScanner.nextNotEmptyLine();
                    if(line == null) {
                        break;
                    }
                    line = line.replaceAll("\\s+", " ");
                }
                if(distInfo) {
                    line = inputScanner.nextNotEmptyLine();
                    if (line == null) {
                        inputScanner.close();
                        return null;
                    }
                    line = line.replaceAll("\\s+", " ");
                    String[] distList = line.trim().split(" ");
                    // multi-chromosome option: a distance of -1 starts a new chromosome
                    String distance;
                    int chr = 0; // marker is on the same chromosome by default
                    // Same chromosome and location rule as the unnamed branch. Here the count
                    // comes from the names row, so distances beyond the last name are ignored.
                    for(int i = 0; i < lociList.length; i++) {
                        Locus locus = new Locus( lociList[i], dataType);
                        pgd.addLocus(locus);
                        //adding info about Inter-Marker Distance
                        if(i < distList.length) {
                            distance = distList[i];
                            if(distance.equals("-1")) {
                                chr += 1;
                                distance = "1";
                            }
                            locus.setChromosome(Integer.toString(chr));
                            locus.setLocation(distance);
                        }
                    }
                } else {
                    for(int i = 0; i < lociList.length; i++) {
                        Locus locus = new Locus( lociList[i], dataType);
                        pgd.addLocus(locus);
                    }
                }
            }

            //Get information about individuals labels
            BooleanQuestion indNamesPresence = (BooleanQuestion) parserQuestions.get(IND_NAMES_QUESTION);
            if(!indNamesPresence.isAnswered()) {
                controller.ask(indNamesPresence);
            }

            //Get information about populations
            BooleanQuestion popPresence = (BooleanQuestion) parserQuestions.get(POP_DATA_PRESENT_QUESTION);
            if(!popPresence.isAnswered()) {
                controller.ask(popPresence);
            }
            // Used only when names are absent, giving Ind_1, Ind_2 and so on in file order.
            int indCount = 0;
            //iterating through every row of the file (scanning one or two consecutive rows in case of diploid data on two rows)
            while (line != null) {
                line = inputScanner.nextNotEmptyLine();
                if (line == null) {
                    break;
                }
                //replace space sequences (one or longer) from input file with one space
                String[] lineValues = line.replaceAll("\\s+", " ").split(" ");
                // col points at the next leading column; the name, when present, comes before the
                // population label.
                int col = 0;
                Ind ind;

                //individual name is added to the current individual
                if(indNamesPresence.isYes()) {
                    ind = new Ind(lineValues[col]);
                   col++;
                } else {
                    indCount += 1;
                    ind = new Ind("Ind_" + indCount);
                }
                // Labels become Pop_<label>, so 3 becomes Pop_3. Rows with the same label share
                // the Pop created for the first of them, and without the column every individual
                // joins Pop_1.
                String popName;
                //if population info present current pop. is defined, else given default value (Pop_1)
                if(popPresence.isYes()) {
                   popName = "Pop_" + lineValues[col];
                } else {
                   popName = "Pop_1";
                }
                //getting current population from list of populations
                Pop pop = pgd.getPopByName(popName);
                //if not present, it is added
                if (pop == null) {
                   pop = new Pop(popName);
                   pgd.addPopulation(pop);
                }
                //current individual added to the current population
                pop.addInd(ind);

                //creating info about alleles of the current individual
                //it is processed row by row in case diploid data is in two consecutive rows
                if (twoRow) {
                    // Two-row diploid: the first pass uses this row and creates one data object
                    // per locus. The second pass reads the next non-empty row and appends each
                    // second allele to the same objects. Only the rightmost columns of that second
                    // row are read, so its name and population columns are ignored.
                    for (int i = 0; i < 2; i++) {
                        int index = 0;
                        if (dataType == DataTypeEnum.MICROSAT) {
                            //if individual data not present, newly added
                            if (ind.indDataMicrosat.isEmpty()) {
                               // Alleles are taken from the right end of the row. With 12 tokens
                               // and 10 loci, tokens 2 to 11 map to loci 0 to 9 in locusList
                               // order, so any extra leading columns are skipped.
                               for (int j = lineValues.length - pgd.locusList.size(); j < lineValues.length; j++) {
                                   DataMicrosat data = new DataMicrosat(numberRepeats);
                                   // A token equal to the missing code becomes the stored integer
                                   // missing value. Any other non-integer token throws, and parse
                                   // ends with null.
                                   data.addData(lineValues[j].equals(missingSymbol) ? pgd.getMicrosatMissing() : Integer.parseInt(lineValues[j]));
                                   ind.indDataMicrosat.put(pgd.locusList.get(index), data);
                                   index++;
                               }
                            //if individual data present in HashMap, added to existing data
                            } else {
                               // Second pass: the map is already filled, so each allele is
                               // appended to that locus's existing object.
                               for (int j = lineValues.length - pgd.locusList.size(); j < lineValues.length; j++) {
                                   ind.indDataMicrosat.get(pgd.locusList.get(index)).addData(lineValues[j].equals(missingSymbol) ? pgd.getMicrosatMissing() : Integer.parseInt(lineValues[j]));
                                   index++;
                               }
                            }
                        } else if (dataType == DataTypeEnum.STANDARD) {
                            //if individual data not present, newly added
                            if (ind.indDataStandard.isEmpty()) {
                               for (int j = lineValues.length - pgd.locusList.size(); j < lineValues.length; j++) {
                                   DataStandard data = new DataStandard();
                                   data.addData(lineValues[j]);
                                   ind.indDataStandard.put(pgd.locusList.get(index), data);
                                   index++;
                               }
                            //if individual data present in HashMap, added to existing data
                            } else {
                               for (int j = lineValues.length - pgd.locusList.size(); j < lineValues.length; j++) {
                                   ind.indDataStandard.get(pgd.locusList.get(index)).addData(lineValues[j]);
                                   index++;
                               }
                            }
                        //if data is type SNP, check on each individual data added whether is digit or not
                        } else {
                            // SNP alleles are kept as text; isDigit records whether the token
                            // parses as an integer.
                            if (ind.indDataSNP.isEmpty()) {
                               for (int j = lineValues.length - pgd.locusList.size(); j < lineValues.length; j++) {
                                   boolean isDigit = true;
                                   try {
                                       Integer.parseInt(lineValues[j]);
                                   } catch (NumberFormatException e) {
                                       isDigit = false;
                                   }
                                   DataSNP data = new DataSNP(isDigit);
                                   data.addData(lineValues[j]);
                                   ind.indDataSNP.put(pgd.locusList.get(index), data);
                                   index++;
                               }
                            //if individual data present in HashMap, added to existing data
                            } else {
                               for (int j = lineValues.length - pgd.locusList.size(); j < lineValues.length; j++) {
                                   boolean isDigit = true;
                                   try {
                                       Integer.parseInt(lineValues[j]);
                                   } catch (NumberFormatException e) {
                                       isDigit = false;
                                   }
                                   ind.indDataSNP.get(pgd.locusList.get(index)).addData(lineValues[j]);
                                    // On the second row the flag is only ever cleared: a
                                    // non-integer allele sets it false, and an integer one keeps
                                    // the first row's value.
                                    if (!isDigit) {
                                        ind.indDataSNP.get(pgd.locusList.get(index)).setIsDigit(isDigit);
                                    }
                                    index++;
                               }
                            }
                        }
                        // After the first pass the next row is loaded. If the stream has ended,
                        // line stays null, the individual keeps one allele per locus, and the loop
                        // ends after the phase check.
                        if(i == 0) {
                            line = inputScanner.nextNotEmptyLine();
                            if (line == null) {
                               break;
                            }
                            lineValues = line.replaceAll("\\s+", " ").split(" ");
                        }
                    }
                //adding info about Allele Sizes in case of diploid data presented in one row
                } else if (pgd.ploidy == 2) {
                    int index = 0;
                    if (dataType == DataTypeEnum.MICROSAT) {
                        // One-row diploid: alleles come in pairs counted from the right end.
                        // Trace: a name, a population and 3 loci give 8 tokens, so the start is 8
                        // - 6 = 2 and the pairs are (2,3), (4,5) and (6,7).
                        for (int j = lineValues.length - 2 * pgd.locusList.size(); j < lineValues.length; j = j + 2) {
                            DataMicrosat data = new DataMicrosat(numberRepeats);
                            data.addData(lineValues[j].equals(missingSymbol) ? pgd.getMicrosatMissing() : Integer.parseInt(lineValues[j]));
                            data.addData(lineValues[j + 1].equals(missingSymbol) ? pgd.getMicrosatMissing() : Integer.parseInt(lineValues[j + 1]));
                            ind.indDataMicrosat.put(pgd.locusList.get(index), data);
                            index++;
                        }
                    } else if (dataType == DataTypeEnum.STANDARD) {
                         for (int j = lineValues.length - 2 * pgd.locusList.size(); j < lineValues.length; j = j + 2) {
                            DataStandard data = new DataStandard();
                            data.addData(lineValues[j]);
                            data.addData(lineValues[j + 1]);
                            ind.indDataStandard.put(pgd.locusList.get(index), data);
                            index++;
                         }
                       //if data is type SNP, check on each individual data added whether is digit or not
                     } else {
                         for (int j = lineValues.length - 2 * pgd.locusList.size(); j < lineValues.length; j = j + 2) {
                            // Both alleles must parse as integers for isDigit to stay true; a
                            // failure on either clears it for the pair.
                            boolean isDigit = true;
                            try {
                                Integer.parseInt(lineValues[j]);
                                Integer.parseInt(lineValues[j + 1]);
                            } catch (NumberFormatException e) {
                                isDigit = false;
                            }
                            DataSNP data = new DataSNP(isDigit);
                            data.addData(lineValues[j]);
                            data.addData(lineValues[j + 1]);
                            ind.indDataSNP.put(pgd.locusList.get(index), data);
                            index++;
                        }
                    }
                } else {
                    // Haploid: one token per locus, again counted from the right end of the row.
                    int index = 0;
                    if (dataType == DataTypeEnum.MICROSAT) {
                        for (int j = lineValues.length - pgd.locusList.size(); j < lineValues.length; j++) {
                            DataMicrosat data = new DataMicrosat(numberRepeats);
                            data.addData(lineValues[j].equals(missingSymbol) ? pgd.getMicrosatMissing() : Integer.parseInt(lineValues[j]));
                            ind.indDataMicrosat.put(pgd.locusList.get(index), data);
                            index++;
                        }
                    } else if (dataType == DataTypeEnum.STANDARD) {
                        for (int j = lineValues.length - pgd.locusList.size(); j < lineValues.length; j++) {
                           DataStandard data = new DataStandard();
                           data.addData(lineValues[j]);
                           ind.indDataStandard.put(pgd.locusList.get(index), data);
                           index++;
                        }
                    //if data is type SNP, check on each individual data added whether is digit or not
                    } else {
                        for (int j = lineValues.length - pgd.locusList.size(); j < lineValues.length; j++) {
                            boolean isDigit = true;
                            try {
                                Integer.parseInt(lineValues[j]);
                            } catch (NumberFormatException e) {
                                isDigit = false;
                            }
                            DataSNP data = new DataSNP(isDigit);
                            data.addData(lineValues[j]);
                            ind.indDataSNP.put(pgd.locusList.get(index), data);
                            index++;
                        }
                    }
                }
                //phase row is skipped (if present)
                if (!phasePresence || line == null) continue;
                // With a phase row, the next non-empty row after each individual's genotype rows
                // is read and discarded. If no row is left, the loop ends.
                line = inputScanner.nextNotEmptyLine();
                if (line == null) {
                    break;
                }
                //replace space sequences (one or longer) from input file with one space
                line = line.replaceAll("\\s+", " ");
            }
            // Normal end, reached when a read finds no further row.
            inputScanner.close();
        } catch (IOException e) {
            // Every failure path closes the scanner and returns null, so callers see a failure
            // only as a null result and a log entry.
            log.error("input file not readable!");
            inputScanner.close();
            return null;
        } catch (OutOfMemoryError e) {
            log.debug(e.getMessage(), e);
            log.error("not enough memory. To increase the allowed memory see help.");
            inputScanner.close();
            return null;
        } catch (Throwable t) {
            // Catches everything else, including non-numeric alleles and rows too short for the
            // locus count, which index outside the token array. It logs the scanner's current line
            // number.
            t.printStackTrace();
            log.debug(t);
            log.error("input file error at line: " + inputScanner.getLineNumber());
            inputScanner.close();
            return null;
        }

        // The same PGD instance held in the field, now filled.
        return pgd;
    }

    @Override
    public FileFormatEnum getFormat() { return fileFormatInfo.getFormat(); }

    @Override
    public FileInfo getFileFormatInfo() { return fileFormatInfo; }

    /**
     * A new list on each call, so callers cannot change the map through it. HashMap order means
     * the list is not in question order.
     */
    @Override
    public List<Question> getParserQuestions() { return new ArrayList<>(parserQuestions.values()); }


    @Override
    public String toString() { return fileFormatInfo.getFormat().toString(); }
}
