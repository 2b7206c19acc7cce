/*
 * Reads a five-column text stream, where each line gives individual, population, locus and two
 * alleles, and builds a PGD from it. Before reading, parse asks the controller for the data type,
 * and for microsat data also for the allele coding, unless those questions already have answers;
 * prepareQuestions, called from the constructor, builds both questions. Populations, individuals
 * and loci are created on first sight by name. Each line adds one data object holding its two
 * alleles, with missing codes turned into a marker that depends on the type. Lines starting with
 * "%" are skipped, and any failure returns null.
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
import ch.cydarel.iee.cmpg.pgdspider.util.StreamScanner;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ImmancParser implements SpiderParser {

  /** Parser logger */
  private final Logger log;

  private final FileInfo fileFormatInfo;

  /**
   * Used only by parse, to ask questions that have no answer yet.
   */
  private final Controller controller;

  /**
   * Format name passed to both questions and used in the column error message.
   */
  private static final String FORMAT = FileFormatEnum.IMMANC.toString();

  /** Question for the data type*/
  private static final String DATA_TYPE_QUESTION = "IMMANC_PARSER_DATA_TYPE_QUESTION";

  /** Question for the microsat coding */
  private static final String MICROSAT_CODING_QUESTION = "IMMANC_PARSER_MICROSAT_CODING_QUESTION";

  /**
   * Filled by prepareQuestions under the two key constants; parse reads the questions back by key
   * and casts them.
   */
  private final Map<String, Question> parserQuestions;

  /**
   * Created per parse; while it is null, getParseProgress reports 0.
   */
  private StreamScanner inputScanner;

  private PGD pgd;

  public ImmancParser(Controller controller) {
    this.log = LogManager.getLogger(getClass().getName());
    this.fileFormatInfo = FileInfoFactory.getFileInfoInstance(FileFormatEnum.IMMANC);
    this.controller = controller;
    this.parserQuestions = new HashMap<>();
    this.pgd = new PGD(2); // two allele columns per line: diploid data
    // Must run before parse, which expects both keys in the map.
    prepareQuestions();
  }

  @Override
  public int getParseProgress() {
    // Progress is the scanner's byte count; any exception while reading it is swallowed and 0
    // returned.
    if (inputScanner == null){
      return 0;
    }
    try {
      return inputScanner.getBytesRead();
    } catch (Exception e){
      // do nothing
    }
    return 0;
  }

  private void prepareQuestions() {
    // data type question
    List<SelectDataTypeItem> dataTypes = new ArrayList<>();
    dataTypes.add(new SelectDataTypeItem(DataTypeEnum.MICROSAT.toString(), DataTypeEnum.MICROSAT));
    dataTypes.add(new SelectDataTypeItem(DataTypeEnum.SNP.toString(), DataTypeEnum.SNP));
    dataTypes.add(new SelectDataTypeItem(DataTypeEnum.STANDARD.toString(), DataTypeEnum.STANDARD));
    // Items are listed as microsat, SNP and standard; parse reads the answer back as a
    // DataTypeEnum.
    Question question = new SelectDataTypeQuestionImpl(null, DATA_TYPE_QUESTION, FORMAT, "Select the type of the data:",
            dataTypes, 0);
    parserQuestions.put(DATA_TYPE_QUESTION, question);

    // microsat coding question
    List<SelectItem> microsatCoding= new ArrayList<>();
    microsatCoding.add(new SelectItem("as number of repeats", "REPEATS"));
    microsatCoding.add(new SelectItem("as the length of the PCR fragments", "LENGTH"));
    // Built with the data-type question as its first argument; the answer values REPEATS and
    // LENGTH are what parse compares against.
    question = new SelectQuestionImpl(question, MICROSAT_CODING_QUESTION, FORMAT, "How are Microsat alleles coded?",
            microsatCoding, 0);
    parserQuestions.put(MICROSAT_CODING_QUESTION, question);

  }

  @Override
  public PGD parse(InputStream inputStream) {
    try {
      inputScanner = new StreamScanner(inputStream);
      boolean asNumberRepeats = true;
      String[] lineArray;
      String line;
      Pop pop;
      Ind ind;
      Locus locus;

      // get data type
      SelectDataTypeQuestion question = (SelectDataTypeQuestion) parserQuestions.get(DATA_TYPE_QUESTION);
      // An answer already set is kept; the controller is asked only when the question is
      // unanswered.
      if(!question.isAnswered()){
        controller.ask(question);
      }
      DataTypeEnum dataType = question.getAnswerDataType();
      // The one chosen type applies to every locus in the file.
      pgd.addDataType(dataType);
      if(dataType == DataTypeEnum.MICROSAT){
        // get microsat coding
        SelectQuestion microsatQuestion = (SelectQuestion) parserQuestions.get(MICROSAT_CODING_QUESTION);
        if(!microsatQuestion.isAnswered()){
          controller.ask(microsatQuestion);
        }
        // The answer is upper-cased, so LENGTH in any case selects fragment-length coding; every
        // other answer keeps repeat counts.
        String dataStyle = microsatQuestion.getAnswer().toUpperCase();
        if(dataStyle.equals("LENGTH")){
          asNumberRepeats = false;
        }
      }

      // main parsing loop
      line = "";
      while (line != null) {
        line = inputScanner.nextNotEmptyLine();
        while (line != null && line.startsWith("%")){
          line = inputScanner.nextNotEmptyLine();
        }
        if(line == null){
          break;
        }

        // Columns beyond the fifth are ignored. The scanner trims each line, so leading
        // whitespace shifts no column.
        lineArray = line.replaceAll("\\s+"," ").split(" ");
        // A short line stops the whole parse: the scanner is closed and null returned without
        // reading later lines.
        if (lineArray.length < 5) {
          log.error("Every line of the " + FORMAT + " file must have 5 columns!!!");
          inputScanner.close();
          return null;
        }
        // Loci, populations and individuals are looked up by name before creating, so repeated
        // names across lines share one object, and populations keep the order in which they first
        // appear.
        locus = pgd.getLocusByName(lineArray[2]);
        if (locus == null) {
          locus = new Locus(lineArray[2], dataType);
          pgd.addLocus(locus);
        }
        pop = pgd.getPopByName(lineArray[1]);
        if (pop == null) {
          pop = new Pop(lineArray[1]);
          pgd.addPopulation(pop);
        }
        ind = pop.getIndByName(lineArray[0]);
        if (ind == null) {
          ind = new Ind(lineArray[0]);
          pop.addInd(ind);
        }
        DataSNP snpData;
        DataMicrosat microsatData;
        DataStandard standardData;
        // Each line makes a new data object for its locus, filled from columns 3 and 4.
        if (dataType == DataTypeEnum.SNP) {
          snpData = new DataSNP(true);
          ind.addData(locus, snpData);
          for (int i = 3; i < 5; i++) {
            // The codes 0, 00 and 000 mean a missing allele and are stored as "?" without the
            // digit test.
            if (lineArray[i].equals("0") || lineArray[i].equals("00") || lineArray[i].equals("000")) {
              snpData.addData("?");
              continue;
            }
            try {
              // A single non-integer allele marks the whole object as non-digit, e.g. alleles "A"
              // and "1" give isDigit false, while "1" and "2" leave it unchanged.
              Integer.parseInt(lineArray[i]);
            } catch (NumberFormatException e) {
              snpData.setIsDigit(false);
            }
            snpData.addData(lineArray[i]);
          }
        } else if (dataType == DataTypeEnum.MICROSAT) {
          microsatData = new DataMicrosat(asNumberRepeats);
          ind.addData(locus, microsatData);
          for (int i = 3; i < 5; i++) {
            if (lineArray[i].equals("0") || lineArray[i].equals("00") || lineArray[i].equals("000")) {
              // Missing microsat alleles become -9; any other non-integer text throws, and parse
              // returns null with the line number logged.
              microsatData.addData(-9);
              continue;
            }
            microsatData.addData(Integer.parseInt(lineArray[i]));
          }
        } else if (dataType == DataTypeEnum.STANDARD) {
          standardData = new DataStandard();
          ind.addData(locus, standardData);
          for (int i = 3; i < 5; i++) {
            if (lineArray[i].equals("0") || lineArray[i].equals("00") || lineArray[i].equals("000")) {
              // Standard alleles are kept as text, with missing ones stored as "?".
              standardData.addData("?");
              continue;
            }
            standardData.addData(lineArray[i]);
          }
        }
      }

      inputScanner.close();
    } catch (IOException e) {
      log.error("input file not readable!");
      inputScanner.close();
      return null;
    } catch (OutOfMemoryError e) {
      log.debug(e.getMessage(), e);
      log.error("not enough memory. To increase the allowed memory see help.");
      inputScanner.close();
      return null;
    } catch (Throwable t) {
      log.debug(t);
      log.error("input file error at line: " + inputScanner.getLineNumber());
      inputScanner.close();
      return null;
    }
    return pgd;
  }

  @Override
  public FileFormatEnum getFormat() {
    return  this.fileFormatInfo.getFormat();
  }

  @Override
  public FileInfo getFileFormatInfo() {
    return this.fileFormatInfo;
  }

  @Override
  public List<Question> getParserQuestions() {
    return new ArrayList<>(this.parserQuestions.values());
  }

  @Override
  public String toString() {
    return fileFormatInfo.getFormat().toString();
  }
}
