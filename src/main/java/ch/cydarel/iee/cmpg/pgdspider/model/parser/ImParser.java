/*
 * Reads an IM input file into a PGD holding the two populations it names, with DNA and/or
 * microsatellite loci. parse takes the first non-comment line as the title and the second as the
 * two population names, and ignores the third. Every further line read by the outer loop is a
 * locus header, followed directly by that locus's data rows: first those for population one, then
 * those for population two. Individuals are matched by name within their population, so one
 * individual collects data across loci. After reading, a common ploidy is set only if every data
 * entry has the same size; any error makes parse return null.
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
 * This class reads from an IM file and writes the data into the corresponding
 * instances in PGD.
 * 
 */
public class ImParser implements SpiderParser {

	/** Classes logger */
	private final Logger log = LogManager
			.getLogger(this.getClass().getName());
	/** Parsers external representation of the file format */
	private final FileInfo fileFormatInfo;	
	/** Questions that this parser could ask its parsing classes ... */
	private final Map<String, Question> parserQuestions = new HashMap<>();

	/** Parsed file */
	private PGD pgd = new PGD(0);
	/** Input scanner */
	private StreamScanner inputScanner;

	public ImParser(final Controller controller) {
		// get format file info
		this.fileFormatInfo = FileInfoFactory
				.getFileInfoInstance(FileFormatEnum.IM);
	}

	@Override
	public int getParseProgress() {
		// Returns 0 before the first parse call and whenever the scanner throws.
		if (this.inputScanner == null) {
			return 0;
		}
		try {
			return this.inputScanner.getBytesRead();
		} catch (Exception e) {
			return 0;
		}
	}

	@Override
	public PGD parse(final InputStream inputStream) {
		try {
			// prepare parser...
			this.inputScanner = new StreamScanner(inputStream);
			// read header
			int lineNumber = 0;
			String line = "";
			while (line != null) {
				line = this.inputScanner.nextNotEmptyLine();
				while (line != null && line.startsWith("#")) {
					line = this.inputScanner.nextNotEmptyLine();
				}
				if (line == null) {
					break;
				}

				// Counts only lines read by this outer loop. Data rows are consumed by the inner
				// loop below, so from the fourth count on, every counted line is a locus header;
				// count 3 matches no branch and is skipped.
				if (++lineNumber == 1) {
					// first line, title
					this.pgd.setTitle(line.trim());
				} else if (lineNumber == 2) {
					// second line, population names
					line = line.replaceAll("\\s+", " ");
					// After whitespace is collapsed, the first name ends at the first space and
					// the second is the rest of the line, so "north south east" gives north and
					// "south east". With no space, indexOf returns -1, substring throws and parse
					// returns null.
					Pop pop = new Pop(line.substring(0, line.indexOf(" ")));
					this.pgd.addPopulation(pop);
					pop = new Pop(line.substring(line.indexOf(" ") + 1));
					this.pgd.addPopulation(pop);
				} else {
					if (lineNumber > 3) {
						// a single locus which can contain traditional markers
						// or DNA
						String[] locusInfo = line.replaceAll("\\s+", " ").split(" ");
						String mutationModel = "I";
						float inheritanceScalar;
						try {
							inheritanceScalar = Float.parseFloat(locusInfo[4]);
						} catch (NumberFormatException e) {
							// mutation model defined together with the locus name
							mutationModel = locusInfo[4];
							inheritanceScalar = Float.parseFloat(locusInfo[5]);
						}
						String chromosome = "";
						// Only 1, 0.75 and 0.25 name a chromosome; all three are exact in float,
						// so the equality tests match those inputs, and any other value leaves the
						// chromosome empty.
						if (inheritanceScalar == 1) {
							chromosome = "autosome";
						} else if (inheritanceScalar == .75) {
							chromosome = "X";
						} else if (inheritanceScalar == .25) {
							chromosome = "Y or mtDNA";
						}
						// Holds this header's loci in field order, so data field k below goes to
						// locusList.get(k). A model other than I, H, S or J creates no locus; its
						// rows are still read and its individuals registered, but no data is
						// stored.
						ArrayList<Locus> locusList = new ArrayList<>();
						if (mutationModel.equalsIgnoreCase("I") || mutationModel.equalsIgnoreCase("H")) {
							// DNA locus
							Locus locus = new Locus(locusInfo[0],
									DataTypeEnum.DNA);
							locus.setChromosome(chromosome);
							locus.setLength(Long.parseLong(locusInfo[3]));
							this.pgd.addLocus(locus);
							locusList.add(locus);
							if (!this.pgd.dataTypes.contains(DataTypeEnum.DNA)) {
								this.pgd.addDataType(DataTypeEnum.DNA);
							}
						} else if (mutationModel.toUpperCase().startsWith("S")) {
							// microsat locus
							int numberLoci = Integer.parseInt(mutationModel.substring(1));
							for (int i = 0; i < numberLoci; i++) {
								// create microsat locus
								String lociName = locusInfo[0] + "_" + (i + 1);
								if (numberLoci == 1) {
									lociName = locusInfo[0];									
								}
								Locus locus = new Locus(lociName, DataTypeEnum.MICROSAT);
								locus.setChromosome(chromosome);
								this.pgd.addLocus(locus);
								locusList.add(locus);
								if (!this.pgd.dataTypes.contains(
										DataTypeEnum.MICROSAT)) {
									this.pgd
											.addDataType(DataTypeEnum.MICROSAT);
								}								
							}
						} else if (mutationModel.toUpperCase().startsWith("J")) {
							// mixed microsat and DNA locus							
							// mutation model + <number of microsat loci> + DNA
							int numberLoci = Integer.parseInt(mutationModel.substring(1));
							for (int i = 0; i < numberLoci; i++) {
								// create microsat locus							
								Locus locus = new Locus(
										locusInfo[0] + "_" + (i + 1),
										DataTypeEnum.MICROSAT);
								locus.setChromosome(chromosome);
								this.pgd.addLocus(locus);
								locusList.add(locus);								
							}
							Locus locus = new Locus(
									locusInfo[0] + "_" + (numberLoci + 1),
									DataTypeEnum.DNA);
							locus.setChromosome(chromosome);
							locus.setLength(Long.parseLong(locusInfo[3]));
							this.pgd.addLocus(locus);
							locusList.add(locus);
							if (!this.pgd.dataTypes.contains(DataTypeEnum.DNA)) {
								this.pgd.addDataType(DataTypeEnum.DNA);
							}
							if (!this.pgd.dataTypes
									.contains(DataTypeEnum.MICROSAT)) {
								this.pgd.addDataType(DataTypeEnum.MICROSAT);
							}
						}
						// Reads the row counts from fields 1 and 2 for the first and second
						// population in that order, stopping early at end of input; these rows are
						// taken as they come, with no # check.
						for (int i = 0; i < 2; i++) {
							int numberInd = Integer.parseInt(locusInfo[1 + i]);
							for (int j = 0; j < numberInd; j++) {
								line = this.inputScanner.nextNotEmptyLine();
								if (line == null) {
									break;
								}
								// Rows are fixed width: the first 10 characters hold the name and
								// the rest the data, so a row shorter than 10 characters throws
								// and parse returns null.
								String name = line.substring(0, 10).trim();
								String dataString = line.substring(10).trim();
								Pop pop = this.pgd.popList.get(i);
								Ind ind = pop.getIndByName(name);
								if (ind == null) {
									ind = new Ind(name);
									pop.addInd(ind);
								}
								if (mutationModel.equalsIgnoreCase("I") || mutationModel.equalsIgnoreCase("H")) {
									DataDNA data;
									// Existing data for the locus is reused, so a name repeated
									// within a locus adds its sequence to the same DataDNA instead
									// of creating a new one.
									if (ind.indDataDNA
											.containsKey(locusList.get(0))) {
										data = ind.indDataDNA
												.get(locusList.get(0));
									} else {
										data = new DataDNA();
										ind.addData(locusList.get(0), data);
									}
									// remove all whitespace from the sequence
									data.addData(new StringBuilder(dataString
											.replaceAll("\\s+", "")));
								} else if (mutationModel
										.toUpperCase().startsWith("S")) {
									// microsat data																		
									String[] dataList = dataString
											.replaceAll("\\s+", " ")
											.split(" ");
									// A row with more fields than there are loci throws on
									// locusList.get and aborts the parse.
									for (int k = 0; k < dataList.length; k++) {
										DataMicrosat data;
										if (ind.indDataMicrosat
												.containsKey(locusList.get(k))) {
											data = ind.indDataMicrosat
													.get(locusList.get(k));
										} else {
											data = new DataMicrosat(true);
											ind.addData(locusList.get(k), data);
										}
										data.addData(Integer
												.parseInt(dataList[k]));
									}
								} else if (mutationModel
										.toUpperCase().startsWith("J")) {
									// microsat and DNA data
									String[] dataList = dataString
											.replaceAll("\\s+", " ")
											.split(" ");
									// read microsat
									int lastIndex = dataList.length - 1;
									for (int k = 0; k < lastIndex; k++) {
										DataMicrosat data;
										if (ind.indDataMicrosat
												.containsKey(locusList.get(k))) {
											data = ind.indDataMicrosat
													.get(locusList.get(k));
										} else {
											data = new DataMicrosat(true);
											ind.addData(locusList.get(k), data);
										}
										data.addData(Integer
												.parseInt(dataList[k]));
									}
									// add dna
									DataDNA data;
									if (ind.indDataDNA
											.containsKey(locusList
													.get(lastIndex))) {
										data = ind.indDataDNA
												.get(locusList
														.get(lastIndex));
									} else {
										data = new DataDNA();
										ind.addData(locusList
												.get(lastIndex), data);
									}
									data.addData(new StringBuilder(dataList[lastIndex]
											.replaceAll("\\s+", "")));
								}
							}
						}
					}
				}
			}

			// Ploidy is the size of the first data entry found, and the first entry of a different
			// size sets mixed and ends the scan. If every entry holds one value, ploidy is 1; one
			// entry of size 2 skips setPloidy, so the PGD keeps its earlier value. With no data at
			// all, 0 is set.
			int ploidy = 0;
			boolean first = true;
			boolean mixed = false;
			for (Pop pop : this.pgd.popList) {
				for (Ind ind : pop.indList) {
					for (Map.Entry<Locus, DataDNA> entry : ind.indDataDNA
							.entrySet()) {
						if (first) {
							ploidy = entry.getValue().data.size();
							first = false;
						} else if (ploidy != entry.getValue().data.size()) {
							mixed = true;
							break;
						}
					}
					for (Map.Entry<Locus, DataMicrosat> entry : ind.indDataMicrosat
							.entrySet()) {
						if (first) {
							ploidy = entry.getValue().data.size();
							first = false;
						} else if (ploidy != entry.getValue().data.size()) {
							mixed = true;
							break;
						}
					}
					if (mixed) {
						break;
					}
				}
				if (mixed) {
					break;
				}
			}
			if (!mixed) {
				this.pgd.setPloidy(ploidy);
			}
			
			this.inputScanner.close();
		} catch (IOException e) {
			this.log.error("input file not readable!");
			this.inputScanner.close();
			return null;
		} catch (OutOfMemoryError e) {
			this.log.debug(e.getMessage(), e);
			this.log.error("not enough memory. To increase the allowed memory see help.");
			this.inputScanner.close();
			return null;
		} catch (Throwable t) {
			// The scanner's current line number shows where reading stopped.
			this.log.debug(t);
			this.log.error("input file error at line: "
					+ this.inputScanner.getLineNumber());
			this.inputScanner.close();
			return null;
		}
		return this.pgd;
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
	public List<Question> getParserQuestions() {
		// No question is ever added to the map, so callers receive an empty list.
		return new ArrayList<Question>(this.parserQuestions.values());
	}

	/**
	 * @return String description of this parser.
	 */
	@Override
	public String toString() {
		return this.fileFormatInfo.getFormat().toString();
	}

}
