/*
 * Reads a MEGA file into a PGD, either as aligned DNA sequences split into loci or as one distance
 * matrix. parse loads the whole stream into a String, strips bracketed comments, and then scans
 * the lines after the first one: "!" commands set the title, format symbols and loci, and "#"
 * lines name individuals, each optionally in a population given in braces. The data type comes
 * from the format statement; when it is absent, the controller is asked the one select question
 * this parser prepares. Sequence text is appended to the current locus chunk by chunk, while
 * distance rows are gathered and turned into a DistMatrix at the end.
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

public class MegaParser implements SpiderParser {
	private final Logger log = LogManager.getLogger(this.getClass().getName());

	private final FileInfo fileFormatInfo = FileInfoFactory.getFileInfoInstance(FileFormatEnum.MEGA);
	private static final String FORMAT = FileFormatEnum.MEGA.toString();

	/** Controller used to ask the parser questions. */
	private final Controller controller;
	/**
	 * Holds the single data-type question under the key DATA_TYPE_QUESTION.
	 */
	private final Map<String, Question> parserQuestions = new HashMap<String, Question>();
	private static final String DATA_TYPE_QUESTION = "MEGA_PARSER_DATA_TYPE_QUESTION";

	/** The final structure into which the captured data is put. */
	private PGD pgd = new PGD(1);
	/** Scanner to be used during parsing. */
	private StreamScanner inputScanner;
	
	public MegaParser(Controller controller){
		this.controller = controller;
		prepareQuestions();
	}
	
	/**
	 * @return The current progress of the parsing of the input file, expressed as number of bytes read.
	 */
	@Override
	public int getParseProgress() {
		if (inputScanner == null) {
			return 0;
		}
		
		try {
			return inputScanner.getBytesRead();
		} catch (Exception e) {}
		
		return 0;
	}
	
	private void prepareQuestions() {
		List<SelectItem> dataTypes = new ArrayList<SelectItem>();
		dataTypes.add(new SelectItem("SEQUENCE", "SEQUENCE"));
		dataTypes.add(new SelectItem("DISTANCE", "DISTANCE"));
		// Offers SEQUENCE and DISTANCE; parse asks it only when the format statement gave no data
		// type and a "#" line is reached.
		Question question = new SelectQuestionImpl(null, DATA_TYPE_QUESTION, FORMAT, "Select the type of the data:", dataTypes, 0);
		parserQuestions.put(DATA_TYPE_QUESTION, question);
	}

	@Override
	public PGD parse(InputStream inputStream) {
		String content = "";
		
		try {
			// The value from available() is used as the file size, and the whole file is read in
			// one call.
			int fileSize = inputStream.available();
			
			// Loading is refused when the heap's room up to its maximum is below twice the size
			// reported by available(). Both the byte buffer and the decoded String are held at once.
			Runtime runtime = Runtime.getRuntime();
			if (runtime.maxMemory() - runtime.totalMemory() + runtime.freeMemory() < fileSize * 2) {
				throw new OutOfMemoryError();
			}
			
			content = FileUtils.readToEnd(inputStream, fileSize);
		} catch (OutOfMemoryError e) {
			log.error("not enough memory. To increase the allowed memory see help.");
			// Both failure paths return null before any line is parsed.
			return null;
		} catch (Throwable t) {
			log.error("Could not open data");
			return null;
		}
		
		// strip (nested) comments in square brackets
		while (content.contains("[")) {
			// Removes the first bracketed comment on each pass, with nesting: for "A[x[y]z]B" the
			// parts are "A", "z]B" and the comment "x[y"; the inner "[" drops one more "]" from
			// the rest, leaving "AB".
			String substring1 = content.substring(0, content.indexOf("["));
			String substring2 = content.substring(content.indexOf("]") + 1);
			String substringComment = content.substring(content.indexOf("[") + 1, content.indexOf("]"));
			
			// Each further "[" inside the comment consumes one more "]" from the remaining text,
			// so a nested comment is removed as a whole.
			while (substringComment.contains("[")) {
				substringComment = substringComment.substring(substringComment.indexOf("[") + 1);
				substring2 = substring2.substring(substring2.indexOf("]") + 1);
			}

			content = substring1.concat(substring2).trim();
		}

		ArrayList<String> nameArray = new ArrayList<String>();
		LinkedHashMap<String, Ind> indMap = new LinkedHashMap<String, Ind>();
		String locusId = "";
		String dataType = "";
		char match = '.';
		boolean first = true;
		String formatMatrix = "";
		ArrayList<String[]> matrixValues = new ArrayList<String[]>();
		Locus locus = null;
		int lociCount = 1;

		String[] lineArray = content.split("\n");
		// Starts at index 1, so the first line of the file is never parsed.
		for (int i = 1; i < lineArray.length; i++) {
			String line = lineArray[i];
			if (line == null || line.isEmpty()) {
				continue;
			}

			line = line.trim();
			// look for title
			if (line.toUpperCase().startsWith("!TITLE")) {
				// For "!Title My data;" the title becomes "My data".
				pgd.setTitle(line.substring(6).replace(";", "").trim());
			}
			// look for format
			if (line.toUpperCase().startsWith("!FORMAT")) {
				// A statement may span several lines; they are joined until one holds the closing
				// ";".
				while (!line.contains(";")) {
					i++;
					line += " " + lineArray[i];
				}
				// "=" becomes a space, so each key is followed by its value: "!Format
				// DataType=Distance DataFormat=Lowerleft;" gives the tokens !Format, DataType,
				// Distance, DataFormat, Lowerleft.
				String[] keyArray = line.replace(";", "").replace("=", " ").replaceAll("\\s+", " ").trim().split(" ");
				for (int j = 0; j < keyArray.length; j++) {
					if (keyArray[j].equalsIgnoreCase("DataType")) {
						j++;
						dataType = keyArray[j];
						// Any value but Distance is stored as SEQUENCE and adds the DNA data type.
						if (!dataType.equalsIgnoreCase("Distance")) {
							pgd.addDataType(DataTypeEnum.DNA);
							dataType = "SEQUENCE";
						}
					}
					if (keyArray[j].equalsIgnoreCase("Proberty")) {
						j++;
						boolean coding = false;
						String property = keyArray[j];
						if (property.equalsIgnoreCase("exon")) {
							coding = true;
						}
						else if (property.equalsIgnoreCase("intron")) {
							coding = false;
						}
						else if (property.equalsIgnoreCase("coding")) {
							coding = true;
						}
						// A value of end opens no locus; any other value starts a new numbered
						// locus, genic when the value is exon or coding.
						if (!property.equalsIgnoreCase("end")) {
							locus = new Locus("Locus_"+lociCount, DataTypeEnum.DNA);
							//Note that Locus length is set when data are assigned
							lociCount++;
							pgd.addLocus(locus);
							locus.setGenic(coding);
						}
					}
					if (keyArray[j].equalsIgnoreCase("Indel")) {
						j++;
						pgd.setGap(keyArray[j].charAt(0));
					}
					if (keyArray[j].equalsIgnoreCase("MatchChar") || keyArray[j].equalsIgnoreCase("Identical")) {
						j++;
						// Data lines later read this character as "same as the reference
						// sequence".
						match = keyArray[j].charAt(0);
					}
					if (keyArray[j].equalsIgnoreCase("Missing")) {
						j++;
						pgd.setMissing(keyArray[j]);
					}
					if (keyArray[j].equalsIgnoreCase("DataFormat")) {
						j++;
						formatMatrix = keyArray[j];
					}
				}
			}
			// look for description
			if (line.toUpperCase().startsWith("!DESCRIPTION")) {
				// The description is joined up to its ";" and then ignored.
				while (!line.contains(";")) {
					i++;
					line += " " + lineArray[i];
				}
			}
			// look for gene or domain definition
			if (line.startsWith("!") && 
					!line.toUpperCase().startsWith("!TITLE") && 
					!line.toUpperCase().startsWith("!DESCRIPTION") && 
					!line.toUpperCase().startsWith("!FORMAT")&& 
					!line.toUpperCase().startsWith("!LABEL")){
				// Any "!" command not named above, such as a gene or domain definition, opens a
				// new locus.
				line = line.substring(1);
				while (!line.contains(";")) {
					i++;
					line += " " + lineArray[i];
				}
				// Resets first so that the next data line, which supplies the reference sequence,
				// undergoes no match-character replacement.
				first = true;

				String[] keyArray = line.replace(";", "").replace("=", " ").replaceAll("\\s+", " ").trim().split(" ");
				boolean coding = false;
				locusId = "";
				for (int j = 0; j < keyArray.length; j++) {
					// The first Gene or Domain value names the locus; without one it is named
					// Locus_N, and lociCount advances in both cases.
					if (keyArray[j].equalsIgnoreCase("Gene") && locusId.equals("")){
						j++;
						locusId = keyArray[j];
					}
					if (keyArray[j].equalsIgnoreCase("Domain")&& locusId.equals("")) {
						j++;
						locusId = keyArray[j];
					}
					if (keyArray[j].equalsIgnoreCase("Property")) {
						j++;
						String property = keyArray[j];
						if (property.equalsIgnoreCase("exon")) {
							coding = true;
						}
						else if (property.equalsIgnoreCase("intron")) {
							coding = false;
						}
						else if (property.equalsIgnoreCase("coding")) {
							coding = true;
						}
					}
				}
				if (!locusId.equals("")) {
					locus = new Locus(locusId, DataTypeEnum.DNA);
				} else {
					locus = new Locus("Locus_"+lociCount, DataTypeEnum.DNA);					
				}
				//Note that Locus length is set when data are assigned
				lociCount++;
				pgd.addLocus(locus);
				locus.setGenic(coding);

				if (!pgd.dataTypes.contains(DataTypeEnum.DNA)) {
					pgd.addDataType(DataTypeEnum.DNA);
				}
			}
			// look for name
			if (line.startsWith("#")) {
				if (dataType.equals("")) {// no data type given in the format statement
					SelectQuestion question = (SelectQuestion)parserQuestions.get(MegaParser.DATA_TYPE_QUESTION);
					// Asked at most once; the stored answer serves every later "#" line and later
					// files.
					if (!question.isAnswered()) {
						controller.ask(question);
					}
					dataType = question.getAnswer();
					if (dataType.equalsIgnoreCase("SEQUENCE") && !(pgd.dataTypes.contains(DataTypeEnum.DNA))) {
						pgd.addDataType(DataTypeEnum.DNA);
					}
				}
				if (dataType.equalsIgnoreCase("distance")) {
					String name = line.replace("#", "").trim();

					String popName = "Pop_1";
					// "#ind1_{north}" gives individual ind1 in population north; without braces
					// the individual goes to Pop_1.
					if(name.contains("{")) {
						popName = name.substring(name.indexOf("{") + 1, name.indexOf("}")).trim();
						name = name.substring(0, name.indexOf("{"));
						if(name.endsWith("_")) {
							name = name.substring(0, name.length() - 1);
						}
					}
					Pop pop = pgd.getPopByName(popName);
					if (pop == null) {
						pop = new Pop(popName);
						pgd.addPopulation(pop);
					}

					Ind ind = new Ind(name);
					pop.addInd(ind);
					nameArray.add(name);
				} else {
					// Sequence text may continue on following lines up to the next "#" or "!"
					// line; the i-- leaves i on the last line consumed, so the loop's i++ lands on
					// the next label.
					i++;
					while (i < lineArray.length && 
							!lineArray[i].trim().startsWith("#") && 
							!lineArray[i].trim().startsWith("!")){

						line += " " + lineArray[i];
						i++;
					}
					i--;
					line = line.trim().replaceAll("\\s+", " ");
					// The name is the text between "#" and the first space of the joined line.
					String name = line.substring(1, line.indexOf(" "));

					String popName = "Pop_1";
					if(name.contains("{")) {
						popName = name.substring(name.indexOf("{") + 1, name.indexOf("}")).trim();
						name = name.substring(0, name.indexOf("{"));
						if(name.endsWith("_")) {
							name = name.substring(0, name.length() - 1);
						}
					}

					Ind ind;
					// indMap keeps the same Ind for a name across interleaved blocks, so later
					// chunks extend its sequence.
					if (indMap.containsKey(name)) {
						ind = indMap.get(name);
					} else {
						Pop pop = pgd.getPopByName(popName);
						if (pop == null) {
							pop = new Pop(popName);
							pgd.addPopulation(pop);
						}
						ind = pop.getIndByName(name);
						if (ind == null) {
							ind = new Ind(name);
							pop.addInd(ind);
						}
						indMap.put(name, ind);
					}

					// add the data in this line to the current locus
					if (locus == null) {
						locus = new Locus("Locus_"+lociCount, DataTypeEnum.DNA);
						//Note that Locus length is set when data are assigned
						lociCount++;
						pgd.addLocus(locus);
					}

					DataDNA data;
					if (ind.indDataDNA.containsKey(locus)) {
						data = ind.indDataDNA.get(locus);
					} else {
						data = new DataDNA();
						data.addData(new StringBuilder());
						ind.addData(locus, data);
					}
					// Spaces inside the sequence text are removed before appending.
					String dataString = line.substring(line.indexOf(" ")).trim().replace(" ", "");
					// replace all match characters by the value of the first individual at the same
					// column of the whole sequence, since an interleaved chunk starts after earlier ones
					if (!first && dataString.indexOf(match) > -1) {
						// The reference is the sequence of the first individual in the first
						// population, and the offset is the length already stored for this
						// individual: with reference ACGTAC, stored length 4 and chunk ".C", the
						// result is AC.
						char[] masterString = pgd.popList.get(0).indList.get(0).indDataDNA.get(locus).data.get(0).toString().toCharArray();
						char[] dataCharArray = dataString.toCharArray();
						for (int index = 0; index < dataCharArray.length; index++) {
							if (dataCharArray[index] == match) {
								dataCharArray[index] = masterString[data.data.get(0).length() + index];
							}
						}

						dataString = new String(dataCharArray);
					}
					data.data.get(0).append(dataString);
					// The length is that of the whole sequence so far, all chunks included.
					locus.setLength(data.data.get(0).length());

					if (first) {
						first = false;
					}
				}
			}
			// When the data type is Distance, every other non-empty line counts as one matrix row.
			if (dataType.equalsIgnoreCase("Distance") && 
					!line.equals("") &&
					!line.startsWith("!")&& 
					!line.startsWith("#")) {

				String[] lineValues = line.trim().replaceAll("\\s+", " ").split(" ");
				matrixValues.add(lineValues);
			}
		}
		
		if (!matrixValues.isEmpty()) {
			// n rows of values describe n+1 individuals, so the matrix is (n+1) by (n+1) and only
			// its lower triangle and diagonal are filled.
			String[][] matrix = new String[matrixValues.size()+1][matrixValues.size()+1];
			if (formatMatrix.equalsIgnoreCase("Upperright")) {
				int colIndex = 0;
				// Upper-right rows are stored transposed: for three individuals with rows "d12
				// d13" and "d23", the result is matrix[1][0]=d12, matrix[2][0]=d13 and
				// matrix[2][1]=d23, with "0" on the diagonal.
				for (int row = 0; row < matrixValues.size(); row++) {
					matrix[colIndex][row] = "0";
					colIndex++;
					for (int col = 0; col < matrixValues.get(row).length; col++) {
						matrix[colIndex + col][row] = matrixValues.get(row)[col];
					}
				}
				matrix[colIndex][matrixValues.size()] = "0";
			} else { // Assuming the default if not equal to Upperright is Lowerleft
				// Lower-left rows go one row down: rows "d21" and "d31 d32" give matrix[1][0]=d21
				// and matrix[2][0..1]=d31, d32, each row closed by a "0" on the diagonal.
				matrix[0][0] = "0";
				for (int row = 0; row < matrixValues.size(); row++) {
					for (int col = 0; col < matrixValues.get(row).length; col++) {
						matrix[row + 1][col] = matrixValues.get(row)[col];
					}
					matrix[row + 1][matrixValues.get(row).length] = "0";
				}
			}
			// Names follow the order of the "#" lines, which matches the order of the matrix rows.
			DistMatrix distMatrix = new DistMatrix(nameArray.toArray(new String[nameArray.size()]), matrix);
			pgd.addDistMatrixList(distMatrix);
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

	@Override
	public List<Question> getParserQuestions() {
		return new ArrayList<Question>(parserQuestions.values());
	}

	@Override
	public String toString() {
		return fileFormatInfo.getFormat().toString();
	}
}
