package ch.cydarel.iee.cmpg.pgdspider.model.writer;

import static ch.cydarel.iee.cmpg.pgdspider.model.fileinfo.util.FileFormatEnum.*;
import static org.junit.Assert.assertEquals;

import ch.cydarel.iee.cmpg.pgdspider.GuiTestSupport;
import ch.cydarel.iee.cmpg.pgdspider.model.fileinfo.util.FileFormatEnum;

import java.io.File;
import java.util.Arrays;

import org.junit.Test;

/**
 * Each allele-count and genotype writer run from the program's start on writer/mixed.pgd (three
 * populations, diploid microsatellite, SNP and DNA loci with missing data), the data type chosen
 * by the writer's data type question, and the output read back.
 */
public class WriterConversionTest extends GuiTestSupport {

	/** converts writer/mixed.pgd and returns the output text, lines ending without blanks */
	String mixed(FileFormatEnum out, String outName, String... answers) throws Exception {
		return text(convert(PGD, resource("writer/mixed.pgd"), out, outName, answers));
	}

	static String text(File file) throws Exception {
		return read(file).replaceAll("[ \t]+(\r?\n)", "$1").replace("\r\n", "\n");
	}

	/** the header and data parts that some writers merge are gone from the output folder */
	static void assertNoPartFiles(File dir) {
		assertEquals("[]", Arrays.toString(dir.list((d, name) -> name.contains("_PGDSpider"))));
	}

	@Test
	public void bamovaWritesPooledCountsWithPopulationAndGroupFiles() throws Exception {
		String dir = tmp.getRoot().getAbsolutePath();
		File out = convert(PGD, resource("writer/reads.pgd"), BAMOVA, "out.txt",
				"BAMOVA_WRITER_NGS_MODEL_QUESTION=POPULATION", "BAMOVA_WRITER_NGS_POP_FILE_QUESTION=" + dir + "/pooled",
				"BAPS_WRITER_GROUP_FILE_QUESTION=" + dir + "/groups.txt");
		// alleles (reads) sorted AAAAA, CC, GGGG at L1 and TT, TTT at L2; counts per population
		assertEquals("Marker0\nPopulation 0 1 0 1\nPopulation 1 0 1 0\nMarker1\nPopulation 0 1 1\nPopulation 1 0 0\n",
				text(out));
		// pooled individuals per population and locus; one group of all populations
		assertEquals("2 1\n2 0\n", text(new File(dir, "pooled.txt")));
		assertEquals("Group0 0 1", text(new File(dir, "groups.txt")));
	}

	@Test
	public void fdist2WritesAlleleCountsPerLocusAndPopulation() throws Exception {
		assertEquals("0\n3\n2\n\n2\n3 1\n0 2\n1 1\n\n2\n2 0\n1 1\n0 2\n\n",
				mixed(FDIST2, "out.txt", "FDIST2_WRITER_DATA_TYPE_QUESTION=SNP"));
	}

	@Test
	public void gdaWritesGenotypesByPopulation() throws Exception {
		assertEquals("#Nexus\n\nbegin GdaData;\n   dimensions  npops=3 nloci=2;\n   format  separator=/ missing=?;\n"
				+ "   locusallelelabels\n\t1 m1,\n\t2 m2;\n   matrix\n\tP1:\n\t    i1  12/14 20/?\n\t    i2  12/12 22/20,\n"
				+ "\tP2:\n\t    i3  14/16 ?/?,\n\tP3:\n\t    i4  16/16 20/22;\nend;\n",
				mixed(GDA, "out.nex", "GDA_WRITER_DATA_TYPE_QUESTION=MICROSAT"));
	}

	@Test
	public void genepopWritesThreeDigitAllelesWithZeroForMissing() throws Exception {
		assertEquals("writer test\nm1\nm2\nPop\ni1 , 012014 020000\ni2 , 012012 022020\nPop\ni3 , 014016 000000\n"
				+ "Pop\ni4 , 016016 020022\n", mixed(GENEPOP, "out.gen", "GENEPOP_WRITER_DATA_TYPE_QUESTION=MICROSAT"));
	}

	@Test
	public void genetixWritesHeaderAndPopulationsInOneFile() throws Exception {
		assertEquals("2\n3\ns1\n2 001 004\ns2\n2 003 002\nP1\n2\ni1         001004 003003\ni2         001001 000000\n"
				+ "P2\n1\ni3         004004 003002\nP3\n1\ni4         001004 002002\n",
				mixed(GENETIX, "out.gtx", "GENETIX_WRITER_DATA_TYPE_QUESTION=SNP"));
		assertNoPartFiles(tmp.getRoot());
	}

	@Test
	public void msaWritesLengthsWithEmptyColumnsForMissing() throws Exception {
		// STRUCTURE input with missing code 0: the code's digits must not be cut out of 120 or 200
		File out = convert(STRUCTURE, resource("writer/msat0.str"), MSA, "out.msa",
				"STRUCTURE_PARSER_PLOIDY_QUESTION=DIPLOID_ONE_ROW", "STRUCTURE_PARSER_PHASE_ROW_QUESTION=1",
				"STRUCTURE_PARSER_MISSING_CODE_QUESTION=0", "STRUCTURE_PARSER_DATA_TYPE_QUESTION=MICROSAT",
				"STRUCTURE_PARSER_MICROSAT_CODING_QUESTION=LENGTH", "STRUCTURE_PARSER_LOCI_NAMES_QUESTION=0",
				"STRUCTURE_PARSER_IND_NAMES_QUESTION=0", "STRUCTURE_PARSER_POP_DATA_PRESENT_QUESTION=0",
				"STRUCTURE_PARSER_ADDITIONAL_ROW_QUESTION=NONE", "MSA_WRITER_REPEAT_SIZE_QUESTION=2",
				"MSA_WRITER_INBRED_OUTBRED_QUESTION=d");
		assertEquals("2\t\t\t2\t\t2\n\n\t\t\tloc1\tloc1\tloc2\tloc2\nPop_1\td\t1\t120\t124\t200\t\n"
				+ "Pop_1\td\t1\t120\t120\t204\t200\nPop_2\td\t1\t124\t128\t\t\n", read(out).replace("\r\n", "\n"));
	}

	@Test
	public void msvarWritesAlleleCountsOfTheChosenPopulation() throws Exception {
		// P1 only: m1 12 x3, 14 x1; m2 20 x2, 22 x1 (the missing allele is not counted)
		assertEquals("2\n2\n3\t1\n12\t14\n2\n2\t1\n20\t22\n",
				mixed(MSVAR, "out.txt", "MSVAR_WRITER_SELECT_POP_QUESTION=P1"));
	}

	@Test
	public void newHybridsWritesHeaderAndNumberedIndividualsInOneFile() throws Exception {
		assertEquals("NumIndivs 4\nNumLoci 2\nDigits 1\nFormat NonLumped\nLocusNames m1 m2\n1 12 14 20  -1\n"
				+ "2 12 12 22 20\n3 14 16  -1  -1\n4 16 16 20 22\n",
				mixed(NEWHYBRIDS, "out.txt", "NEWHYBRIDS_WRITER_DATA_TYPE_QUESTION=MICROSAT"));
		assertNoPartFiles(tmp.getRoot());
	}

	@Test
	public void structuramaWritesCodedGenotypesInOneFile() throws Exception {
		assertEquals("begin data;\n  dimensions nind=4 nloci=2;\n  info\n  i1 (1,4) (3,3),\n  i2 (1,1) (?,?),\n"
				+ "  i3 (4,4) (3,2),\n  i4 (1,4) (2,2)\n  ;\nend;\n",
				mixed(STRUCTURAMA, "out.txt", "STRUCTURAMA_WRITER_DATA_TYPE_QUESTION=SNP"));
		assertNoPartFiles(tmp.getRoot());
	}

	@Test
	public void bamovaIndividualModelKeepsIndividualsOfPopulationsAAndA1Apart() throws Exception {
		// A's 11th individual and A1's first once shared one key, "A11"
		StringBuilder pgd = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<PGD><header title=\"t\">"
				+ "<ploidy>1</ploidy></header><dataDescription><dataType>NGS</dataType><locus id=\"L1\"/></dataDescription>"
				+ "<population name=\"A\">");
		for (int i = 1; i <= 11; i++) {
			pgd.append("<ind name=\"a" + i + "\"><indLoci>L1</indLoci><read><data>AAAA</data><start>1</start></read></ind>");
		}
		pgd.append("</population><population name=\"A1\"><ind name=\"b\"><indLoci>L1</indLoci><read><data>CCCC</data>"
				+ "<start>1</start></read></ind></population></PGD>\n");
		File out = convert(PGD, write("a_a1.pgd", pgd.toString()), BAMOVA, "out.txt",
				"BAMOVA_WRITER_NGS_MODEL_QUESTION=INDIVIDUAL",
				"BAPS_WRITER_GROUP_FILE_QUESTION=" + tmp.getRoot().getAbsolutePath() + "/groups.txt");
		StringBuilder rows = new StringBuilder();
		for (int i = 1; i <= 11; i++) {
			rows.append("1 0\n");
		}
		assertEquals("Marker0\nPopulation 0\n" + rows + "Population 1\n0 1\n", text(out));
	}
}
