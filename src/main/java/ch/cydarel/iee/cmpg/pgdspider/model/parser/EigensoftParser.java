/*
 * Reads an EIGENSOFT data set into a PGD. The main stream holds the genotypes, and two optional
 * side files, chosen through controller questions, give sample-to-population assignments and SNP
 * descriptions. parse asks each question only when it is not yet answered. It reads the ind file
 * first to build an ordered individual list, then the snp file to register loci and their two
 * allele states, and only then the genotypes, because both genotype layouts look up what those
 * steps built. EIGENSTRAT rows and columns are matched to loci and individuals by position,
 * ANCESTRYMAP rows by name, and any failure is logged and yields null.
 */
package ch.cydarel.iee.cmpg.pgdspider.model.parser;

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
import ch.cydarel.iee.cmpg.pgdspider.pgd.DataSNP;
import ch.cydarel.iee.cmpg.pgdspider.pgd.DataTypeEnum;
import ch.cydarel.iee.cmpg.pgdspider.pgd.Ind;
import ch.cydarel.iee.cmpg.pgdspider.pgd.Locus;
import ch.cydarel.iee.cmpg.pgdspider.pgd.PGD;
import ch.cydarel.iee.cmpg.pgdspider.pgd.Pop;
import ch.cydarel.iee.cmpg.pgdspider.util.PGDFileFilter;
import ch.cydarel.iee.cmpg.pgdspider.util.StreamScanner;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.swing.filechooser.FileFilter;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Parser for EigenSoft format
 */
public class EigensoftParser implements SpiderParser {

	private final Logger log = LogManager.getLogger(getClass().getName());
	private final FileInfo fileFormatInfo = FileInfoFactory.getFileInfoInstance(FileFormatEnum.EIGENSOFT);
	private static final String FORMAT = FileFormatEnum.EIGENSOFT.toString();
	private final Controller controller;
	/**
	 * Questions keyed by their ID constants; parse reads the answers from here and asks the
	 * controller only for unanswered ones, so a caller may answer them beforehand.
	 */
	private final Map<String, Question> parserQuestions = new HashMap<String, Question>();
	private static final String GENOTYPE_FILE_QUESTION = "EIGENSOFT_PARSER_GENOTYPE_FILE_QUESTION";
	private static final String IND_FILE_QUESTION = "EIGENSOFT_PARSER_IND_FILE_QUESTION";
	private static final String SNP_FILE_QUESTION = "EIGENSOFT_PARSER_SNP_FILE_QUESTION";
	/**
	 * Created once per parser instance and filled in place by parse, which returns this same
	 * object on success.
	 */
	private PGD pgd = new PGD(2);
	/**
	 * Kept as a field so getParseProgress can report how far the genotype stream has been read.
	 */
	private StreamScanner inputScanner;

	public EigensoftParser(Controller controller) {
		this.controller = controller;
		prepareQuestions();
	}

	/**
	 * Progress is the byte count read from the genotype stream; it is 0 before parse starts or
	 * when the scanner throws.
	 */
	public int getParseProgress() {
		if (inputScanner == null) {
			return 0;
		}
		try {
			return inputScanner.getBytesRead();
		} catch (Exception ex) {
			return 0;
		}
	}

	private void prepareQuestions() {
		List<SelectItem> genotypeFile = new ArrayList<SelectItem>();
		genotypeFile.add(new SelectItem("EIGENSTRAT format", "EIGENSTRAT"));
		genotypeFile.add(new SelectItem("ANCESTRYMAP format", "ANCESTRYMAP"));
		Question question = new SelectQuestionImpl(null, GENOTYPE_FILE_QUESTION, FORMAT,
				"Select the format of the genotype file:", genotypeFile, 0);
		parserQuestions.put(GENOTYPE_FILE_QUESTION, question);
		

		ArrayList<String> extensionList = new ArrayList<String>();
		extensionList.add(".ind");
		extensionList.add(".txt");
		FileFilter fileFilter = new PGDFileFilter(FORMAT + " (*.ind, *.txt)", extensionList);
		Question question2 = new FileQuestionImpl(null, IND_FILE_QUESTION, FORMAT + " (optional)", "Open indiv file",
				fileFilter, 1);
		parserQuestions.put(IND_FILE_QUESTION, question2);
		
		extensionList = new ArrayList<String>();
		extensionList.add(".snp");
		extensionList.add(".txt");
		fileFilter = new PGDFileFilter(FORMAT + " (*.snp, *.txt)", extensionList);
		question2 = new FileQuestionImpl(null, SNP_FILE_QUESTION, FORMAT + " (optional)", "Open snp file",
				fileFilter, 2);
		parserQuestions.put(SNP_FILE_QUESTION, question2);
		
	}

	/**
	 * Each side file is read and closed before the genotype stream is consumed; an unreadable side
	 * file only logs a warning and keeps whatever entries were read before the error.
	 */
	@Override
	public PGD parse(InputStream inputStream) {
		try {
			inputScanner = new StreamScanner(inputStream);

			// Genotype code 9 means missing in both layouts and the branches below write "9" for
			// missing alleles, so the PGD missing marker has to match.
			pgd.setMissing("9");
			pgd.addDataType(DataTypeEnum.SNP);

			SelectQuestion question = (SelectQuestion) parserQuestions.get(GENOTYPE_FILE_QUESTION);
			if (!question.isAnswered()) {
				controller.ask(question);
			}
			String genotypeFormat = question.getAnswer();
			
			FileQuestion indFileQuestion = (FileQuestion) parserQuestions.get(IND_FILE_QUESTION);
			if (!indFileQuestion.isAnswered()) {
				controller.ask(indFileQuestion);
			}
			// A null stream means no ind file was given; individuals are then created from the
			// genotype data alone.
			InputStream indFileStream = indFileQuestion.getInputStream();
			ArrayList<Ind> indList = new ArrayList<Ind>();
			ArrayList<String> ignoredNames = new ArrayList<String>();
			if (indFileStream != null) {
				StreamScanner indScanner = null;
				try {
					indScanner = new StreamScanner(indFileStream);
					String indLine = "";
					while (indLine != null) {
						indLine = indScanner.nextNotEmptyLine();
						if (indLine == null)
							break;
						// Whitespace runs are collapsed so the first field is the sample ID and
						// the last the population, e.g. "S1 M PopA" gives S1 in PopA; a line needs
						// at least two fields.
						indLine = indLine.replaceAll("\\s+", " ").trim();
						String popName = indLine.substring(indLine.lastIndexOf(" ") + 1);
						// A population is created the first time its name appears and reused
						// afterwards; the name Ignore, in any case, excludes the sample.
						if (!popName.equalsIgnoreCase("ignore")) {
							Ind ind = new Ind(indLine.substring(0, indLine.indexOf(" ")));
							Pop pop = pgd.getPopByName(popName);
							if (pop == null) {
								pop = new Pop(popName);
								pgd.addPopulation(pop);
							}
							pop.addInd(ind);
							indList.add(ind);
						} else {
							//ignored individuals keep their position as a null entry
							indList.add(null);
							// The name is kept so ANCESTRYMAP rows for this sample can be skipped
							// by name.
							ignoredNames.add(indLine.substring(0, indLine.indexOf(" ")));
						}
					}
				} catch (IOException ioEx) {
					log.warn("ind file not readable");
					log.debug("ind file not readable", ioEx);
				} finally {
					if (indScanner != null)
						indScanner.close();
				}
			}
			
			FileQuestion snpFileQuestion = (FileQuestion) parserQuestions.get(SNP_FILE_QUESTION);
			if (!snpFileQuestion.isAnswered()) {
				controller.ask(snpFileQuestion);
			}
			// Without an snp file no allele states are known, so genotypes are stored as their raw
			// codes.
			InputStream snpFileStream = snpFileQuestion.getInputStream();
			//allele states - this does not rely on the ordering in the SNP file
			//entry 0 is the comparison state, entry 1 is the variant allele
			LinkedHashMap<Locus, String[]> alleleMap = new LinkedHashMap<Locus, String[]>();
			if (snpFileStream != null) {
				StreamScanner snpScanner = null;
				try {
					snpScanner = new StreamScanner(snpFileStream);
					String snpLine = "";
					while (snpLine != null) {
						snpLine = snpScanner.nextNotEmptyLine();
						if (snpLine == null)
							break;
						// Fields read: 0 SNP name, 1 chromosome code, 3 position, and 4 and 5 as
						// the two alleles when present; field 2 is not used.
						String[] lineItems = snpLine.replaceAll("\\s+", " ").split(" ");
						Locus locus = new Locus(lineItems[0], DataTypeEnum.SNP);
						// Loci are appended in file order, which is the order EIGENSTRAT rows are
						// matched against by index.
						pgd.addLocus(locus);
						String chr = lineItems[1];
						// special encodings available
						if (chr.equals("23")) {
							chr = "X";
						} else if (chr.equals("24")) {
							chr = "Y";
						} else if (chr.equals("90")) {
							chr = "mtDNA";
						} else if (chr.equals("91")) {
							chr = "XY";
						}
						locus.setChromosome(chr);
						locus.setLocation(lineItems[3]);
						// Lines with fewer than six fields get no alleleMap entry, so genotypes of
						// that locus stay raw codes.
						if (lineItems.length >= 6) {
							locus.setAncestralState(lineItems[4]);
							alleleMap.put(locus, new String[]{lineItems[4],lineItems[5]});
						}
					}
				} catch (IOException ioEx) {
					log.warn("snp file not readable");
					log.debug("snp file not readable", ioEx);
				} finally {
					if (snpScanner != null)
						snpScanner.close();
				}
			}

			// An answer equal to EIGENSTRAT, ignoring case, selects the positional layout; every
			// other answer is read as ANCESTRYMAP.
			if (genotypeFormat.equalsIgnoreCase("EIGENSTRAT")) {
				int index = 0;
				String line = "";
				while (line != null) {
					line = inputScanner.nextNotEmptyLine();
					if (line == null)
						break;
					// One line per SNP with one code character per sample once whitespace is
					// removed; a character's position is that sample's index in indList.
					char[] dataArray = line.replaceAll("\\s+", "").toCharArray();
					Locus locus;
					// Row n is paired with the n-th locus from the snp file; rows past that list
					// get generated names, e.g. the fifth row with no snp file becomes Locus_5.
					if (index < pgd.locusList.size()) {
						locus = pgd.locusList.get(index);
					} else {
						locus = new Locus("Locus_" + (index + 1), DataTypeEnum.SNP);
						pgd.addLocus(locus);
					}
					
					String[] alleleList = null;
					// isDigit stays true only when both allele states parse as integers, or when
					// the locus has no allele states, and is passed to every DataSNP of this
					// locus.
					boolean isDigit = true;
					if (alleleMap.containsKey(locus)) {
						alleleList = alleleMap.get(locus);
						try {
							for (String allele : alleleList)
								Integer.parseInt(allele);
						} catch (NumberFormatException e) {
							isDigit = false;
						}
					}
					
					for (int i = 0; i < dataArray.length; i++) {
						Ind ind;
						// Ignored samples hold null slots, so later columns still match their ind
						// file positions; columns beyond the list create Ind_(column+1) in Pop_1
						// and are appended so later rows reuse them.
						if (i < indList.size()) {
							ind = indList.get(i);
							if (ind == null)
								continue;
						} else {
							ind = new Ind("Ind_" + (i + 1));
							Pop pop = pgd.getPopByName("Pop_1");
							if (pop == null) {
								pop = new Pop("Pop_1");
								pgd.addPopulation(pop);
							}
							pop.addInd(ind);
							indList.add(ind);
						}
						char oneData = dataArray[i];
						DataSNP data = new DataSNP(isDigit);
						ind.addData(locus, data);
						// Codes count copies of allele state 0: with alleles A and G, '0' gives
						// G/G, '1' gives A/G, '9' stays missing and any other code, such as '2',
						// gives A/A.
						if (alleleList != null) {
							if (oneData == '9') {
								data.addData("9");
								data.addData("9");
							} else if (oneData == '0') {
								data.addData(alleleList[1]);
								data.addData(alleleList[1]);
							} else if (oneData == '1') {
								data.addData(alleleList[0]);
								data.addData(alleleList[1]);
							} else {
								data.addData(alleleList[0]);
								data.addData(alleleList[0]);
							}
						} else {
							// Without allele states the raw code character is stored as the only
							// value.
							data.addData(String.valueOf(oneData));
						}
					}
					index++;
				}
			} else {
				// Each row is SNP name, sample name and genotype code, so one row fills one
				// genotype of one sample.
				String line = "";
				while (line != null) {
					line = inputScanner.nextNotEmptyLine();
					if (line == null)
						break;
					String[] lineItems = line.replaceAll("\\s+", " ").split(" ");
					// Rows of samples that the ind file marks Ignore are left out.
					if (ignoredNames.contains(lineItems[1]))
						continue;
					// Loci are matched by name here, so row order does not matter; unknown SNP
					// names become new loci.
					Locus locus = pgd.getLocusByName(lineItems[0]);
					if (locus == null) {
						locus = new Locus(lineItems[0], DataTypeEnum.SNP);
						pgd.addLocus(locus);
					}
					
					String[] alleleList = null;
					boolean isDigit = true;
					if (alleleMap.containsKey(locus)) {
						alleleList = alleleMap.get(locus);
						try {
							for (String allele : alleleList)
								Integer.parseInt(allele);
						} catch (NumberFormatException e) {
							isDigit = false;
						}
					}
					
					String indName = lineItems[1];
					Ind ind = null;
					// Linear search by name over indList, skipping ignored null slots; unknown
					// names are added to Pop_1 and to indList so their later rows find them.
					for (Ind oneInd : indList) {
						if (oneInd != null && oneInd.name.equals(indName)) {
							ind = oneInd;
							break;
						}
					}
					if (ind == null){
						ind = new Ind(indName);
						indList.add(ind);
						Pop pop = pgd.getPopByName("Pop_1");
						if (pop == null){
							pop = new Pop("Pop_1");
							pgd.addPopulation(pop);
						}
						pop.addInd(ind);
					}
					// Same code-to-allele mapping as the EIGENSTRAT branch, applied to the whole
					// third field, so any text other than 0, 1 or 9 yields two copies of allele
					// state 0.
					String oneData = lineItems[2];
					DataSNP data = new DataSNP(isDigit);
					ind.addData(locus, data);
					if (alleleList != null) {
						if (oneData.equals("9")) {
							data.addData("9");
							data.addData("9");
						} else if (oneData.equals("0")) {
							data.addData(alleleList[1]);
							data.addData(alleleList[1]);
						} else if (oneData.equals("1")) {
							data.addData(alleleList[0]);
							data.addData(alleleList[1]);
						} else {
							data.addData(alleleList[0]);
							data.addData(alleleList[0]);
						}
					} else {
						data.addData(oneData);
					}
				}
			}
			// The genotype scanner is closed here on success and in each error branch below.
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
			// Any other failure, such as a malformed line, is logged with the genotype scanner's
			// current line number and returns null.
			log.debug(t.getMessage(), t);
			log.error("input file error at line: " + inputScanner.getLineNumber());
			inputScanner.close();
			return null;
		}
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

	/**
	 * Returns a new list on each call; its order follows the HashMap and is not fixed.
	 */
	@Override
	public List<Question> getParserQuestions() {
		return new ArrayList<Question>(parserQuestions.values());
	}

	@Override
	public String toString() {
		return fileFormatInfo.getFormat().toString();
	}
}
