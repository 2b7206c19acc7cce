package ch.cydarel.iee.cmpg.pgdspider.model.writer;

import ch.cydarel.iee.cmpg.pgdspider.model.exception.ConvertException;
import ch.cydarel.iee.cmpg.pgdspider.model.fileinfo.util.FileFormatEnum;
import ch.cydarel.iee.cmpg.pgdspider.model.fileinfo.util.FileInfo;
import ch.cydarel.iee.cmpg.pgdspider.model.question.Question;
import ch.cydarel.iee.cmpg.pgdspider.pgd.PGD;

import java.io.OutputStream;
import java.util.List;

/**
 * Contract for format writers that write a PGD to an output stream and expose their format and
 * questions.
 */
public interface SpiderWriter {

	void write(PGD pgd, OutputStream outputStream) throws ConvertException;

	FileFormatEnum getFormat();

	FileInfo getFileFormatInfo();

	/**
	 * @return the writer specific questions, the same objects on every call
	 */
	List<Question> getWriterQuestions();

	boolean isWriting();
}
