/*
 * Converts PGD, FASTA, FASTQ, STRUCTURE and MIGRATE inputs to sequence and gene-copy formats
 * through GuiTestSupport.convert, each question answered by a "KEY=value" string, and compares the
 * normalised output of WriterConversionTest.text. IM_UNLINKED and with() build the IM answer lists
 * that several tests share, and with() also extends other local answer arrays. Where an answer is
 * left out on purpose, the writer asks in a dialog, and answer() runs a helper thread that fills
 * it in while convert runs. Some tests read the result back in a second conversion, so writer and
 * parser are checked together.
 */
package ch.cydarel.iee.cmpg.pgdspider.model.writer;

import static ch.cydarel.iee.cmpg.pgdspider.model.fileinfo.util.FileFormatEnum.*;
import static ch.cydarel.iee.cmpg.pgdspider.model.writer.WriterConversionTest.assertNoPartFiles;
import static ch.cydarel.iee.cmpg.pgdspider.model.writer.WriterConversionTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import ch.cydarel.iee.cmpg.pgdspider.GuiTestSupport;

import java.io.File;
import java.util.Arrays;

import javax.swing.JComboBox;

import org.junit.Test;

/**
 * The sequence and gene-copy writers run from the program's start: DNA loci of writer/mixed.pgd
 * (three populations, diploid, with missing data), NGS reads of writer/reads.pgd (haploid, reads
 * placed by their start) and writer/reads.fastq; output read back.
 */
public class WriterSequenceConversionTest extends GuiTestSupport {

	/**
	 * Answers shared by the IM tests; the first population is left out so that each test can add
	 * it with with(), or omit it to make the writer ask.
	 */
	static final String[] IM_UNLINKED = { "IM_WRITER_SECOND_POP_QUESTION=P2", "IM_WRITER_LINKED_LOCI_QUESTION=1",
			"IM_WRITER_INHERITANCE_SCALAR_QUESTION=1" };

	/**
	 * Returns a new array with a's answers first and b's after them; neither input is changed.
	 * IM_UNLINKED (3 answers) plus one first-population answer gives 4, the added one last.
	 */
	static String[] with(String[] a, String... b) {
		// copyOf pads the new array with nulls up to a.length + b.length, and arraycopy then fills
		// exactly those trailing slots.
		String[] all = Arrays.copyOf(a, a.length + b.length);
		System.arraycopy(b, 0, all, a.length, b.length);
		return all;
	}

	@Test
	public void xmfaWritesOneBlockPerLocusPaddedWithN() throws Exception {
		// reads.pgd has the PGD default missing symbol "?": padding must still be N
		File out = convert(PGD, resource("writer/reads.pgd"), XMFA, "out.xmfa", "XMFA_SINGLE_LINE_QUESTION=0",
				"XMFA_WRITER_HAPLOID_QUESTION=1");
		// L1 spans 100-108, which is 9 columns, so i1's GGGG at 105 follows five N; L2 spans
		// 10-12. Each block opens with "# locus" and ends with "=", and each header names
		// individual_population:start-end.
		assertEquals("# L1\n>i1_P1:100-108\nNNNNNGGGG\n>i2_P1:100-108\nAAAAANNNN\n>i3_P2:100-108\nNCCNNNNNN\n=\n"
				+ "# L2\n>i1_P1:10-12\nTTN\n>i2_P1:10-12\nTTT\n=\n", text(out));
	}

	@Test
	public void fastaConcatenatesLociPerGeneCopyWithNForMissing() throws Exception {
		// d1 (4 bases) and d2 (3 bases) are joined into 7 columns, and the haploid answer 1 writes
		// one record per gene copy (read:1, read:2).
		File out = convert(PGD, resource("writer/mixed.pgd"), FASTA, "out.fas", "FASTA_WRITER_DATA_TYPE_QUESTION=DNA",
				"FASTA_SINGLE_LINE_QUESTION=0", "FASTA_WRITER_HAPLOID_QUESTION=1", "FASTA_WRITER_CONCATENATE_QUESTION=CONCAT");
		// i3 has no d2: NNN; i4's "?" becomes N
		assertEquals(">i1 | population:P1 | read:1\nACGTGGC\n>i1 | population:P1 | read:2\nACGAGGC\n"
				+ ">i2 | population:P1 | read:1\nACGTGTC\n>i2 | population:P1 | read:2\nACGTGGC\n"
				+ ">i3 | population:P2 | read:1\nTCGTNNN\n>i3 | population:P2 | read:2\nACGANNN\n"
				+ ">i4 | population:P3 | read:1\nACNTGGC\n>i4 | population:P3 | read:2\nACGTGTC\n", text(out));
		// SNP data, haploid answer: one consensus column per SNP, a missing allele "-9" included
		out = convert(STRUCTURE, write("snp.str", "t3 2 A -9 C C G T A A\n"), FASTA, "snp.fas",
				"STRUCTURE_PARSER_PLOIDY_QUESTION=DIPLOID_ONE_ROW", "STRUCTURE_PARSER_PHASE_ROW_QUESTION=1",
				"STRUCTURE_PARSER_MISSING_CODE_QUESTION=-9", "STRUCTURE_PARSER_DATA_TYPE_QUESTION=SNP",
				"STRUCTURE_PARSER_LOCI_NAMES_QUESTION=1", "STRUCTURE_PARSER_NUMBER_LOCI_QUESTION=4",
				"STRUCTURE_PARSER_IND_NAMES_QUESTION=0", "STRUCTURE_PARSER_POP_DATA_PRESENT_QUESTION=0",
				"STRUCTURE_PARSER_ADDITIONAL_ROW_QUESTION=NONE", "FASTA_WRITER_DATA_TYPE_QUESTION=SNP",
				"FASTA_SINGLE_LINE_QUESTION=0", "FASTA_WRITER_HAPLOID_QUESTION=0",
				"FASTA_WRITER_CONCATENATE_QUESTION=CONCAT");
		// The row's alleles pair as A/-9, C/C, G/T and A/A, and the expected ACKA shows G/T as K
		// and the pair holding the missing allele as A.
		assertEquals(">t3 | population:Pop_2\nACKA\n", text(out));
	}

	@Test
	public void fastqKeepsMissingBasesAlignedWithTheirQualities() throws Exception {
		// No answers are given; the N stays in the sequence, so five bases still face five quality
		// characters.
		File out = convert(FASTQ, resource("writer/reads.fastq"), FASTQ, "out.fq");
		assertEquals("@r1 population:Pop_1 locus:Locus_1 read:Read_1\nACNGT\n+\nIIIII\n"
				+ "@r2 population:Pop_1 locus:Locus_1 read:Read_2\nGGTA\n+\nABCD\n", text(out));
	}

	@Test
	public void imWritesTheTwoChosenPopulationsWithOneLinePerGeneCopy() throws Exception {
		// The first locus line is followed by one line per gene copy of P1 and then of P2. P3 (i4)
		// is absent because only P1 and P2 are chosen.
		File out = convert(PGD, resource("writer/mixed.pgd"), IM, "out.im",
				with(IM_UNLINKED, "IM_WRITER_FIRST_POP_QUESTION=P1"));
		// sample sizes count gene copies: P1 4, P2 2 (i3 has no d2)
		assertEquals("writer test\nP1  P2\n4\n"
				+ "m1 4 2 1 S1 1\ni1        12\ni1        14\ni2        12\ni2        12\ni3        14\ni3        16\n"
				+ "m2 4 2 1 S1 1\ni1        20\ni1        N\ni2        22\ni2        20\ni3        N\ni3        N\n"
				+ "d1 4 2 4 I 1\ni1        ACGT\ni1        ACGA\ni2        ACGT\ni2        ACGT\ni3        TCGT\n"
				+ "i3        ACGA\nd2 4 0 3 I 1\ni1        GGC\ni1        GGC\ni2        GTC\ni2        GGC\n", text(out));
	}

	@Test
	public void imPopulationAnsweredInItsDialog() throws Exception {
		// The first population answer is omitted, so the writer opens the "IM question" dialog;
		// this thread selects P3 in its first combo box and presses OK.
		Thread user = answer("IM question", d -> {
			JComboBox<?> box = find(d, JComboBox.class).get(0);
			for (int i = 0; i < box.getItemCount(); i++) {
				if (box.getItemAt(i).toString().equals("P3")) {
					box.setSelectedIndex(i);
				}
			}
		}, "OK");
		File out = convert(PGD, resource("writer/mixed.pgd"), IM, "out.im", IM_UNLINKED);
		// The helper thread is waited on for at most 10 seconds after convert returns.
		user.join(10000);
		String[] lines = text(out).split("\n");
		assertEquals("P3  P2", lines[1]);
		// P3 holds only i4, which is diploid, so its sample size is 2 gene copies, the same as P2.
		assertEquals("m1 2 2 1 S1 1", lines[3]);
		assertEquals("i4        16", lines[4]);
	}

	@Test
	public void imReportsAPopulationNotInTheData() throws Exception {
		// P9 is not a population of the data, so the error goes to the log and the file keeps only
		// the title line.
		File out = convert(PGD, resource("writer/mixed.pgd"), IM, "out.im",
				with(IM_UNLINKED, "IM_WRITER_FIRST_POP_QUESTION=P9"));
		assertTrue(logText(), logText().contains("ERROR Specified first population does not exist"));
		assertEquals("writer test\n", text(out));
		convert(PGD, resource("writer/mixed.pgd"), IM, "out2.im", "IM_WRITER_FIRST_POP_QUESTION=P1",
				"IM_WRITER_SECOND_POP_QUESTION=P9", "IM_WRITER_LINKED_LOCI_QUESTION=1");
		assertTrue(logText(), logText().contains("ERROR Specified second population does not exist"));
	}

	/** input without title (FASTA): IM and IMa2 files begin with a text line and read back */
	@Test
	public void imAndIma2OfInputWithoutTitleReadBack() throws Exception {
		// The answers used to turn the IM and IMa2 files back into FASTA.
		String[] fasta = { "FASTA_WRITER_DATA_TYPE_QUESTION=DNA", "FASTA_SINGLE_LINE_QUESTION=0",
				"FASTA_WRITER_HAPLOID_QUESTION=1", "FASTA_WRITER_CONCATENATE_QUESTION=CONCAT" };
		String sequences = ">s1 | population:PopA | locus:Locus_1\nACGT-N\n>s2 | population:PopA | locus:Locus_1\nACGTTA\n"
				+ ">s3 | population:PopB | locus:Locus_1\nACGTAA\n";
		File im = convert(FASTA, resource("parser/fasta.fas"), IM, "out.im", "FASTA_PARSER_DATA_TYPE_QUESTION=DNA",
				"IM_WRITER_LINKED_LOCI_QUESTION=1", "IM_WRITER_INHERITANCE_SCALAR_QUESTION=1");
		// The round trip must give back the same sequences, s1's "-N" included.
		assertEquals(sequences, text(convert(IM, im, FASTA, "im.fas", fasta)));
		File ima2 = convert(FASTA, resource("parser/fasta.fas"), IMA2, "out.ima", "FASTA_PARSER_DATA_TYPE_QUESTION=DNA",
				"IMA2_WRITER_POP_TREE_QUESTION=(PopA,PopB):2", "IMA2_WRITER_LINKED_LOCI_QUESTION=1",
				"IMA2_WRITER_INHERITANCE_SCALAR_QUESTION=1");
		assertEquals(sequences, text(convert(IMA2, ima2, FASTA, "ima2.fas", fasta)));
	}

	@Test
	public void ima2WritesPopulationTreeAndOneLinePerGeneCopy() throws Exception {
		// The tree is given by population names and written with their indexes in data order,
		// P1=0, P2=1, P3=2.
		File out = convert(PGD, resource("writer/mixed.pgd"), IMA2, "out.ima", "IMA2_WRITER_POP_TREE_QUESTION=((P1,P2):3,P3):4",
				"IMA2_WRITER_LINKED_LOCI_QUESTION=1", "IMA2_WRITER_INHERITANCE_SCALAR_QUESTION=1");
		String[] lines = text(out).split("\n");
		// The first 7 lines hold the title, population count, names, index tree, locus count, m1's
		// header (one sample count more than IM's) and i1's first copy.
		assertEquals("[writer test, 3, P1 P2 P3, ((0,1):3,2):4, 4, m1 4 2 2 1 S1 1, i1        12]",
				Arrays.toString(Arrays.copyOf(lines, 7)));
		assertEquals("m2 4 2 2 1 S1 1", lines[14]);
		assertEquals("i1        N", lines[16]);
		assertEquals("d1 4 2 2 4 I 1", lines[23]);
		assertEquals("i4        ACNT", lines[30]);
		// d2 counts 0 copies for P2 because i3 lacks d2, so it has 6 copy lines (33-38), and the
		// file ends at 39 lines.
		assertEquals("d2 4 0 2 3 I 1", lines[32]);
		assertEquals(39, lines.length);
	}

	@Test
	public void phylipWritesConsensusRowsAndPartitionFileInOneFile() throws Exception {
		String dir = tmp.getRoot().getAbsolutePath();
		// The partition answer has no extension, yet part.txt is read; at 537 the answer already
		// ends in .txt and the file name is the same.
		File out = convert(PGD, resource("writer/mixed.pgd"), PHYLIP, "out.phy", "PHYLIP_WRITER_DATA_TYPE_QUESTION=DNA",
				"PHYLIP_WRITER_RELAXED_QUESTION=1", "PHYLIP_WRITER_CONCATENATE_QUESTION=CONCAT",
				"PHYLIP_WRITER_PARTITION_FILE_QUESTION=" + dir + "/part");
		// diploid copies as ambiguity consensus; i3 lacks d2: ???
		assertEquals("   4   7\ni1        ACGWGGC\ni2        ACGTGKC\ni3        WCGW???\ni4        ACGTGKC\n", text(out));
		// Columns 1-4 come from d1 and 5-7 from d2, matching the 7 concatenated columns.
		assertEquals("DNA, d1=1-4\nDNA, d2=5-7\n", text(new File(dir, "part.txt")));
		assertNoPartFiles(tmp.getRoot());
	}

	@Test
	public void readsStartingFurtherLeftWidenTheLocusWindow() throws Exception {
		// L1: i1 GGGG at 105, then i2 AAAAA at 100, i3 CC at 101: window 100-108, 9 columns
		File fasta = convert(PGD, resource("writer/reads.pgd"), FASTA, "out.fas", "FASTA_SINGLE_LINE_QUESTION=0",
				"FASTA_WRITER_HAPLOID_QUESTION=1", "FASTA_WRITER_CONCATENATE_QUESTION=CONCAT");
		// L1's 9 columns plus L2's 3 (window 10-12) give 12; i3 has no L2 read, so its last three
		// columns are N.
		assertEquals(">i1 | population:P1\nNNNNNGGGGTTN\n>i2 | population:P1\nAAAAANNNNTTT\n>i3 | population:P2\nNCCNNNNNNNNN\n",
				text(fasta));

		String dir = tmp.getRoot().getAbsolutePath();
		File phylip = convert(PGD, resource("writer/reads.pgd"), PHYLIP, "out.phy", "PHYLIP_WRITER_RELAXED_QUESTION=1",
				"PHYLIP_WRITER_CONCATENATE_QUESTION=CONCAT", "PHYLIP_WRITER_PARTITION_FILE_QUESTION=" + dir + "/part.txt");
		// The same reads as in the FASTA output, but PHYLIP pads the uncovered columns with ?
		// instead of N.
		assertEquals("   3   12\ni1        ?????GGGGTT?\ni2        AAAAA????TTT\ni3        ?CC?????????\n", text(phylip));
		assertEquals("DNA, L1=1-9\nDNA, L2=10-12\n", text(new File(dir, "part.txt")));

		// Data is haploid, so P1 has 2 gene copies (i1, i2), P2 has 1 (i3), and each L1 sequence
		// is 9 long.
		String l1 = "L1 2 1 9 I 1\ni1        NNNNNGGGG\ni2        AAAAANNNN\ni3        NCCNNNNNN\n";
		File ima2 = convert(PGD, resource("writer/reads.pgd"), IMA2, "out.ima", "IMA2_WRITER_LINKED_LOCI_QUESTION=1",
				"IMA2_WRITER_INHERITANCE_SCALAR_QUESTION=1");
		assertTrue(text(ima2), text(ima2).contains("\n" + l1));
		File im = convert(PGD, resource("writer/reads.pgd"), IM, "out.im", "IM_WRITER_LINKED_LOCI_QUESTION=1",
				"IM_WRITER_INHERITANCE_SCALAR_QUESTION=1");
		assertTrue(text(im), text(im).contains("\n" + l1));

		// STRUCTURAMA numbers the padded reads as alleles: all of L1 are 9 long
		File structurama = convert(PGD, resource("writer/reads.pgd"), STRUCTURAMA, "out.txt");
		// i3 has no L2 read, so its L2 allele is "?"; the log shows that the padded strings, "?"
		// included, are the allele values that get numbered.
		assertTrue(text(structurama), text(structurama).contains("  i1 (1) (2),\n  i2 (3) (4),\n  i3 (5) (?)\n"));
		assertTrue(logText(), logText().contains("Allele \"AAAAA????\" converted to \"3\""));
		assertTrue(logText(), logText().contains("Allele \"?CC??????\" converted to \"5\""));
	}

	/** unlinked fragment-length loci: a comma list gives each locus its repeat size, an own size stays */
	@Test
	public void imAndIma2UnlinkedMicrosatTakeEachLocusRepeatSize() throws Exception {
		// STRUCTURE answers that read writer/msat0.str as diploid fragment lengths with missing
		// code 0; the same input is used by the MSA test.
		String[] str = { "STRUCTURE_PARSER_PLOIDY_QUESTION=DIPLOID_ONE_ROW", "STRUCTURE_PARSER_PHASE_ROW_QUESTION=1",
				"STRUCTURE_PARSER_MISSING_CODE_QUESTION=0", "STRUCTURE_PARSER_DATA_TYPE_QUESTION=MICROSAT",
				"STRUCTURE_PARSER_MICROSAT_CODING_QUESTION=LENGTH", "STRUCTURE_PARSER_LOCI_NAMES_QUESTION=0",
				"STRUCTURE_PARSER_IND_NAMES_QUESTION=0", "STRUCTURE_PARSER_POP_DATA_PRESENT_QUESTION=0",
				"STRUCTURE_PARSER_ADDITIONAL_ROW_QUESTION=NONE" };
		File im = convert(STRUCTURE, resource("writer/msat0.str"), IM, "out.im", with(str, "IM_WRITER_FIRST_POP_QUESTION=Pop_1",
				"IM_WRITER_SECOND_POP_QUESTION=Pop_2", "IM_WRITER_LINKED_LOCI_QUESTION=1",
				"IM_WRITER_INHERITANCE_SCALAR_QUESTION=1", "IM_WRITER_REPEAT_SIZE_QUESTION=2,4"));
		// loc2 takes repeat size 4: 200 gives 50 and 204 gives 51, and i1's missing allele becomes
		// N.
		assertTrue(text(im), text(im).contains("\nloc2 4 2 1 S1 1\ni1        50\ni1        N\ni2        51\ni2        50\n"));
		// loc1 takes repeat size 2: i3's 124 and 128 give 62 and 64.
		assertTrue(text(im), text(im).contains("\ni3        62\ni3        64\n"));
		File ima2 = convert(STRUCTURE, resource("writer/msat0.str"), IMA2, "out.ima", with(str,
				"IMA2_WRITER_LINKED_LOCI_QUESTION=1", "IMA2_WRITER_INHERITANCE_SCALAR_QUESTION=1",
				"IMA2_WRITER_REPEAT_SIZE_QUESTION=2,4"));
		assertTrue(text(ima2), text(ima2).contains("\ni1        50\ni1        N\ni2        51\ni2        50\n"));
		// loc1 has no repeat size and is answered 2; loc2 keeps the 4 of the #M line
		ima2 = convert(MIGRATE, resource("writer/repeat_e.mig"), IMA2, "mig.ima", "MIGRATE_PARSER_DATA_TYPE_QUESTION=MICROSAT",
				"MIGRATE_PARSER_DATA_INTERLEAVED_QUESTION=1", "IMA2_WRITER_LINKED_LOCI_QUESTION=1",
				"IMA2_WRITER_INHERITANCE_SCALAR_QUESTION=1", "IMA2_WRITER_REPEAT_SIZE_QUESTION=2");
		assertTrue(text(ima2), text(ima2).contains("\nind1      60\nind1      62\nind2      62\nind2      64\n"));
		assertTrue(text(ima2), text(ima2).contains("\nind1      50\nind1      51\nind2      51\nind2      52\n"));
	}

	/** a population name that begins another one (1, 10), or equals an index already written (0), is replaced as a whole in the tree */
	@Test
	public void ima2TreeReplacesWholePopulationNames() throws Exception {
		File in = write("prefix.pgd", "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<PGD><header title=\"t\"><ploidy>1</ploidy>"
				+ "</header><dataDescription><dataType>DNA</dataType><locus id=\"d1\"/></dataDescription>"
				+ "<population name=\"1\"><ind name=\"a\"><indLoci>d1</indLoci><data>ACGT</data></ind></population>"
				+ "<population name=\"10\"><ind name=\"b\"><indLoci>d1</indLoci><data>ACGA</data></ind></population>"
				+ "<population name=\"0\"><ind name=\"c\"><indLoci>d1</indLoci><data>TCGA</data></ind></population></PGD>\n");
		// Populations are named "1", "10" and "0", so replacing "1" inside "10", or replacing "0"
		// inside an index already written, would corrupt the tree.
		File out = convert(PGD, in, IMA2, "out.ima", "IMA2_WRITER_POP_TREE_QUESTION=((1,10):3,0):4",
				"IMA2_WRITER_LINKED_LOCI_QUESTION=1", "IMA2_WRITER_INHERITANCE_SCALAR_QUESTION=1");
		// The names keep data order (1, 10, 0) and the tree becomes ((0,1):3,2):4.
		assertTrue(text(out), text(out).startsWith("t\n3\n1 10 0\n((0,1):3,2):4\n"));
	}
}
