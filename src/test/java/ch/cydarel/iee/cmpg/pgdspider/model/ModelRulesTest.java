/*
 * Checks the model's basic contracts: when each question kind counts as answered, how boolean
 * answers map to yes and no, that the parser and writer factories build exactly their listed
 * formats, and that a SPID file stores parser and writer settings together and reads them back.
 * Each test builds its own objects, and only the SPID test uses the temporary folder.
 */
package ch.cydarel.iee.cmpg.pgdspider.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import ch.cydarel.iee.cmpg.pgdspider.model.fileinfo.util.FileFormatEnum;
import ch.cydarel.iee.cmpg.pgdspider.model.parser.util.ParserFactory;
import ch.cydarel.iee.cmpg.pgdspider.model.question.BooleanQuestionImpl;
import ch.cydarel.iee.cmpg.pgdspider.model.question.OutFileQuestionImpl;
import ch.cydarel.iee.cmpg.pgdspider.model.question.SelectDataTypeQuestionImpl;
import ch.cydarel.iee.cmpg.pgdspider.model.question.TextQuestionImpl;
import ch.cydarel.iee.cmpg.pgdspider.model.spid.SpidFileHandler;
import ch.cydarel.iee.cmpg.pgdspider.model.spid.SpidFileHandlerImpl;
import ch.cydarel.iee.cmpg.pgdspider.model.writer.util.WriterFactory;
import ch.cydarel.iee.cmpg.pgdspider.pgd.DataTypeEnum;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Properties;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The rules of questions, factories and SPID files that every conversion rests on.
 */
public class ModelRulesTest {

	/**
	 * JUnit gives each test a fresh folder and deletes it afterwards, so the SPID files written
	 * here never outlast a test.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void answeredStateFollowsTheAnswer() {
		TextQuestionImpl text = new TextQuestionImpl(null, "T", "F", "?", 0);
		// The trailing true is the only difference from the question above: with it an empty
		// answer counts as answered, while without it even whitespace does not.
		TextQuestionImpl blankAllowed = new TextQuestionImpl(null, "S", "F", "?", 1, true);
		text.setAnswer("  ");
		blankAllowed.setAnswer("");
		assertFalse(text.isAnswered());
		assertTrue(blankAllowed.isAnswered());
		// Null clears the answer even when blanks are allowed, and getAnswer then returns ""
		// rather than null.
		blankAllowed.setAnswer(null);
		assertFalse(blankAllowed.isAnswered());
		assertEquals("", blankAllowed.getAnswer());

		// An output file question starts unanswered but accepts "" as an answer.
		OutFileQuestionImpl out = new OutFileQuestionImpl(null, "O", "F", "?", null, 0);
		assertFalse(out.isAnswered());
		out.setAnswer("");
		assertTrue(out.isAnswered());

		SelectDataTypeQuestionImpl type = new SelectDataTypeQuestionImpl(null, "D", "F", "?", null, 0);
		type.setAnswer(DataTypeEnum.SNP);
		assertEquals(DataTypeEnum.SNP, type.getAnswerDataType());
		// A string that names no DataTypeEnum constant leaves getAnswerDataType null instead of
		// throwing.
		type.setAnswer("UNKNOWN");
		assertNull(type.getAnswerDataType());
	}

	@Test
	public void booleanAnswersAreTheDialogCodes() {
		BooleanQuestionImpl q = new BooleanQuestionImpl(null, "B", "F", "?", 0);
		// Answers are dialog option codes, so "0" means yes and "1" means no; any other code, such
		// as "-1", is neither.
		q.setAnswer("0");
		assertTrue(q.isYes() && !q.isNo());
		q.setAnswer("1");
		assertTrue(q.isNo() && !q.isYes());
		q.setAnswer("-1");
		assertFalse(q.isYes() || q.isNo());
	}

	@Test
	public void factoriesBuildEveryListedFormatAndNothingElse() {
		// These counts pin the factory lists, so adding or removing a format means changing them
		// too.
		assertEquals(19, ParserFactory.getParserFormats().length);
		assertEquals(16, WriterFactory.getWriterFormats().length);
		for (FileFormatEnum f : ParserFactory.getParserFormats()) {
			assertEquals(f, ParserFactory.getParserInstance(null, f).getFormat());
		}
		for (FileFormatEnum f : WriterFactory.getWriterFormats()) {
			assertEquals(f, WriterFactory.getWriterInstance(null, f).getFormat());
		}
		// A format outside a factory's list, or null, yields null rather than an instance.
		assertNull(ParserFactory.getParserInstance(null, FileFormatEnum.GENEPOP));
		assertNull(WriterFactory.getWriterInstance(null, FileFormatEnum.STRUCTURE));
		assertNull(ParserFactory.getParserInstance(null, null));
		assertTrue(Arrays.asList(WriterFactory.getWriterFormats()).contains(FileFormatEnum.XMFA));
	}

	@Test
	public void spidFileLoadsOnlyWithRealFormatsAndKeepsBothHalves() throws Exception {
		SpidFileHandler handler = new SpidFileHandlerImpl();
		File wrong = tmp.newFile("wrong.spid");
		// GENEPOP is not a parser format, so loading fails and no file becomes current.
		Files.write(wrong.toPath(), "PARSER_FORMAT=GENEPOP\nWRITER_FORMAT=FASTA\n".getBytes());
		assertFalse(handler.loadSpidFile(wrong));
		assertNull(handler.getSpidFile());

		Properties parser = new Properties();
		parser.setProperty("PARSER_FORMAT", "FASTA");
		parser.setProperty("P_Q", "p");
		Properties writer = new Properties();
		writer.setProperty("WRITER_FORMAT", "PHYLIP");
		writer.setProperty("W_Q", "w");
		// The two halves are set separately, and saving writes them into one file and makes it the
		// current SPID file.
		handler.setParserProperties(parser);
		handler.setWriterProperties(writer);
		File saved = tmp.newFile("saved.spid");
		handler.saveSpidFile(saved);
		assertEquals(saved, handler.getSpidFile());

		SpidFileHandler loaded = new SpidFileHandlerImpl();
		// A fresh handler finds keys from either half through one getProperty, and it returns null
		// for unknown keys.
		assertTrue(loaded.loadSpidFile(saved));
		assertEquals(FileFormatEnum.FASTA, loaded.getParserFormat());
		assertEquals(FileFormatEnum.PHYLIP, loaded.getWriterFormat());
		assertEquals("p", loaded.getProperty("P_Q"));
		assertEquals("w", loaded.getProperty("W_Q"));
		assertNull(loaded.getProperty("MISSING"));
		loaded.reset();
		assertNull(loaded.getProperty("P_Q"));
	}
}
