/*
 * Reads NEXUS text into a PGD object that holds populations, loci, per-individual data and
 * distance matrices. parse reads the whole stream into a string, removes the header and bracketed
 * comments, splits the text on semicolons and walks the commands block by block. TAXA and
 * CHARACTERS blocks fill a name table and a map from name to raw row data. DISTANCES blocks become
 * distance matrices, and SETS or MRBAYES blocks turn TaxSet or TaxPartition into populations and
 * CharSet or CharPartition into position ranges per locus. The raw rows are then decoded into data
 * per locus for each individual placed in a population, and the remaining individuals go into one
 * extra population. Two questions are held in a map and put to the user through the controller
 * while parse runs, unless they are already answered.
 */
package ch.cydarel.iee.cmpg.pgdspider.model.parser;

import ch.cydarel.iee.cmpg.pgdspider.model.controller.Controller;
import ch.cydarel.iee.cmpg.pgdspider.model.fileinfo.util.FileFormatEnum;
import ch.cydarel.iee.cmpg.pgdspider.model.fileinfo.util.FileInfo;
import ch.cydarel.iee.cmpg.pgdspider.model.fileinfo.util.FileInfoFactory;
import ch.cydarel.iee.cmpg.pgdspider.model.question.BooleanQuestion;
import ch.cydarel.iee.cmpg.pgdspider.model.question.BooleanQuestionImpl;
import ch.cydarel.iee.cmpg.pgdspider.model.question.Question;
import ch.cydarel.iee.cmpg.pgdspider.model.question.SelectItem;
import ch.cydarel.iee.cmpg.pgdspider.model.question.SelectQuestion;
import ch.cydarel.iee.cmpg.pgdspider.model.question.SelectQuestionImpl;
import ch.cydarel.iee.cmpg.pgdspider.pgd.DataDNA;
import ch.cydarel.iee.cmpg.pgdspider.pgd.DataMicrosat;
import ch.cydarel.iee.cmpg.pgdspider.pgd.DataSNP;
import ch.cydarel.iee.cmpg.pgdspider.pgd.DataStandard;
import ch.cydarel.iee.cmpg.pgdspider.pgd.DataTypeEnum;
import ch.cydarel.iee.cmpg.pgdspider.pgd.DistMatrix;
import ch.cydarel.iee.cmpg.pgdspider.pgd.Ind;
import ch.cydarel.iee.cmpg.pgdspider.pgd.Locus;
import ch.cydarel.iee.cmpg.pgdspider.pgd.PGD;
import ch.cydarel.iee.cmpg.pgdspider.pgd.Pop;
import ch.cydarel.iee.cmpg.pgdspider.util.FileUtils;
import ch.cydarel.iee.cmpg.pgdspider.util.StreamScanner;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class NexusParser implements SpiderParser {

	private final Logger							log				 = LogManager.getLogger(this.getClass().getName());
	/**
	 * Describes the NEXUS format; getFormat, getFileFormatInfo and toString all read from this one
	 * instance.
	 */
	private final FileInfo							fileFormatInfo	= FileInfoFactory.getFileInfoInstance(FileFormatEnum.NEXUS);


	/**
	 * Text of the format name, used as the group label of both parser questions.
	 */
	private static final String						FORMAT	   			= FileFormatEnum.NEXUS.toString();
	
	/**
	 * Receives the questions that parse still needs answered, blocking the parse at that point
	 * until it returns.
	 */
	private final Controller							controller;

	/**
	 * Keyed by the two question ids below; filled once in the constructor, so an answer given
	 * during one parse is reused by later calls instead of being asked again.
	 */
	private final Map<String, Question> 			parserQuestions 	= new HashMap<>();
	private static final String						PRINT_REST_QUESTION = "NEXUS_PARSER_PRINT_REST_QUESTION";
	private static final String						MICROSAT_CODING_QUESTION = "NEXUS_PARSER_MICROSAT_CODING_QUESTION";

	/**
	 * Created once per parser. parse adds to this object and returns it, and a separator in a
	 * FORMAT command later sets its ploidy to 2.
	 */
	private PGD pgd = new PGD(1);
	
	
	/**
	 * getParseProgress reports the bytes read through this scanner, or 0 while it is null.
	 */
	private StreamScanner	inputScanner;
	/**
	 * Holds the whole input text; parse then cuts off the header and removes the comments in place
	 * before splitting it into commands.
	 */
	private String content;


	/**
	 * The questions are built here, so getParserQuestions can offer them before any parse and
	 * parse can look them up by key.
	 */
	public NexusParser(Controller controller) {
		this.controller = controller;
		prepareQuestions();
	}

	/**
	 * Reports 0 when there is no scanner yet and also when reading the count throws, so a progress
	 * display never sees an exception.
	 */
	@Override
	public int getParseProgress() {
		if (inputScanner == null) {
			return 0;
		}
		try {
			return inputScanner.getBytesRead();
		} catch (Exception e) {
			return 0;
		}
	}
	
	/**
	 * Builds the two optional questions. The select answers are the item values "REPEATS" or
	 * "LENGTH", and parse only tests for "LENGTH", so any other answer keeps counts as repeat
	 * numbers.
	 */
	private void prepareQuestions() {
		Question printRestQuestion = new BooleanQuestionImpl(null, PRINT_REST_QUESTION,
				FORMAT + " (optional)", 
				"Do you want to include the sequences not specified within TaxSet in the output file?", 0);		
		parserQuestions.put(PRINT_REST_QUESTION, printRestQuestion);
		
		List<SelectItem> microsatCoding = new ArrayList<>();
		microsatCoding.add(new SelectItem("as number of repeats", "REPEATS"));
		microsatCoding.add(new SelectItem("as the length of the PCR fragments", "LENGTH"));
		Question microsatCodingQuestion = new SelectQuestionImpl(null, MICROSAT_CODING_QUESTION,
				FORMAT + "(optional)", 
				"How are Microsat alleles coded?", 
				microsatCoding, 0);		
		parserQuestions.put(MICROSAT_CODING_QUESTION, microsatCodingQuestion);
	}

	/**
	 * Returns the filled PGD, or null when reading fails, memory is short, the matrix is
	 * transposed or interleaved without labels, a row is longer than NCHAR, a CharSet position is
	 * not numeric or a locus range runs past a sequence. Each of these cases is logged first.
	 */
	@Override
	public PGD parse(InputStream inputStream) {
		
		content = "";
		
		try{
			// The count from available() is taken as the length of the whole stream and passed to
			// readToEnd as its size.
			int fileSize = inputStream.available();
			// The String built from the buffer stores characters as UTF-16, so it can need about
			// twice the byte count; the memory the heap can still take up to its maximum is
			// checked against double the size first. A shortfall goes to the OutOfMemoryError
			// handler and parse returns null.
			Runtime runtime = Runtime.getRuntime();
			// The free room is the heap maximum minus what is allocated plus what is free inside
			// it. For example, with a maximum of 512 MB, 256 MB allocated and 100 MB free, 356 MB
			// remain, so a 200 MB file, needing 400 MB, is refused.
			if (runtime.maxMemory() - runtime.totalMemory() + runtime.freeMemory() < fileSize * 2) throw new OutOfMemoryError();
			content = FileUtils.readToEnd(inputStream, fileSize);
		}
		catch(OutOfMemoryError e){
			log.error("not enough memory. To increase the allowed memory see help.");
			return null;
		}
		catch(Throwable e){
			log.error("Could not open data");
			return null;
		}

		// skip the leading "#NEXUS" token
		content = content.trim().substring(6);

		// strip bracketed comments, including nested ones
		while (content.contains("[")) {
			// Text before the first "[" and after the first "]" is kept. Each extra "[" found
			// inside the comment removes one more "]" from the kept tail. For "a [x [y] z] b": the
			// tail starts as " z] b" and the comment as "x [y". The inner "[" cuts the tail to "
			// b", and the result is "a  b".
			String substring1 = content.substring(0,content.indexOf("["));
			String substring2 = content.substring(content.indexOf("]")+1);
			String substringComment = content.substring(content.indexOf("[")+1, content.indexOf("]"));
			while (substringComment.contains("[")) {
				substringComment = substringComment.substring(substringComment.indexOf("[")+1);
				substring2 = substring2.substring(substring2.indexOf("]") +1);
			}
			content = substring1.concat(substring2).trim();
		}

		// Settings from FORMAT commands that outlive their block: the data type text, the allele
		// separator, whether rows hold two alleles and how microsat counts are coded. The decoding
		// after the command loop reads all of them.
		String dataType = "", separator = "";
		boolean 
				diploid = false, 
				numberRepeats = true,
				addNames = false;
		// The next free slot in indName when names are collected from matrix rows; it starts at 1
		// because slot 0 is never a name.
		int nameIndex = 1;
		// Slot 0 is never a name: it holds the TaxLabels keyword, or stays null when names come
		// from the matrix. Because of this, a number n in the file maps directly to indName[n].
		String[] indName = null;
		// Individuals in the order their rows were first completed; it later drives which
		// individuals are left over after the sets are applied.
		ArrayList<String> nameArray = new ArrayList<String>();
		// Maps an individual to its row: either one element holding the whole joined string, or
		// the row split into whitespace tokens. Which one depends on the matrix branch that
		// completed the row.
		LinkedHashMap<String, String[]> indData = new LinkedHashMap<String, String[]>();
		int nChar = 0;
		boolean
				taxPartitionExist = false,
				taxSetExist = false;
		// Maps each population built from a TaxSet or TaxPartition to the individual names listed
		// for it, in order.
		LinkedHashMap<Pop, ArrayList<String>> popMap = new LinkedHashMap<Pop, ArrayList<String>>();
		boolean
				charSetExist = false,
				charPartitionExist = false;
		// Maps each locus from a CharSet or CharPartition to its ranges, each a 1-based inclusive
		// start and end.
		LinkedHashMap<Locus, ArrayList<Integer[]>> lociPositionMap = new LinkedHashMap<Locus, ArrayList<Integer[]>>();
		DataTypeEnum type = DataTypeEnum.STANDARD;
		// Every command ends at a semicolon. A block handler advances i itself until it meets END,
		// and leaves command at "END". Because of that, the later block checks in the same step do
		// not match, and the for loop then moves past END.
		String[] commandArray = content.split(";");
		for (int i=0; i<commandArray.length; i++) {
			String command = commandArray[i].trim();
			// Only the TaxLabels command of a TAXA block is kept, as its whole token list with the
			// keyword at slot 0. "=" is turned into a space first, so "NTAX=3" splits into two
			// tokens.
			if (command.equalsIgnoreCase("BEGIN TAXA")) {
				i++;
				command = commandArray[i].trim();
				while (!command.equalsIgnoreCase("END")) {
					command = command.replace("=", " ").trim().replaceAll("\\s+", " ");
					String[] tokenArray = command.split(" ");
					String tokenCommand = tokenArray[0].trim();
					if (tokenCommand.equalsIgnoreCase("TaxLabels")) indName = tokenArray;
					i++;
					command = commandArray[i].trim();
				}
			}
			// Reset for every command, so only the block that opened with BEGIN UNALIGNED reads
			// its matrix as comma-separated rows.
			boolean unaligned = false;
			if (command.equalsIgnoreCase("BEGIN CHARACTERS") || command.equalsIgnoreCase("BEGIN UNALIGNED") || command.equalsIgnoreCase("BEGIN DATA")) {
				if (command.equalsIgnoreCase("BEGIN UNALIGNED")) unaligned = true;
				boolean 
						nucleotide=false,
						noLabels=false,
						interleave=false;
				// A space means no MatchChar was given, which turns off the copy-from-first-row
				// step.
				char matchChar = ' ';
				// Names used in this block to resolve numeric row labels and to name NoLabels rows
				// in order. It starts with the TAXA labels, and a TaxLabels command inside the
				// block replaces it.
				String[] indNamesCharacters = indName;
				int nTax = 0;
				// Parts of a CharStateLabels command split on commas; only their count is used, as
				// the number of tokens that completes a row.
				String[] nCharacters = null;
				i++;
				command = commandArray[i].trim();
				while (!command.equalsIgnoreCase("END")) {
					// Keywords and values become one token list, and reading a value advances j
					// past it. For "FORMAT DATATYPE=DNA MISSING=?", DataType takes "DNA" and
					// Missing takes "?".
					if (command.toUpperCase().startsWith("FORMAT")) {
						String[] tokenArray = command.replace("=", " ").trim().replaceAll("\\s+", " ").split(" ");
						for (int j=1; j<tokenArray.length; j++) {
							if (tokenArray[j].trim().equalsIgnoreCase("DataType")) {
								j++;
								dataType = tokenArray[j].trim();
								// PROTEIN is handled as the DNA type as well, and every case of
								// this branch stores each row as one joined string.
								if (dataType.equalsIgnoreCase("nucleotide") || dataType.equalsIgnoreCase("DNA") || dataType.equalsIgnoreCase("RNA") || dataType.equalsIgnoreCase("PROTEIN")) {
									type = DataTypeEnum.DNA;
									nucleotide = true;
								}
								else if (dataType.equalsIgnoreCase("SNP")) type = DataTypeEnum.SNP;
								else if (dataType.contains("MICROSAT")) {
									SelectQuestion question = (SelectQuestion) parserQuestions.get(MICROSAT_CODING_QUESTION);
									if (!question.isAnswered()) controller.ask(question);
									String dataStyle = question.getAnswer();
									// Coding as fragment length is passed on as false to every
									// DataMicrosat built later.
									if (dataStyle.equals("LENGTH")) {
										numberRepeats = false;
									}
									pgd.addDataType(DataTypeEnum.MICROSAT);
									type = DataTypeEnum.MICROSAT;
								}
							}
							else if (tokenArray[j].trim().equalsIgnoreCase("Missing")) { j++; pgd.setMissing(tokenArray[j].trim()); }
							else if (tokenArray[j].trim().equalsIgnoreCase("separator")) { j++; separator = tokenArray[j].trim(); diploid = true; pgd.setPloidy(2);}
							else if (tokenArray[j].trim().equalsIgnoreCase("Gap")) { j++; pgd.setGap(tokenArray[j].trim().toCharArray()[0]); }
							else if (tokenArray[j].trim().equalsIgnoreCase("MatchChar")) { j++; matchChar = tokenArray[j].trim().charAt(0); }
							else if (tokenArray[j].trim().equalsIgnoreCase("NoLabels")) { noLabels = true; }
							else if (tokenArray[j].trim().equalsIgnoreCase("Transpose")) { 
								log.error("can not read transposed matrix!!!");
								return null;
							}
							else if (tokenArray[j].trim().equalsIgnoreCase("Interleave")) { if (!(j+1<tokenArray.length && tokenArray[j+1].equalsIgnoreCase("NO"))) interleave = true; }
						}
					}
					else if (command.toUpperCase().startsWith("DIMENSION")) {
						String[] tokenArray = command.replace("=", " ").trim().replaceAll("\\s+", " ").split(" ");
						for (int j=1; j<tokenArray.length; j++) {
							if (tokenArray[j].trim().equalsIgnoreCase("nChar")) { j++; nChar = Integer.parseInt(tokenArray[j].trim()); }
							else if (tokenArray[j].trim().equalsIgnoreCase("nTax")) { j++; nTax = Integer.parseInt(tokenArray[j].trim()); }
						}
					}
					else if (command.toUpperCase().startsWith("CHARSTATELABELS") || command.toUpperCase().startsWith("STATELABELS")) {
						// Only the number of comma-separated parts is used, as the count of tokens
						// that closes a row.
						nCharacters = command.split(",");
					}
					else if (command.toUpperCase().startsWith("TAXLABELS")) {
						String[] tokenArray = command.replace("=", " ").trim().replaceAll("\\s+", " ").split(" ");
						indNamesCharacters = tokenArray;
						// Without a TAXA block the labels start from the keyword alone.
						if (indName == null) indName = new String[] {tokenArray[0]};
						// The new labels are appended after the existing ones, with the second
						// keyword dropped. For {"TaxLabels","a"} plus {"TaxLabels","b","c"}, the
						// array has 2+3-1=4 slots: {"TaxLabels","a","b","c"}.
						String[] temp = new String[indName.length + tokenArray.length - 1];
						for (int j = 0; j<indName.length; j++) {
							temp[j] = indName[j];
						}
						for (int j = 1; j<tokenArray.length; j++) {
							temp[indName.length + j - 1] = tokenArray[j];
						}
						indName = temp;
					}
					else if (command.toUpperCase().startsWith("MATRIX")) {
						String[] matrixLines;
						// For unaligned data, "MATRIX" is replaced by a comma and line breaks are
						// removed. Splitting on commas then leaves entry 0 empty and one "name
						// data" entry per individual from entry 1 on.
						if (unaligned) {
							command = "," + command.substring(6);
							matrixLines = command.trim().replaceAll("\\r?\\n", "").split(",");
						}
						else matrixLines = command.trim().replaceAll("\\s+", " ").split(" ");
						if (noLabels && interleave) {
							log.error("matrix can not be interleaved without labels!!!");
							return null;
						}
						// With no labels known yet, a table of NTAX+1 slots is filled with names
						// as rows are read, and it grows when more rows appear than NTAX.
						if (indName == null) {
							indName = new String[nTax+1];
							indNamesCharacters = indName;
							addNames = true;
						}
						String name = "", dataString = "";
						// Next position in indNamesCharacters to name a NoLabels row; it starts at
						// 1 because slot 0 is not a name.
						int k = 1;
						// Tokens are gathered into name and dataString until one of the completion
						// tests below stores the row. An empty name means the next token starts a
						// new row.
						for (int j=1; j<matrixLines.length; j++) {
							// Empty entries, such as those left by consecutive commas, are skipped
							// before the row is read.
							while (matrixLines[j].trim().equals("")) {
								j++;
							}
							if (noLabels)  {
								if (name.equals("")) {
									name = indNamesCharacters[k];
									k++;
								}
								dataString += matrixLines[j].trim() + " ";
							}
							else {
								// In an aligned matrix the first token of a row is its label, and
								// j moves on to the first data token. A numeric label is used as
								// an index into the block's names, and any other label is taken as
								// the name itself.
								if (name.equals("")) {
									String nameString = matrixLines[j].trim();
									// In an unaligned entry the name is the text before the first
									// space, and the data is everything after it.
									if (unaligned) nameString = nameString.substring(0, nameString.indexOf(" "));
									else j++;
									try {
										name = indNamesCharacters[Integer.parseInt(nameString)];
									}
									catch (NumberFormatException e) {
										name = nameString;
									}
									// In an interleaved matrix a name read in an earlier block is not added again.
									if (addNames && !nameArray.contains(name)) {
										// The table grows by one slot at a time once nameIndex
										// passes its end, copying the names already found.
										if (indName.length <= nameIndex) {
											String[] newindName = new String[nameIndex+1];
											for (int l=0; l<indName.length; l++) newindName[l] = indName[l];
											indName = newindName;
										}
										indName[nameIndex] = name;
										nameIndex++;
									}
								}
								String data = matrixLines[j].trim();
								if (unaligned) data = data.substring(data.indexOf(" ")).trim();
								// In an interleaved matrix each line adds a chunk: a new name
								// starts its row with the chunk, and a known name has the chunk
								// appended to its stored text. The entry is removed and put back
								// below, which moves that name to the end of the map's order.
								if (interleave) {
									if (!nameArray.contains(name)) dataString = data + " ";
									else {
										dataString = indData.get(name)[0].concat(data + " ");
										indData.remove(name);
									}
								}
								else dataString += data + " ";
							}
							// An interleaved row is stored after the single token that follows its
							// name, with all spaces removed.
							if (interleave) {
								dataString = dataString.replace(" ", "");
								// Each MatchChar is replaced by the character at the same position
								// in the row stored for the first listed name. With first row
								// "ACGT", the row "A.GA" and MatchChar "." becomes "ACGA".
								if (j>1 && matchChar != ' ' && dataString.indexOf(matchChar) > -1) {
									char[] masterString = indData.get(indNamesCharacters[1])[0].toCharArray();
									char[] dataCharArray = dataString.toCharArray();
									for (int index = 0; index < dataCharArray.length; index++) {
										if (dataCharArray[index] == matchChar) {
											dataCharArray[index] = masterString[index];
										}
									}
									dataString = new String(dataCharArray);
								}
								if (!nameArray.contains(name)) nameArray.add(name);
								indData.put(name, new String[]{dataString});
								name = "";
								dataString = "";
							}
							else if (nCharacters != null) {
								if (dataString.trim().split(" ").length >= nCharacters.length) {
									if (!nameArray.contains(name)) nameArray.add(name);
									indData.put(name, dataString.trim().split(" "));
									name = "";
									dataString = "";
								}
							}
							else if (nChar != 0) {
								// Nucleotide rows may be split over several tokens; they are
								// joined without spaces until their length reaches NCHAR. With
								// NCHAR 4, "AC" then "GT" gives "ACGT" and is stored, while "ACG"
								// then "TA" reaches 5 and parse returns null.
								if (nucleotide) {
									dataString = dataString.replace(" ", "");
									long dataLength = dataString.length();
									if (dataLength >= nChar){
										if (dataLength != nChar) {
											log.error("Data have not the same length as specified in NCHAR!!!");
											return null;
										}
										if (j>1 && matchChar != ' ' && dataString.indexOf(matchChar) > -1) {
											char[] masterString = indData.get(indNamesCharacters[1])[0].toCharArray();
											char[] dataCharArray = dataString.toCharArray();
											for (int index = 0; index < dataCharArray.length; index++) {
												if (dataCharArray[index] == matchChar) {
													dataCharArray[index] = masterString[index];
												}
											}
											dataString = new String(dataCharArray);
										}
										if (!nameArray.contains(name)) nameArray.add(name);
										indData.put(name, new String[]{dataString});
										name = "";
										dataString = "";
									}
								}
								else {
									String[] dataStringItems = 
											dataString
											.trim()
											.split(" ");
									// Other data types count tokens against NCHAR. Haploid SNP
									// data instead accepts one token of exactly NCHAR characters,
									// stored whole, for example "0120" for NCHAR 4. If that does
									// not fit, it falls back to the token count.
									if (! (dataType.equalsIgnoreCase("SNP") && !diploid) ) {
										if (dataStringItems.length >= nChar) {
											if (!nameArray.contains(name)) nameArray.add(name);
											indData.put(name, dataStringItems);
											name = "";
											dataString = "";
										}
									}
									else {
										if (dataStringItems[0].length() == nChar) {
											if (!nameArray.contains(name)) nameArray.add(name);
											indData.put(name, new String[]{dataString});
											name = "";
											dataString = "";
										}
										else if (dataStringItems.length >= nChar) {
											if (!nameArray.contains(name)) nameArray.add(name);
											indData.put(name, dataStringItems);
											name = "";
											dataString = "";
										}
									}
								}
							}
							else {
								// Without NCHAR or state labels, every row closes on its first
								// token after the name and is stored as one string without spaces.
								dataString = dataString.replace(" ", "");
								if (j>1 && matchChar != ' ' && dataString.indexOf(matchChar) > -1) {
									char[] masterString = indData.get(indNamesCharacters[1])[0].toCharArray();
									char[] dataCharArray = dataString.toCharArray();
									for (int index = 0; index < dataCharArray.length; index++) {
										if (dataCharArray[index] == matchChar) {
											dataCharArray[index] = masterString[index];
										}
									}
									dataString = new String(dataCharArray);
								}
								if (!nameArray.contains(name)) nameArray.add(name);
								indData.put(name, new String[]{dataString});
								name = "";
								dataString = "";
							}
						}
					}

					// Commands of the block are consumed one by one until the END command.
					i++;
					command = commandArray[i].trim();
				}
			}

			// Defaults: the lower triangle, and the missing symbol already set on the PGD, which
			// this block can override for its own matrix.
			if (command.equalsIgnoreCase("BEGIN DISTANCES")) {
				String
						triangle = "lower",
						missingSymbolDistances = pgd.getMissing();
				// Names used for numeric labels and NoLabels rows; a TaxLabels command in this
				// block replaces them with its own tokens, keyword at slot 0.
				String[] indNamesDistances = indName;
				ArrayList<String> nameArrayDistances = new ArrayList<String>();
				HashMap<String, String> indDistances = new HashMap<String, String>();
				boolean 
						noDiagonal = false,
						noLabels = false,
						interleave = false;
			
				i++;
				command = commandArray[i].trim();
				while (!command.equalsIgnoreCase("END")) {
					
					if (command.toUpperCase().startsWith("FORMAT")) {
						String[] tokenArray = command.replace("=", " ").trim().replaceAll("\\s+", " ").split(" ");
						for (int j=1; j<tokenArray.length; j++) {
							if (tokenArray[j].trim().equalsIgnoreCase("Triangle")) {
								j++;
								triangle = tokenArray[j].trim();
							}
							else if (tokenArray[j].trim().equalsIgnoreCase("NoDiagonal")) { noDiagonal = true; }
							else if (tokenArray[j].trim().equalsIgnoreCase("NoLabels")) { noLabels = true; }
							else if (tokenArray[j].trim().equalsIgnoreCase("Missing")) { 
								j++; missingSymbolDistances = tokenArray[j].trim(); 
							}
							else if (tokenArray[j].trim().equalsIgnoreCase("Interleave")) { interleave = true; }
						}
					}
					else if (command.toUpperCase().startsWith("TAXLABELS")) {
						String[] tokenArray = command.replace("=", " ").trim().replaceAll("\\s+", " ").split(" ");
						indNamesDistances = tokenArray;
					}
					else if (command.toUpperCase().startsWith("MATRIX")) {
						if (noLabels && interleave){
							log.error("matrix can not be interleaved and without labels!!!");
							return null;
						}
						String[] matrixLines = command.trim().split("\\r?\\n");

						// 1-based position in indNamesDistances of the taxon that a NoLabels line
						// belongs to.
						int lineNumber = 1;
						for (int j=1; j<matrixLines.length; j++) {
							while (matrixLines[j].trim().equals("")) {
								j++;
							}
							String oneMatrixLine = matrixLines[j].trim().replaceAll("\\s+", " ");
							String name = "", dataString = "";
							int indexSpace = oneMatrixLine.indexOf(" ");
							if (noLabels){
								// In a lower triangle without diagonal, the first taxon has no
								// values, so it gets an empty row before the first line is read.
								// For three taxa, the lines "5" and "7 9" then belong to taxa 2
								// and 3.
								if (noDiagonal && triangle.equalsIgnoreCase("LOWER") && lineNumber == 1) {
									indDistances.put(indNamesDistances[lineNumber], "");
									nameArrayDistances.add(indNamesDistances[lineNumber]);
									lineNumber++;
								}
								name = indNamesDistances[lineNumber];
							}
							else{
								if (indexSpace == -1) name = oneMatrixLine;
								else name = oneMatrixLine.substring(0, indexSpace);
							}
							// A numeric label is turned into the name at that position; a label
							// that is not a number stays as it is.
							try {
								name = indNamesDistances[Integer.parseInt(name)];
							}
							catch (NumberFormatException e) {}
							
							// The first line for a name starts its row. A later line for the same
							// name, as in an interleaved matrix, appends its values after a space.
							// If that line has no values or no labels, the stored text is kept as
							// it is.
							if (!nameArrayDistances.contains(name)) {
								nameArrayDistances.add(name);
								if (noLabels) dataString = oneMatrixLine;
								else {
									if (indexSpace == -1) dataString = "";
									else dataString = oneMatrixLine.substring(indexSpace).trim();
								}
							}
							else {
								if (indexSpace != -1 && !noLabels) {
									dataString = indDistances.get(name) + " " + oneMatrixLine.substring(indexSpace).trim();
									indDistances.remove(name);
								}
								else {
									dataString = indDistances.get(name);
									indDistances.remove(name);
								}
							}

							// The block's missing symbol is rewritten to the PGD's symbol, so
							// every matrix uses one missing marker.
							if (!pgd.getMissing().equalsIgnoreCase(missingSymbolDistances)){
								dataString = dataString.replace(missingSymbolDistances, pgd.getMissing());
							}
							indDistances.put(name, dataString.trim());
						
							lineNumber++;
							
							// In an upper triangle without diagonal, the last taxon has no values,
							// so an empty row is added for it after the last line.
							if (noLabels && noDiagonal && triangle.equalsIgnoreCase("UPPER") && j == matrixLines.length-1) {
								indDistances.put(indNamesDistances[lineNumber], "");
								nameArrayDistances.add(indNamesDistances[lineNumber]);
							}
						}
					}

					i++;
					command = commandArray[i].trim();
				}
				
				// The result is square over all taxa in their first-seen order. Cells left unset
				// stay null.
				String[][] matrix = new String[nameArrayDistances.size()][nameArrayDistances.size()];
				int lineNumber = 0;
				// Lower triangle: the tokens of row r fill its first cells from column 0, and
				// without a diagonal a "0" goes right after them. For row 1 with the single value
				// "5", the cells are [1][0]="5" and [1][1]="0".
				if (triangle.equalsIgnoreCase("LOWER")){
					for (int row=0; row<nameArrayDistances.size(); row++){
						int index = 0;
						for (String oneData: indDistances.get(nameArrayDistances.get(row)).split(" ")){
							if (!oneData.equals("")){
								matrix[row][index] = oneData;
								index++;
							}
						}
						if (noDiagonal) matrix[row][index] = "0";
					}
				}
				else if (triangle.equalsIgnoreCase("BOTH")){
					// Full matrix: only the lower part is kept. With a diagonal, row 0 keeps 1
					// value and each later row one more. Without a diagonal, row 0 keeps none, and
					// each row gets "0" at its diagonal.
					if (!noDiagonal) lineNumber = 1;
					for (int row=0; row<nameArrayDistances.size(); row++){
						String[] dataArray = indDistances.get(nameArrayDistances.get(row)).split(" ");
						for (int j=0; j<lineNumber; j++){
							matrix[row][j] = dataArray[j];
						}
						if (noDiagonal) matrix[row][lineNumber] = "0";
						lineNumber++;
					}
				}
				else if (triangle.equalsIgnoreCase("UPPER")) {
					// Upper triangle: the cells are read by diagonals and put into lower form.
					// Cell [r][a] comes from row a at offset r-a. For three taxa with diagonal,
					// [1][0] takes row 0 at offset 1 (the 1-2 distance), and [1][1] takes row 1 at
					// offset 0.
					String[][] data2DArray = new String[indDistances.size()][];
					for (String oneName: nameArrayDistances) {
						data2DArray[lineNumber] = indDistances.get(oneName).split(" ");
						lineNumber++;
					}
					lineNumber=0;
					// Without a diagonal the first row is all "0" and the copying starts at row 1.
					// The length of the first line is then the taxon count minus one, so the loop
					// still fills every row.
					if (noDiagonal) {
						matrix[0][0] = "0";
						lineNumber++;
					}
					for (int row=0; row<data2DArray[0].length; row++) {
						int a = 0;
						int b = row;
						while (a <= row){
							matrix[lineNumber][a] = data2DArray[a][b];
							a++;
							b--;	
						}
						if (noDiagonal) matrix[lineNumber][a] = "0";
						lineNumber++;
					}
				}
				// The matrix is stored with the names in the order their rows were first seen.
				DistMatrix distMatrix = new DistMatrix(nameArrayDistances.toArray(new String[nameArrayDistances.size()]), matrix);
				pgd.addDistMatrixList(distMatrix);
			}

			if (command.equalsIgnoreCase("BEGIN SETS")
					|| command.equalsIgnoreCase("BEGIN MRBAYES")
					) {
				// These flags hold across the commands of one block. Only TaxSet resets vector,
				// and noTokens is never reset inside the block.
				boolean
						vector=false,
						noTokens=false;

				i++;
				command = commandArray[i].trim();
				while (!command.equalsIgnoreCase("END")) {

					// TaxPartition is read only while no TaxSet has been seen, and TaxSet only
					// while no TaxPartition has been seen. Both flags outlive the block, so the
					// first kind found in the file wins for the rest of the parse.
					if (command.toUpperCase().startsWith("TAXPARTITION") && !taxSetExist) {

						taxPartitionExist = true;

						if (command.toUpperCase().contains("VECTOR")) {
							vector = true;
							if (command.toUpperCase().contains("NOTOKENS")) {
								noTokens = true;
							}
						}
						// Everything after the first "=" is the partition body; the name and
						// options before it are dropped.
						String token = command.substring(command.indexOf("=") +1).replaceAll("\\s+", " ").trim();
						ArrayList<String> indList;
						if (vector) { 
							String[] tokenArray;
							if (noTokens) {
								// replaceAll with an empty pattern puts a space between every
								// character, so "1122" becomes "1 1 2 2". Token j then gives the
								// population of individual j+1. For example, "1 1 2" puts
								// individuals 1 and 2 into pop_1 and individual 3 into pop_2.
								tokenArray = token.replaceAll("", " ").replaceAll("\\s+", " ").trim().split(" ");
							}
							else {
								tokenArray = token.split(" ");
							}
							for (int j=0; j<tokenArray.length; j++) {
								indList = new ArrayList<String>();
								String popName = tokenArray[j].trim();
								try {
									// Numeric group names get the prefix "pop_", so "2" becomes
									// population "pop_2"; other names are kept as written.
									popName = "pop_" + Integer.parseInt(popName);
								}
								catch (NumberFormatException e){}
								indList.add(indName[j+1]);
								Pop pop = pgd.getPopByName(popName);
								// The first member of a population creates it; later members are
								// appended to its list in popMap.
								if (pop == null) {
									pop = new Pop(popName);
									pgd.addPopulation(pop);
									popMap.put(pop, indList);
								}
								else {
									popMap.get(pop).add(indName[j+1]);
								}
							}
						}
						else { 	
							// Standard form: comma-separated groups, each written as "name:
							// members".
							String[] tokenArray = token.split(",");
							for (String oneToken : tokenArray) {
								int index = oneToken.indexOf(":");
								indList = new ArrayList<String>();
								String popName = oneToken.substring(0, index).trim();
								try {
									popName = "pop_" + Integer.parseInt(popName);
								}
								catch (NumberFormatException e){}
								// Spaces around dashes are removed, so "3 - 5" becomes the single
								// range "3-5".
								String popInd = oneToken.substring(index+1).trim().replace(" -","-").replace("- ","-");
								// A lone member that is a number is looked up in the name table;
								// anything else is used as the name.
								if (! ( popInd.contains("-") || popInd.contains(" ") )) {
									try {
										popInd = indName[Integer.parseInt(popInd)];
									}
									catch (NumberFormatException e){}
									indList.add(popInd);
								}
								else {
									String[] popIndArray = popInd.split(" ");
									for (String onePopInd : popIndArray) {
										// Ranges are inclusive. Two numbers are used as indexes
										// directly, while names are found by searching the table,
										// and "." as the end means the last name. For example,
										// "2-4" adds indName[2], indName[3] and indName[4].
										if (onePopInd.contains("-")) {
											String popInd1 = onePopInd.substring(0, onePopInd.indexOf("-")).trim();
											String popInd2 = onePopInd.substring(onePopInd.indexOf("-")+1).trim();
											int indexInd1=0, indexInd2=0;
											try {
												indexInd1 = Integer.parseInt(popInd1);
												indexInd2 = Integer.parseInt(popInd2);
											}
											catch (NumberFormatException e){
												if (popInd2.equals(".")) indexInd2 = indName.length-1;
												int indexInd = 0;
												for (String oneIndName : indName) {
													if (popInd1.equals(oneIndName)) indexInd1 = indexInd;
													if (popInd2.equals(oneIndName)) indexInd2 = indexInd;
													indexInd++;
												}
											}
											for (int j=indexInd1; j<indexInd2+1; j++) {
												indList.add(indName[j]);
											}
										}
										else {
											String popInd1 = onePopInd;
											try {
												popInd1 = indName[Integer.parseInt(onePopInd)];
											}
											catch (NumberFormatException e){}
											indList.add(popInd1);
										}
									}
								}
								// Each group becomes its own new Pop, even when the name repeats.
								Pop pop = new Pop(popName);
								pgd.addPopulation(pop);
								popMap.put(pop, indList);
							}
							
						}
					}

					if (command.toUpperCase().startsWith("TAXSET") && !taxPartitionExist) {

						taxSetExist = true;
						vector = false;
						// The first word, TaxSet, is dropped. For "TaxSet (VECTOR) west = 1101",
						// the option in parentheses is removed as well. The set is named "west",
						// and the spaced digits "1 1 0 1" select individuals 1, 2 and 4.
						command = command.trim().replaceAll("\\s+", " ").replaceFirst("\\S+ ", "").trim();
						if (command.toUpperCase().contains("VECTOR")) {
							vector = true;
							command = command.substring(0, command.indexOf("("))+command.substring(command.indexOf(")")+1);
						}
						
						int index = command.indexOf("=");
						ArrayList<String> indList = new ArrayList<String>();
						String popName = command.substring(0, index).trim();
						try {	
							popName = "pop_" + Integer.parseInt(popName);
						}
						catch (NumberFormatException e){}
						String popInd = command.substring(index+1).trim().replace(" -","-").replace("- ","-");
						if (vector) { 
							String[] tokenArray = popInd.replaceAll("", " ").replaceAll("\\s+", " ").trim().split(" ");
							for (int j=0; j<tokenArray.length; j++) {
								if (tokenArray[j].equals("1")) {
									indList.add(indName[j+1]);
								}
							}
						}
						else {
							if (! ( popInd.contains("-") || popInd.contains(" ") )) {
								try {
									popInd = indName[Integer.parseInt(popInd)];
								}
								catch (NumberFormatException e){}
								indList.add(popInd);
							}
							else {
								String[] popIndArray = popInd.split(" ");
								for (String onePopInd : popIndArray) {
									if (onePopInd.contains("-")) {
										String popInd1 = onePopInd.substring(0, onePopInd.indexOf("-")).trim();
										String popInd2 = onePopInd.substring(onePopInd.indexOf("-")+1).trim();
										int indexInd1=0, indexInd2=0;
										try {
											indexInd1 = Integer.parseInt(popInd1);
											indexInd2 = Integer.parseInt(popInd2);
										}
										catch (NumberFormatException e){
											if (popInd2.equals(".")) indexInd2 = indName.length-1;
											int indexInd = 0;
											for (String oneIndName : indName) {
												if (popInd1.equals(oneIndName)) indexInd1 = indexInd;
												if (popInd2.equals(oneIndName)) indexInd2 = indexInd;
												indexInd++;
											}
										}
										for (int j=indexInd1; j<indexInd2+1; j++) {
											indList.add(indName[j]);
										}
									}
									else {
										String popInd1 = onePopInd;
										try {
											popInd1 = indName[Integer.parseInt(onePopInd)];
										}
										catch (NumberFormatException e){}
										indList.add(popInd1);
									}
								}
							}
						}
						Pop pop = new Pop(popName);
						pgd.addPopulation(pop);
						popMap.put(pop, indList);
					}

					if (command.toUpperCase().startsWith("CHARSET") && !charPartitionExist) {
					
						charSetExist = true;
						// Drops the CharSet keyword, leaving "name = positions". Vector-form sets
						// only log a warning and add no locus.
						command = command.trim().replaceAll("\\s+", " ").replaceFirst("\\S+ ", "").trim();
						
						if (command.toUpperCase().contains("VECTOR")) {
							vector = true;
							log.warn("Vector format in CharSet is not supported!");
						}
						else {
							int index = command.indexOf("=");
							ArrayList<Integer[]> lociPositionList = new ArrayList<Integer[]>();
							String lociName = command.substring(0, index).trim();
							long locusLength = 0;
							// Positions are 1-based and inclusive, and "." as a range end means
							// NCHAR. When several ranges are listed, locusLength is their sum.
							String lociPositions = command.substring(index+1).trim().replace(" -","-").replace("- ","-");
							int position1, position2;
							// A single position gives the range [p,p] and a length of 1; a value
							// that is not a number ends the parse with null.
							if (! ( lociPositions.contains("-") || lociPositions.contains(" ") )) {
								try {
									position1 = Integer.parseInt(lociPositions);
								}
								catch (NumberFormatException e){
									log.error("CharSet specification is not numeric: " + lociPositions);
									return null;
								}
								lociPositionList.add(new Integer[]{position1, position1});
								locusLength = 1;
							}
							else {
								String[] lociPositionArray = lociPositions.split(" ");
								for (String oneLociPosition : lociPositionArray) {
									if (oneLociPosition.contains("-")) {
										String position1String = oneLociPosition.substring(0, oneLociPosition.indexOf("-")).trim();
										String position2String = oneLociPosition.substring(oneLociPosition.indexOf("-")+1).trim();
										try {
											position1 = Integer.parseInt(position1String);
											if (position2String.equals(".")){
												position2 = nChar;
											}
											else position2 = Integer.parseInt(position2String);
										}
										catch (NumberFormatException e){
											log.error("CharSet specification is not numeric: " + oneLociPosition);
											return null;
										}
										lociPositionList.add(new Integer[]{position1, position2});
										locusLength += position2 - position1 + 1;
									}
									else {
										try {
											position1 = Integer.parseInt(oneLociPosition);
										}
										catch (NumberFormatException e){
											log.error("CharSet specification is not numeric: " + oneLociPosition);
											return null;
										}
										lociPositionList.add(new Integer[]{position1, position1});
										locusLength += 1;
									}
								}
							}
							// The locus gets the data type set by the latest DataType read before
							// this command. Only DNA loci record the summed length.
							Locus locus = new Locus(lociName, type);
							pgd.addLocus(locus);
							lociPositionMap.put(locus, lociPositionList);
							if (type == DataTypeEnum.DNA) locus.setLength(locusLength);
						}
					}

					// Each comma-separated "name: positions" group becomes a locus. For
					// "CharPartition genes = g1: 1-100, g2: 101-250", locus g1 has length 100 and
					// g2 has length 150.
					if (command.toUpperCase().startsWith("CHARPARTITION") && !charSetExist) {

						charPartitionExist = true;
						
						if (command.toUpperCase().contains("VECTOR")) {
							vector = true;
							log.warn("Vector format in CharSet is not supported!");
						}
						else {
							String token = command.substring(command.indexOf("=") +1).replaceAll("\\s+", " ").trim();
							String[] tokenArray = token.split(",");
							for (String oneToken : tokenArray) {
								int index = oneToken.indexOf(":");
								ArrayList<Integer[]> lociPositionList = new ArrayList<Integer[]>();
								String lociName = oneToken.substring(0, index).trim();
								long locusLength = 0;
								String lociPositions = oneToken.substring(index+1).trim().replace(" -","-").replace("- ","-");
								int position1, position2;
								if (! ( lociPositions.contains("-") || lociPositions.contains(" ") )) {
									try {
										position1 = Integer.parseInt(lociPositions);
									}
									catch (NumberFormatException e){
										log.error("CharSet specification is not numeric: " + lociPositions);
										return null;
									}
									lociPositionList.add(new Integer[]{position1, position1});
									locusLength = 1;
								}
								else {
									String[] lociPositionArray = lociPositions.split(" ");
									for (String oneLociPosition : lociPositionArray) {
										if (oneLociPosition.contains("-")) {
											String position1String = oneLociPosition.substring(0, oneLociPosition.indexOf("-")).trim();
											String position2String = oneLociPosition.substring(oneLociPosition.indexOf("-")+1).trim();
											// Both are set to zero first so the compiler accepts
											// their use after the try block.
											position1=0; position2=0;
											try {
												position1 = Integer.parseInt(position1String);
												if (position2String.equals(".")){
													position2 = nChar;
												}
												else position2 = Integer.parseInt(position2String);
											}
											catch (NumberFormatException e){
												log.error("CharSet specification is not numeric: " + oneLociPosition);
												return null;
											}
											lociPositionList.add(new Integer[]{position1, position2});
											locusLength += position2 - position1 + 1;
										}
										else {
											try {
												position1 = Integer.parseInt(oneLociPosition);
											}
											catch (NumberFormatException e){
												log.error("CharSet specification is not numeric: " + oneLociPosition);
												return null;
											}
											lociPositionList.add(new Integer[]{position1, position1});
											locusLength += 1;
										}
									}
								}
								Locus locus = new Locus(lociName, type);
								pgd.addLocus(locus);
								lociPositionMap.put(locus, lociPositionList);
								if (type == DataTypeEnum.DNA) locus.setLength(locusLength);
							}
						}
					}
					
					i++;
					command = commandArray[i].trim();
				}
			}
		}
		
		// The final data type is added even when the microsat branch already added it.
		pgd.addDataType(type);
		int popNumber = 0;
		// Stays true when no sets exist, so every individual then ends up in the single population
		// Pop_1.
		boolean printRest = true;
		if (taxSetExist || taxPartitionExist) {
			String
					seq;
			StringBuilder missing;
			String[] seqList;
			// Collects every individual placed into a set population, so they can be removed from
			// the leftovers afterwards.
			ArrayList<String> usedIndNames = new ArrayList<String>();	
			int lociIndex;
			for (Pop pop : pgd.popList) {
				for (String individual : popMap.get(pop)) {
					// Individuals listed in a set but without a matrix row are skipped without any
					// message.
					if (indData.containsKey(individual)) {
						usedIndNames.add(individual);
						Ind ind = new Ind(individual);
						pop.addInd(ind);
						// Without character sets, each element of the stored row becomes the next
						// locus, named Locus_1, Locus_2 and so on. A locus is created by the first
						// individual that reaches that position, and for DNA its length is taken
						// from that individual's sequence.
						if (!charSetExist && !charPartitionExist) {
							seqList = indData.get(individual);
							lociIndex=1;
							for (String seq2 : seqList) {
								seq = seq2;
								if (type == DataTypeEnum.DNA) {
									Locus locus = pgd.getLocusByName("Locus_"+lociIndex);
									if (locus==null) {
										locus = new Locus("Locus_"+lociIndex, DataTypeEnum.DNA);
										pgd.addLocus(locus);
										// A diploid DNA row is split at the first separator.
										// "ACGT/ACGA" with separator "/" gives the haplotypes
										// "ACGT" and "ACGA", and the locus length is taken from
										// the first part.
										if (diploid && seq.contains(separator)) {
											locus.setLength(seq.substring(0, seq.indexOf(separator)).length());
										}
										else locus.setLength(seq.length());
									}
									lociIndex++;
									DataDNA data = new DataDNA();
									if (diploid) {
										if (seq.contains(separator)) {
											data.addData(new StringBuilder(seq.substring(0, seq.indexOf(separator))));
											data.addData(new StringBuilder(seq.substring(seq.indexOf(separator)+1)));
										}
										else {
											data.addData(new StringBuilder(seq));
											// With no separator, the second haplotype is the
											// missing symbol repeated until it is at least as long
											// as the sequence, so "ACGT" with missing "?" pairs
											// with "????".
											missing = new StringBuilder();
											while (missing.length()<seq.length()){
												missing.append(pgd.getMissing());
											}
											data.addData(missing);
										}
									}
									else {
										data.addData(new StringBuilder(seq));
									}
									ind.addData(locus, data);
								}
								else if (type == DataTypeEnum.SNP) {
									// A diploid SNP token containing the separator is one locus,
									// and its digit flag is false if any allele is not an integer.
									// A token without the separator becomes one locus per
									// character, each paired with the missing symbol.
									if (diploid) {
										if (seq.contains(separator)) {
											Locus locus = pgd.getLocusByName("Locus_"+lociIndex);
											if (locus==null) {
												locus = new Locus("Locus_"+lociIndex, DataTypeEnum.SNP);
												pgd.addLocus(locus);
											}
											lociIndex++;
											boolean isDigit = true;
											DataSNP data = new DataSNP(isDigit);
											String[] alleles = seq.split(separator);
											for (String allele : alleles) {
												try{ Integer.parseInt(allele); }
												catch (NumberFormatException e){ isDigit = false; }
												data.addData(allele);
											}
											data.setIsDigit(isDigit);
											ind.addData(locus, data);
										}
										else {
											char[] charArray = seq.replace(" ", "").toCharArray();
											for (char base : charArray) {
												Locus locus = pgd.getLocusByName("Locus_"+lociIndex);
												if (locus==null) {
													locus = new Locus("Locus_"+lociIndex, DataTypeEnum.SNP);
													pgd.addLocus(locus);
												}
												lociIndex++;
												DataSNP data = new DataSNP(Character.isDigit(base));
												data.addData(Character.toString(base));
												data.addData(pgd.getMissing());
												ind.addData(locus, data);
											}
										}
									}
									else{
										// Haploid SNP text gives one locus per character, so
										// "ACGT" fills Locus_1 to Locus_4 for this row.
										char[] charArray = seq.replace(" ", "").toCharArray();
										for (char base : charArray) {
											Locus locus = pgd.getLocusByName("Locus_"+lociIndex);
											if (locus==null) {
												locus = new Locus("Locus_"+lociIndex, DataTypeEnum.SNP);
												pgd.addLocus(locus);
											}
											lociIndex++;
											DataSNP data = new DataSNP(Character.isDigit(base));
											data.addData(Character.toString(base));
											ind.addData(locus, data);
										}
									}
								}
								else if (type == DataTypeEnum.MICROSAT) {
									Locus locus = pgd.getLocusByName("Locus_"+lociIndex);
									if (locus==null) {
										locus = new Locus("Locus_"+lociIndex, DataTypeEnum.MICROSAT);
										pgd.addLocus(locus);
									}
									lociIndex++;
									DataMicrosat data = new DataMicrosat(numberRepeats);
									// The missing symbol becomes the PGD's microsat missing value,
									// and every other allele must parse as an integer.
									// Integer.parseInt throws on anything else, and no code in
									// parse catches that here.
									if (diploid) {
										if (seq.contains(separator)) {
											String[] alleles = seq.split(separator);
											for (String allele : alleles) {
												if (allele.equals(pgd.getMissing())) data.addData(pgd.getMicrosatMissing());
												else data.addData(Integer.parseInt(allele));
											}
										}
										else{
											if (seq.equals(pgd.getMissing())) data.addData(pgd.getMicrosatMissing());
											else data.addData(Integer.parseInt(seq));
											data.addData(pgd.getMicrosatMissing());
										}
									}
									else{
										if (seq.equals(pgd.getMissing())) data.addData(pgd.getMicrosatMissing());
										else data.addData(Integer.parseInt(seq));
									}
									ind.addData(locus, data);
								}
								else {
									Locus locus = pgd.getLocusByName("Locus_"+lociIndex);
									if (locus==null) {
										locus = new Locus("Locus_"+lociIndex, DataTypeEnum.STANDARD);
										pgd.addLocus(locus);
									}
									lociIndex++;
									// Standard alleles are kept as text. A diploid row without the
									// separator gets the missing symbol as its second allele.
									DataStandard data = new DataStandard();
									if (diploid) {
										if (seq.contains(separator)) {
											String[] alleles = seq.split(separator);
											for (String allele : alleles) {
												data.addData(allele);
											}
										}
										else {
											data.addData(seq);
											data.addData(pgd.getMissing());
										}
									}
									else{
										data.addData(seq);
									}
									ind.addData(locus, data);
								}
							}
						}
						else {
							// With character sets, only the first element of the row is used, as
							// one continuous sequence that each locus's ranges cut from.
							String sequence = indData.get(individual)[0];
							for (Locus locus : pgd.locusList) {
								// The ranges of a set are joined: each range stores the data joined
								// so far, replacing the last, so the locus ends with all of them.
								String joined = "";
								for (Integer[] startEnd : lociPositionMap.get(locus)) {
									try{
										// substring(start-1, end) turns the 1-based inclusive
										// range into Java indexes. The range 3-5 of "ACGTAC" gives
										// "GTA".
										seq = joined = joined + sequence.substring(startEnd[0]-1, startEnd[1]);
										if (type == DataTypeEnum.DNA) {
											DataDNA data = new DataDNA();
											if (diploid) {
												if (seq.contains(separator)) {
													data.addData(new StringBuilder(seq.substring(0, seq.indexOf(separator))));
													data.addData(new StringBuilder(seq.substring(seq.indexOf(separator)+1)));
												}
												else {
													data.addData(new StringBuilder(seq));
													missing = new StringBuilder();
													while (missing.length()<seq.length()){
														missing.append(pgd.getMissing());
													}
													data.addData(missing);
												}
											}
											else {
												data.addData(new StringBuilder(seq));
											}
											ind.addData(locus, data);
										}
										else if (type == DataTypeEnum.SNP) {
											// Here the whole cut text is one SNP value, not one
											// locus per character as in the branch without sets.
											boolean isDigit = true;
											DataSNP data = new DataSNP(isDigit);
											if (diploid) {
												if (seq.contains(separator)) {
													String[] alleles = seq.split(separator);
													for (String allele : alleles) {
														try{ Integer.parseInt(allele); }
														catch (NumberFormatException e){ isDigit = false; }
														data.addData(allele);
													}
												}
												else{
													try{ Integer.parseInt(seq); }
													catch (NumberFormatException e){ isDigit = false; }
													data.addData(seq);
													data.addData(pgd.getMissing());
												}
											}
											else {
												try{ Integer.parseInt(seq); }
												catch (NumberFormatException e){ isDigit = false; }
												data.addData(seq);
											}
											data.setIsDigit(isDigit);
											ind.addData(locus, data);
										}
										else if (type == DataTypeEnum.MICROSAT) {
											DataMicrosat data = new DataMicrosat(numberRepeats);
											if (diploid) {
												if (seq.contains(separator)) {
													String[] alleles = seq.split(separator);
													for (String allele : alleles) {
														if (allele.equals(pgd.getMissing())) data.addData(pgd.getMicrosatMissing());
														else data.addData(Integer.parseInt(allele));
													}
												}
												else{
													if (seq.equals(pgd.getMissing())) data.addData(pgd.getMicrosatMissing());
													else data.addData(Integer.parseInt(seq));
													data.addData(pgd.getMicrosatMissing());
												}
											}
											else{
												if (seq.equals(pgd.getMissing())) data.addData(pgd.getMicrosatMissing());
												else data.addData(Integer.parseInt(seq));
											}
											ind.addData(locus, data);
										}
										else {
											DataStandard data = new DataStandard();
											if (diploid) {
												if (seq.contains(separator)) {
													String[] alleles = seq.split(separator);
													for (String allele : alleles) {
														data.addData(allele);
													}
												}
												else {
													data.addData(seq);
													data.addData(pgd.getMissing());
												}
											}
											else{
												data.addData(seq);
											}
											ind.addData(locus, data);
										}
									}
									catch(IndexOutOfBoundsException e){
										log.error("loci specification is out of sequence range: "+locus.name+": "+startEnd[0]+"-"+startEnd[1]);
										return null;
									}
								}
							}
						}
					}
				}
			}
			// What remains are individuals with data that no set named. They are asked about only
			// when at least one remains.
			nameArray.removeAll(usedIndNames);
			if (!nameArray.isEmpty()) {
				BooleanQuestion printRestQuestion = (BooleanQuestion) parserQuestions.get(PRINT_REST_QUESTION);
				// The question is asked at most once per parser. Only an explicit "no" keeps the
				// leftovers out of the result.
				if (!printRestQuestion.isAnswered()) controller.ask(printRestQuestion);
					if (printRestQuestion.isNo()) printRest = false;
			}
		}
		// Leftover individuals, or all individuals when no sets exist, go into one new population
		// named Pop_1.
		if (!nameArray.isEmpty() && printRest) {
			String 
					seq;
			StringBuilder missing;
			String[] seqList;
			int lociIndex;
			popNumber++;
			Pop pop = new Pop("Pop_"+popNumber);
			pgd.addPopulation(pop);
			for (String individual : nameArray) {
				if (indData.containsKey(individual)) {
					Ind ind = new Ind(individual);
					pop.addInd(ind);
					// Decoding works exactly as for set members: ranges cut per locus when
					// character sets exist, otherwise one locus per stored element.
					if (charSetExist || charPartitionExist) {
						String sequence = indData.get(individual)[0];
						for (Locus locus : pgd.locusList) {
							String joined = "";
							for (Integer[] startEnd : lociPositionMap.get(locus)) {
								try{
									seq = joined = joined + sequence.substring(startEnd[0]-1, startEnd[1]);
									if (type == DataTypeEnum.DNA) {
										DataDNA data = new DataDNA();
										if (diploid) {
											if (seq.contains(separator)) {
												data.addData(new StringBuilder(seq.substring(0, seq.indexOf(separator))));
												data.addData(new StringBuilder(seq.substring(seq.indexOf(separator)+1)));
											}
											else {
												data.addData(new StringBuilder(seq));
												missing = new StringBuilder();
												while (missing.length()<seq.length()){
													missing.append(pgd.getMissing());
												}
												data.addData(missing);
											}
										}
										else {
											data.addData(new StringBuilder(seq));
										}
										ind.addData(locus, data);
									}
									else if (type == DataTypeEnum.SNP) {
										boolean isDigit = true;
										DataSNP data = new DataSNP(isDigit);
										if (diploid) {
											if (seq.contains(separator)) {
												String[] alleles = seq.split(separator);
												for (String allele : alleles) {
													try{ Integer.parseInt(allele); }
													catch (NumberFormatException e){ isDigit = false; }
													data.addData(allele);
												}
											}
											else{
												try{ Integer.parseInt(seq); }
												catch (NumberFormatException e){ isDigit = false; }
												data.addData(seq);
												data.addData(pgd.getMissing());
											}
										}
										else {
											try{ Integer.parseInt(seq); }
											catch (NumberFormatException e){ isDigit = false; }
											data.addData(seq);
										}
										data.setIsDigit(isDigit);
										ind.addData(locus, data);
									}
									else if (type == DataTypeEnum.MICROSAT) {
										DataMicrosat data = new DataMicrosat(numberRepeats);
										if (diploid) {
											if (seq.contains(separator)) {
												String[] alleles = seq.split(separator);
												for (String allele : alleles) {
													if (allele.equals(pgd.getMissing())) data.addData(pgd.getMicrosatMissing());
													else data.addData(Integer.parseInt(allele));
												}
											}
											else{
												if (seq.equals(pgd.getMissing())) data.addData(pgd.getMicrosatMissing());
												else data.addData(Integer.parseInt(seq));
												data.addData(pgd.getMicrosatMissing());
											}
										}
										else{
											if (seq.equals(pgd.getMissing())) data.addData(pgd.getMicrosatMissing());
											else data.addData(Integer.parseInt(seq));
										}
										ind.addData(locus, data);
									}
									else {
										DataStandard data = new DataStandard();
										if (diploid) {
											if (seq.contains(separator)) {
												String[] alleles = seq.split(separator);
												for (String allele : alleles) {
													data.addData(allele);
												}
											}
											else {
												data.addData(seq);
												data.addData(pgd.getMissing());
											}
										}
										else{
											data.addData(seq);
										}
										ind.addData(locus, data);
									}
								}
								catch(IndexOutOfBoundsException e){
									log.error("loci specification is out of sequence range: "+locus.name+": "+startEnd[0]+"-"+startEnd[1]);
									return null;
								}
							}
						}
					}
					else {
						// Locus_n loci already made for set members are reused by name here, so
						// leftovers share the same loci.
						seqList = indData.get(individual);
						lociIndex=1;
						for (String seq2 : seqList) {
							seq = seq2;
							if (type == DataTypeEnum.DNA) {
								Locus locus = pgd.getLocusByName("Locus_"+lociIndex);
								if (locus==null) {
									locus = new Locus("Locus_"+lociIndex, DataTypeEnum.DNA);
									pgd.addLocus(locus);
									if (diploid && seq.contains(separator)) {
										locus.setLength(seq.substring(0, seq.indexOf(separator)).length());
									}
									else locus.setLength(seq.length());
								}
								lociIndex++;
								DataDNA data = new DataDNA();
								if (diploid) {
									if (seq.contains(separator)) {
										data.addData(new StringBuilder(seq.substring(0, seq.indexOf(separator))));
										data.addData(new StringBuilder(seq.substring(seq.indexOf(separator)+1)));
									}
									else {
										data.addData(new StringBuilder(seq));
										missing = new StringBuilder();
										while (missing.length()<seq.length()){
											missing.append(pgd.getMissing());
										}
										data.addData(missing);
									}
								}
								else {
									data.addData(new StringBuilder(seq));
								}
								ind.addData(locus, data);
							}
							else if (type == DataTypeEnum.SNP) {
								if (diploid) {
									if (seq.contains(separator)) {
										Locus locus = pgd.getLocusByName("Locus_"+lociIndex);
										if (locus==null) {
											locus = new Locus("Locus_"+lociIndex, DataTypeEnum.SNP);
											pgd.addLocus(locus);
										}
										lociIndex++;
										boolean isDigit = true;
										DataSNP data = new DataSNP(isDigit);
										String[] alleles = seq.split(separator);
										for (String allele : alleles) {
											try{ Integer.parseInt(allele); }
											catch (NumberFormatException e){ isDigit = false; }
											data.addData(allele);
										}
										data.setIsDigit(isDigit);
										ind.addData(locus, data);
									}
									else {
										char[] charArray = seq.replace(" ", "").toCharArray();
										for (char base : charArray) {
											Locus locus = pgd.getLocusByName("Locus_"+lociIndex);
											if (locus==null) {
												locus = new Locus("Locus_"+lociIndex, DataTypeEnum.SNP);
												pgd.addLocus(locus);
											}
											lociIndex++;
											DataSNP data = new DataSNP(Character.isDigit(base));
											data.addData(Character.toString(base));
											data.addData(pgd.getMissing());
											ind.addData(locus, data);
										}
									}
								}
								else{
									char[] charArray = seq.replace(" ", "").toCharArray();
									for (char base : charArray) {
										Locus locus = pgd.getLocusByName("Locus_"+lociIndex);
										if (locus==null) {
											locus = new Locus("Locus_"+lociIndex, DataTypeEnum.SNP);
											pgd.addLocus(locus);
										}
										lociIndex++;
										DataSNP data = new DataSNP(Character.isDigit(base));
										data.addData(Character.toString(base));
										ind.addData(locus, data);
									}
								}
							}
							else if (type == DataTypeEnum.MICROSAT) {
								Locus locus = pgd.getLocusByName("Locus_"+lociIndex);
								if (locus==null) {
									locus = new Locus("Locus_"+lociIndex, DataTypeEnum.MICROSAT);
									pgd.addLocus(locus);
								}
								lociIndex++;
								DataMicrosat data = new DataMicrosat(numberRepeats);
								if (diploid) {
									if (seq.contains(separator)) {
										String[] alleles = seq.split(separator);
										for (String allele : alleles) {
											if (allele.equals(pgd.getMissing())) data.addData(pgd.getMicrosatMissing());
											else data.addData(Integer.parseInt(allele));
										}
									}
									else{
										if (seq.equals(pgd.getMissing())) data.addData(pgd.getMicrosatMissing());
										else data.addData(Integer.parseInt(seq));
										data.addData(pgd.getMicrosatMissing());
									}
								}
								else{
									if (seq.equals(pgd.getMissing())) data.addData(pgd.getMicrosatMissing());
									else data.addData(Integer.parseInt(seq));
								}
								ind.addData(locus, data);
							}
							else {
								Locus locus = pgd.getLocusByName("Locus_"+lociIndex);
								if (locus==null) {
									locus = new Locus("Locus_"+lociIndex, DataTypeEnum.STANDARD);
									pgd.addLocus(locus);
								}
								lociIndex++;
								DataStandard data = new DataStandard();
								if (diploid) {
									if (seq.contains(separator)) {
										String[] alleles = seq.split(separator);
										for (String allele : alleles) {
											data.addData(allele);
										}
									}
									else {
										data.addData(seq);
										data.addData(pgd.getMissing());
									}
								}
								else{
									data.addData(seq);
								}
								ind.addData(locus, data);
							}
						}
					}
				}
			}
		}

		// The returned object is the instance's own PGD, so a further parse with the same parser
		// adds to the same data.
		return pgd;
	}

	/**
	 * Taken from the NEXUS FileInfo built with the parser.
	 */
	@Override
	public FileFormatEnum getFormat() {
		return fileFormatInfo.getFormat();
	}
	
	@Override
	public FileInfo getFileFormatInfo() {
		return fileFormatInfo;
	}
	
	/**
	 * Returns a new list on each call. The order follows the HashMap and is not fixed.
	 */
	@Override
	public List<Question> getParserQuestions() {
		return new ArrayList<>(parserQuestions.values());
	}

	/**
	 * Shows the format name, so the parser prints the same as its format.
	 */
	@Override
	public String toString() {
		return this.fileFormatInfo.getFormat().toString();
	}
}
