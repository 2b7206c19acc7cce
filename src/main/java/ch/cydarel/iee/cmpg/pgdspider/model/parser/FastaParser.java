/*
 * Reads a FASTA stream into a PGD after asking the controller, unless already answered, whether
 * the data is DNA, haploid SNP or diploid SNP written as ambiguity codes. Each ">" header becomes
 * one individual whose name and population come from the header, and the data lines up to the next
 * header are joined with whitespace removed. DNA keeps each whole sequence under Locus_1, while
 * SNP input gives every character position its own locus, created on demand and shared by all
 * individuals. The pgd and inputScanner fields are instance state, so getParseProgress can poll
 * the scanner's byte count while parse runs.
 */
package ch.cydarel.iee.cmpg.pgdspider.model.parser;

import ch.cydarel.iee.cmpg.pgdspider.model.controller.Controller;
import ch.cydarel.iee.cmpg.pgdspider.model.fileinfo.util.FileFormatEnum;
import ch.cydarel.iee.cmpg.pgdspider.model.fileinfo.util.FileInfo;
import ch.cydarel.iee.cmpg.pgdspider.model.fileinfo.util.FileInfoFactory;
import ch.cydarel.iee.cmpg.pgdspider.model.question.Question;
import ch.cydarel.iee.cmpg.pgdspider.model.question.SelectItem;
import ch.cydarel.iee.cmpg.pgdspider.model.question.SelectQuestion;
import ch.cydarel.iee.cmpg.pgdspider.model.question.SelectQuestionImpl;
import ch.cydarel.iee.cmpg.pgdspider.pgd.DataDNA;
import ch.cydarel.iee.cmpg.pgdspider.pgd.DataSNP;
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
 * PGDSpider FASTA parser
 */
public class FastaParser implements SpiderParser {

	private static Logger log = LogManager.getLogger(FastaParser.class);

	/**
	 * FASTA format description from the factory, backing getFormat, getFileFormatInfo and
	 * toString.
	 */
	private final FileInfo fileFormatInfo = FileInfoFactory.getFileInfoInstance(FileFormatEnum.FASTA);

	private static final String FORMAT = FileFormatEnum.FASTA.toString();

	private final Controller controller;
	/**
	 * Keyed by question id so parse can fetch the data type question and reuse an existing answer.
	 */
	private final Map<String, Question> parserQuestions = new HashMap<>();

	private static final String DATA_TYPE_QUESTION = "FASTA_PARSER_DATA_TYPE_QUESTION";

	/**
	 * Created with the parser, so every parse call on the same instance adds loci, populations and
	 * individuals to this one object.
	 */
	private PGD pgd = new PGD(1);

	/**
	 * Stays null until parse starts, which getParseProgress reports as no progress.
	 */
	private StreamScanner inputScanner;

	public FastaParser(Controller controller) {
		this.controller = controller;
		prepareQuestions();
	}

	@Override
	public int getParseProgress() {
		if (inputScanner == null) {
			return 0;
		}
		try {
			// Any exception while reading the count is reported as 0, so progress polling never
			// throws.
			return inputScanner.getBytesRead();
		} catch (Exception e) {
			return 0;
		}
	}

	/**
	 * Prepare all questions needed to convert data
	 */
	private void prepareQuestions() {

		// parse tells the choices apart only by the answer string: a "SNP" prefix selects per-base
		// loci, "SNP_haploid" and "SNP_diploid" choose how each base is stored, and any other
		// answer is read as DNA.
		List<SelectItem> dataTypes = new ArrayList<>();
		dataTypes.add(new SelectItem(DataTypeEnum.DNA.toString(), DataTypeEnum.DNA.toString()));
		dataTypes.add(
				new SelectItem(DataTypeEnum.SNP.toString() + " (haploid)", DataTypeEnum.SNP.toString() + "_haploid"));
		dataTypes.add(new SelectItem(DataTypeEnum.SNP.toString() + " (diploid, ambiguity codes)",
				DataTypeEnum.SNP.toString() + "_diploid"));

		Question question = new SelectQuestionImpl(null, DATA_TYPE_QUESTION, FORMAT, "Select the type of the data:",
				dataTypes, 0);

		parserQuestions.put(DATA_TYPE_QUESTION, question);
	}

	@Override
	public PGD parse(InputStream inputStream) {

		// "N" marks missing data, matching the N N pair getAmbiguityBase returns for unknown
		// codes.
		pgd.setMissing("N");

		/*
		 * ask for data type
		 */
		SelectQuestion question = (SelectQuestion) parserQuestions.get(DATA_TYPE_QUESTION);

		if (!question.isAnswered()) {
			controller.ask(question);
		}

		String dataType = question.getAnswer();

		Locus locus;
		// Both SNP variants start at Locus_1; only the diploid choice raises the ploidy to 2.
		if (dataType.startsWith("SNP")) {
			pgd.addDataType(DataTypeEnum.SNP);

			locus = new Locus("Locus_1", DataTypeEnum.SNP);
			if (dataType.equals("SNP_diploid")) {
				pgd.setPloidy(2);
			}

		} else {
			pgd.addDataType(DataTypeEnum.DNA);

			locus = new Locus("Locus_1", DataTypeEnum.DNA);
		}
		// Added before reading so SNP position 0 reuses it and DNA stores every sequence in it.
		pgd.addLocus(locus);

		try {
			inputScanner = new StreamScanner(inputStream);

			// get first line of input file
			String line = inputScanner.nextNotEmptyLine();

			log.warn("PGDSpider expects aligned " + FORMAT + " data!");

			// read file
			while (line != null) {

				// skip lines until begin of an individual
				if (!line.startsWith(">")) {
					// Only lines before the first header reach this, since the data loop below
					// stops on the next header.
					line = inputScanner.nextNotEmptyLine();
					continue;
				}

				// get identifier
				String[] headerLine = line.split("\\|");

				String identifier;
				// For ">gi|123|gb|AB000|" the identifier is field 3, "AB000"; ">gnl|db|id7" gives
				// field 2; otherwise the first field minus ">". Too few fields throws, which ends
				// parse through the Throwable handler.
				if (headerLine[0].trim().equalsIgnoreCase(">gi")) {
					identifier = headerLine[3].trim();
				} else if (headerLine[0].trim().equalsIgnoreCase(">gnl")) {
					identifier = headerLine[2].trim();
				} else {
					identifier = headerLine[0].substring(1).trim();
				}

				// get population
				String popString = "";
				if (line.contains("population:")) {
					// 11 is the length of "population:". For ">ind7 population:PopA rep2" the
					// population is "PopA" and the identifier becomes "ind7 " plus "rep2",
					// replacing the one found above.
					popString = line.substring(line.indexOf("population:") + 11).trim();

					String identifierExtension = "";
					if (popString.contains(" ")) {
						identifierExtension = popString.substring(popString.indexOf(" ") + 1);
						popString = popString.substring(0, popString.indexOf(" "));
					}

					identifier = line.substring(1, line.indexOf("population:")) + identifierExtension;
					if (identifier.contains("|")) {
						identifier = identifier.substring(0, identifier.indexOf("|"));
					}
				} else {
					// Headers without a population tag all go to Pop_1.
					popString = "Pop_1";
				}

				// get population if exists otherwise create new one
				Pop pop = pgd.getPopByName(popString);
				// Populations are looked up by name, so individuals with the same tag share one
				// Pop.
				if (pop == null) {
					pop = new Pop(popString);
					pgd.addPopulation(pop);
				}

				// initialise individual
				Ind ind = new Ind(identifier.trim());
				pop.addInd(ind);

				// get next data line
				line = inputScanner.nextNotEmptyLine();
				// A header on the last line leaves its individual without data and ends parsing.
				if (line == null) {
					break;
				}

				// get data of individual
				StringBuilder dataString = new StringBuilder();
				// A null line means end of input; it stays null so the outer loop stops too.
				while (!line.startsWith(">")) {
					dataString.append(line.replaceAll("\\s+", ""));

					line = inputScanner.nextNotEmptyLine();
					if (line == null) {
						break;
					}
				}

				/*
				 * add data to individual
				 */
				if (dataType.equals("SNP_haploid")) {

					// Upper-casing lets lowercase input match the ambiguity table; character index
					// i goes to locus i, so "acg" fills Locus_1 to Locus_3 with A, C and G.
					char[] stringArray = dataString.toString().toUpperCase().toCharArray();
					int count = 0;
					for (char base : stringArray) {

						if (count < pgd.locusList.size()) {
							locus = pgd.locusList.get(count);
						} else {
							// Only the first sequence longer than all earlier ones creates new
							// loci; shorter ones leave trailing loci without data.
							locus = new Locus("Locus_" + (count + 1), DataTypeEnum.SNP);
							pgd.addLocus(locus);
						}

						DataSNP data = new DataSNP(false);
						data.addData(String.valueOf(base));
						ind.addData(locus, data);
						count++;
					}

				} else if (dataType.equals("SNP_diploid")) {

					char[] stringArray = dataString.toString().toUpperCase().toCharArray();
					int count = 0;
					for (char base : stringArray) {

						if (count < pgd.locusList.size()) {
							locus = pgd.locusList.get(count);
						} else {
							locus = new Locus("Locus_" + (count + 1), DataTypeEnum.SNP);
							pgd.addLocus(locus);
						}

						// Each code yields two alleles, for example 'R' gives A and G.
						String[] baseList = getAmbiguityBase(base);

						DataSNP data = new DataSNP(false);
						data.addData(baseList[0]);
						data.addData(baseList[1]);
						ind.addData(locus, data);
						count++;
					}

				} else {

					DataDNA data = new DataDNA();
					data.addData(dataString);
					ind.addData(locus, data);
					// Every individual overwrites the length, so the locus keeps the last
					// sequence's length; aligned input makes these equal.
					locus.setLength(dataString.length());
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
			// Reached by malformed input such as a short gi header; the scanner supplies the line
			// reached.
			log.error("input file error at line: " + inputScanner.getLineNumber());
			inputScanner.close();
			return null;
		}
		return pgd;
	}

	/**
	 * Plain bases map to a homozygous pair and the six two-base IUPAC codes to their two bases;
	 * every other character, including N, gaps and three-base codes, gives N N.
	 */
	private String[] getAmbiguityBase(char amb) {

		String[] ab;
		switch (amb) {
		case 'A':
			ab = new String[] { "A", "A" };
			break;
		case 'C':
			ab = new String[] { "C", "C" };
			break;
		case 'G':
			ab = new String[] { "G", "G" };
			break;
		case 'T':
			ab = new String[] { "T", "T" };
			break;
		case 'M':
			ab = new String[] { "A", "C" };
			break;
		case 'R':
			ab = new String[] { "A", "G" };
			break;
		case 'W':
			ab = new String[] { "A", "T" };
			break;
		case 'S':
			ab = new String[] { "G", "C" };
			break;
		case 'Y':
			ab = new String[] { "C", "T" };
			break;
		case 'K':
			ab = new String[] { "G", "T" };
			break;
		default:
			ab = new String[] { "N", "N" };
			break;
		}
		return ab;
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
		// Returns a new list, so callers cannot change the stored questions.
		return new ArrayList<>(parserQuestions.values());
	}

	@Override
	public String toString() {
		return fileFormatInfo.getFormat().toString();
	}
}
