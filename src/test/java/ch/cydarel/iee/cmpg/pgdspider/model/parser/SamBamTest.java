package ch.cydarel.iee.cmpg.pgdspider.model.parser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import ch.cydarel.iee.cmpg.pgdspider.GuiTestSupport;
import ch.cydarel.iee.cmpg.pgdspider.config.PGDSpiderConfig;
import ch.cydarel.iee.cmpg.pgdspider.model.fileinfo.util.FileFormatEnum;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.swing.JTextArea;

import org.junit.Before;
import org.junit.Test;

/**
 * SAM input (reads, SNPs and consensus sequences through samtools and bcftools) and BAM output,
 * converted from the main window. sam/reads.sam: read groups rg1 (SM s1) and rg2 (SM s2), contigs
 * chr1 and chr2 of sam/ref.fa (a description follows the name chr1), one unmapped read. s2 has T
 * at chr1:12 (C in the reference), s1 has C and T at chr1:18; r2 has a 2-base deletion at
 * chr1:15-16.
 */
public class SamBamTest extends GuiTestSupport {

	private File sam;
	private String refAnswer;

	/** the tools write their files next to the input and the reference, so both are copied */
	@Before
	public void copyInput() throws Exception {
		sam = copy("reads.sam");
		refAnswer = "SAM_PARSER_REF_FILE_QUESTION=" + copy("ref.fa").getAbsolutePath();
	}

	private File copy(String name) throws Exception {
		File file = new File(tmp.getRoot(), name);
		Files.copy(resource("sam/" + name).toPath(), file.toPath());
		return file;
	}

	/** the SAM parser's answers followed by the writer's */
	private String[] answers(String mode, String region, String... writer) {
		String[] all = Arrays.copyOf(new String[] { refAnswer, "SAM_PARSER_DATA_INPUT_QUESTION=" + mode,
				"SAM_PARSER_PLOIDY_QUESTION=DIPLOID", "SAM_PARSER_REGION_QUESTION=" + region }, 4 + writer.length);
		System.arraycopy(writer, 0, all, 4, writer.length);
		return all;
	}

	private static final String[] FASTA = { "FASTA_SINGLE_LINE_QUESTION=0",
			"FASTA_WRITER_CONCATENATE_QUESTION=SEPARATE", "FASTA_WRITER_HAPLOID_QUESTION=1" };

	/** every record, unmapped too, under its read group and contig; lower-case qualities kept */
	@Test
	public void unalignedReadsToFastq() throws Exception {
		File out = convert(FileFormatEnum.SAM, sam, FileFormatEnum.FASTQ, "out.fq", answers("READS_UNALIGNED", ""));
		assertEquals(fq("rg1", "chr1", "r1", "ACGTTGCATGCCGATAGCTT", "IIIIIIIIIIIIIIIIIIab")
				+ fq("rg1", "chr1", "r2", "TGCATGCCGAGTTTAGGC", "IIIIIIIIIIIIIIIIII")
				+ fq("rg1", "chr1", "r7", "TAGTTTAGGCTA", "IIIIIIIIIIII")
				+ fq("rg1", "chr2", "r5", "CGTAGGCATCGATCG", "IIIIIIIIIIIIIII")
				+ fq("rg2", "chr1", "r3", "GTTGCATGCTGATAGCTTAG", "IIIIIIIIIIIIIIIIIIII")
				+ fq("rg2", "chr1", "r4", "ATGCTGATAGCTTAGGCTAA", "IIIIIIIIIIIIIIIIIIII")
				+ fq("rg2", "chr2", "r6", "TGACCGTAGG", "IIIIIIIIII")
				+ fq("rg2", "*", "u1", "GATTACA", "IIIIIII"), read(out));
	}

	private static String fq(String ind, String locus, String read, String seq, String quality) {
		return "@" + ind + " population:Pop_1 locus:" + locus + " read:" + read + "\n" + seq + "\n+\n" + quality + "\n";
	}

	/**
	 * Each read at its reference columns (the window starts at the first read start of the contig),
	 * deletions as gaps, the unmapped read left out. With regions only the reads samtools finds
	 * there: chr1:21-30 drops r1 (1-20), so chr1 starts at 3, and chr2:15-20 drops r6 (2-11);
	 * PHYLIP writes one consensus per read group over both contigs (a base against a gap gives N),
	 * rg2 first as samtools sorts the reads.
	 */
	@Test
	public void alignedReadsToFastaAndPhylipWithRegion() throws Exception {
		File out = convert(FileFormatEnum.SAM, sam, FileFormatEnum.FASTA, "out.fas", answers("READS_ALIGNED", "", FASTA));
		assertEquals(">rg1 | population:Pop_1 | locus:chr1 | read:r1\nACGTTGCATGCCGATAGCTTNNNNNNN\n"
				+ ">rg1 | population:Pop_1 | locus:chr1 | read:r2\nNNNNTGCATGCCGA--GTTTAGGCNNN\n"
				+ ">rg1 | population:Pop_1 | locus:chr1 | read:r7\nNNNNNNNNNNNNNNTAGTTTAGGCTAN\n"
				+ ">rg1 | population:Pop_1 | locus:chr2\nNNNNCGTAGGCATCGATCG\n"
				+ ">rg2 | population:Pop_1 | locus:chr1 | read:r3\nNNGTTGCATGCTGATAGCTTAGNNNNN\n"
				+ ">rg2 | population:Pop_1 | locus:chr1 | read:r4\nNNNNNNNATGCTGATAGCTTAGGCTAA\n"
				+ ">rg2 | population:Pop_1 | locus:chr2\nTGACCGTAGGNNNNNNNNN\n", read(out));

		out = convert(FileFormatEnum.SAM, sam, FileFormatEnum.PHYLIP, "out.phy", answers("READS_ALIGNED", "chr1:21-30  chr2:15-20",
				"PHYLIP_WRITER_RELAXED_QUESTION=0", "PHYLIP_WRITER_PARTITION_FILE_QUESTION=",
				"PHYLIP_WRITER_CONCATENATE_QUESTION=CONCAT"));
		assertEquals("   2   40\nrg2 GTTGCATGCTGATAGCTTAGGCTAANNNNNNNNNNNNNNN\n"
				+ "rg1 NNTGCATGCCGANNGTTTAGGCTANCGTAGGCATCGATCG\n", read(out));
		assertEquals(Arrays.asList("out.fas", "out.phy", "reads.sam", "ref.fa"), outputs());
	}

	/** the called SNPs with the genotypes the reads show, named by the SM tags */
	@Test
	public void snpsToGenepop() throws Exception {
		File out = convert(FileFormatEnum.SAM, sam, FileFormatEnum.GENEPOP, "out.gen",
				answers("SNP", "", "GENEPOP_WRITER_SNP_CODE_QUESTION="));
		assertEquals("\nchr1_12\nchr1_18\nPop\ns1 , 003003 003002\ns2 , 002002 003003\n", read(out));
	}

	/**
	 * One sequence per sample and contig over the covered sites (chr1 1-27, chr2 2-20), N where the
	 * sample has no read, the heterozygous site as ambiguity code; the tools' files removed.
	 */
	@Test
	public void consensusToFasta() throws Exception {
		File out = convert(FileFormatEnum.SAM, sam, FileFormatEnum.FASTA, "out.fas", answers("CONSENSUS", "", FASTA));
		assertEquals(">s1 | population:Pop_1 | locus:chr1\nACGTTGCATGCCGATAGYTTAGGCTAN\n"
				+ ">s1 | population:Pop_1 | locus:chr2\nNNNNCGTAGGCATCGATCG\n"
				+ ">s2 | population:Pop_1 | locus:chr1\nNNGTTGCATGCTGATAGCTTAGGCTAA\n"
				+ ">s2 | population:Pop_1 | locus:chr2\nTGACCGTAGGNNNNNNNNN\n", read(out));
		assertEquals(Arrays.asList("out.fas", "reads.sam", "ref.fa"), outputs());
	}

	/**
	 * The reads of job 2 in a BAM file, against the majority consensus written beside it (chr2
	 * starts at the first read start, 2): r6 of rg2 starts left of rg1's r5, which the window must
	 * cover. An aligned FASTA whose consensus ends in two gap columns gives c_1 two inserted bases.
	 */
	@Test
	public void toBam() throws Exception {
		File ref = new File(tmp.getRoot(), "out_ref.fa");
		File out = convert(FileFormatEnum.SAM, sam, FileFormatEnum.BAM, "out.bam",
				answers("READS_ALIGNED", "", "BAM_WRITER_REFERENCE_FILE_QUESTION=" + ref.getAbsolutePath()));
		assertEquals(">chr1\nACGTTGCATGCCGATAGCTTAGGCTAA\n>chr2\nTGACCGTAGGCATCGATCG\n", read(ref));
		assertEquals(bam("r1", "chr1", 1, "20M", "ACGTTGCATGCCGATAGCTT", "IIIIIIIIIIIIIIIIIIab", "rg1")
				+ bam("r2", "chr1", 5, "10M2D8M", "TGCATGCCGAGTTTAGGC", "IIIIIIIIIIIIIIIIII", "rg1")
				+ bam("r7", "chr1", 15, "12M", "TAGTTTAGGCTA", "IIIIIIIIIIII", "rg1")
				+ bam("r3", "chr1", 3, "20M", "GTTGCATGCTGATAGCTTAG", "IIIIIIIIIIIIIIIIIIII", "rg2")
				+ bam("r4", "chr1", 8, "20M", "ATGCTGATAGCTTAGGCTAA", "IIIIIIIIIIIIIIIIIIII", "rg2")
				+ bam("r5", "chr2", 5, "15M", "CGTAGGCATCGATCG", "IIIIIIIIIIIIIII", "rg1")
				+ bam("r6", "chr2", 1, "10M", "TGACCGTAGG", "IIIIIIIIII", "rg2"), view(out));
		assertEquals(Arrays.asList("out.bam", "out_ref.fa", "reads.sam", "ref.fa"), outputs());

		out = convert(FileFormatEnum.FASTA, write("aligned.fas", ">a\nACGT--\n>b\nACGT--\n>c\n-CGTAA\n"),
				FileFormatEnum.BAM, "fasta.bam", "FASTA_PARSER_DATA_TYPE_QUESTION=DNA", "BAM_WRITER_REFERENCE_FILE_QUESTION=");
		assertEquals(bam("a_1", "Locus_1", 1, "4M", "ACGT", "*", "a") + bam("b_1", "Locus_1", 1, "4M", "ACGT", "*", "b")
				+ bam("c_1", "Locus_1", 2, "3M2I", "CGTAA", "*", "c"), view(out));
	}

	private static String bam(String name, String contig, int pos, String cigar, String seq, String quality, String rg) {
		return name + "\t0\t" + contig + "\t" + pos + "\t255\t" + cigar + "\t*\t0\t0\t" + seq + "\t" + quality + "\tRG:Z:"
				+ rg + "\n";
	}

	/** the records of a BAM file as samtools view shows them */
	private static String view(File bam) throws Exception {
		Process view = new ProcessBuilder(PGDSpiderConfig.getInstance().getPathSamtools(), "view", bam.getAbsolutePath())
				.start();
		byte[] text = readAll(view.getInputStream());
		view.waitFor();
		return new String(text, StandardCharsets.UTF_8);
	}

	private static byte[] readAll(InputStream in) throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		for (int n; (n = in.read(buffer)) != -1;) {
			bytes.write(buffer, 0, n);
		}
		return bytes.toByteArray();
	}

	/** the files left in the temporary folder besides the SPID files */
	private List<String> outputs() {
		List<String> names = new ArrayList<String>();
		for (String name : tmp.getRoot().list()) {
			if (!name.endsWith(".spid")) {
				names.add(name);
			}
		}
		Collections.sort(names);
		return names;
	}

	/**
	 * Without a samtools path, and with a reference lacking chr2, the conversion ends at once with
	 * the reason in the log panel and the parse error message.
	 */
	@Test
	public void samtoolsMissingOrReferenceLackingContigIsReported() throws Exception {
		onEdt(() -> {
			find(gui.getContentPane(), JTextArea.class).get(0).setText("");
			return null;
		});
		String samtools = PGDSpiderConfig.getInstance().getPathSamtools();
		PGDSpiderConfig.getInstance().setPathSamtools("");
		try {
			File out = convert(FileFormatEnum.SAM, sam, FileFormatEnum.FASTQ, "out.fq", answers("READS_UNALIGNED", ""));
			assertEquals("Unable to parse input data.", message(dialog("Parse Error")));
			assertTrue(logText(), logText().contains("Path to samtools does not exist!"));
			assertFalse(out.exists());
		} finally {
			PGDSpiderConfig.getInstance().setPathSamtools(samtools);
		}
		closeDialogs();

		refAnswer = "SAM_PARSER_REF_FILE_QUESTION="
				+ write("chr1.fa", ">chr1\nACGTTGCATGCCGATAGCTTAGGCTAACGTGCAATCGGAT\n").getAbsolutePath();
		File out = convert(FileFormatEnum.SAM, sam, FileFormatEnum.FASTA, "out.fas", answers("READS_ALIGNED", "", FASTA));
		assertEquals("Unable to parse input data.", message(dialog("Parse Error")));
		assertTrue(logText(), logText().contains("reference file does not contain chr2!"));
		assertFalse(out.exists());
	}

	/**
	 * Sequences that start in the two leading gap columns of the consensus (--ACGTAC) keep their
	 * bases there as an insertion (a gap there is no deletion, f), and a later deletion stays at the
	 * reference base it faces (C at 2 for c, A at 5 for d).
	 */
	@Test
	public void fastaWithLeadingReferenceGapsAndDeletionToBam() throws Exception {
		File out = convert(FileFormatEnum.FASTA, write("gapped.fas", ">a\n--ACGTAC\n>b\n--ACGTAC\n>c\nTTA-GTAC\n"
				+ ">d\nTTACGT-C\n>e\n--ACGTAC\n>f\nT-ACGTAC\n>g\n--ACGTAC\n"), FileFormatEnum.BAM, "gapped.bam", "FASTA_PARSER_DATA_TYPE_QUESTION=DNA",
				"BAM_WRITER_REFERENCE_FILE_QUESTION=");
		assertEquals(bam("a_1", "Locus_1", 1, "6M", "ACGTAC", "*", "a") + bam("b_1", "Locus_1", 1, "6M", "ACGTAC", "*", "b")
				+ bam("c_1", "Locus_1", 1, "2I1M1D4M", "TTAGTAC", "*", "c")
				+ bam("d_1", "Locus_1", 1, "2I4M1D1M", "TTACGTC", "*", "d")
				+ bam("e_1", "Locus_1", 1, "6M", "ACGTAC", "*", "e")
				+ bam("f_1", "Locus_1", 1, "1I6M", "TACGTAC", "*", "f")
				+ bam("g_1", "Locus_1", 1, "6M", "ACGTAC", "*", "g"), view(out));
	}
}
