package ch.cydarel.iee.cmpg.pgdspider.model.spid;

import ch.cydarel.iee.cmpg.pgdspider.model.fileinfo.util.FileFormatEnum;

import java.io.File;
import java.io.IOException;
import java.util.Properties;

/**
 * Holds the answers of a SPID file: the parser and writer formats and the answers to their
 * questions, by question id.
 */
public interface SpidFileHandler {

	/**
	 * @param questionId id of a parser or writer question
	 * @return the stored answer, null if there is none
	 */
	String getProperty(String questionId);

	/**
	 * @return true if the file is loaded; it must name a parser and a writer format
	 */
	boolean loadSpidFile(File spidFile) throws IOException;

	/**
	 * writes the parser and writer answers into one file, which the handler holds afterwards
	 */
	void saveSpidFile(File spidFile) throws IOException;

	/**
	 * forgets the file and all answers
	 */
	void reset();

	/**
	 * @return the loaded or saved file, null if there is none
	 */
	File getSpidFile();

	FileFormatEnum getParserFormat();

	FileFormatEnum getWriterFormat();

	Properties getParserProperties();

	void setParserProperties(Properties parserProperties);

	Properties getWriterProperties();

	void setWriterProperties(Properties writerProperties);
}
