package ch.cydarel.iee.cmpg.pgdspider.util;

import ch.cydarel.iee.cmpg.pgdspider.pgd.PGD;
import ch.cydarel.iee.cmpg.pgdspider.pgd.Pop;

import java.io.File;
import java.io.IOException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Calls variant sites or consensus sequences from a SAM file with samtools and bcftools and reads
 * the resulting VCF into a PGD. The temporary files are written next to the input file, named
 * after it with "_PGDSpider" appended (e.g. /data/a.sam gives /data/a_PGDSpider.bam).
 */
public class GetVariant_Consensus {

	private final Logger log = LogManager.getLogger(getClass().getName());

	/** path of the SAM file */
	private final String inputFilePath;

	/** path of the SAM file without extension */
	private final String inputFile;

	/** path of the reference FASTA file */
	private final String refFile;

	/**
	 * @param inputFilePath
	 *            path of the SAM file, with extension
	 * @param refFilePath
	 *            path of the reference FASTA file
	 */
	public GetVariant_Consensus(String inputFilePath, String refFilePath) {
		this.inputFilePath = inputFilePath;
		int dot = inputFilePath.lastIndexOf('.');
		if (dot > inputFilePath.lastIndexOf(File.separatorChar)) {
			this.inputFile = inputFilePath.substring(0, dot);
		} else {
			this.inputFile = inputFilePath;
		}
		this.refFile = refFilePath;
	}

	/**
	 * Runs samtools faidx (if the reference has no .fai index), view (SAM to BAM), sort and index,
	 * then bcftools mpileup and call, and parses the VCF into pgd and pop: one individual per
	 * sample (SM tag of the read groups). Tool failures are logged; pop then stays empty.
	 * 
	 * @param deleteTempFiles
	 *            delete the temporary files (BAM, index, BCF, VCF, and the .fai if made here)
	 * @param variantSites
	 *            true: one SNP locus per variant site; false: one DNA sequence per contig
	 * @param regions
	 *            "" or whitespace separated regions (chr:start-end)
	 * @param allSites
	 *            true: call every covered site with diploid genotypes, heterozygous sites
	 *            becoming ambiguity codes (consensus sequences); false: call variant sites only,
	 *            haploid if pgd has ploidy 1
	 */
	public void getFiles(Samtools samtools, Bcftools bcftools, boolean deleteTempFiles,
			boolean variantSites, String regions, PGD pgd, Pop pop, boolean allSites) throws IOException {
		RunCmd runCmd = new RunCmd();
		boolean faiFileExisted = true;
		String outFile = inputFile + "_PGDSpider";
		String sortedFile = outFile + "_sorted";
		boolean newSamVersion = samtools.getSamVersion(log);
		try {
			// index ref fasta
			if (!new File(refFile + ".fai").exists()) {
				runCmd.run(samtools.indexRef(refFile), null, log);
				faiFileExisted = false;
			}
			// convert sam to bam; the builder appends ".sam" to the input, so the real input path
			// replaces its last element and any extension works
			String[] convertCmd = samtools.convertSamToBam(inputFile, outFile, refFile);
			convertCmd[convertCmd.length - 1] = inputFilePath;
			runCmd.run(convertCmd, null, log);
			// sort and index bam
			runCmd.run(samtools.sortBam(outFile, sortedFile, newSamVersion), null, log);
			runCmd.run(samtools.indexBam(sortedFile), null, log);
			// genotype likelihoods and calls
			runCmd.run(bcftools.mpileup(sortedFile, refFile, outFile, regions), null, log);
			runCmd.run(bcftools.call(outFile, outFile, !allSites, !allSites && (pgd.ploidy == 1)),
					null, log);

			if (!new File(outFile + ".vcf").exists()) {
				log.error("Samtools/Bcftools did not create " + outFile + ".vcf!");
				return;
			}
			ParseVcf parseVcf = new ParseVcf(outFile);
			parseVcf.parseVcfVariantSites(pgd, pop, variantSites, null, 0, 0, 0, false, allSites,
					false, false);
		} finally {
			if (deleteTempFiles) {
				delete(outFile + ".bam");
				delete(sortedFile + ".bam");
				delete(sortedFile + ".bam.bai");
				delete(outFile + ".bcf");
				delete(outFile + ".vcf");
				if (!faiFileExisted) {
					delete(refFile + ".fai");
				}
			}
		}
	}

	private void delete(String fileName) {
		File file = new File(fileName);
		if (file.exists()) {
			file.delete();
		}
	}
}
