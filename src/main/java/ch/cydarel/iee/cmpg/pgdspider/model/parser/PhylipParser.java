/*
 * Reads a PHYLIP file into a PGD with one population, holding either DNA sequences (simple,
 * sequential or interleaved layout, with strict ten-character or relaxed space-separated names) or
 * a distance matrix in one of four triangular or square layouts. The constructor builds the
 * parser's questions once; parse asks through the controller only those not yet answered, reads
 * the header line, optionally reads a partition file that splits each sequence into loci, and then
 * branches on the chosen data type. The scanner that parse opens is also read by getParseProgress.
 * Any failure during parsing is logged and turns the result into null.
 */
package ch.cydarel.iee.cmpg.pgdspider.model.parser;

import ch.cydarel.iee.cmpg.pgdspider.model.controller.Controller;
import ch.cydarel.iee.cmpg.pgdspider.model.fileinfo.util.FileFormatEnum;
import ch.cydarel.iee.cmpg.pgdspider.model.fileinfo.util.FileInfo;
import ch.cydarel.iee.cmpg.pgdspider.model.fileinfo.util.FileInfoFactory;
import ch.cydarel.iee.cmpg.pgdspider.model.question.BooleanQuestion;
import ch.cydarel.iee.cmpg.pgdspider.model.question.BooleanQuestionImpl;
import ch.cydarel.iee.cmpg.pgdspider.model.question.FileQuestion;
import ch.cydarel.iee.cmpg.pgdspider.model.question.FileQuestionImpl;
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
import ch.cydarel.iee.cmpg.pgdspider.util.PGDFileFilter;
import ch.cydarel.iee.cmpg.pgdspider.util.StreamScanner;

import java.io.FileNotFoundException;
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
 * 
 * Reads data in PHYLIP format.
 * 
 */
public class PhylipParser implements SpiderParser {
	
	private final Logger log = LogManager.getLogger(this.getClass().getName());
	private final FileInfo fileFormatInfo;
	private static final String FORMAT = FileFormatEnum.PHYLIP.toString();
	private final Controller controller;
	private final Map<String, Question> parserQuestions = new HashMap<>();
	
	//question identifier
	private static final String DATA_TYPE_QUESTION = "PHYLIP_PARSER_DATA_TYPE_QUESTION";
	private static final String DATA_FORMAT_QUESTION = "PHYLIP_PARSER_DATA_FORMAT_QUESTION";
	private static final String RELAXED_QUESTION = "PHYLIP_PARSER_RELAXED_QUESTION";
	private static final String PARTITION_FILE_QUESTION = "PHYLIP_PARSER_PARTITION_FILE_QUESTION";
	private static final String MATRIX_FORMAT_QUESTION = "PHYLIP_PARSER_MATRIX_FORMAT_QUESTION";
	
	/**
	 * Created once with the parser and filled by parse, which returns this same object.
	 */
	private PGD pgd = new PGD(1);
	/**
	 * Assigned by parse; getParseProgress reports bytes read through it and returns 0 while it is
	 * null.
	 */
	private StreamScanner inputScanner;
	

	
	public PhylipParser(Controller controller) {
		this.fileFormatInfo = FileInfoFactory.getFileInfoInstance(FileFormatEnum.PHYLIP);
		this.controller = controller;
		prepareQuestions();
	}
	

	
	@Override
	public int getParseProgress() {
		if(inputScanner == null) {
			return 0;
		}
		else {
			try {
				return inputScanner.getBytesRead();
			} catch(Exception e) {
				//stream maybe not initiated
				return 0;
			}
		}
	}


	
	private void prepareQuestions() {
		//prepare data type question
		List<SelectItem> dataTypes = new ArrayList<SelectItem>();
		dataTypes.add(new SelectItem("molecular sequence data", "SEQUENCE"));
		dataTypes.add(new SelectItem("distance matrix", "DISTANCE"));
		// This question is passed as the parent of the data format, relaxed and matrix format
		// questions; the partition file question gets null instead.
		Question question = new SelectQuestionImpl(null, DATA_TYPE_QUESTION, FORMAT, "What type of data is listed in the " + FORMAT + " file?", dataTypes, 0); 
		parserQuestions.put(DATA_TYPE_QUESTION, question);
		
		//prepare data format question
		List<SelectItem> dataFormats = new ArrayList<SelectItem>();
		dataFormats.add(new SelectItem("simple (one row)", "SIMPLE"));
		dataFormats.add(new SelectItem("interleaved", "INTERLEAVED"));
		dataFormats.add(new SelectItem("sequential", "SEQUENTIAL"));
		Question dataFormatQuestion = new SelectQuestionImpl(question, DATA_FORMAT_QUESTION, FORMAT, "Specify the format of the data:", dataFormats, 0); 
		parserQuestions.put(DATA_FORMAT_QUESTION, dataFormatQuestion);
		
		//prepare relaxed question
		Question relaxedQuestion = new BooleanQuestionImpl(question, RELAXED_QUESTION, FORMAT, "Is it a relaxed PHYLIP format (e.g. from RAxML)?", 1); 
		parserQuestions.put(RELAXED_QUESTION, relaxedQuestion);
		
		//prepare partition file question
		List<String> extensionList = new ArrayList<String>(1);
		extensionList.add(".txt");
		FileFilter fileFilter = new PGDFileFilter("text (.txt)", extensionList);
		Question partitionFileQuestion = new FileQuestionImpl(null, PARTITION_FILE_QUESTION, FORMAT + " (optional)", "Includea an additional file with sequence partitions separating loci:", fileFilter, 1); 
		parserQuestions.put(PARTITION_FILE_QUESTION, partitionFileQuestion);
		
		//prepare distance matrix question
		List<SelectItem> matrixFormats = new ArrayList<SelectItem>();
		matrixFormats.add(new SelectItem("lower-triangular", "LOWER"));
		matrixFormats.add(new SelectItem("square matrix (both)", "BOTH"));
		matrixFormats.add(new SelectItem("upper-triangular (with diagonal)", "UPPER_DIAGONAL"));
		matrixFormats.add(new SelectItem("upper-triangular (no diagonal)", "UPPER_NO_DIAGONAL"));
		Question matrixFormatQuestion = new SelectQuestionImpl(question, MATRIX_FORMAT_QUESTION, FORMAT, "Specify the format of the distance matrix:", matrixFormats, 2); 
		parserQuestions.put(MATRIX_FORMAT_QUESTION, matrixFormatQuestion);
	}
	
	
	
	@Override
	public PGD parse(InputStream inputStream) {		
		try {
			inputScanner = new StreamScanner(inputStream);
			
			//reading data type
			SelectQuestion question = (SelectQuestion) parserQuestions.get(DATA_TYPE_QUESTION);
			if (!question.isAnswered()) controller.ask(question);
			// The answer is the select item's value; "SEQUENCE" picks the sequence branch and any
			// other value goes to the distance matrix branch.
			String fileFormat = question.getAnswer().toUpperCase();
			String line = inputScanner.nextNotEmptyLine();
			// A file with no non-empty line yields null before anything is added to the PGD.
			if(line == null) {inputScanner.close();return null;}
			
			// DNA is registered as the data type even when the file holds a distance matrix.
			pgd.addDataType(DataTypeEnum.DNA);
			
			//reading partition/locis
			LinkedHashMap<Locus, Integer[]> lociMap = new LinkedHashMap<Locus, Integer[]>(); // locis + start,end
			
			FileQuestion partitionFileQuestion = (FileQuestion) parserQuestions.get(PARTITION_FILE_QUESTION);
			if (!partitionFileQuestion.isAnswered()) controller.ask(partitionFileQuestion);
			InputStream partFileStream = partitionFileQuestion.getInputStream();
			if (partFileStream != null) {
				StreamScanner partScanner = null;
				try {
					partScanner = new StreamScanner(partFileStream);
					
					String partLine = "";
					while (partLine != null) {
						partLine = partScanner.nextNotEmptyLine();
						if (partLine == null) break;
						// A line such as "DNA, gene1 = 1-300" becomes "DNA,gene1=1-300", giving
						// locus "gene1" with range 1 to 300 and length 300. Without a comma,
						// indexOf gives -1 and the name starts at position 0; without "=",
						// substring throws and the catch below drops every partition.
						partLine = partLine.replaceAll("\\s+", "");
						String lociName = partLine.substring(partLine.indexOf(",") + 1, partLine.indexOf("="));
						
						Locus locus = new Locus(lociName, DataTypeEnum.DNA);
						pgd.addLocus(locus);
						
						// A range with no "-" leaves startEnd with one element, so reading
						// startEnd[1] throws outside the inner catch and the whole partition file
						// is discarded.
						String[] startEnd = partLine.substring(partLine.indexOf("=") + 1).split("-");
						try {
							int start = Integer.parseInt(startEnd[0]);
							int end = Integer.parseInt(startEnd[1]);
							lociMap.put(locus, new Integer[]{start, end});
							
							locus.setLength(end - start +1);
						} catch (NumberFormatException e) {
							//range not numeric: locus gets no sequence positions
						}
					}
					
					partScanner.close();
				
				} catch (FileNotFoundException e) {
					//occurred when partition file not exists
					log.warn("partition file not found!");
					partFileStream = null;
				} catch (Exception e) {
					log.warn("partition file contains an error!");
					if (partScanner != null) partScanner.close();
					// The partition file is dropped as a whole, as if none was given.
					lociMap.clear();
					pgd.locusList.clear();
					partFileStream = null;
				}
			}
			
			
			//reading number of inds and characters
			String[] firstLine = line.replaceAll("\\s+"," ").split(" ");
			
			if (fileFormat.equals("SEQUENCE")) {
				Pop pop = new Pop("Pop_1");
				pgd.addPopulation(pop);
				
				int numberInd = Integer.parseInt(firstLine[0]);
				// The character count is used only to know when a sequential record is complete.
				int numberCharacters = Integer.parseInt(firstLine[1]);
				
				question = (SelectQuestion) parserQuestions.get(DATA_FORMAT_QUESTION);
				if (!question.isAnswered()) controller.ask(question);
				String dataFormat = question.getAnswer().toUpperCase();
				
				BooleanQuestion relaxedFormat = (BooleanQuestion) parserQuestions.get(RELAXED_QUESTION);
				if (!relaxedFormat.isAnswered()) controller.ask(relaxedFormat);
				
				
				int lineCount = 0;
				LinkedHashMap<Integer, StringBuilder> sequentialHashMap = new LinkedHashMap<Integer, StringBuilder>();
				
				while (line != null) {
					
					line = inputScanner.nextLine();
					while(line != null && line.replaceAll("\\s+","").equals("")) line = inputScanner.nextLine();
					if(line == null) break;
					
					
					
					// In simple and sequential layout each non-blank line met here starts a new
					// individual.
					if (!dataFormat.equals("INTERLEAVED")) {
						
						StringBuilder indData = new StringBuilder();
						String indName;
						
						if (relaxedFormat.isNo()) {
							// Strict names take the first ten characters, with inner whitespace
							// turned into underscores; digits are stripped from the sequence, so
							// position numbers in the data are ignored. A line shorter than ten
							// characters makes substring throw and parse return null.
							indName = line.substring(0, 10).trim().replaceAll("\\s+", "_");
							indData.append(line.substring(10).replaceAll("\\s+", "").replaceAll("\\d+", ""));
						} else {
							line = line.trim();
							// Relaxed names end at the first space; a trimmed line without a space
							// gives indexOf -1, so substring throws and parse returns null.
							indName = line.substring(0, line.indexOf(" "));
							indData.append(line.substring(line.indexOf(" ") + 1).replaceAll("\\s+", "").replaceAll("\\d+", ""));
						}
						
						Ind ind = new Ind(indName);
						pop.addInd(ind);
						
						
						
						if (dataFormat.equals("SEQUENTIAL")) {
							
							// Further lines are appended until the sequence reaches the header's
							// character count; with 42 characters over lines of 20, 20 and 2,
							// three lines are consumed.
							while(line != null && indData.length() < numberCharacters) {
								line = inputScanner.nextLine();
								while(line != null && line.replaceAll("\\s+","").equals("")) line = inputScanner.nextLine();
								if(line == null) break;
								
								indData.append(line.replaceAll("\\s+", "").replaceAll("\\d+", ""));
							}
							
						}
						
						// Without partitions, all data go to one locus, Locus_1, whose length is
						// taken from the first individual read.
						if (lociMap.isEmpty()) {
							Locus locus = pgd.getLocusByName("Locus_1");
						
							if (locus == null) {
								locus = new Locus("Locus_1", DataTypeEnum.DNA);
								pgd.addLocus(locus);
								locus.setLength(indData.length());
							}
							
							DataDNA data = new DataDNA();
							data.addData(indData);
							ind.addData(locus, data);
						}else {
							
							for (Locus locus : lociMap.keySet()) {
								Integer[] startEnd = lociMap.get(locus);
								DataDNA data = new DataDNA();
								// Partition ranges are 1-based and inclusive, so range 1-300 maps
								// to substring(0, 300); a range past the sequence end throws and
								// parse returns null.
								data.addData(new StringBuilder(indData.substring(startEnd[0]-1, startEnd[1])));
								
								ind.addData(locus, data);
							}
						}
					} else {
						lineCount++;
						if (lineCount <= numberInd) {
							sequentialHashMap.put(lineCount, new StringBuilder(line));
						} else {
							if (lineCount > numberInd*2) lineCount -= numberInd;
							
							int index = lineCount - numberInd;
							// Continuation lines are appended with no separator; whitespace and
							// digits are removed from the whole record only once the file has been
							// read.
							sequentialHashMap.get(index).append(line);
						}
						

					} 
				}
				
				if (dataFormat.equals("INTERLEAVED")) {
					// Individuals are created after the whole file is read, in the order of the
					// first block.
					for (int i = 1; i <= numberInd; i++) {
						String indName = "";
						String indData = "";
						
						String seq = sequentialHashMap.get(i).toString();
								
						if (relaxedFormat.isNo()) {
							indName = seq.substring(0, 10).trim().replaceAll("\\s+", "_");
							indData = seq.substring(10).replaceAll("\\s+", "").replaceAll("\\d+", "");
						} else {
							seq = seq.trim();
							indName = seq.substring(0, seq.indexOf(" "));
							indData = seq.substring(seq.indexOf(" ") + 1).replaceAll("\\s+", "").replaceAll("\\d+", "");
						}
						
						Ind ind = new Ind(indName);
						pop.addInd(ind);
						
						if (lociMap.isEmpty()) {
							Locus locus = pgd.getLocusByName("Locus_1");
						
							if (locus == null) {
								locus = new Locus("Locus_1", DataTypeEnum.DNA);
								pgd.addLocus(locus);
								// As in the other layouts, Locus_1's length comes from the first
								// individual only.
								locus.setLength(indData.length());
							}
							
							DataDNA data = new DataDNA();
							data.addData(new StringBuilder(indData));
							ind.addData(locus, data);
						}else {
							
							for (Locus locus : lociMap.keySet()) {
								Integer[] startEnd = lociMap.get(locus);
								DataDNA data = new DataDNA();
								data.addData(new StringBuilder(indData.substring(startEnd[0]-1, startEnd[1])));
								
								ind.addData(locus, data);
							}
						}
					}					
				}
			} else {
				//distance matrix
				question = (SelectQuestion) parserQuestions.get(MATRIX_FORMAT_QUESTION);
				if (!question.isAnswered()) controller.ask(question);
				String matrixFormat = question.getAnswer().toUpperCase();
				
				//create file related data structures
				ArrayList<String> labels = new ArrayList<String>();
				LinkedHashMap<String, String> indDistances = new LinkedHashMap<String, String>();
			
				int numberInd = Integer.parseInt(firstLine[0]);
				int lineCount = 0;
			
				while (line != null) {
					line = inputScanner.nextLine();
					while(line != null && line.replaceAll("\\s+","").equals("")) line = inputScanner.nextLine();
					if(line == null) break;
					
					lineCount++;
					
					//extract name
					String label = line.substring(0, 10).trim().replaceAll("\\s+", "_");
					labels.add(label);
					
					//extract first data on the line
					StringBuilder dataLine = new StringBuilder(line.substring(10).trim().replaceAll("\\s+", " "));
					
					//expected number of values on this row
					int lineLength = numberInd;
					if (matrixFormat.startsWith("UPPER")) {
						lineLength = numberInd - lineCount;
						if (matrixFormat.equals("UPPER_DIAGONAL")) {
							lineLength++;
						}
					}
					
					if (matrixFormat.equals("LOWER")) {
						lineLength = lineCount-1;
					}
					
					//while not enough data
					while ((line != null && dataLine.toString().split(" ").length < lineLength) || (lineLength == 1 && dataLine.toString().equals(""))) {
						
						line = inputScanner.nextLine();
						while(line != null && line.replaceAll("\\s+","").equals("")) line = inputScanner.nextLine();
						if(line == null) break;
						
						dataLine.append(" " + line.trim().replaceAll("\\s+", " "));
					}
					
					// Values are keyed by label, so a repeated label overwrites the earlier row
					// here while labels keeps both entries.
					indDistances.put(label, dataLine.toString());
				}
				
				//create distance matrix
				String[][] matrix = new String[labels.size()][labels.size()];
				int lineNumber = 0;
				
				//add data to matrix
				boolean noDiagonal = false;
				
				if(matrixFormat.equals("LOWER")) {
					// An empty first row means the rows carry no diagonal, so a "0" is put after
					// each row's values; row 3 "1.2 3.4" becomes {1.2, 3.4, 0}.
					if (indDistances.get(labels.get(0)).trim().equals("")) noDiagonal = true;
					
					for (int row = 0; row < labels.size(); row++) {
						int index = 0;
						
						for(String oneData : indDistances.get(labels.get(row)).split(" ")) {
							if(!oneData.equals("")) {
								matrix[row][index] = oneData;
								index++;
							}
						}
						if (noDiagonal) {
							matrix[row][index] = "0";
						}
					}
				}
			 
				// Only the lower triangle with diagonal is copied: row 0 takes one value, row 2
				// takes three. noDiagonal stays false in this branch.
				if(matrixFormat.equals("BOTH")) {
					lineNumber = 1;
					for (int row = 0; row < labels.size(); row++) {
						String[] dataArray = indDistances.get(labels.get(row)).split(" ");
						
						for(int j=0; j < lineNumber; j++) {
							matrix[row][j] = dataArray[j];
						}
						if (noDiagonal) {
							matrix[row][lineNumber] = "0";
						}
						lineNumber++;
					}
				}
				
				if(matrixFormat.startsWith("UPPER")) {
					// An empty last row means the upper rows carry no diagonal.
					if (indDistances.get(labels.get(labels.size()-1)).trim().equals("")) noDiagonal = true;
					
					String[][] data2DArray = new String[indDistances.size()][];
					
					for(String oneName : labels) {
						data2DArray[lineNumber] = indDistances.get(oneName).split(" ");
						lineNumber++;
					}
					
					lineNumber = 0;
					int col;
					int dataCol;
					
					// Without a diagonal, output row 0 is only the "0" diagonal and each rebuilt
					// row is written one row lower.
					if (noDiagonal) {
						matrix[0][0] = "0";
						lineNumber++;
					}
					
					//each anti-diagonal of the upper data becomes one row of the lower triangle
					for(int row = 0; row < data2DArray[0].length; row++) {
						col = 0; 
						dataCol = row;
						
						while (col <= row) {
							matrix[lineNumber][col] = data2DArray[col][dataCol];
							col++;
							dataCol--;
						}
						if (noDiagonal) {
							matrix[lineNumber][col] = "0";
						}
						
						lineNumber++;
					}
				}
				
				//create distance matrix object
				DistMatrix distMatrix = new DistMatrix(labels.toArray(new String[labels.size()]), matrix);
				pgd.addDistMatrixList(distMatrix);
				
				
			}
			
			// On success the scanner is closed here; each failure path below closes it before
			// returning null.
			inputScanner.close();
			
		} catch (IOException e) {
			log.debug(e.getMessage());
			log.error("input file not readable!");
			inputScanner.close();
			return null;
		} catch (OutOfMemoryError e) {		
			log.debug(e.getMessage(), e);
			log.error("not enough memory. To increase the allowed memory see help.");
			inputScanner.close();
			return null;
		} catch (Throwable t) {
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



	@Override
	public List<Question> getParserQuestions() {
		// Returns a fresh list, so callers cannot change the question map; its order follows the
		// HashMap and is not fixed.
		return new ArrayList<Question>(parserQuestions.values());
	}
	
	
	
	
	
	@Override
	public String toString() {
		return fileFormatInfo.getFormat().toString();
	}

	
	
}
