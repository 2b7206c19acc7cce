/*
 * Reads a GDA genotype file into a PGD model with two alleles per locus unless the file declares
 * haploid data. parse loads the whole stream into one string, strips bracketed comments and
 * unwraps quoted text. It asks the controller for the data type and, for Microsat data, the allele
 * coding, but only if these are still unanswered. It then splits the text at semicolons and
 * interprets the FORMAT, HAPSET, LOCUSALLELELABELS and MATRIX commands inside each BEGIN GDADATA …
 * END block. The questions are built once in the constructor, and the PGD is created once per
 * instance, so every call to parse fills and returns the same model.
 */
package ch.cydarel.iee.cmpg.pgdspider.model.parser;

import ch.cydarel.iee.cmpg.pgdspider.model.controller.Controller;
import ch.cydarel.iee.cmpg.pgdspider.model.fileinfo.util.FileFormatEnum;
import ch.cydarel.iee.cmpg.pgdspider.model.fileinfo.util.FileInfo;
import ch.cydarel.iee.cmpg.pgdspider.model.fileinfo.util.FileInfoFactory;
import ch.cydarel.iee.cmpg.pgdspider.model.question.Question;
import ch.cydarel.iee.cmpg.pgdspider.model.question.SelectDataTypeItem;
import ch.cydarel.iee.cmpg.pgdspider.model.question.SelectDataTypeQuestion;
import ch.cydarel.iee.cmpg.pgdspider.model.question.SelectDataTypeQuestionImpl;
import ch.cydarel.iee.cmpg.pgdspider.model.question.SelectItem;
import ch.cydarel.iee.cmpg.pgdspider.model.question.SelectQuestion;
import ch.cydarel.iee.cmpg.pgdspider.model.question.SelectQuestionImpl;
import ch.cydarel.iee.cmpg.pgdspider.pgd.DataMicrosat;
import ch.cydarel.iee.cmpg.pgdspider.pgd.DataSNP;
import ch.cydarel.iee.cmpg.pgdspider.pgd.DataStandard;
import ch.cydarel.iee.cmpg.pgdspider.pgd.DataTypeEnum;
import ch.cydarel.iee.cmpg.pgdspider.pgd.Ind;
import ch.cydarel.iee.cmpg.pgdspider.pgd.Locus;
import ch.cydarel.iee.cmpg.pgdspider.pgd.PGD;
import ch.cydarel.iee.cmpg.pgdspider.pgd.Pop;
import ch.cydarel.iee.cmpg.pgdspider.util.FileUtils;
import ch.cydarel.iee.cmpg.pgdspider.util.StreamScanner;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Parser for GDA file format
 *
 */
public class GdaParser implements SpiderParser
{


    /**
     * Named after the runtime class, so a subclass logs under its own name.
     */
    private final Logger log = LogManager.getLogger(this.getClass().getName());

    /**
     * Also supplies the results of getFormat and toString.
     */
    private final FileInfo fileFormatInfo = FileInfoFactory.getFileInfoInstance(FileFormatEnum.GDA);
    private static final String FORMAT = FileFormatEnum.GDA.toString();
    private final Controller controller;
    /**
     * Keyed by question id. prepareQuestions stores the two questions here, and parse reads them
     * back under the same two keys.
     */
    private final Map<String, Question> parserQuestions = new HashMap<String, Question>();
    private static final String DATA_TYPE_QUESTION =
            "GDA_PARSER_DATA_TYPE_QUESTION";
    private static final String MICROSAT_CODING_QUESTION =
            "GDA_PARSER_MICROSAT_CODING_QUESTION";

    /*
     * Internal variables
     */
    private PGD pgd = new PGD(2);
    private StreamScanner inputScanner;



    /**
     * The questions are prepared here rather than in parse, so getParserQuestions can list them
     * and they can be answered before any data is read.
     */
    public GdaParser(Controller controller)
    {
        this.controller = controller;
        prepareQuestions();
    }


    /**
     * Reports the scanner's byte count as progress, so the value grows with input read rather than
     * being a percentage.
     */
    @Override
    public int getParseProgress()
    {
        // While no scanner is set, progress is reported as zero.
        if (inputScanner == null)
        {
            return 0;
        }

        try
        {
            return inputScanner.getBytesRead();
        }
        catch (Exception e)
        {
            // Any failure while querying the scanner is reported as zero progress instead of being
            // passed on.
            return 0;
        }
    }


    /**
     * Prepare the questions about the data type and the Microsat allele coding.
     */
    private void prepareQuestions()
    {
        //question: datatype
        List<SelectDataTypeItem> dataTypes =
                new ArrayList<SelectDataTypeItem>();
        // The enum's own string serves as each item's label, and the item carries the enum value
        // that parse later reads through getAnswerDataType.
        dataTypes
                .add(new SelectDataTypeItem(DataTypeEnum.MICROSAT.toString(),
                        DataTypeEnum.MICROSAT));
        dataTypes.add(
                new SelectDataTypeItem(DataTypeEnum.SNP.toString(), DataTypeEnum.SNP));
        dataTypes.add(new SelectDataTypeItem(DataTypeEnum.STANDARD.toString(),
                DataTypeEnum.STANDARD));

        // The data type question gets null as its first constructor argument, while the coding
        // question below gets this question in that position, which ties the coding question to
        // it.
        Question dataTypeQuestion = new SelectDataTypeQuestionImpl(null,
                DATA_TYPE_QUESTION, FORMAT, "Select the type of the data:",
                dataTypes, 0);
        parserQuestions.put(DATA_TYPE_QUESTION, dataTypeQuestion);

        //question: microsat coding
        List<SelectItem> microsatCoding = new ArrayList<SelectItem>();
        // The second string of each item is the answer value parse compares. Only "LENGTH",
        // matched ignoring case, clears numberRepeats. Any other answer keeps Microsat alleles as
        // repeat counts.
        microsatCoding
                .add(new SelectItem("as number of repeats", "REPEATS"));
        microsatCoding.add(new SelectItem(
                "as the length of the PCR fragments", "LENGTH"));
        Question microsatCodingQuestion = new SelectQuestionImpl(
                dataTypeQuestion, MICROSAT_CODING_QUESTION, FORMAT,
                "How are Microsat alleles coded?", microsatCoding, 0);
        parserQuestions.put(MICROSAT_CODING_QUESTION, microsatCodingQuestion);
    }


    /**
     * Returns null when the stream cannot be read or memory is short. After reading, any further
     * failure on malformed text is thrown out of this method, because only the read is inside the
     * try block.
     */
    @Override
    public PGD parse(InputStream inputStream)
    {
        // Read Stream
        String content = "";
        try
        {
            // The byte count the stream reports as available is used both for the memory check and
            // as the size hint for reading.
            int fileSize = inputStream.available();
            // At least twice the reported byte count must be free, counting the room the heap
            // can still grow to its maximum. Otherwise the OutOfMemoryError is thrown and caught
            // below, which logs a hint and returns null.
            Runtime runtime = Runtime.getRuntime();
            if (runtime.maxMemory() - runtime.totalMemory() + runtime.freeMemory() < fileSize * 2)
                throw new OutOfMemoryError();

            // Reads the whole input into one string, and all later steps work on that string in
            // memory.
            content = FileUtils.readToEnd(inputStream, fileSize);
        }
        catch (OutOfMemoryError e)
        {
            this.log.debug(e.getMessage(), e);
            this.log.error("not enough memory. To increase the allowed memory see help.");
            return null;
        }
        catch (Exception e)
        {
            // Any other failure while reading, for example an I/O error, ends parsing with a
            // logged error and a null result.
            this.log.error("Could not open data");
            return null;
        }


        // Runs outside the try block, so a trimmed text shorter than six characters makes
        // substring throw out of parse.
        content = content.trim().substring(6);// drop the first six characters (file header)

        // Eliminate comments
        while (content.contains("["))
        {
            // Each pass removes one comment from the first '[' to its matching ']'. The text
            // between the first '[' and the first ']' is checked for further '[' characters, and
            // for each one the tail skips one more ']'. Example "a[x[y]z]b": head "a", tail "z]b",
            // inner "x[y" holds a '[', so the tail becomes "b", giving "ab".
            String head = content.substring(0, content.indexOf("["));
            String tail = content.substring(content.indexOf("]") + 1);
            String substringComment = content.substring(content.indexOf("[") + 1,
                    content.indexOf("]"));

            while (substringComment.contains("["))
            {
                substringComment =
                        substringComment.substring(substringComment.indexOf("[") + 1);
                tail = tail.substring(tail.indexOf("]") + 1);
            }

            // Trimming after each removal drops blanks left where a comment stood at either end.
            content = head.concat(tail);
            content = content.trim();
        }

        // replace quoted text
        while (content.contains("\""))
        {
            // Each pass takes the first pair of double quotes, drops both quote marks and turns
            // spaces between them into underscores. For example, "my pop" becomes my_pop, so the
            // label stays one token when lines are later split on whitespace.
            String head = content.substring(0, content.indexOf("\""));
            String quoted = content.substring(content.indexOf("\"") + 1);
            String tail = quoted.substring(quoted.indexOf("\"") + 1);
            quoted = quoted.substring(0, quoted.indexOf("\""));

            quoted = quoted.replace(" ", "_");

            content = head + quoted + tail;
        }

        // replace quoted text
        while (content.contains("'"))
        {
            // Same unwrapping for single quotes. It runs after the double-quote pass, so an
            // apostrophe left inside text that was double-quoted is still paired here as a
            // delimiter.
            String head = content.substring(0, content.indexOf("'"));
            String quoted = content.substring(content.indexOf("'") + 1);
            String tail = quoted.substring(quoted.indexOf("'") + 1);
            quoted = quoted.substring(0, quoted.indexOf("'"));

            quoted = quoted.replace(" ", "_");

            content = head + quoted + tail;
        }

        // The controller is asked only when the question has no answer yet, so an answer set
        // before parse is used as is.
        SelectDataTypeQuestion dataTypeQuestion = (SelectDataTypeQuestion) parserQuestions
                .get(DATA_TYPE_QUESTION);
        if (!dataTypeQuestion.isAnswered())
        {
            this.controller.ask(dataTypeQuestion);
        }
        DataTypeEnum dataType = dataTypeQuestion.getAnswerDataType();
        // The chosen type decides which of the three value branches below reads every MATRIX row.
        this.pgd.addDataType(dataType);

        // in case the Microsat data is coded as length of fragment
        boolean numberRepeats = true;

        // The coding question matters only for Microsat data. For SNP and Standard data
        // numberRepeats stays true and is not used.
        if (dataType == DataTypeEnum.MICROSAT)
        {
            SelectQuestion microsatCodingQuestion =
                    (SelectQuestion) parserQuestions
                            .get(MICROSAT_CODING_QUESTION);
            if (!microsatCodingQuestion.isAnswered())
            {
                this.controller.ask(microsatCodingQuestion);
            }
            // Upper-casing makes the comparison with "LENGTH" independent of case.
            String dataStyle =
                    microsatCodingQuestion.getAnswer().toUpperCase();

            if (dataStyle.equals("LENGTH"))
            {
                numberRepeats = false;
            }
        }

        // read commands
        ArrayList<Integer> hapSetList = new ArrayList<>();
        // Counts every locus created, both labeled and generated. Generated names use this count,
        // so after three labeled loci the first unlabeled column becomes "Locus_4".
        int lociCount = 0;
        // Set by the FORMAT option Haploid. When set, each value fills one locus and no second
        // allele is read, whatever HAPSET says.
        boolean isHap = false;

        // Comments and quotes are already gone, but a semicolon that stood inside quotes still
        // splits a command here.
        String[] commandArray = content.split(";");

        // The index is also advanced inside the data block, so commands consumed there are not
        // visited again by this loop.
        for (int i = 0; i < commandArray.length; i++)
        {
            String command = commandArray[i].trim();

            // Only commands between BEGIN GDADATA and END are interpreted, and any command outside
            // such a block is skipped.
            if (command.equalsIgnoreCase("BEGIN GDADATA"))
            {
                // The defaults, labeled rows and '/' as allele separator, are reset for each
                // block, so FORMAT options do not carry over to a later block.
                boolean noLabels = false;
                String separator = "/";
                // The block must be closed by an END command. Otherwise advancing the index runs
                // past the last command and the array access throws.
                command = commandArray[++i].trim();

                while (!command.equalsIgnoreCase("END"))
                {
                    // '=' is turned into a space and whitespace is collapsed, so "missing=?" and
                    // "missing ?" give the same tokens. Token 0 is the FORMAT keyword and is
                    // skipped. Options match ignoring case, and Missing and Separator consume the
                    // following token as their value.
                    if (command.toUpperCase().startsWith("FORMAT"))
                    {
                        String[] tokenArray =
                                command.replace("=", " ").trim().replaceAll("\\s+", " ")
                                        .split(" ");

                        for (int j = 1; j < tokenArray.length; j++)
                        {
                            if (tokenArray[j].trim().equalsIgnoreCase("Missing"))
                            {
                                j++;
                                this.pgd.setMissing(tokenArray[j].trim());
                            }

                            if (tokenArray[j].trim().equalsIgnoreCase("NoLabels"))
                            {
                                noLabels = true;
                            }

                            if (tokenArray[j].trim().equalsIgnoreCase("Separator"))
                            {
                                j++;
                                separator = tokenArray[j].trim();
                            }

                            if (tokenArray[j].trim().equalsIgnoreCase("Haploid"))
                            {
                                this.pgd.setPloidy(1);
                                isHap = true;
                            }
                        }
                    }

                    // After the keyword, the rest is a list of 1-based locus numbers to be read
                    // with a single allele, given as numbers or inclusive ranges. For example,
                    // "HAPSET 1 3-5" adds 1, 3, 4 and 5.
                    if (command.toUpperCase().startsWith("HAPSET"))
                    {
                        String hapset = command.trim().replaceAll("\\s+", " ");
                        hapset = hapset.substring(hapset.indexOf(" ") + 1).trim();

                        // A value with neither a space nor a hyphen is a single number and is
                        // handled in the else branch.
                        if (hapset.contains("-") || hapset.contains(" "))
                        {
                            // single loci or ranges of loci joined by a hyphen
                            String[] hapsetArray = hapset.split(" ");

                            for (String oneHaploid : hapsetArray)
                            {
                                if (!oneHaploid.contains("-"))
                                {
                                    try
                                    {
                                        // A token that is not a number is skipped without notice.
                                        int locus = Integer.parseInt(oneHaploid);
                                        hapSetList.add(locus);
                                    }
                                    catch (NumberFormatException e)
                                    {
                                        // keep going
                                    }
                                }
                                else
                                {
                                    String popInd1 = oneHaploid
                                            .substring(0, oneHaploid.indexOf("-")).trim();
                                    String popInd2 =
                                            oneHaploid.substring(oneHaploid.indexOf("-") + 1)
                                                    .trim();

                                    // A bound that fails to parse keeps its 0, and no locus has
                                    // number 0, since locus numbers are counted from 1 in the
                                    // MATRIX loops.
                                    int indexInd1 = 0;
                                    int indexInd2 = 0;

                                    try
                                    {
                                        indexInd1 = Integer.parseInt(popInd1);
                                        indexInd2 = Integer.parseInt(popInd2);
                                    }
                                    catch (NumberFormatException e)
                                    {
                                        // keep going
                                    }

                                    // The range is inclusive at both ends. If the start is larger
                                    // than the end, nothing is added.
                                    for (int j = indexInd1; j < indexInd2 + 1; j++)
                                    {
                                        hapSetList.add(j);
                                    }
                                }
                            }
                        }
                        else
                        {
                            try
                            {
                                int locus = Integer.parseInt(hapset);
                                hapSetList.add(locus);
                            }
                            catch (NumberFormatException e)
                            {
                                // keep going
                            }
                        }
                    }

                    // After whitespace is collapsed, substring(18) skips the 17-letter keyword and
                    // the following space. Labels are separated by commas, and each label's name
                    // is the word after its first space. For example, "1 Adh, 2 Pgm" gives the
                    // loci Adh and Pgm, in that order.
                    if (command.toUpperCase().startsWith("LOCUSALLELELABELS"))
                    {
                        String[] tokenArray =
                                command.replaceAll("\\s+", " ").substring(18).split(",");

                        for (String oneToken : tokenArray)
                        {
                            Locus locus = null;
                            lociCount++;

                            oneToken = oneToken.trim();
                            // An entry without a space has indexOf -1, so the whole entry becomes
                            // the name.
                            String lociName = oneToken.substring(oneToken.indexOf(" ") + 1);

                            if (lociName.contains(" "))
                                lociName = lociName.substring(0,
                                        lociName.indexOf(" "));

                            // Loci are appended in label order, and that position is the locus
                            // index that MATRIX values are matched against.
                            locus = new Locus(lociName, dataType);
                            this.pgd.addLocus(locus);
                        }
                    }

                    // The text after the six-letter keyword is split at commas into populations,
                    // each written as "name: rows".
                    if (command.toUpperCase().startsWith("MATRIX"))
                    {
                        String[] popList =
                                command.trim().substring(6).trim().split(",");

                        for (String onePop : popList)
                        {
                            // A population name seen before is reused, so rows given under the
                            // same name in several places go into one population.
                            Pop pop = this.pgd.getPopByName(
                                    onePop.substring(0, onePop.indexOf(":")).trim());
                            if (pop == null)
                            {
                                pop = new Pop(
                                        onePop.substring(0, onePop.indexOf(":")).trim());
                                this.pgd.addPopulation(pop);
                            }

                            String popDataString =
                                    onePop.substring(onePop.indexOf(":") + 1).trim();

                            // Rows are split at line ends, "\n" or "\r\n", one individual per
                            // row.
                            String[] indDataList =
                                    popDataString.split("\\r?\\n");
                            // Counted per population from 1, so with NoLabels the rows get the
                            // names ind_1, ind_2 and so on, starting again in each population.
                            int indCount = 0;

                            for (String oneIndData : indDataList)
                            {
                                indCount++;
                                Ind ind;
                                // Whitespace is collapsed to single spaces, so the name and the
                                // values are separated by exactly one space.
                                String dataString = oneIndData.trim().replaceAll("\\s+", " ");

                                // remove individual name
                                String indName;

                                if (noLabels)
                                {
                                    indName = "ind_" + indCount;
                                }
                                else
                                {
                                    // A labeled row needs a space after the name. With none,
                                    // indexOf is -1 and substring throws.
                                    indName =
                                            dataString
                                                    .substring(0, dataString.indexOf(" "));
                                    dataString =
                                            dataString.substring(dataString.indexOf(" ")
                                                    + 1);
                                }

                                // A name already in this population is reused, and locusIndex then
                                // starts after the loci it already holds. A second row for the
                                // same individual therefore fills the following loci instead of
                                // overwriting the first ones.
                                ind = pop.getIndByName(indName);
                                int locusIndex = 0;
                                Locus locus;

                                if (ind == null)
                                {
                                    ind = new Ind(indName);
                                    pop.addInd(ind);
                                }
                                else
                                {
                                    if (dataType == DataTypeEnum.MICROSAT)
                                    {
                                        locusIndex = ind.indDataMicrosat.size();
                                    }
                                    else if (dataType == DataTypeEnum.SNP)
                                    {
                                        locusIndex = ind.indDataSNP.size();
                                    }
                                    else if (dataType == DataTypeEnum.STANDARD)
                                    {
                                        locusIndex = ind.indDataStandard.size();
                                    }
                                }

                                // A trailing ": n" sets the individual's frequency. For example,
                                // "1/2 3/4 : 5" sets frequency 5 and leaves "1/2 3/4" as data. A
                                // value after the colon that is not a whole number makes parseInt
                                // throw.
                                if (dataString.contains(":"))
                                {
                                    ind.setFrequency(Integer.parseInt(dataString
                                            .substring(dataString.indexOf(":") + 1)
                                            .trim()));
                                    dataString = dataString
                                            .substring(0, dataString.indexOf(":")).trim();
                                }

                                // The separator is replaced as plain text, not as a regex, and
                                // whitespace then splits the values. With '/', "1/2 3/4" becomes
                                // [1, 2, 3, 4].
                                String[] valueList = dataString.replace(separator, " ")
                                        .replaceAll("\\s+", " ").trim()
                                        .split(" ");


                                // Each pass of the loop fills one locus and consumes one or two
                                // values.
                                if (dataType == DataTypeEnum.MICROSAT)
                                {
                                    for (int j = 0; j < valueList.length; j++)
                                    {
                                        // Values beyond the labeled loci get new loci named from
                                        // lociCount, which are then shared with later rows at the
                                        // same position.
                                        if (locusIndex < this.pgd.locusList.size())
                                        {
                                            locus = this.pgd.locusList
                                                    .get(locusIndex);
                                        }
                                        else
                                        {
                                            // the data has unlabeled
                                            // loci
                                            lociCount++;
                                            locus = new Locus(
                                                    "Locus_" + lociCount, dataType);
                                            this.pgd.addLocus(locus);
                                        }

                                        // After this increment locusIndex is the 1-based number of
                                        // the current locus, which is the form HAPSET numbers are
                                        // compared in.
                                        locusIndex++;

                                        DataMicrosat data =
                                                new DataMicrosat(numberRepeats);
                                        ind.addData(locus, data);

                                        String value1 = valueList[j];
                                        // The file's missing token is stored as the PGD's Microsat
                                        // missing value rather than parsed as a number.
                                        if (value1.equals(this.pgd.getMissing()))
                                        {
                                            data.addData(this.pgd.getMicrosatMissing());
                                        }
                                        else
                                        {
                                            // Any decimal part is cut off, so "12.5" is stored as
                                            // 12.
                                            if (value1.contains("."))
                                            {
                                                value1 = value1.substring(0,
                                                        value1.indexOf("."));
                                            }
                                            data.addData(Integer.parseInt(value1));
                                        }

                                        // For example, with HAPSET 2 and values [1,2,3,4,5]: locus
                                        // 1 gets 1 and 2, locus 2 gets 3 and a missing second
                                        // allele, and locus 3 gets 4 and 5.
                                        if (!isHap)
                                        {
                                            if (hapSetList.contains(locusIndex))
                                            {
                                                data.addData(this.pgd.getMicrosatMissing());
                                            }
                                            else
                                            {
                                                // Diploid rows need an even count of values at
                                                // non-HAPSET loci. Otherwise this read runs past the
                                                // end of the array and throws.
                                                j++;
                                                String value2 = valueList[j];
                                                if (value2.equals(this.pgd.getMissing()))
                                                {
                                                    data.addData(this.pgd.getMicrosatMissing());
                                                }
                                                else
                                                {
                                                    if (value2.contains("."))
                                                    {
                                                        value2 = value2.substring(0,
                                                                value2.indexOf("."));
                                                    }
                                                    data.addData(
                                                            Integer.parseInt(value2));
                                                }
                                            }
                                        }
                                    }
                                }
                                else if (dataType == DataTypeEnum.SNP)
                                {
                                    for (int j = 0; j < valueList.length; j++)
                                    {

                                        if (locusIndex < this.pgd.locusList.size())
                                        {
                                            locus = this.pgd.locusList
                                                    .get(locusIndex);
                                        }
                                        else
                                        {
                                            // the data has unlabeled
                                            // loci
                                            lociCount++;
                                            locus = new Locus(
                                                    "Locus_" + lociCount, dataType);
                                            this.pgd.addLocus(locus);
                                        }
                                        locusIndex++;

                                        // Created as not numeric and marked numeric once any
                                        // allele that is not missing parses as an integer. Both
                                        // alleles are stored as the original strings either way.
                                        DataSNP data = new DataSNP(false);
                                        ind.addData(locus, data);

                                        String value1 = valueList[j];
                                        if (!valueList[j].equals(this.pgd.getMissing()))
                                        {
                                            try
                                            {
                                                // if there is no error, numbers
                                                // was
                                                // found
                                                Integer.parseInt(value1);
                                                data.setIsDigit(true);
                                            }
                                            catch (NumberFormatException e)
                                            {
                                                // keep going
                                            }
                                        }
                                        // Missing values are stored as the missing token itself.
                                        data.addData(value1);

                                        if (!isHap)
                                        {
                                            if (hapSetList.contains(locusIndex))
                                            {
                                                // HAPSET loci get the file's missing token as their
                                                // second allele, and no value is consumed for it.
                                                data.addData(this.pgd.getMissing());
                                            }
                                            else
                                            {
                                                j++;
                                                String value2 = valueList[j];
                                                if (!value2
                                                        .equals(this.pgd.getMissing()))
                                                {
                                                    try
                                                    {
                                                        // if there is no error,
                                                        // numbers
                                                        // was
                                                        // found
                                                        Integer.parseInt(value2);
                                                        data.setIsDigit(true);
                                                    }
                                                    catch (NumberFormatException e)
                                                    {
                                                        // keep going
                                                    }
                                                }
                                                data.addData(value2);
                                            }
                                        }
                                    }
                                }
                                else if (dataType == DataTypeEnum.STANDARD)
                                {
                                    for (int j = 0; j < valueList.length; j++)
                                    {
                                        if (locusIndex < this.pgd.locusList.size())
                                        {
                                            locus = this.pgd.locusList
                                                    .get(locusIndex);
                                        }
                                        else
                                        {
                                            // the data has unlabeled
                                            // loci
                                            lociCount++;
                                            locus = new Locus(
                                                    "Locus_" + lociCount, dataType);
                                            this.pgd.addLocus(locus);
                                        }
                                        locusIndex++;

                                        // Standard values are stored as plain strings with no
                                        // parsing or missing-value mapping.
                                        DataStandard data = new DataStandard();
                                        ind.addData(locus, data);
                                        data.addData(valueList[j]);

                                        if (!isHap)
                                        {
                                            if (hapSetList.contains(locusIndex))
                                            {
                                                // Like the other types, a HAPSET locus takes one
                                                // value from the row and gets the missing token as
                                                // its second allele.
                                                data.addData(this.pgd.getMissing());
                                            }
                                            else
                                            {
                                                j++;
                                                data.addData(valueList[j]);
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                    // Moves to the next command of the block. The outer loop then continues after
                    // the END command.
                    command = commandArray[++i].trim();

                }
            }
        }
        // This is the same PGD instance on every call, so a second parse adds to what the first
        // one built.
        return this.pgd;
    }


    /**
     * Get file format (GDA).
     *
     * @return file format GDA
     */
    @Override
    public FileFormatEnum getFormat()
    {
        // Comes from the FileInfo built for GDA at construction.
        return this.fileFormatInfo.getFormat();
    }


    @Override
    public FileInfo getFileFormatInfo()
    {
        return fileFormatInfo;
    }


    @Override
    public List<Question> getParserQuestions()
    {
        // A new list each call, so callers cannot change the stored map through it. Its order
        // follows the HashMap, not the order of creation.
        return new ArrayList<Question>(parserQuestions.values());
    }


    @Override
    public String toString()
    {
        // Gives the same format name as getFormat, as a string.
        return this.fileFormatInfo.getFormat().toString();
    }
}
