package ch.cydarel.iee.cmpg.pgdspider.util;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Rules the SAM, BAM and sequence writer jobs rest on: the two consensus kinds of
 * AlignmentBuilder and the order in which MergeFiles joins a writer's header and data files.
 */
public class UtilRulesTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Per column the IUPAC code of the bases seen (case ignored, R and C give V); missing data
	 * ('?', N, a shorter row) is ignored, a gap column stays a gap, a base against a gap and a
	 * column without information give the missing symbol.
	 */
	@Test
	public void ambiguityConsensus() {
		ArrayList<StringBuilder> rows = new ArrayList<StringBuilder>();
		for (String row : new String[] { "AcGT-R-N", "GCTT-C?", "A?GT-?A" }) {
			rows.add(new StringBuilder(row));
		}
		assertEquals("RCKT-V??", new AlignmentBuilder('?', rows).getAmbiguityConsensus(true).toString());
		assertEquals("AcGT-R-N", rows.get(0).toString());
	}

	/**
	 * Per column the most frequent character, padding spaces ignored and gaps counted (a gap
	 * column of the reference marks an insertion); a base wins a tie with a gap, the first base in
	 * A, C, G, T order a tie between bases; a column without information gives N.
	 */
	@Test
	public void majorityConsensus() {
		ArrayList<String> rows = new ArrayList<String>(
				Arrays.asList("ACG-TA  ", " CGAT-G ", " TG-T C ", "  G-    "));
		assertEquals("ACG-TACN", new AlignmentBuilder(rows, 'N').getConsensus().toString());
	}

	/** header first, then data, byte for byte; an older, longer output file is replaced */
	@Test
	public void mergeFilesHeaderThenData() throws Exception {
		File header = write("header.txt", "   2   4\n");
		File data = write("data.txt", "a ACGT\nb AC-T");
		File out = write("out.phy", "an older and longer output file\n");
		MergeFiles.mergeFiles(out, new File[] { header, data });
		assertEquals("   2   4\na ACGT\nb AC-T", new String(Files.readAllBytes(out.toPath()), StandardCharsets.UTF_8));
	}

	private File write(String name, String text) throws Exception {
		File file = tmp.newFile(name);
		Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
		return file;
	}
}
