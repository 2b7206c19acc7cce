package ch.cydarel.iee.cmpg.pgdspider.model.parser;

import ch.cydarel.iee.cmpg.pgdspider.model.controller.Controller;
import ch.cydarel.iee.cmpg.pgdspider.model.fileinfo.util.FileFormatEnum;
import ch.cydarel.iee.cmpg.pgdspider.model.fileinfo.util.FileInfo;
import ch.cydarel.iee.cmpg.pgdspider.model.fileinfo.util.FileInfoFactory;
import ch.cydarel.iee.cmpg.pgdspider.model.question.Question;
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
 * Parser for the ONESAMP file format.
 *
 */
public class OneSampParser implements SpiderParser {

	private final Logger log = LogManager.getLogger(getClass().getName());
	
	private final FileInfo fileFormatInfo = FileInfoFactory.getFileInfoInstance(FileFormatEnum.ONESAMP);
	private final Controller controller;
	private final Map<String, Question> parserQuestions = new HashMap<>();
	private PGD pgd = new PGD(2); // diploid by default, set to haploid after parsing if applicable
	private StreamScanner inputScanner;

	/**
	 * Returns the number of bytes read so far from the input file.
	 */
	@Override
	public int getParseProgress(){
		// Before parsing starts, or if the byte count cannot be read, progress is reported as 0.
		if (inputScanner == null){
			return 0;
		}
		try {
			return inputScanner.getBytesRead();
		} catch (Exception e) {
			return 0;
		}
	}

	/**
	 * Constructor.
	 * 
	 * @param controller
	 *            the controller
	 */
	public OneSampParser(Controller controller) {
		this.controller = controller;
		prepareQuestions();
	}

	// ************************************************************************
	// private methods
	// ************************************************************************

	/**
	 * This format has no parser-specific questions.
	 */
	private void prepareQuestions(){
	}

	// ************************************************************************
	// public methods
	// ************************************************************************

	/**
	 * The parse method.
	 */
	@Override
	public PGD parse(InputStream inputStream) {
		String line, indName;
		Ind ind;
		Pop pop;
		Locus locus;
		String oneData, allele1, allele2, dataLine, locusName;
		DataMicrosat data;
		boolean haploid = true;
		int populationCount = 0, missingIndNameCount = 0, repeatSize;
		int i;
	    String[] lociItems;

		try {
			// initialize input stream
			inputScanner = new StreamScanner(inputStream);

			// set title
			line = inputScanner.nextNotEmptyLine();
			// An empty file yields a null line here, and parsing ends with null.
			pgd.setTitle(line.replace("Title line:", "").replaceAll("\"", "")
					.trim());
			// Onesamp format is only for microsatellites
			pgd.addDataType(DataTypeEnum.MICROSAT);
			
			// get all loci name
			line = inputScanner.nextNotEmptyLine();
			// Locus lines run until the first "Pop" line, matched case-insensitively. A "name,
			// size" line sets the repeat size, otherwise the size is 1. A non-numeric size makes
			// the parse return null.
			while (line != null && !line.equalsIgnoreCase("Pop")) {
			  if (line.contains(",")) {
			    // locus name followed by its repeat size, separated by a comma
			    lociItems = line.split(",");
			    locusName = lociItems[0];
			    repeatSize = Integer.parseInt(lociItems[1].trim());
			    locus = new Locus(locusName, DataTypeEnum.MICROSAT);
			    locus.setRepeatSize(repeatSize);
			  } else {
			    locus = new Locus(line, DataTypeEnum.MICROSAT);
			    locus.setRepeatSize(1);			    
			  } 
				pgd.addLocus(locus);
				line = inputScanner.nextNotEmptyLine();
			}

			// while there are individuals
			while (line != null && line.equalsIgnoreCase("pop")) {
				pop = new Pop("Pop_" + (++populationCount));
				pgd.addPopulation(pop);
				// until a 'pop' line or a blank line
				line = inputScanner.nextNotEmptyLine();
				// A blank line ends this population, and the outer loop then stops too, since it
				// only continues on "pop".
				while (line != null && !line.equalsIgnoreCase("pop")
						&& !line.equals("")) {
					// Collapsing whitespace keeps the later split on single spaces free of empty
					// items.
					line = line.replaceAll("\\s+", " ");
					// The name is the text before the first comma, with spaces turned into
					// underscores. Blank names are numbered Ind_1, Ind_2, … across all
					// populations.
					indName = line.substring(0, line.indexOf(",")).trim()
							.replaceAll(" ", "_");
					if (indName.equals("")) {
						missingIndNameCount++;
						indName = "Ind_" + missingIndNameCount;
					}
					ind = new Ind(indName);
					pop.addInd(ind);
					dataLine = line.substring(line.indexOf(",") + 1).trim();
					// read the data line until the end of file, a 'pop'
					// line, a blank line or the next individual
					line = inputScanner.readLine();
					// A line without a comma that is neither "pop" nor blank continues the current
					// individual's genotypes. A comma starts the next individual.
					while (line != null && !line.contains(",") // next Individual
							&& !line.equalsIgnoreCase("pop")
							&& !line.equals("")) {
						dataLine += " " + line;
						line = inputScanner.readLine();
					}
					
					dataLine = dataLine.replaceAll("\\s++", " ").trim();
					
					String[] dataList = dataLine.split(" ");
					for (i = 0; i < dataList.length; i++){
						//one locus
						data = new DataMicrosat(false);

						// Genotypes map to loci by position. A genotype beyond the declared loci
						// aborts the whole parse with null.
						if (i >= pgd.locusList.size()){
							log.error("More loci than loci names specified!!!");
							inputScanner.close();
							return null;
						}
						locus = pgd.locusList.get(i);
						ind.addData(locus, data);
						oneData = dataList[i];
						// A genotype longer than three characters holds two alleles split at its
						// midpoint, so "102104" gives 102 and 104 and "0102" gives 01 and 02. Any
						// such genotype in the file marks the data as diploid.
						if (oneData.length() > 3) {
							haploid = false;
							allele1 = oneData.substring(0, oneData.length() / 2);
							allele2 = oneData.substring(oneData.length() / 2);
							// "00" and "000" denote a missing allele and are stored as the
							// dataset's microsatellite missing value.
							if (allele1.equals("00") || allele1.equals("000")){
								data.addData(pgd.getMicrosatMissing());
							} else {
								data.addData(Integer.parseInt(allele1));
							}
							if (allele2.equals("00") || allele2.equals("000")){
								data.addData(pgd.getMicrosatMissing());
							} else {
								data.addData(Integer.parseInt(allele2));
							}
						} else {
							if (oneData.equals("00") || oneData.equals("000")){
								data.addData(pgd.getMicrosatMissing());
							} else {
								data.addData(Integer.parseInt(oneData));
							}
						}
					}
				}
			}
			// Ploidy drops to one only if no genotype anywhere had two alleles.
			if (haploid) {
				pgd.setPloidy(1);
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
			t.printStackTrace();
			log.error("input file error at line: " + inputScanner.getLineNumber());
			inputScanner.close();
			return null;
		} 
		return pgd;

	}
	
	
	/**
	 * Return the input format.
	 */
	@Override
	public FileFormatEnum getFormat() {
		return this.fileFormatInfo.getFormat();
	}

	/**
	 * Return the file format information for the input file.
	 */
	@Override
	public FileInfo getFileFormatInfo() {
		return this.fileFormatInfo;
	}

	/**
	 * Return the parser questions.
	 */
	@Override
	public List<Question> getParserQuestions() {
		return new ArrayList<Question>(this.parserQuestions.values());
	}

	/**
	 * Returns the parser name for this parser.
	 */
	@Override
	public String toString() {
		return this.fileFormatInfo.getFormat().toString();
	}
}
