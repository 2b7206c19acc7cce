/*
 * Converts a PGD data set into a STRUCTURAMA data block with one genotype row per individual,
 * where each locus becomes a parenthesised list of allele numbers such as " (1,2)". The write
 * method picks a single data type, asking through the controller when several are present. It then
 * settles the ploidy, gets the per-locus alignment span for NGS or the nucleotide codes for SNP,
 * and sends each individual to the parser for that type. Rows go to a temporary data file and the
 * header to a temporary header file; the two are merged into the output path and then deleted. The
 * parsers share alleleList, which numbers each distinct sequence or letter allele from 1. The
 * parsers also share snpCodes, which holds the SNP nucleotide codes once write or
 * parseSNPSampleData sets them.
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
import ch.cydarel.iee.cmpg.pgdspider.pgd.DataNGS;
import ch.cydarel.iee.cmpg.pgdspider.pgd.DataSNP;
import ch.cydarel.iee.cmpg.pgdspider.pgd.DataStandard;
import ch.cydarel.iee.cmpg.pgdspider.pgd.DataTypeEnum;
import ch.cydarel.iee.cmpg.pgdspider.pgd.Ind;
import ch.cydarel.iee.cmpg.pgdspider.pgd.Locus;
import ch.cydarel.iee.cmpg.pgdspider.pgd.PGD;
import ch.cydarel.iee.cmpg.pgdspider.pgd.Pop;
import ch.cydarel.iee.cmpg.pgdspider.pgd.Read;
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
 * Writer for the format STRUCTURAMA
 */
public class StructuramaWriter implements SpiderWriter {

    /** Logger property */
    private final Logger log = LogManager.getLogger(this.getClass().getName());

    /** Controller */
    private final Controller controller;

    /** fileFormatInfo object */
    private final FileInfo fileFormatInfo = FileInfoFactory.getFileInfoInstance(FileFormatEnum.STRUCTURAMA);

    /** file format name */
    private static final String FORMAT = FileFormatEnum.STRUCTURAMA.toString();

    /** questions specific for this format */
    private final Map<String, Question> writerQuestions = new HashMap<String, Question>();

    /** question ID for the data type */
    private static final String DATA_TYPE_QUESTION = "STRUCTURAMA_WRITER_DATA_TYPE_QUESTION";

    /** question ID for the the set up for SNP coding */
    private static final String SNP_CODE_QUESTION = "STRUCTURAMA_WRITER_SNP_CODE_QUESTION";

    /** list of data types accepted by this writer */
    private final List<DataTypeEnum> allowedDataType;

    /** whether this writer is writing currently */
    private boolean isWriting = false;

    /** system dependent line separator */
    private static final String NEWLINE = System.getProperties().getProperty("line.separator");

    /** list of allele codes */
    private ArrayList<String> alleleList = new ArrayList<String>();

    /** array for SNP re-coding */
    String[] snpCodes = null;

    /**
     * Constructor
     * 
     * @param controller
     */
    public StructuramaWriter(Controller controller) {
        // The order matters: allowedDataType must be set before prepareQuestions runs, because
        // that method loops over it to build the data-type options and would fail on a null list.
        this.controller = controller;
        this.allowedDataType = prepareDataTypeList();
        prepareQuestions();
    }

    /**
     * Prepare the list of allowed data types
     * 
     * @return
     */
    private List<DataTypeEnum> prepareDataTypeList() {
        // The capacity of 5 matches the five types added. The order of adds sets the order of the
        // default options in the data-type question.
        List<DataTypeEnum> res = new ArrayList<DataTypeEnum>(5);
        res.add(DataTypeEnum.DNA);
        res.add(DataTypeEnum.NGS);
        res.add(DataTypeEnum.MICROSAT);
        res.add(DataTypeEnum.SNP);
        res.add(DataTypeEnum.STANDARD);

        return res;
    }

    /**
     * Prepare the questions to be asked
     */
    private void prepareQuestions() {
        List<SelectDataTypeItem> dataTypes;
        Question question;
        String name;

        // which data type should be included in the file?
        dataTypes = new ArrayList<SelectDataTypeItem>();
        // Builds one selectable item per allowed type. When several types are present, write
        // replaces these options with only the types found in the input.
        for (DataTypeEnum dt : allowedDataType) {
            name = dt.toString();
            dataTypes.add(new SelectDataTypeItem(name, dt));
        }
        question = new SelectDataTypeQuestionImpl(null, DATA_TYPE_QUESTION, FORMAT + " (optional)",
                "Specify which data type should be included in the " + FORMAT + " file \n(" + FORMAT
                        + " can only analyze one data type per file):",
                dataTypes, 0);
        // Questions are stored by their ID so write can fetch them again. getWriterQuestions
        // exposes them so their answers can be set before write runs.
        writerQuestions.put(DATA_TYPE_QUESTION, question);

        // SNP code
        question = new TextQuestionImpl(null, SNP_CODE_QUESTION, FORMAT + " (optional)", "If "
                + DataTypeEnum.SNP.toString()
                + " data are encoded as nucleotides, \nenter the integers that code for nucleotide A, T, C, G (comma separated, e.g 1,2,3,4):",
                1, true);
        // The free-text answer is read only when SNP is the exported type. A blank answer leaves
        // snpCodes unset, so parseSNPSampleData falls back to codes 1 to 4.
        writerQuestions.put(SNP_CODE_QUESTION, question);
    }

    @Override
    public void write(PGD pgd, OutputStream outputStream) throws ConvertException {
        try {
            controller.triggerActive(false);
            // Reads the first data type before any checks. If pgd.dataTypes is empty, get(0)
            // throws, and the catch below wraps that in a ConvertException.
            DataTypeEnum type = pgd.dataTypes.get(0);
            ArrayList<Locus> locusList;

            // only one data type
            if (pgd.dataTypes.size() == 1) {
                // this data type is not allowed
                if (!allowedDataType.contains(type)) {
                    // With a single disallowed type, the method logs and returns without creating
                    // any output or temporary files, and no exception reaches the caller.
                    log.error("No sequence, Microsat, SNP or standard data in the input file. "
                            + FORMAT
                            + " Writer can only handle DNA, NGS, Microsat, SNP and standard data!!!");
                    return;
                } else {
                    // choose all loci for export
                    locusList = pgd.locusList;
                }
            }
            // check for different data types
            else {
                // remove data type which are not allowed
                for (int i = pgd.dataTypes.size() - 1; i >= 0; i--) {
                    // Walks backwards so each removal shifts only entries that have already been
                    // checked. This changes pgd.dataTypes in place, so the caller's PGD loses the
                    // disallowed types.
                    if (!allowedDataType.contains(pgd.dataTypes.get(i))) {
                        pgd.dataTypes.remove(i);
                    }
                }

                // no data type found, no data can be exported
                if (pgd.dataTypes.size() == 0) {
                    log.error("No sequence, Microsat, SNP or standard data in the input file. "
                            + FORMAT
                            + " Writer can only handle DNA, NGS, Microsat, SNP and standard data!!!");
                    // This return is a logged failure, not a thrown error: every type in the input
                    // was disallowed.
                    return;
                }

                // several data types, we have to choose one
                type = pgd.dataTypes.get(0);
                // If only one allowed type remains after filtering, it is exported without asking.
                // Only two or more types trigger the question.
                if (pgd.dataTypes.size() > 1) {
                    // ask which data type should be exported
                    SelectDataTypeQuestion question = (SelectDataTypeQuestion) writerQuestions
                            .get(DATA_TYPE_QUESTION);
                    // The question is put to the user only if it has no answer yet. A preset
                    // answer skips both the option rebuild and the ask, so one answer serves every
                    // later write.
                    if (!question.isAnswered()) {
                        List<SelectDataTypeItem> dataTypes = new ArrayList<SelectDataTypeItem>();
                        for (DataTypeEnum dt : pgd.dataTypes) {
                            String name = dt.toString();
                            dataTypes.add(new SelectDataTypeItem(name, dt));
                        }
                        question.setOptions(dataTypes);
                        controller.ask(question);
                    }
                    // The chosen type decides which loci are exported (getLociByType) and which
                    // parser builds each row.
                    type = question.getAnswerDataType();
                }
                // get only the loci with the data type we export
                locusList = pgd.getLociByType(type);
            }

            // ploidy 0, unknown state
            int ploidy = pgd.ploidy;
            // Ploidy 1 and 2 are kept as they are. Unknown (0) or higher ploidy is forced down.
            // For example, tetraploid DNA becomes 1, so four sequences exceed the ploidy and the
            // parser writes their consensus. Tetraploid microsat becomes 2, and the parser stops
            // after two values per locus.
            if (ploidy == 0 || ploidy > 2) {
                // for DNA and NGS data, we can take the consensus sequence
                // to represent ploidies different than 2
                if (type == DataTypeEnum.DNA || type == DataTypeEnum.NGS) {
                    ploidy = 1;
                    log.warn("The consensus sequence is taken, because the ploidy level is higher than 2!");
                } else {
                    ploidy = 2;
                    log.warn(FORMAT
                            + " is only able to deal with haploid/diploid data (only first two reads are printed)!");
                }
            }

            // This map stays null for every type except NGS. Only parseNGSSampleData reads it, and
            // it needs an entry for each exported locus.
            LinkedHashMap<Locus, long[]> minMaxList = null;
            // get min/max start point
            if (type == DataTypeEnum.NGS) {
                minMaxList = defineMinMax(pgd, locusList);
                // A null map means at least one read in the exported loci has no start position,
                // so reads cannot be placed on a common axis.
                if (minMaxList == null) {
                    log.error("NGS data cannot be aligned, as read start value is missing!!!");
                    return;
                }
            }
            // SNP recoding
            else if (type == DataTypeEnum.SNP) {
                Question question = writerQuestions.get(SNP_CODE_QUESTION);
                // The answer is trimmed, so an all-blank answer counts as no custom coding.
                String snpCoding = question.getAnswer().trim();
                if (!snpCoding.equals("")) {
                    String[] snpCodeList = snpCoding.split(",");
                    // Fewer than four comma-separated values aborts the write with only a log
                    // message. Values beyond the fourth are ignored: "1,2,3,4,5" uses 1, 2, 3, 4.
                    // The values are not checked to be integers.
                    if (snpCodeList.length < 4) {
                        log.error("SNP coding: not enough integers provided!!!");
                        return;
                    }

                    // Slots 0 to 3 follow the A, T, C, G order given in the question text.
                    // parseSNPSampleData passes this array to convertToInt for non-digit data.
                    snpCodes = new String[4];
                    snpCodes[0] = snpCodeList[0].trim();
                    snpCodes[1] = snpCodeList[1].trim();
                    snpCodes[2] = snpCodeList[2].trim();
                    snpCodes[3] = snpCodeList[3].trim();
                }
            }

            // create output files
            String outputFilePath = controller.getOutputfiles()[controller.getActiveFile()]
                    .getAbsolutePath();
            // Cuts the absolute output path at its last dot and appends a suffix. For example,
            // "/out/run.str" gives "/out/run_PGDSpider_data.txt" and
            // "/out/run_PGDSpider_header.txt". The dot search covers the whole path, so a file
            // name without a dot is cut inside a dotted directory name. A path with no dot at all
            // makes substring throw.
            String outputPath = outputFilePath.substring(0, outputFilePath.lastIndexOf(".")) + "_PGDSpider";
            File dataFile = new File(outputPath + "_data.txt");
            // The body goes to its own file because the header needs nind, and that count is known
            // only after every row has been written.
            OutputStream outputStreamData = new FileOutputStream(dataFile);
            PrintWriter dataOutfile = new PrintWriter(outputStreamData);
            File headerFile = new File(outputPath + "_header.txt");
            OutputStream outputStreamHeader = new FileOutputStream(headerFile);
            PrintWriter headerOutfile = new PrintWriter(outputStreamHeader);

            // indCount counts written rows, including repeated rows for frequency. first keeps the
            // row separator off the first row. indNameList holds names already used, to detect
            // duplicates.
            int indCount = 0;
            boolean first = true;
            ArrayList<String> indNameList = new ArrayList<String>();

            // for each individual
            for (Pop pop : pgd.popList) {
                // Spaces in population and individual names become underscores, so each identifier
                // is a single token in the output.
                String popName = pop.name.replace(" ", "_");
                for (Ind ind : pop.indList) {
                    // The controller call is repeated for every individual during the long
                    // row-writing loop.
                    controller.triggerActive(false);
                    String indName = ind.name.replace(" ", "_");
                    // Stays null, and the individual is skipped, when the parser finds none of the
                    // exported loci for it.
                    String indData = null;

                    // parse data
                    if (type == DataTypeEnum.MICROSAT) {// Microsat
                        indData = parseMicrosatSampleData(ind.indDataMicrosat, pgd.getMicrosatMissing(),
                                locusList, ploidy);
                    } else if (type == DataTypeEnum.SNP) {// SNP
                        indData = parseSNPSampleData(ind.indDataSNP, pgd.getMissing(), locusList, ploidy);
                    } else if (type == DataTypeEnum.STANDARD) {// Standard
                        indData = parseStandardSampleData(ind.indDataStandard, pgd.getMissing(), locusList,
                                ploidy);
                    } else if (type == DataTypeEnum.DNA) {// DNA
                        indData = parseDNASampleData(ind.indDataDNA, pgd.getMissing(), locusList, ploidy);
                    } else if (type == DataTypeEnum.NGS) {// NGS
                        indData = parseNGSSampleData(ind.indDataNGS, pgd.getMissing(), locusList, minMaxList,
                                ploidy);
                    }

                    // write data
                    if (indData != null) {
                        // A repeated name gets the population name appended: "A" in "p1" then "A"
                        // in "p 2" gives "A" and "A_p_2". The suffixed name is not added to the
                        // list, so another "A" in "p 2" would also get "A_p_2".
                        if (indNameList.contains(indName)) {
                            indName = indName + "_" + popName;
                        } else {
                            indNameList.add(indName);
                        }

                        // An individual with frequency n is written n times. Names are indName,
                        // then indName_2 up to indName_n; frequency 3 for "X" gives rows X, X_2
                        // and X_3, and indCount grows by 3. A frequency of 0 or less writes
                        // nothing and adds nothing to the count.
                        int freq = ind.getFrequency();
                        String identifier = indName;
                        for (int j = 1; j <= freq; j++) {
                            // Each row is two spaces, the identifier, then the genotype text,
                            // which already starts with a space. Rows after the first are preceded
                            // by a comma and a line break, so no comma follows the last row.
                            if (first) {
                                dataOutfile.print("  " + identifier + indData);
                                first = false;
                            } else {
                                dataOutfile.print("," + NEWLINE + "  " + identifier + indData);
                            }
                            identifier = indName + "_" + (j + 1);
                            indCount++;
                        }
                    }
                }
            }

            // Header lines come first: "begin data;", then dimensions with the row count and the
            // number of exported loci, then "info". The body closes with a ";" line and "end;".
            headerOutfile.println("begin data;");
            headerOutfile.println("  dimensions nind=" + indCount + " nloci=" + locusList.size() + ";");
            headerOutfile.println("  info");
            dataOutfile.println(NEWLINE + "  ;");
            dataOutfile.println("end;");
            // Closing flushes both writers, so the temporary files are complete before they are
            // merged.
            dataOutfile.close();
            headerOutfile.close();

            // merge files
            MergeFiles.mergeFiles(new File(outputFilePath), new File[] { headerFile, dataFile });
            // The temporary files are deleted only after a successful merge. The delete results
            // are not checked.
            headerFile.delete();
            dataFile.delete();

        } catch (OutOfMemoryError e) {
            // Running out of memory is logged rather than rethrown, so write returns normally and
            // the caller gets no exception.
            log.debug(e.getMessage(), e);
            log.error("not enough memory. To increase the allowed memory see help.");

        } catch (Exception e) {
            // Any other failure, such as I/O errors, a bad path or a thrown index error, reaches
            // the caller wrapped in a ConvertException.
            throw new ConvertException(e);
        }
    }

    /**
     * Defines min/max start point and the length of the longest read among to align
     * NGS data
     * 
     * @param pgd
     * @return
     * @throws JDOMException
     */
    private LinkedHashMap<Locus, long[]> defineMinMax(PGD pgd, ArrayList<Locus> locusList)
            throws JDOMException {
        // Stores, per locus, {smallest read start, span from that start to the furthest read end}
        // across every individual. A minStart of 0 means not set yet. Example: reads at start 10
        // with length 5, start 8 with length 4, and start 20 with length 3. The first gives
        // [10,5]. The second shifts the start to 8 and widens the span to 7. The third gives
        // 20-8+3=15, so the result is [8,15], covering positions 8 to 22. A locus with no reads
        // stays [0,0].
        LinkedHashMap<Locus, long[]> minMaxList = new LinkedHashMap<Locus, long[]>();

        for (Locus locus : locusList) {
            long minStart = 0L;
            long maxLength = 0L;

            for (Pop pop : pgd.popList) {
                for (Ind ind : pop.indList) {
                    DataNGS indData = ind.indDataNGS.get(locus);
                    if (indData != null) {
                        for (Read read : indData.data) {
                            // we need the start point
                            if (read.getStart() == null) {
                                // A single read without a start aborts the whole computation, not
                                // just its locus. write then logs an error and returns.
                                return null;
                            }

                            // define min start; an earlier start widens the span
                            if (minStart != 0L && minStart > read.getStart()) {
                                // When an earlier start is found, the existing span grows by the
                                // shift so it still reaches the previous furthest end. This runs
                                // before minStart is updated, because it needs the old value.
                                maxLength += minStart - read.getStart();
                            }
                            if (minStart == 0L || minStart > read.getStart()) {
                                minStart = read.getStart();
                            }

                            // longest read
                            if (maxLength < (read.getStart() - minStart + read.read.length())) {
                                maxLength = (read.getStart() - minStart + read.read.length());
                            }
                        }
                    }
                }
            }
            // The array order {start, length} is what parseNGSSampleData reads as index 0 and
            // index 1.
            minMaxList.put(locus, new long[] { minStart, maxLength });
        }
        return minMaxList;
    }

    /**
     * parses the DNA data for one individual
     * 
     * @param indDataDNA
     * @param missingSymbol
     * @param locusList
     * @param ploidy
     * @return
     * @throws JDOMException
     */
    private String parseDNASampleData(LinkedHashMap<Locus, DataDNA> indDataDNA, String missingSymbol,
            ArrayList<Locus> locusList, int ploidy) throws JDOMException {
        // Builds one locus group per exported locus, in locusList order, so the columns line up
        // across rows. Example at ploidy 2: new sequences "ACGT" and "ACGA" at the first locus,
        // and a missing second locus, give " (1,2) (?,?)". Returns null only when the individual
        // has none of the loci.
        StringBuilder indData = new StringBuilder();
        DataDNA data;
        StringBuilder seq;
        String newSeq;
        boolean lociExist = false;

        // iterate over each locus
        for (Locus locus : locusList) {
            data = indDataDNA.get(locus);
            if (data != null) {
                lociExist = true;

                // make an alignment consensus
                if (data.data.size() > ploidy) {
                    AlignmentBuilder alignmentBuilder = new AlignmentBuilder(missingSymbol.toCharArray()[0],
                            data.data);
                    // The consensus is built from all of this individual's sequences at the locus,
                    // with the missing symbol's first character as the gap character.
                    seq = alignmentBuilder.getAmbiguityConsensus(true);
                    newSeq = seq.toString();

                    // rewrite character to allele
                    if (alleleList.contains(newSeq)) {
                        newSeq = Integer.toString(alleleList.indexOf(newSeq) + 1);
                    } else {
                        alleleList.add(newSeq);
                        log.info("Allele \"" + newSeq + "\" converted to \"" + alleleList.size() + "\"");
                        newSeq = Integer.toString(alleleList.size());
                    }
                    indData.append(" (" + newSeq);

                    // A diploid locus reduced to a consensus keeps two slots: the consensus number
                    // and an unknown second allele, for example " (3,?)".
                    if (ploidy == 2) {
                        indData.append(",?");
                    }
                    indData.append(")");
                }
                // no alignment consensus needed
                else {
                    // Here the sequence count is at most the ploidy, so no sequences are dropped
                    // and the loop below only pads.
                    int count = 0;

                    // writes sequences
                    for (StringBuilder sequence : data.data) {
                        newSeq = sequence.toString();

                        // rewrite character to allele
                        if (alleleList.contains(newSeq)) {
                            newSeq = Integer.toString(alleleList.indexOf(newSeq) + 1);
                        } else {
                            alleleList.add(newSeq);
                            log.info("Allele \"" + newSeq + "\" converted to \"" + alleleList.size() + "\"");
                            newSeq = Integer.toString(alleleList.size());
                        }

                        if (count == 0) {
                            indData.append(" (" + newSeq);
                        } else {
                            indData.append("," + newSeq);
                        }
                        count++;
                    }

                    // too less or missing data
                    for (int i = data.data.size(); i < ploidy; i++) {
                        if (i == 0) {
                            indData.append(" (?");
                        } else {
                            indData.append(",?");
                        }
                    }
                    indData.append(")");
                }
            }
            // missing data in the locus
            else {
                // A locus missing for this individual still writes ploidy unknowns, such as "
                // (?,?)", so every row has the same number of groups.
                for (int i = 0; i < ploidy; i++) {
                    if (i == 0) {
                        indData.append(" (?");
                    } else {
                        indData.append(",?");
                    }
                }
                indData.append(")");
            }
        }

        // it is an empty line
        if (!lociExist) {
            return null;
        }

        return indData.toString();
    }

    /**
     * parses the SNP data for one individual
     * 
     * @param indDataSNP
     * @param missingSymbol
     * @param locusList
     * @param ploidy
     * @return
     * @throws JDOMException
     */
    private String parseSNPSampleData(LinkedHashMap<Locus, DataSNP> indDataSNP, String missingSymbol,
            ArrayList<Locus> locusList, int ploidy) throws JDOMException {
        // Builds the SNP groups in locusList order. Values equal to the missing symbol become "?".
        // At most ploidy values are written per locus, and fewer are padded with "?".
        StringBuilder indData = new StringBuilder();
        DataSNP data;
        int count;
        boolean lociExist = false;

        // iterate over each locus
        for (Locus locus : locusList) {
            data = indDataSNP.get(locus);
            if (data != null) {
                // convert A,T,C,G to digits
                if (!data.isDigit) {
                    // missing arguments for conversion, use default
                    if (snpCodes == null) {
                        log.warn("SNP data are converted to integers (A=1, T=2, C=3, G=4)!");
                        snpCodes = new String[4];
                        snpCodes[0] = "1";
                        snpCodes[1] = "2";
                        snpCodes[2] = "3";
                        snpCodes[3] = "4";
                    }

                    // Converts this locus's letters with snpCodes; the loop below writes data.data
                    // as it stands after the call.
                    data.convertToInt(snpCodes, missingSymbol);
                }

                lociExist = true;
                count = 0;

                // every single snp
                for (String snp : data.data) {
                    if (count == 0) { // first snp
                        if (snp.equals(missingSymbol)) {
                            indData.append(" (?");
                        } else {
                            indData.append(" (" + snp);
                        }
                    } else {
                        if (snp.equals(missingSymbol)) {
                            indData.append(",?");
                        } else {
                            indData.append("," + snp);
                        }
                    }

                    // Stops after ploidy values, so a third value at ploidy 2 is dropped. Diploid
                    // data with values "1" and "3" gives " (1,3)".
                    if (++count == ploidy) {
                        break;// no more than 'ploidy' snp
                    }
                }

                // missing/too less snp
                for (int i = data.data.size(); i < ploidy; i++) {
                    if (i == 0) {
                        indData.append(" (?");
                    } else {
                        indData.append(",?");
                    }
                }
                indData.append(")");

            }
            // missing data in the locus
            else {
                // A missing locus still writes ploidy unknowns to keep the group count fixed
                // across rows.
                for (int i = 0; i < ploidy; i++) {
                    if (i == 0) {
                        indData.append(" (?");
                    } else {
                        indData.append(",?");
                    }
                }
                indData.append(")");
            }
        }

        // empty line
        if (!lociExist) {
            return null;
        }

        return indData.toString();
    }

    /**
     * parses the Standard data for one individual
     * 
     * @param indDataStandard
     * @param missingSymbol
     * @param locusList
     * @param ploidy
     * @return
     * @throws JDOMException
     */
    private String parseStandardSampleData(LinkedHashMap<Locus, DataStandard> indDataStandard,
            String missingSymbol, ArrayList<Locus> locusList, int ploidy) throws JDOMException {
        // Like the SNP parser, but each value that is not an integer is numbered through the
        // shared alleleList, while integer values are written unchanged.
        StringBuilder indData = new StringBuilder();
        DataStandard data;
        int count;
        boolean lociExist = false;

        // iterate over each locus
        for (Locus locus : locusList) {
            data = indDataStandard.get(locus);
            if (data != null) {
                lociExist = true;
                count = 0;
                // every single data
                for (String oneData : data.data) {
                    // missing data
                    if (oneData.equals(missingSymbol)) {
                        if (count == 0) {
                            indData.append(" (?");
                        } else {
                            indData.append(",?");
                        }
                    }
                    // convert character to digits
                    else {
                        // not a digit
                        try {
                            // Parsing only tests whether the value is an integer. "12" is kept as
                            // "12", while the first new letter, such as "A", becomes the next
                            // allele number. Numbers from this list can equal integers that are
                            // written as they are.
                            Integer.parseInt(oneData);
                        } catch (NumberFormatException ex) {
                            // just for letters
                            if (alleleList.contains(oneData)) {
                                oneData = Integer.toString(alleleList.indexOf(oneData) + 1);
                            } else {
                                alleleList.add(oneData);
                                log.info("Allele \"" + oneData + "\" converted to \"" + alleleList.size()
                                        + "\"");
                                oneData = Integer.toString(alleleList.size());
                            }
                        }

                        if (count == 0) {
                            indData.append(" (" + oneData);
                        } else {
                            indData.append("," + oneData);
                        }
                    }

                    // Caps output at ploidy values per locus. Further values are ignored.
                    if (++count == ploidy) {
                        break; // no more than 'ploidy' snp
                    }
                }

                // missing/too less standard data
                for (int i = data.data.size(); i < ploidy; i++) {
                    if (i == 0) {
                        indData.append(" (?");
                    } else {
                        indData.append(",?");
                    }
                }
                indData.append(")");

            }
            // missing data in locus
            else {
                // An absent locus gives ploidy unknowns, such as " (?,?)" at ploidy 2.
                for (int i = 0; i < ploidy; i++) {
                    if (i == 0) {
                        indData.append(" (?");
                    } else {
                        indData.append(",?");
                    }
                }
                indData.append(")");
            }
        }

        // empty line
        if (!lociExist) {
            return null;
        }
        return indData.toString();
    }

    /**
     * parses the Microsat data for one individual
     * 
     * @param indDataMicrosat
     * @param missingSymbolMicrosat
     * @param locusList
     * @param ploidy
     * @return
     * @throws JDOMException
     */
    private String parseMicrosatSampleData(LinkedHashMap<Locus, DataMicrosat> indDataMicrosat,
            int missingSymbolMicrosat, ArrayList<Locus> locusList, int ploidy) throws JDOMException {
        // Microsat values are already integers, so they are written as they are and never go
        // through alleleList. Only values equal to the numeric missing code become "?".
        StringBuilder indData = new StringBuilder();
        DataMicrosat data;
        String dataString;
        int count;
        boolean lociExist = false;

        // iterate over each locus
        for (Locus locus : locusList) {
            data = indDataMicrosat.get(locus);
            if (data != null) {
                lociExist = true;
                count = 0;
                // every single data
                for (int oneData : data.data) {
                    // missing data for this individual
                    if (oneData == missingSymbolMicrosat) {
                        dataString = "?";
                    }
                    // get the data
                    else {
                        dataString = Integer.toString(oneData);
                    }

                    // add data to the line
                    if (count == 0) {// first data
                        indData.append(" (" + dataString);
                    } else {
                        indData.append("," + dataString);
                    }

                    // Writes at most ploidy values. Diploid values 152 and the missing code give "
                    // (152,?)".
                    if (++count == ploidy) {
                        break;// no more than 'ploidy' snp
                    }

                }

                // missing/too less Microsat data
                for (int i = data.data.size(); i < ploidy; i++) {
                    if (i == 0) {
                        indData.append(" (?");
                    } else {
                        indData.append(",?");
                    }
                }
                indData.append(")");
            }
            // empty data
            else {
                // Missing locus: ploidy unknowns keep the columns aligned with other rows.
                for (int i = 0; i < ploidy; i++) {
                    if (i == 0) {
                        indData.append(" (?");
                    } else {
                        indData.append(",?");
                    }
                }
                indData.append(")");
            }

        }

        // nothing
        if (!lociExist) {
            return null;
        }
        return indData.toString();
    }

    /**
     * parses the NGS data for one individual
     * 
     * @param indDataNGS
     * @param missingSymbol
     * @param locusList
     * @param minMaxList
     * @param ploidy
     * @return
     * @throws JDOMException
     */
    private String parseNGSSampleData(LinkedHashMap<Locus, DataNGS> indDataNGS, String missingSymbol,
            ArrayList<Locus> locusList, LinkedHashMap<Locus, long[]> minMaxList, int ploidy)
            throws JDOMException {
        // Places each read on the locus-wide axis from defineMinMax, so every padded read at a
        // locus has the same length before it is numbered. minMaxList must hold every locus in
        // locusList, or the lookup yields null and the array access fails.
        StringBuilder indData = new StringBuilder();
        DataNGS data;
        int count;
        String seq;
        String newSeq;
        boolean lociExist = false;

        // read iteration over each locus
        for (Locus locus : locusList) {
            // get min/max
            long[] minMax = minMaxList.get(locus);
            // min is the earliest read start at the locus and maxLength is the full span. Both are
            // computed over all individuals, not only this one.
            long min = minMax[0];
            long maxLength = minMax[1];

            data = indDataNGS.get(locus);
            if (data != null) {
                lociExist = true;

                // alignment consensus
                if (data.data.size() > ploidy) {
                    ArrayList<String> seqList = new ArrayList<String>();

                    // build alignment
                    for (Read read : data.data) {
                        seq = read.read;

                        // add beginning
                        StringBuilder alignmentStart = new StringBuilder();
                        long startpoint = read.getStart();
                        // Adds one missing symbol per position between the locus minimum and this
                        // read's start. For min 8 and start 10, that is two symbols.
                        for (long i = startpoint; i > min; i--) {
                            alignmentStart.append(missingSymbol);
                        }

                        // add end
                        StringBuilder alignmentMax = new StringBuilder();
                        // The end position counts the left padding. A 5-base read at start 10 with
                        // min 8 ends at 7, so positions 7 to 14 are padded to reach the span of
                        // 15.
                        long endpoint = alignmentStart.length() + seq.length();
                        for (long i = endpoint; i < maxLength; i++) {
                            alignmentMax.append(missingSymbol);
                        }

                        // Left padding, read and right padding together give a string of length
                        // maxLength, as long as the missing symbol is one character.
                        seqList.add(alignmentStart.toString() + seq + alignmentMax.toString());
                    }

                    // consensus
                    AlignmentBuilder alignmentBuilder = new AlignmentBuilder(seqList,
                            missingSymbol.toCharArray()[0]);
                    // The consensus is numbered through the shared alleleList like any other
                    // sequence, so identical consensus strings get the same number.
                    StringBuilder seqTemp = alignmentBuilder.getAmbiguityConsensus(true);
                    newSeq = seqTemp.toString();

                    // write allele
                    if (alleleList.contains(newSeq)) {
                        newSeq = Integer.toString(alleleList.indexOf(newSeq) + 1);
                    } else {
                        alleleList.add(newSeq);
                        log.info("Allele \"" + newSeq + "\" converted to \"" + alleleList.size() + "\"");
                        newSeq = Integer.toString(alleleList.size());
                    }
                    indData.append(" (" + newSeq);

                    // A diploid consensus keeps a second unknown slot, as in the DNA parser.
                    if (ploidy == 2) {
                        indData.append(",?");
                    }
                    indData.append(")");
                }
                // no alignment consensus
                else {
                    // Here the read count is at most the ploidy, so each padded read becomes its
                    // own allele number and no read is dropped.
                    count = 0;
                    for (Read read : data.data) {

                        // add beginning
                        StringBuilder alignmentStart = new StringBuilder();
                        long startpoint = read.getStart();
                        for (long i = startpoint; i > min; i--) {
                            alignmentStart.append(missingSymbol);
                        }

                        // add end
                        StringBuilder alignmentMax = new StringBuilder();
                        long endpoint = alignmentStart.length() + read.read.length();
                        for (long i = endpoint; i < maxLength; i++) {
                            alignmentMax.append(missingSymbol);
                        }

                        // Reads with the same bases but different starts pad to different strings,
                        // so they get different allele numbers.
                        newSeq = alignmentStart.toString() + read.read + alignmentMax.toString();
                        // rewrite character to allele
                        if (alleleList.contains(newSeq)) {
                            newSeq = Integer.toString(alleleList.indexOf(newSeq) + 1);
                        } else {
                            alleleList.add(newSeq);
                            log.info("Allele \"" + newSeq + "\" converted to \"" + alleleList.size() + "\"");
                            newSeq = Integer.toString(alleleList.size());
                        }

                        if (count == 0) {// first read
                            indData.append(" (" + newSeq);
                        } else {
                            indData.append("," + newSeq);
                        }
                        count++;
                    }

                    // too less/no data
                    for (int i = data.data.size(); i < ploidy; i++) {
                        if (i == 0) {
                            indData.append(" (?");
                        } else {
                            indData.append(",?");
                        }
                    }
                    indData.append(")");
                }
            } else {// missing data
                // A locus without reads for this individual writes ploidy unknowns. Its entry in
                // minMaxList is still read first.
                for (int i = 0; i < ploidy; i++) {
                    if (i == 0) {
                        indData.append(" (?");
                    } else {
                        indData.append(",?");
                    }
                }
                indData.append(")");
            }
        }

        // Returns null only when the individual has none of the exported loci, so write skips the
        // row.
        if (lociExist) {
            return indData.toString();
        }
        return null;
    }

    @Override
    public FileFormatEnum getFormat() {
        // The format comes from the STRUCTURAMA file info built when the field is initialised.
        return fileFormatInfo.getFormat();
    }

    @Override
    public FileInfo getFileFormatInfo() {
        return fileFormatInfo;
    }

    @Override
    public List<Question> getWriterQuestions() {
        // Returns a fresh list on each call. Its order follows HashMap iteration, not the order
        // the questions were added.
        return new ArrayList<Question>(writerQuestions.values());
    }

    @Override
    public String toString() {
        // Shows the writer by its format name.
        return fileFormatInfo.getFormat().toString();
    }

    @Override
    public boolean isWriting() {
        return this.isWriting;
    }
}
