/*
 * Loads and saves SPID files, which are Properties text files. It keeps parser answers and writer
 * answers in two Properties objects and reads and writes them through the format keys. A load is
 * accepted only if both formats are known to the parser and writer factories. Until the first
 * load, or after reset, the two objects are separate and empty.
 */
package ch.cydarel.iee.cmpg.pgdspider.model.spid;

import ch.cydarel.iee.cmpg.pgdspider.model.fileinfo.util.FileFormatEnum;
import ch.cydarel.iee.cmpg.pgdspider.model.parser.util.ParserFactory;
import ch.cydarel.iee.cmpg.pgdspider.model.writer.util.WriterFactory;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.Properties;

/**
 * A SPID file is one java.util.Properties text file with PARSER_FORMAT, WRITER_FORMAT and one line
 * per question id.
 */
public class SpidFileHandlerImpl implements SpidFileHandler {

	private static final String PARSER_FORMAT = "PARSER_FORMAT";
	private static final String WRITER_FORMAT = "WRITER_FORMAT";

	private File spidFile = null;
	private Properties parserProperties = new Properties();
	private Properties writerProperties = new Properties();

	@Override
	public String getProperty(String questionId) {
		// The parser answers are searched before the writer answers. saveSpidFile uses the same
		// precedence, so both agree on a key that appears in both.
		String value = parserProperties.getProperty(questionId);
		return (value != null) ? value : writerProperties.getProperty(questionId);
	}

	@Override
	public boolean loadSpidFile(File file) throws IOException {
		Properties properties = new Properties();
		InputStream in = new FileInputStream(file);
		try {
			properties.load(in);
		} finally {
			in.close();
		}
		// A missing key gives null, which toFormat maps to null, and the contains check below then
		// fails for it.
		FileFormatEnum parserFormat = toFormat(properties.getProperty(PARSER_FORMAT));
		FileFormatEnum writerFormat = toFormat(properties.getProperty(WRITER_FORMAT));
		if (!Arrays.asList(ParserFactory.getParserFormats()).contains(parserFormat)
				|| !Arrays.asList(WriterFactory.getWriterFormats()).contains(writerFormat)) {
			// A file is rejected before any field changes, so the previous state stays. An
			// IOException from load leaves it unchanged too.
			return false;
		}
		spidFile = file;
		parserProperties = properties;
		// Both fields then refer to the same Properties object, so a change made through one is
		// seen through the other.
		writerProperties = properties;
		return true;
	}

	@Override
	public void saveSpidFile(File file) throws IOException {
		Properties properties = new Properties();
		properties.putAll(writerProperties);
		// The parser answers are copied second, so on a shared key the parser value overwrites the
		// writer value.
		properties.putAll(parserProperties);
		OutputStream out = new FileOutputStream(file);
		try {
			properties.store(out, "SPID file");
		} finally {
			out.close();
		}
		// The file is remembered only after store and close have succeeded.
		spidFile = file;
	}

	@Override
	public void reset() {
		spidFile = null;
		parserProperties = new Properties();
		writerProperties = new Properties();
	}

	@Override
	public File getSpidFile() {
		return spidFile;
	}

	@Override
	public FileFormatEnum getParserFormat() {
		return toFormat(parserProperties.getProperty(PARSER_FORMAT));
	}

	@Override
	public FileFormatEnum getWriterFormat() {
		return toFormat(writerProperties.getProperty(WRITER_FORMAT));
	}

	@Override
	public Properties getParserProperties() {
		return parserProperties;
	}

	@Override
	public void setParserProperties(Properties parserProperties) {
		this.parserProperties = parserProperties;
	}

	@Override
	public Properties getWriterProperties() {
		return writerProperties;
	}

	@Override
	public void setWriterProperties(Properties writerProperties) {
		this.writerProperties = writerProperties;
	}

	/**
	 * @return the format of that name, null if there is none
	 */
	private static FileFormatEnum toFormat(String name) {
		try {
			// A null name makes trim throw NullPointerException, and an unknown name makes valueOf
			// throw IllegalArgumentException. Both are caught as RuntimeException and turned into
			// null.
			return FileFormatEnum.valueOf(name.trim());
		} catch (RuntimeException e) {
			return null;
		}
	}
}
