package ch.cydarel.iee.cmpg.pgdspider.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import ch.cydarel.iee.cmpg.pgdspider.GuiTestSupport;
import ch.cydarel.iee.cmpg.pgdspider.model.fileinfo.util.FileFormatEnum;

import java.io.File;

import org.junit.Test;

/**
 * The main window's jobs, run as a user runs them.
 */
public class MainWindowTest extends GuiTestSupport {

	static final String[] STRUCTURE_DIPLOID = { "STRUCTURE_PARSER_PLOIDY_QUESTION=DIPLOID_ONE_ROW",
			"STRUCTURE_PARSER_PHASE_ROW_QUESTION=1", "STRUCTURE_PARSER_MISSING_CODE_QUESTION=-9",
			"STRUCTURE_PARSER_DATA_TYPE_QUESTION=MICROSAT", "STRUCTURE_PARSER_MICROSAT_CODING_QUESTION=LENGTH",
			"STRUCTURE_PARSER_LOCI_NAMES_QUESTION=0", "STRUCTURE_PARSER_IND_NAMES_QUESTION=0",
			"STRUCTURE_PARSER_POP_DATA_PRESENT_QUESTION=0", "STRUCTURE_PARSER_ADDITIONAL_ROW_QUESTION=NONE" };

	@Test
	public void convertsStructureToGenepopWithSpidFile() throws Exception {
		File out = convert(FileFormatEnum.STRUCTURE, resource("input/structure.str"), FileFormatEnum.GENEPOP,
				"out.gen", concat(STRUCTURE_DIPLOID, "GENEPOP_WRITER_DATA_TYPE_QUESTION=MICROSAT"));
		String text = read(out);
		java.nio.file.Files.copy(out.toPath(), new File("/tmp/out.gen").toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING); java.nio.file.Files.write(new File("/tmp/log.txt").toPath(), logText().getBytes());
		assertTrue(text, text.contains("loc1"));
		waitFor(() -> {
			try {
				return logText().contains("Conversion completed");
			} catch (Exception e) {
				return false;
			}
		});
	}

	static String[] concat(String[] a, String... b) {
		String[] all = new String[a.length + b.length];
		System.arraycopy(a, 0, all, 0, a.length);
		System.arraycopy(b, 0, all, a.length, b.length);
		return all;
	}
}
