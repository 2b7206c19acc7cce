package ch.cydarel.iee.cmpg.pgdspider.model.parser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import ch.cydarel.iee.cmpg.pgdspider.GuiTestSupport;
import ch.cydarel.iee.cmpg.pgdspider.model.fileinfo.util.FileFormatEnum;

import java.io.File;

import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JTextArea;

import org.junit.Test;

/**
 * CONVERT, EIGENSOFT, FASTA, FASTQ, GDA, HGDP, IM, IMa2 and IMMANC files converted from the main
 * window, the output read back against the input.
 */
public class ParserAConversionTest extends GuiTestSupport {

	static final String GENEPOP_MICROSAT = "GENEPOP_WRITER_DATA_TYPE_QUESTION=MICROSAT";
	static final String[] FASTA_OUT = { "FASTA_SINGLE_LINE_QUESTION=0", "FASTA_WRITER_HAPLOID_QUESTION=1" };

	/** the SPID line answering a file question with a file of src/test/resources/parser */
	static String file(String questionId, String name) throws Exception {
		return questionId + "=" + resource("parser/" + name).getAbsolutePath();
	}

	@Test
	public void convertMicrosatToGenepop() throws Exception {
		File out = convert(FileFormatEnum.CONVERT, resource("parser/convert.txt"), FileFormatEnum.GENEPOP, "out.gen",
				"CONVERT_PARSER_DATA_TYPE_QUESTION=MICROSAT", "CONVERT_PARSER_MICROSAT_CODING_QUESTION=LENGTH",
				GENEPOP_MICROSAT);
		assertEquals("Two populations, two microsatellite loci\nLoc1\nLoc2\n"
				+ "Pop\na1 , 120124 130000\na2 , 122122 132134\n"
				+ "Pop\nb1 , 124126 000000\n", read(out));
	}

	@Test
	public void convertDataTypeAnsweredInDialog() throws Exception {
		Thread answering = answer("CONVERT question", d -> {
			JComboBox<?> types = find(d, JComboBox.class).get(0);
			for (int i = 0; i < types.getItemCount(); i++) {
				if (types.getItemAt(i).toString().equals("SNP")) {
					types.setSelectedIndex(i);
				}
			}
		}, "OK");
		File out = convert(FileFormatEnum.CONVERT, resource("parser/convert_snp.txt"), FileFormatEnum.STRUCTURAMA,
				"out.txt", "STRUCTURAMA_WRITER_DATA_TYPE_QUESTION=SNP");
		answering.join(10000);
		assertEquals("begin data;\n  dimensions nind=2 nloci=2;\n  info\n"
				+ "  a1 (A,G) (C,C),\n  b1 (G,G) (C,T)\n  ;\nend;\n", read(out));
	}

	@Test
	public void convertNonNumericAlleleIsReported() throws Exception {
		File out = convert(FileFormatEnum.CONVERT, resource("parser/convert_bad.txt"), FileFormatEnum.GENEPOP,
				"out.gen", "CONVERT_PARSER_DATA_TYPE_QUESTION=MICROSAT",
				"CONVERT_PARSER_MICROSAT_CODING_QUESTION=LENGTH", GENEPOP_MICROSAT);
		assertEquals("Unable to parse input data.", message(dialog("Parse Error")));
		assertTrue(logText().contains("Value 13x within ind a1 at locus Loc2 is not a number"));
		assertFalse(out.exists());
	}

	/**
	 * The .ind file names S1 and S3 and ignores S2; the fourth genotype column has no row there and
	 * becomes Ind_4 of Pop_1, one individual holding both SNPs. The .snp file gives the alleles:
	 * code 0 is two variant alleles, 2 two reference alleles, 9 missing.
	 */
	@Test
	public void eigenstratWithIndAndSnpFiles() throws Exception {
		File out = convert(FileFormatEnum.EIGENSOFT, resource("parser/eigenstrat.geno"), FileFormatEnum.FASTA,
				"out.fas", concat(FASTA_OUT, "EIGENSOFT_PARSER_GENOTYPE_FILE_QUESTION=EIGENSTRAT",
						file("EIGENSOFT_PARSER_IND_FILE_QUESTION", "eigenstrat.ind"),
						file("EIGENSOFT_PARSER_SNP_FILE_QUESTION", "eigenstrat.snp")));
		assertEquals(">S1 | population:PopA | read:1\nGC\n>S1 | population:PopA | read:2\nGT\n"
				+ ">S3 | population:PopB | read:1\nAN\n>S3 | population:PopB | read:2\nAN\n"
				+ ">Ind_4 | population:Pop_1 | read:1\nAT\n>Ind_4 | population:Pop_1 | read:2\nGT\n", read(out));
	}

	/** ANCESTRYMAP rows are found by sample name; the row of the ignored sample S2 is left out. */
	@Test
	public void ancestrymapWithIgnoredSample() throws Exception {
		File out = convert(FileFormatEnum.EIGENSOFT, resource("parser/ancestrymap.geno"), FileFormatEnum.FASTA,
				"out.fas", concat(FASTA_OUT, "EIGENSOFT_PARSER_GENOTYPE_FILE_QUESTION=ANCESTRYMAP",
						file("EIGENSOFT_PARSER_IND_FILE_QUESTION", "eigenstrat.ind"),
						file("EIGENSOFT_PARSER_SNP_FILE_QUESTION", "eigenstrat.snp")));
		assertEquals(">S1 | population:PopA | read:1\nGN\n>S1 | population:PopA | read:2\nGN\n"
				+ ">S3 | population:PopB | read:1\nAC\n>S3 | population:PopB | read:2\nGC\n", read(out));
	}

	@Test
	public void fastaToPhylip() throws Exception {
		File out = convert(FileFormatEnum.FASTA, resource("parser/fasta.fas"), FileFormatEnum.PHYLIP, "out.phy",
				"FASTA_PARSER_DATA_TYPE_QUESTION=DNA", "PHYLIP_WRITER_RELAXED_QUESTION=1",
				"PHYLIP_WRITER_PARTITION_FILE_QUESTION=");
		assertEquals("   3   6\ns1        ACGT-N\ns2        ACGTTA\ns3        ACGTAA\n", read(out));
	}

	/** the second read spans two lines, and its quality starts with '@' and spans two lines */
	@Test
	public void fastqToFastq() throws Exception {
		// neither side asks a question, so no SPID file
		File out = convert(FileFormatEnum.FASTQ, resource("parser/fastq.fq"), FileFormatEnum.FASTQ, "out.fq");
		assertEquals("@r1 population:Pop_1 locus:Locus_1 read:Read_1\nACGTA\n+\nIIII#\n"
				+ "@r2 population:Pop_1 locus:Locus_1 read:Read_2\nACGTT\n+\n@@IIJ\n", read(out));
	}

	/** HAPSET, written over two lines, makes Est haploid: one allele per row, the second missing */
	@Test
	public void gdaToGenepop() throws Exception {
		File out = convert(FileFormatEnum.GDA, resource("parser/gda.nex"), FileFormatEnum.GENEPOP, "out.gen",
				"GDA_PARSER_DATA_TYPE_QUESTION=MICROSAT", "GDA_PARSER_MICROSAT_CODING_QUESTION=LENGTH",
				GENEPOP_MICROSAT);
		assertEquals("\nAdh\nEst\nPop\na1 , 120124 130000\na2 , 122122 132000\nPop\nb1 , 124126 000000\n",
				read(out));
	}

	/**
	 * the map file orders the loci (rs2 first), the population file groups the samples; its sample
	 * s9, not in the genotype file, is ignored, and the unlisted s3 forms Pop_2
	 */
	@Test
	public void hgdpWithMapAndPopulationFiles() throws Exception {
		File out = convert(FileFormatEnum.HGDP, resource("parser/hgdp.txt"), FileFormatEnum.FASTA, "out.fas",
				concat(FASTA_OUT, file("HGDP_PARSER_MAP_FILE_QUESTION", "hgdp_map.txt"),
						file("HGDP_PARSER_POP_FILE_QUESTION", "hgdp_pop.txt")));
		assertEquals(">s1 | population:PopA | read:1\nCA\n>s1 | population:PopA | read:2\nTG\n"
				+ ">s2 | population:PopA | read:1\nNG\n>s2 | population:PopA | read:2\nNG\n"
				+ ">s3 | population:Pop_2 | read:1\nCA\n>s3 | population:Pop_2 | read:2\nCA\n", read(out));
	}

	@Test
	public void imToFasta() throws Exception {
		File out = convert(FileFormatEnum.IM, resource("parser/im.txt"), FileFormatEnum.FASTA, "out.fas",
				concat(FASTA_OUT, "FASTA_WRITER_CONCATENATE_QUESTION=CONCAT"));
		assertEquals(">a1 | population:PopA\nACGTTTA\n>a2 | population:PopA\nAC-TNNN\n"
				+ ">b1 | population:PopB\nGCTTTGA\n", read(out));
	}

	/** each sample has two lines, one per gene copy: diploid microsatellites */
	@Test
	public void ima2ToGenepop() throws Exception {
		File out = convert(FileFormatEnum.IMA2, resource("parser/ima2.txt"), FileFormatEnum.GENEPOP, "out.gen",
				GENEPOP_MICROSAT);
		assertEquals("IMa2 test data\nSTR_1\nSTR_2\nPop\na1 , 012014 020022\na2 , 012012 020024\n"
				+ "Pop\nb1 , 016016 022022\n", read(out));
	}

	@Test
	public void immancToGenepop() throws Exception {
		File out = convert(FileFormatEnum.IMMANC, resource("parser/immanc.txt"), FileFormatEnum.GENEPOP, "out.gen",
				"IMMANC_PARSER_DATA_TYPE_QUESTION=MICROSAT", "IMMANC_PARSER_MICROSAT_CODING_QUESTION=LENGTH",
				GENEPOP_MICROSAT);
		assertEquals("\nL1\nL2\nPop\ni1 , 120124 130000\ni2 , 122122 132134\nPop\nj1 , 124126 000000\n",
				read(out));
	}

	static String[] concat(String[] a, String... b) {
		String[] all = new String[a.length + b.length];
		System.arraycopy(a, 0, all, 0, a.length);
		System.arraycopy(b, 0, all, a.length, b.length);
		return all;
	}

	/** a dialog closed with Cancel leaves its question unanswered, as a cancelled text or file dialog does */
	@Test
	public void convertQuestionsCancelledInDialog() throws Exception {
		onEdt(() -> {
			find(gui.getContentPane(), JTextArea.class).get(0).setText("");
			return null;
		});
		// no microsat coding: repeat counts, the parser's default
		Thread answering = answer("CONVERT question", d -> { }, "Cancel");
		File out = convert(FileFormatEnum.CONVERT, resource("parser/convert.txt"), FileFormatEnum.GENEPOP, "out.gen",
				"CONVERT_PARSER_DATA_TYPE_QUESTION=MICROSAT", GENEPOP_MICROSAT);
		answering.join(10000);
		assertEquals("Two populations, two microsatellite loci\nLoc1\nLoc2\n"
				+ "Pop\na1 , 120124 130000\na2 , 122122 132134\n"
				+ "Pop\nb1 , 124126 000000\n", read(out));
		// no data type: no loci the writer can take
		answering = answer("CONVERT question", d -> { }, "Cancel");
		convert(FileFormatEnum.CONVERT, resource("parser/convert.txt"), FileFormatEnum.GENEPOP, "out2.gen",
				GENEPOP_MICROSAT);
		answering.join(10000);
		assertTrue(logText(), logText().contains("No Microsat, Standard or SNP data in the input file."));
		assertFalse(logText(), logText().contains("ERROR input file error"));
	}
}
