package ch.cydarel.iee.cmpg.pgdspider.model.parser;

import ch.cydarel.iee.cmpg.pgdspider.model.exception.ParseException;
import ch.cydarel.iee.cmpg.pgdspider.model.fileinfo.util.FileFormatEnum;
import ch.cydarel.iee.cmpg.pgdspider.model.fileinfo.util.FileInfo;
import ch.cydarel.iee.cmpg.pgdspider.model.question.Question;
import ch.cydarel.iee.cmpg.pgdspider.pgd.PGD;

import java.io.InputStream;
import java.util.List;

/**
 * Contract for format readers that turn an input stream into a PGD and expose their format,
 * questions and progress.
 */
public interface SpiderParser {
	FileFormatEnum getFormat();

	/**
	 * Returns the parsed structure. SamParser logs its failures and returns null instead of
	 * throwing.
	 */
	PGD parse(InputStream inputStream) throws ParseException;

	
	// ========================================================================
	// Warning or Questions
	// ========================================================================
	
	/**
	 * Can be used to inform, that a question(s) could be asked. These could for
	 * example be questions especially generated for the instance or just a
	 * warning about the input file.
	 * 
	 * These questions have to be answered by the user otherwise the
	 * DataExtractor may throw a DefinitionException.
	 * 
	 * It is strongly recommended that parsers with developer questions return
	 * questions instead of asking questions directly!
	 * 
	 * @return the list of parser specific questions or an empty list (if no
	 *         such questions are defined).
	 */
	List<Question> getParserQuestions();
	
	// ========================================================================
	// Access to format specific information
	// ========================================================================
	
	FileInfo getFileFormatInfo();
	
	// ========================================================================
	// Progress
	// ========================================================================
	
	/**
	 * Get the number of read bytes since parse. If no input is read yet, 0 is
	 * returned.
	 * 
	 * @return bytes read since last bytes read marker reset.
	 */
	int getParseProgress();
		
}
