/*
 * Reads a text stream into the PGD held by the parser. parse counts the lines that do not start
 * with "#": the first is the title, the third lists population names, the second, fourth and fifth
 * are ignored, and each line from the sixth on is a locus header. Each header is followed by
 * sample lines, read directly so they do not advance that count. A header creates DNA and/or
 * microsatellite loci, and its sample lines add data to individuals found or made by name in the
 * matching population. A final pass sets the ploidy only when every data object holds the same
 * number of entries.
 */
package ch.cydarel.iee.cmpg.pgdspider.model.parser;

import ch.cydarel.iee.cmpg.pgdspider.model.controller.Controller;
import ch.cydarel.iee.cmpg.pgdspider.model.fileinfo.util.FileFormatEnum;
import ch.cydarel.iee.cmpg.pgdspider.model.fileinfo.util.FileInfo;
import ch.cydarel.iee.cmpg.pgdspider.model.fileinfo.util.FileInfoFactory;
import ch.cydarel.iee.cmpg.pgdspider.model.question.Question;
import ch.cydarel.iee.cmpg.pgdspider.pgd.DataDNA;
import ch.cydarel.iee.cmpg.pgdspider.pgd.DataMicrosat;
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
 * Each instance serves one parse: parse adds to the PGD made in the constructor and never resets
 * it, and getParseProgress reads the scanner that parse creates.
 */
public class Ima2Parser implements SpiderParser {

  /**
   * Parser logger 
   */
  private final Logger log = LogManager.getLogger(getClass().getName());

  /**
   * Format description from the factory, returned by getFormat, getFileFormatInfo and toString.
   */
  private final FileInfo fileFormatInfo;

  /**
   * Nothing is ever put into this map in this class, so getParserQuestions returns an empty list.
   */
  private final Map<String, Question> parserQuestions;

  /**
   * Created at the start of parse and left set afterwards; while it is null, getParseProgress
   * reports 0.
   */
  private StreamScanner inputScanner;

  private PGD pgd;

  public Ima2Parser(Controller controller) {
    this.fileFormatInfo = FileInfoFactory.getFileInfoInstance(FileFormatEnum.IMA2);
    this.parserQuestions = new HashMap<>();
    // Starts empty; parse fills this object and returns it.
    this.pgd = new PGD(0);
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

  @Override
  public PGD parse(InputStream inputStream) {
    try {
      inputScanner = new StreamScanner(inputStream);
      int i, j, k;
      int numberInd, numberLoci, numberPop;
      String name;
      Pop pop; Ind ind; Locus locus;
      int lineNumber = 0;
      String line = "";
      numberPop = 0;
      while (line != null) {
          line = inputScanner.nextNotEmptyLine();
          // Comment lines are skipped before counting, so they never shift which line is taken as
          // the title or the population list.
          while (line !=null && line.startsWith("#")){
              line = inputScanner.nextNotEmptyLine();
          }
          if (line == null)
              break;
          // Only lines met here are counted; sample lines read in the inner loop below never pass
          // through this counter.
          lineNumber++;
          if (lineNumber == 1) {
              pgd.setTitle(line.trim());
              continue;
          }
          if (lineNumber == 3) {
            // Trimming and collapsing whitespace gives one token per population, e.g. "  A   B "
            // gives pops A and B and numberPop 2.
            line = line.trim().replaceAll("\\s+", " ");
            for (String popName : line.split(" ")) {
              pop = new Pop(popName);
              pgd.addPopulation(pop);
              numberPop++;
            }
            continue;
          }
        if (lineNumber > 5) {
            // Columns are the locus name, then one sample count per population, then the length of
            // a DNA locus, then either the inheritance scalar or a mutation model followed by
            // the scalar. With 2 populations, "L1 5 4 x 1.0" reads 1.0 at index 4, and "L1 5 4 x
            // J3 0.25" reads "J3" at index 4 and 0.25 at index 5.
            String[] locusInfo = line.replaceAll("\\s+", " ").split(" ");
            String mutationModel = "I";
            float inheritanceScalar;
            try {
              // If the token after the length is not a number, it is taken as the mutation model
              // and the scalar is read one column further right; otherwise the model stays "I".
              inheritanceScalar = Float.parseFloat(locusInfo[2 + numberPop]);
            } catch (NumberFormatException e) {
              mutationModel = locusInfo[2 + numberPop];
              inheritanceScalar = Float.parseFloat(locusInfo[3 + numberPop]);
            }
            String chromosome = "";
            // Any other scalar leaves the chromosome empty.
            if (inheritanceScalar == 1.0f) {
                chromosome = "autosome";
            } else if (inheritanceScalar == 0.75) {
                chromosome = "X";
            } else if (inheritanceScalar == 0.25) {
                chromosome = "Y or mtDNA";
            }

            // Holds this header's loci in creation order, so data token k below is stored under
            // locusList entry k.
            ArrayList<Locus> locusList = new ArrayList<>();
            if (mutationModel.equalsIgnoreCase("I") || mutationModel.equalsIgnoreCase("H")) {
            locus = new Locus(locusInfo[0], DataTypeEnum.DNA);
            locus.setChromosome(chromosome);
            locus.setLength(Long.parseLong(locusInfo[1 + numberPop]));
            pgd.addLocus(locus);
            locusList.add(locus);
            if (!pgd.dataTypes.contains(DataTypeEnum.DNA))
              pgd.addDataType(DataTypeEnum.DNA);
          } else if (mutationModel.toUpperCase().startsWith("S")) {
            // The digits after S give the locus count, e.g. S3 on L1 creates L1_1, L1_2 and L1_3,
            // while S1 keeps the bare name L1; "S" with no digits makes parseInt throw and parse
            // return null.
            numberLoci = Integer.parseInt(mutationModel.substring(1));
            for (i = 0; i < numberLoci; i++) {
              String lociName = locusInfo[0] + "_" + (i + 1);
              if (numberLoci == 1) {
                lociName = locusInfo[0];
              }
              locus = new Locus(lociName, DataTypeEnum.MICROSAT);
              locus.setChromosome(chromosome);
              pgd.addLocus(locus);
              locusList.add(locus);
              if (!pgd.dataTypes.contains(DataTypeEnum.MICROSAT))
                pgd.addDataType(DataTypeEnum.MICROSAT);
            }
          } else if (mutationModel.toUpperCase().startsWith("J")) {
            // J<n> makes n microsat loci and then one DNA locus that carries the header length,
            // e.g. J2 on L1 gives microsats L1_1 and L1_2 and DNA locus L1_3.
            numberLoci = Integer.parseInt(mutationModel.substring(1));
            for (i = 0; i < numberLoci; i++) {
              locus = new Locus(locusInfo[0] + "_" + (i+1), DataTypeEnum.MICROSAT);
              locus.setChromosome(chromosome);
              pgd.addLocus(locus);
              locusList.add(locus);
            }
            locus = new Locus(locusInfo[0] + "_" + (numberLoci + 1), DataTypeEnum.DNA);
            locus.setChromosome(chromosome);
            locus.setLength(Long.parseLong(locusInfo[1 + numberPop]));
            pgd.addLocus(locus);
            locusList.add(locus);
            if (!pgd.dataTypes.contains(DataTypeEnum.DNA))
              pgd.addDataType(DataTypeEnum.DNA);
            if (!pgd.dataTypes.contains(DataTypeEnum.MICROSAT))
              pgd.addDataType(DataTypeEnum.MICROSAT);
          }

            // Sample lines follow the header grouped by population in header order, as many for
            // each population as its count column says; a null line ends that population early.
            for (i = 0; i < numberPop; i++) {
                numberInd = Integer.parseInt(locusInfo[1 + i]);
                for (j = 0; j < numberInd; j++) {
                    line = inputScanner.nextNotEmptyLine();
                    if (line == null)
                        break;
                    // The first 10 characters hold the name and the rest the data; a line shorter
                    // than 10 characters throws, and parse returns null.
                    name = line.substring(0, 10).trim();
                    String dataString = line.substring(10).trim();
                    pop = pgd.popList.get(i);
                    // Individuals are matched by name within the population, so a name repeated at
                    // one locus adds a second entry to the same data object, and that entry counts
                    // toward ploidy below.
                    ind = pop.getIndByName(name);
                    if (ind == null) {
                        ind = new Ind(name);
                        pop.addInd(ind);
                    }
                    if (mutationModel.equalsIgnoreCase("I") || mutationModel.equalsIgnoreCase("H")) {
                      DataDNA data;
                      if (ind.indDataDNA.containsKey(locusList.get(0))) {
                        data = ind.indDataDNA.get(locusList.get(0));
                      } else {
                        data = new DataDNA();
                        ind.addData(locusList.get(0), data);
                      }
                      // Whitespace inside the sequence is removed before storing.
                      data.addData(new StringBuilder(dataString.replaceAll("\\s+","")));
                    } else if (mutationModel.toUpperCase().startsWith("S")) {
                      String[] dataStringList = dataString.replaceAll("\\s+", " ").split(" ");
                      DataMicrosat data;
                      // Token k goes to locusList entry k, so a line must not have more tokens
                      // than the S count created loci.
                      for (k = 0; k < dataStringList.length; k++) {
                        if (ind.indDataMicrosat.containsKey(locusList.get(k))) {
                          data = ind.indDataMicrosat.get(locusList.get(k));
                        } else {
                          data = new DataMicrosat(true);
                          ind.addData(locusList.get(k), data);
                        }
                        data.addData(Integer.parseInt(dataStringList[k]));
                      }
                    } else if (mutationModel.toUpperCase().startsWith("J")) {
                      String[] dataStringList = dataString.replaceAll("\\s+", " ").split(" ");
                      DataMicrosat microsatData;
                      DataDNA dnaData;
                      int lastIndex = dataStringList.length-1;
                      // Every token but the last is a microsat value; the last is the sequence for
                      // the DNA locus, taken from locusList at lastIndex.
                      for (k=0; k< lastIndex; k++) {
                        if (ind.indDataMicrosat.containsKey(locusList.get(k))) {
                          microsatData = ind.indDataMicrosat.get(locusList.get(k));
                        } else {
                          microsatData = new DataMicrosat(true);
                          ind.addData(locusList.get(k), microsatData);
                        }
                        microsatData.addData(Integer.parseInt(dataStringList[k]));
                      }
                      k = lastIndex;
                      if (ind.indDataDNA.containsKey(locusList.get(k))) {
                        dnaData = ind.indDataDNA.get(locusList.get(k));
                      } else {
                        dnaData = new DataDNA();
                        ind.addData(locusList.get(k), dnaData);
                      }
                      dnaData.addData(new StringBuilder(dataStringList[k].replaceAll("\\s+","")));
                    }
                }
            }
        }
      }
      // Ploidy is the entry count of the first data object found; any object with a different
      // count sets hetPloidy and stops the scan, e.g. counts 2, 2, 1 leave the ploidy unset.
      int ploidy = 0;
      boolean first = true;
      boolean hetPloidy = false;

      for (Pop p: pgd.popList){
          for (Ind in: p.indList){
              for (Map.Entry<Locus, DataDNA> entry: in.indDataDNA.entrySet()){
                if (first) {
                  ploidy = entry.getValue().data.size();
                  first = false;
                } else {
                  if (ploidy != entry.getValue().data.size()){
                    hetPloidy = true;
                    break;
                  }
                }
              }
              for (Map.Entry<Locus, DataMicrosat> entry: in.indDataMicrosat.entrySet()){
                if (first) {
                  ploidy = entry.getValue().data.size();
                  first = false;
                } else {
                  if (ploidy != entry.getValue().data.size()){
                    hetPloidy = true;
                    break;
                  }
                }
              }
              if (hetPloidy)
                break;
          }
          if (hetPloidy)
              break;
      }
      if (! hetPloidy)
        pgd.setPloidy(ploidy);
      // The scanner is closed on success as well as in each catch.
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
      t.printStackTrace();
      log.debug(t);
      log.debug(t.getLocalizedMessage());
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
    // Returns a new list on each call, so callers cannot change the map through it.
    return new ArrayList<>(this.parserQuestions.values());
  }

  @Override
  public String toString() {
    return fileFormatInfo.getFormat().toString();
  }

}
