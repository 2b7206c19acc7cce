package ch.cydarel.iee.cmpg.pgdspider.util;

import static org.junit.Assert.assertEquals;

import ch.cydarel.iee.cmpg.pgdspider.pgd.Ind;
import ch.cydarel.iee.cmpg.pgdspider.pgd.PGD;
import ch.cydarel.iee.cmpg.pgdspider.pgd.Pop;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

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

	/**
	 * The consensus sequences of the SAM input from a VCF: a two-base substitution (CG to TA at 2)
	 * fills two columns for every sample as for the reference, heterozygous calls (by PL or GT)
	 * as two ambiguity codes, a missing call as two missing codes.
	 */
	@Test
	public void vcfConsensusOfTwoBaseSubstitution() throws Exception {
		PGD pgd = new PGD(2);
		Pop pop = new Pop("Pop_1");
		new ParseVcf(new StreamScanner("#CHROM\tPOS\tID\tREF\tALT\tQUAL\tFILTER\tINFO\tFORMAT\ts1\ts2\ts3\ts4\n"
				+ "chr1\t1\t.\tA\t.\t.\t.\t.\tGT\t0/0\t0/0\t0/0\t0/0\n"
				+ "chr1\t2\t.\tCG\tTA\t50\t.\t.\tGT:PL\t0/1:50,0,50\t0/1\t1/1\t./.\n"
				+ "chr1\t4\t.\tT\t.\t.\t.\t.\tGT\t0/0\t0/0\t0/0\t0/0\n"))
				.parseVcfVariantSites(pgd, pop, false, null, 0, 0, 0, true, true, false, false);
		assertEquals("ACGT", pgd.locusList.get(0).getAncestralState().toString());
		List<String> sequences = new ArrayList<String>();
		for (Ind ind : pop.indList) {
			sequences.add(ind.indDataDNA.get(pgd.locusList.get(0)).data.get(0).toString());
		}
		assertEquals(Arrays.asList("AYRT", "AYRT", "ATAT", "A??T"), sequences);
	}
}
