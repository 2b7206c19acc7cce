package ch.cydarel.iee.cmpg.pgdspider.model.parser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import ch.cydarel.iee.cmpg.pgdspider.GuiTestSupport;
import ch.cydarel.iee.cmpg.pgdspider.model.fileinfo.util.FileFormatEnum;

import java.io.File;

import javax.swing.JDialog;

import org.junit.Test;

/**
 * MAF, MEGA, MIGRATE, NEXUS, ONESAMP, PGD, PHYLIP, STRUCTURE and XMFA files converted from the
 * main window with a SPID file, the output read back against the input.
 */
public class ParserBConversionTest extends GuiTestSupport {

	/** FASTA writer: one record per individual and locus, each sequence on one line */
	static final String[] FASTA = { "FASTA_WRITER_DATA_TYPE_QUESTION=DNA", "FASTA_SINGLE_LINE_QUESTION=0",
			"FASTA_WRITER_CONCATENATE_QUESTION=SEPARATE", "FASTA_WRITER_HAPLOID_QUESTION=1" };

	static final String GENEPOP = "GENEPOP_WRITER_DATA_TYPE_QUESTION=MICROSAT";

	private String convertText(FileFormatEnum in, File input, FileFormatEnum out, String outName, String... answers)
			throws Exception {
		File output = convert(in, input, out, outName, answers);
		assertTrue(logText(), output.isFile());
		return read(output).replace("\r\n", "\n");
	}

	private static String[] with(String[] a, String... b) {
		String[] all = new String[a.length + b.length];
		System.arraycopy(a, 0, all, 0, a.length);
		System.arraycopy(b, 0, all, a.length, b.length);
		return all;
	}

	/** each "a" block is a locus; a source absent from a block has no data there */
	@Test
	public void mafBlocksBecomeLoci() throws Exception {
		String out = convertText(FileFormatEnum.MAF, resource("parser/small.maf"), FileFormatEnum.FASTA, "maf.fas",
				FASTA);
		assertEquals(">hg18.chr7 | population:Pop_1 | locus:Locus_1\nAAA-GGGA\n"
				+ ">hg18.chr7 | population:Pop_1 | locus:Locus_2\nTAAAGA\n"
				+ ">panTro1.chr6 | population:Pop_1 | locus:Locus_1\nAAN-GGGA\n"
				+ ">panTro1.chr6 | population:Pop_1 | locus:Locus_2\nTAAAGN\n"
				+ ">mm4.chr6 | population:Pop_1 | locus:Locus_1\nACA-GGGA\n", out);
	}

	/** each "="-closed block is a locus; the name is the header text before ":" */
	@Test
	public void xmfaBlocksBecomeLoci() throws Exception {
		String out = convertText(FileFormatEnum.XMFA, resource("parser/small.xmfa"), FileFormatEnum.FASTA, "xmfa.fas",
				FASTA);
		assertEquals(">s1 | population:Pop_1 | locus:Locus_1\nACGTACGN\n"
				+ ">s1 | population:Pop_1 | locus:Locus_2\nGGCCTT\n"
				+ ">s2 | population:Pop_1 | locus:Locus_1\nACGTTCGA\n"
				+ ">s2 | population:Pop_1 | locus:Locus_2\nGG-CTA\n"
				+ ">s3 | population:Pop_1 | locus:Locus_2\nGGACTA\n", out);
	}

	/** populations from {...}, genes and domains as loci, match characters of a later interleaved block taken from the same columns of the first sequence */
	@Test
	public void megaInterleavedSequences() throws Exception {
		String out = convertText(FileFormatEnum.MEGA, resource("parser/small.meg"), FileFormatEnum.FASTA, "mega.fas",
				with(FASTA, "MEGA_PARSER_DATA_TYPE_QUESTION=SEQUENCE"));
		assertEquals(">ind1 | population:PopA | locus:cytb\nACGTGGCC\n"
				+ ">ind1 | population:PopA | locus:ctrl\nTTAA\n"
				+ ">ind2 | population:PopA | locus:cytb\nACT-GACC\n"
				+ ">ind2 | population:PopA | locus:ctrl\nTTAG\n"
				+ ">ind3 | population:PopB | locus:cytb\nANGTGGCC\n"
				+ ">ind3 | population:PopB | locus:ctrl\nCTAA\n", out);
	}

	/** the locus length counts all interleaved blocks; a !Format directive continued on an unindented line */
	@Test
	public void megaLocusLengthAndDirectiveOverTwoLines() throws Exception {
		File partition = new File(tmp.getRoot(), "mega.partition.txt");
		String out = convertText(FileFormatEnum.MEGA, resource("parser/small.meg"), FileFormatEnum.PHYLIP, "mega.phy",
				"MEGA_PARSER_DATA_TYPE_QUESTION=SEQUENCE", "PHYLIP_WRITER_DATA_KIND_QUESTION=SEQUENCE",
				"PHYLIP_WRITER_RELAXED_QUESTION=1", "PHYLIP_WRITER_DATA_TYPE_QUESTION=DNA",
				"PHYLIP_WRITER_CONCATENATE_QUESTION=CONCAT", "PHYLIP_WRITER_PARTITION_FILE_QUESTION=" + partition);
		assertEquals("   3   12\nind1      ACGTGGCCTTAA\nind2      ACT-GACCTTAG\nind3      A?GTGGCCCTAA\n", out);
		assertEquals("DNA, cytb=1-8\nDNA, ctrl=9-12\n", read(partition));

		out = convertText(FileFormatEnum.MEGA, resource("parser/distance.meg"), FileFormatEnum.PHYLIP, "megadist.phy",
				"MEGA_PARSER_DATA_TYPE_QUESTION=DISTANCE", "PHYLIP_WRITER_DATA_KIND_QUESTION=DISTANCE",
				"PHYLIP_WRITER_RELAXED_QUESTION=1", "PHYLIP_WRITER_PARTITION_FILE_QUESTION=");
		assertEquals("   3\nA         0 \nB         1.0 0 \nC         2.0 3.0 0 \n", out);
	}

	@Test
	public void migrateMicrosat() throws Exception {
		String out = convertText(FileFormatEnum.MIGRATE, resource("parser/microsat.mig"), FileFormatEnum.GENEPOP,
				"migrate.gen", "MIGRATE_PARSER_DATA_TYPE_QUESTION=MICROSAT",
				"MIGRATE_PARSER_DATA_INTERLEAVED_QUESTION=1", GENEPOP);
		assertEquals("Small microsat test\nLocus_1\nLocus_2\nPop\n" + "ind1 , 012014 020022\n"
				+ "ind2 , 012012 000000\n" + "ind3 , 014016 022022\n" + "Pop\n" + "ind4 , 016016 020000\n"
				+ "ind5 , 012014 024022\n", out);
	}

	/** the last block of an interleaved locus may hold 10 characters or fewer */
	@Test
	public void migrateInterleavedSequences() throws Exception {
		String out = convertText(FileFormatEnum.MIGRATE, resource("parser/interleaved.mig"), FileFormatEnum.FASTA,
				"migrate.fas", with(FASTA, "MIGRATE_PARSER_DATA_TYPE_QUESTION=DNA",
						"MIGRATE_PARSER_DATA_INTERLEAVED_QUESTION=0"));
		assertEquals(">ind1 | population:PopA | locus:Locus_1\nACGTACGTACGT\n"
				+ ">ind2 | population:PopA | locus:Locus_1\nACGTACGTAAGA\n"
				+ ">ind3 | population:PopB | locus:Locus_1\nACGTAAGTACGN\n", out);
	}

	static final String[] NEXUS = { "NEXUS_PARSER_PRINT_REST_QUESTION=0", "NEXUS_PARSER_MICROSAT_CODING_QUESTION=REPEATS" };

	/** an interleaved DATA block without TAXA block, match characters, a TAXPARTITION by taxon numbers over two lines, CHARSETs of several ranges after a tab */
	@Test
	public void nexusDataBlockWithSets() throws Exception {
		String out = convertText(FileFormatEnum.NEXUS, resource("parser/small.nex"), FileFormatEnum.FASTA, "nexus.fas",
				with(FASTA, NEXUS));
		assertEquals(">ind1 | population:popA | locus:gene1\nACTT\n" + ">ind1 | population:popA | locus:gene2\nGTGG\n"
				+ ">ind2 | population:popA | locus:gene1\nACNC\n" + ">ind2 | population:popA | locus:gene2\nCA-A\n"
				+ ">ind3 | population:popB | locus:gene1\nACCC\n" + ">ind3 | population:popB | locus:gene2\nGTAA\n",
				out);
	}

	/** TAXLABELS in a CHARACTERS block with or without TAXA block, TAXSET after a tab, CHARPARTITION over two lines; CharSet lengths sum their ranges */
	@Test
	public void nexusTaxLabelsInCharactersBlockAndCharSetLengths() throws Exception {
		String out = convertText(FileFormatEnum.NEXUS, resource("parser/newtaxa.nex"), FileFormatEnum.FASTA,
				"newtaxa.fas", with(FASTA, NEXUS));
		assertEquals(">A | population:p1 | locus:g1\nACT\n" + ">A | population:p1 | locus:g2\nG\n"
				+ ">B | population:p1 | locus:g1\nACT\n" + ">B | population:p1 | locus:g2\nT\n", out);
		// with a TAXA block the CHARACTERS labels follow its taxa
		out = convertText(FileFormatEnum.NEXUS, resource("parser/newtaxa_taxablock.nex"), FileFormatEnum.FASTA,
				"newtaxa2.fas", with(FASTA, NEXUS));
		assertEquals(">A | population:p1 | locus:Locus_1\nACGT\n" + ">B | population:p1 | locus:Locus_1\nACTT\n", out);

		File partition = new File(tmp.getRoot(), "nexus.partition.txt");
		out = convertText(FileFormatEnum.NEXUS, resource("parser/small.nex"), FileFormatEnum.PHYLIP, "nexus.phy",
				with(NEXUS, "PHYLIP_WRITER_DATA_KIND_QUESTION=SEQUENCE", "PHYLIP_WRITER_RELAXED_QUESTION=1",
						"PHYLIP_WRITER_DATA_TYPE_QUESTION=DNA", "PHYLIP_WRITER_CONCATENATE_QUESTION=CONCAT",
						"PHYLIP_WRITER_PARTITION_FILE_QUESTION=" + partition));
		assertEquals("   3   8\nind1      ACTTGTGG\nind2      AC?CCA-A\nind3      ACCCGTAA\n", out);
		assertEquals("DNA, gene1=1-4\nDNA, gene2=5-8\n", read(partition));
	}

	/** ind1's genotypes all on the line after its comma, ind2's continued on an indented line, a blank name numbered */
	@Test
	public void oneSampMicrosat() throws Exception {
		String out = convertText(FileFormatEnum.ONESAMP, resource("parser/small.onesamp"), FileFormatEnum.GENEPOP,
				"onesamp.gen", GENEPOP);
		assertEquals("small onesamp test\nloc1\nloc2\nloc3\nPop\n" + "ind1 , 102104 000000 120124\n"
				+ "ind2 , 102102 101103 000000\n" + "Ind_1 , 104104 101101 120120\n", out);
	}

	@Test
	public void pgdMicrosat() throws Exception {
		String out = convertText(FileFormatEnum.PGD, resource("parser/small.pgd"), FileFormatEnum.GENEPOP, "pgd.gen",
				GENEPOP);
		assertEquals("small pgd test\nmsA\nmsB\nPop\n" + "n1 , 120124 200000\n" + "Ind_2 , 122122 204204\n" + "Pop\n"
				+ "s1 , 126128 208208\n" + "s1_2 , 126128 208208\n", out);
	}

	/** reads keep the names of their name attributes */
	@Test
	public void pgdReadNames() throws Exception {
		String out = convertText(FileFormatEnum.PGD, resource("parser/reads.pgd"), FileFormatEnum.FASTA, "reads.fas",
				FASTA);
		assertEquals(">i1 | population:p1 | locus:contig1 | read:r1\nACGTNN\n"
				+ ">i1 | population:p1 | locus:contig1 | read:r2\nNNGTAA\n", out);
	}

	static final String[] STRUCTURE_TWO_ROWS = { "STRUCTURE_PARSER_PLOIDY_QUESTION=DIPLOID_TWO_ROWS",
			"STRUCTURE_PARSER_PHASE_ROW_QUESTION=1", "STRUCTURE_PARSER_MISSING_CODE_QUESTION=-9",
			"STRUCTURE_PARSER_DATA_TYPE_QUESTION=MICROSAT", "STRUCTURE_PARSER_MICROSAT_CODING_QUESTION=LENGTH",
			"STRUCTURE_PARSER_LOCI_NAMES_QUESTION=0", "STRUCTURE_PARSER_NUMBER_LOCI_QUESTION=3",
			"STRUCTURE_PARSER_IND_NAMES_QUESTION=0", "STRUCTURE_PARSER_POP_DATA_PRESENT_QUESTION=0",
			"STRUCTURE_PARSER_ADDITIONAL_ROW_QUESTION=MARKERDIST", GENEPOP };

	@Test
	public void structureTwoRows() throws Exception {
		String out = convertText(FileFormatEnum.STRUCTURE, resource("parser/twoRows.str"), FileFormatEnum.GENEPOP,
				"structure.gen", STRUCTURE_TWO_ROWS);
		assertEquals("\nmsA\nmsB\nmsC\nPop\n" + "ind1 , 120124 200204 000310\n" + "ind2 , 122122 200208 312312\n"
				+ "Pop\n" + "ind3 , 000126 204204 314316\n", out);

		// a missing value code that is not a number
		String[] answers = STRUCTURE_TWO_ROWS.clone();
		answers[2] = "STRUCTURE_PARSER_MISSING_CODE_QUESTION=?";
		out = convertText(FileFormatEnum.STRUCTURE, write("missing.str", "msA msB msC\n-1 5 -1\nind1 1 120 200 ?\n"
				+ "ind1 1 124 ? 310\n"), FileFormatEnum.GENEPOP, "missing.gen", answers);
		assertEquals("\nmsA\nmsB\nmsC\nPop\n" + "ind1 , 120124 200000 000310\n", out);
	}

	/** a non-numeric microsat allele: the parse error reaches the log panel and the message dialog */
	@Test
	public void structureBadAlleleReachesTheUser() throws Exception {
		File input = write("bad.str", "msA msB msC\n-1 5 -1\nind1 1 120 200 -9\nind1 1 124 2O4 310\n");
		File output = convert(FileFormatEnum.STRUCTURE, input, FileFormatEnum.GENEPOP, "bad.gen", STRUCTURE_TWO_ROWS);
		JDialog error = dialog("Parse Error");
		assertEquals("Unable to parse input data.", message(error));
		assertTrue(logText(), logText().contains("input file error at line: 4"));
		assertFalse(output.exists());
	}

	/** the loci follow the partition file given as the answer of the file question */
	@Test
	public void phylipInterleavedWithPartitionFile() throws Exception {
		String out = convertText(FileFormatEnum.PHYLIP, resource("parser/interleaved.phy"), FileFormatEnum.FASTA,
				"phylip.fas", with(FASTA, "PHYLIP_PARSER_DATA_TYPE_QUESTION=SEQUENCE",
						"PHYLIP_PARSER_DATA_FORMAT_QUESTION=INTERLEAVED", "PHYLIP_PARSER_RELAXED_QUESTION=1",
						"PHYLIP_PARSER_MATRIX_FORMAT_QUESTION=LOWER",
						"PHYLIP_PARSER_PARTITION_FILE_QUESTION=" + resource("parser/interleaved.partition.txt")));
		assertEquals(">ind1 | population:Pop_1 | locus:geneA\nACGT\n" + ">ind1 | population:Pop_1 | locus:geneB\nACGTAC\n"
				+ ">ind2 | population:Pop_1 | locus:geneA\nACGT\n" + ">ind2 | population:Pop_1 | locus:geneB\nTCGNAA\n"
				+ ">ind3 | population:Pop_1 | locus:geneA\nA-GT\n" + ">ind3 | population:Pop_1 | locus:geneB\nACGTTC\n",
				out);
	}

	/** an UNALIGNED block with Windows line ends: a sequence over two lines is joined without the line end */
	@Test
	public void nexusUnalignedWithWindowsLineEnds() throws Exception {
		File input = write("unaligned.nex", "#NEXUS\r\nBEGIN UNALIGNED;\r\n  FORMAT DATATYPE=DNA;\r\n  MATRIX\r\n"
				+ "    A ACGT\r\n      ACG,\r\n    B AC\r\n  ;\r\nEND;\r\n");
		String out = convertText(FileFormatEnum.NEXUS, input, FileFormatEnum.FASTA, "unaligned.fas", with(FASTA, NEXUS));
		assertEquals(">A | population:Pop_1 | locus:Locus_1\nACGTACG\n" + ">B | population:Pop_1 | locus:Locus_1\nAC\n", out);
	}
}
