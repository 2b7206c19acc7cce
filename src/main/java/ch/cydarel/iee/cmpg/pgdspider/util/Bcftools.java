package ch.cydarel.iee.cmpg.pgdspider.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Builds bcftools command lines as argument arrays. File name arguments are given without
 * extension; each method appends ".bam", ".bcf" or ".vcf" itself.
 */
public class Bcftools {

	String pathBcftools;
	private final Logger log = LogManager.getLogger(getClass().getName());

	public Bcftools(String pathBcftools) {
		// Trimming makes a whitespace-only path count as empty in check().
		this.pathBcftools = pathBcftools.trim();
	}

	public boolean check() {
		boolean runable = true;
		if (pathBcftools.equals("")) {
			log.error("Path to bcftools does not exist! Please specify it in the Config menu under Options or in the \"spider.conf.xml\" file within the PGDSpider distribution.");
			runable = false;
		} else {
			RunCmd runCmd = new RunCmd();
			if (!runCmd.testRun(pathBcftools)) {
				runable = false;
				log.error("Path to bcftools is wrong! Please specify the correct path "
						+ "in the Config menu under Options or in the \"spider.conf.xml\" file within the PGDSpider distribution.");
			}
		}
		return runable;
	}

	/**
	 * Genotype likelihoods of a sorted bam file as uncompressed BCF (outFile.bcf). Samples are
	 * taken from the SM tags of the read groups.
	 * 
	 * @param regions
	 *            "" for the whole file, or whitespace separated regions (chr:start-end); these
	 *            need the .bai index of the bam file
	 */
	public String[] mpileup(String bamFile, String refSeq, String outFile, String regions) {
		List<String> command = new ArrayList<String>(Arrays.asList(this.pathBcftools, "mpileup",
				"-f", refSeq));
		if (!regions.trim().equals("")) {
			// bcftools takes several regions as one comma separated list
			command.add("-r");
			command.add(regions.trim().replaceAll("\\s+", ","));
		}
		command.addAll(Arrays.asList("-O", "u", "-o", outFile + ".bcf", bamFile + ".bam"));
		return command.toArray(new String[0]);
	}

	/**
	 * Calls genotypes (multiallelic caller) from inFile.bcf into the uncompressed VCF outFile.vcf.
	 * 
	 * @param variantsOnly
	 *            output variant sites only; otherwise every covered site
	 * @param haploid
	 *            call haploid genotypes instead of diploid ones
	 */
	public String[] call(String inFile, String outFile, boolean variantsOnly, boolean haploid) {
		List<String> command = new ArrayList<String>(Arrays.asList(this.pathBcftools, "call", "-m"));
		if (variantsOnly) {
			command.add("-v");
		}
		if (haploid) {
			command.add("--ploidy");
			command.add("1");
		}
		command.addAll(Arrays.asList("-O", "v", "-o", outFile + ".vcf", inFile + ".bcf"));
		return command.toArray(new String[0]);
	}
}
