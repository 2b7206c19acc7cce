/*
 * Builds samtools command lines as string arrays and runs multi-step pipelines that sort, index,
 * slice and convert BAM and SAM files through RunCmd. Every command starts with the trimmed
 * executable path given to the constructor. File arguments are base names to which the builders
 * append ".bam", ".sam", ".fai" or ".glf". Each pipeline method first probes the installed version
 * with getSamVersion to pick the sort syntax. It then runs its steps in sequence, since each step
 * reads the file the previous one wrote, and finally deletes the intermediate BAM and index files.
 */
package ch.cydarel.iee.cmpg.pgdspider.util;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class Samtools {

	String pathSamtools;
	private final Logger log = LogManager.getLogger(getClass().getName());
	
	public Samtools(String pathSamtools) {
		// Trimming keeps stray whitespace from a config value out of the executable path; a null
		// path throws here.
		this.pathSamtools = pathSamtools.trim();
	}

	/**
	 * Returns false and logs an error when the path is empty or when RunCmd.testRun rejects it;
	 * otherwise returns true.
	 */
	public boolean check() {
		boolean runable = true;
		if (pathSamtools.equals("")) {
			log.error("Path to samtools does not exist! Please specify it in the Config menu under Options or in the \"spider.conf.xml\" file within the PGDSpider distribution.");
			runable = false;
		} else {
			RunCmd runCmd = new RunCmd();
			if (!runCmd.testRun(pathSamtools)) {
				runable = false;
				log.error("Path to samtools is wrong! Please specify the correct path "
						+ "in the Config menu under Options or in the \\\"spider.conf.xml\\\" file within the PGDSpider distribution.\"");
			}
		}
		return runable;
	}

	/**
	 * For "reads" this gives "samtools view -h -o reads.sam reads.bam"; -h keeps the header in the
	 * SAM output.
	 */
	public String[] convertBamToSam(String fileName) {
		return new String[] { this.pathSamtools, "view", "-h", "-o", fileName + ".sam",
				fileName + ".bam" };
	}

	public String[] convertBamToSam( String inFile, String outFile) {
		return new String[] { this.pathSamtools, "view", "-h", "-o", outFile + ".sam",
				inFile + ".bam" };
	}
	
	/**
	 * For inFile "x", x.bam is sorted into x_PGDSpider_sorted.bam and converted to
	 * x_PGDSpider_sorted.sam. Only the sorted BAM is deleted, so x.bam and the new SAM remain.
	 */
	public void getBamToSam( String inFile) throws IOException{
		RunCmd runCmd = new RunCmd();
		boolean newSamVersion = getSamVersion(log);
		//sort
		String sortedInFile = inFile + "_PGDSpider_sorted";
		runCmd.run( sortBam( inFile, sortedInFile, newSamVersion),  null, log);
		// convert bam to sam
		runCmd.run(convertBamToSam( sortedInFile),  null, log);
		// delete the .bam file
		File bamFile = new File(sortedInFile + ".bam");
		if (bamFile.exists()) {
			bamFile.delete();
		}
	}
	
	/**
	 * Region extraction needs a sorted and indexed BAM, so sort and index must run before
	 * getBamSubfile. The result is sortedInFile_short.sam; the sorted BAM, its .bai and the short
	 * BAM are removed afterwards.
	 */
	public void getBamToSamSubfile( String inFile, String regions) throws IOException{
		RunCmd runCmd = new RunCmd();
		boolean newSamVersion = getSamVersion(log);
		// sort
		String sortedInFile = inFile + "_PGDSpider_sorted";
		runCmd.run( sortBam( inFile, sortedInFile, newSamVersion), null, log);
		// index bam
		String shortedInFile = sortedInFile + "_short";
		runCmd.run(indexBam( sortedInFile), null, log);
		// get subfile of .bam
		runCmd.run(getBamSubfile(sortedInFile, shortedInFile, regions), null, log);
		// convert bam to sam
		runCmd.run(convertBamToSam( shortedInFile), null, log);
		// delete the .bam file
		File bamFile = new File(sortedInFile + ".bam");
		File baiFile = new File(sortedInFile + ".bam.bai");
		File bamShortFile = new File(shortedInFile + ".bam");
		if (bamFile.exists()) {
			bamFile.delete();
		}
		if (baiFile.exists()) {
			baiFile.delete();
		}
		if (bamShortFile.exists()) {
			bamShortFile.delete();
		}
	}

	public String[] convertSamToBam(String fileName, String refListFile) {
		return new String[] { this.pathSamtools, "view", "-S", "-t",
				refListFile + ".fai", "-b", "-o", fileName + ".bam",
				fileName + ".sam" };
	}

	public String[] convertSamToBam(String inFile, String outFile, String refListFile) {
		return new String[] { this.pathSamtools, "view", "-S", "-t", 
				refListFile + ".fai", "-b", "-o", outFile + ".bam", 
				inFile + ".sam" };
	}
	
	/**
	 * convertSamToBam passes refFile plus ".fai" to -t, so the reference is indexed first when
	 * that file is missing. faiFileExisted records this so that only an index created here is
	 * deleted at the end.
	 */
	public void getSAMSubfile(String inFile, String refFile, String regions) throws IOException{
		boolean faiFileExisted = true;
		RunCmd runCmd = new RunCmd();
		String outFile = inFile + "_PGDSpider";
		boolean newSamVersion = getSamVersion(log);
		//index ref fasta
		if (!new File(refFile + ".fai").exists()) {
			runCmd.run(indexRef(refFile), null, log);
			faiFileExisted = false;
		}
		// convert sam to bam
		runCmd.run(convertSamToBam( inFile, outFile, refFile), null, log);
		//sort
		String sortedInFile = outFile+ "_sorted";
		runCmd.run( sortBam( outFile, sortedInFile, newSamVersion), null, log);
		// index bam
		String shortedInFile = sortedInFile + "_short";
		runCmd.run(indexBam( sortedInFile), null, log);
		// get subfile of .bam
		runCmd.run(getBamSubfile(sortedInFile, shortedInFile, regions), null, log);
		// convert bam to sam
		runCmd.run(convertBamToSam( shortedInFile), null, log);
		// delete the .bam file
		
		File bamFile = new File(outFile + ".bam");
		File bamSortedFile = new File(sortedInFile + ".bam");
		File baiFile = new File(sortedInFile + ".bam.bai");
		File bamShortedFile = new File(shortedInFile + ".bam");

		if (bamFile.exists()) {
			bamFile.delete();
		}
		if (bamSortedFile.exists()) {
			bamSortedFile.delete();
		}
		if (baiFile.exists()) {
			baiFile.delete();
		}
		if (bamShortedFile.exists()) {
			bamShortedFile.delete();
		}
		// delete fai file
		if(faiFileExisted == false){
			new File(refFile + ".fai").delete();
		}
		
	}
	
	/**
	 * With inFile "x", outFile "y" and regions " chr1:1-100  chr2 ", the regions are trimmed and
	 * split on runs of whitespace. This yields "... -o y.bam x.bam chr1:1-100 chr2".
	 */
	public String[] getBamSubfile(String inFile, String outFile, String regions) {
		// each whitespace separated region is one argument after the input file.
		List<String> command = new ArrayList<String>(Arrays.asList(this.pathSamtools, "view", "-h", "-b", "-o",
				outFile + ".bam", inFile + ".bam"));
		command.addAll(Arrays.asList(regions.trim().split("\\s+")));
		return command.toArray(new String[0]);
	}

	/** sort bam file, according to the Samtools version**/
	public String[] sortBam(String fileName, boolean newVersion) {
		// The new syntax names the output with -o. The old syntax takes an output prefix, here
		// fileName_sorted, and old samtools adds ".bam" to it.
		if (newVersion) {
			return new String[] { this.pathSamtools, "sort", "-o",
					 fileName + "_sorted.bam",
					fileName + ".bam" };

		} else {
			return new String[] { this.pathSamtools, "sort", fileName + ".bam",
					fileName + "_sorted" };
		}
	}
	
	/** sort bam file, according to the Samtools version**/
	public String[] sortBam(String fileName, String outFile, boolean newVersion) {
		if (newVersion) {
			return new String[] { this.pathSamtools, "sort", "-o",
					 outFile + ".bam",
					fileName + ".bam" };

		} else {
			// outFile is given without ".bam" as the old-style prefix, so both branches leave the
			// sorted file at outFile plus ".bam". The pipelines rely on this.
			return new String[] { this.pathSamtools, "sort", fileName + ".bam", outFile };
		}
	}
	
	/** index bam file, for extract the subbamfile **/
	public String[] indexBam(String fileName) {
		return new String[] { this.pathSamtools, "index",
				fileName + ".bam" };
	}
	
	/** merge bam files **/
	public String[] mergeBamFiles(String newFileName, ArrayList<String> fileNames) {
		// The output file comes before the inputs. An empty list yields only the output argument.
		String[] commands ={this.pathSamtools, "merge",
				 newFileName + ".bam"};
		List<String> commandsList = new ArrayList<String>(Arrays.asList(commands));
		for (String fileName : fileNames) {
			commandsList.add(fileName + ".bam");
		}
		return commandsList.toArray( new String[0]);
	}

	public String[] getPileup(String fileName, String refSeq,
			boolean newVersion) {
		// Only the old "pileup" command is supported. For new versions the method returns null, so
		// callers must check the result before running it.
		if (!newVersion) {
			return new String[] { this.pathSamtools, "pileup", "-c", "-f",
					refSeq, "-S", fileName + ".sam" };
		} else {
			return null;
		}
	}

	public String[] getMPileup(String fileName, String refSeq) {
		return new String[] { this.pathSamtools, "mpileup", "-f", refSeq,
				"-u", fileName + ".bam" };
	}
	
	public String[] getMPileupRegions( String fileName, String refSeq, String regionFile) {
		return new String[] { this.pathSamtools, "mpileup", "-f", refSeq, 
				"-l", regionFile,
				"-u", fileName + ".bam" };
	}	

	public String[] getGlf(String fileName, String refSeq) {
		return new String[] { this.pathSamtools, "pileup", "-c", "-g", "-f",
				refSeq, "-S", fileName + ".sam" };
	}

	/**
	 * Returns null for new versions, as getPileup does.
	 */
	public String[] getGlfview(String fileName, boolean newVersion) {
		if (!newVersion) {
			return new String[] { this.pathSamtools, "glfview",
					fileName + ".glf" };
		} else {
			return null;
		}
	}

	public String[] indexRef(String refSeq) {
		return new String[] { this.pathSamtools, "faidx", refSeq };
	}

	/**
	 * The log parameter shadows the field of the same name. If running "--version" throws
	 * IOException, the method returns false, which selects the old sort syntax.
	 */
	public Boolean getSamVersion(Logger log) {
		boolean newVersion = false;
		try {
			RunCmd runCmd = new RunCmd();
			StringBuilder outString = new StringBuilder();
			StringBuilder errorString = new StringBuilder();
			// new samtools versions understand "--version"
			runCmd.runCollectingOutput(new String[] { this.pathSamtools, "--version" },
					outString, errorString);
			// The match omits the first letter so that both "Unrecognized" and "unrecognized"
			// count. The text is searched in both stdout and stderr because either stream may
			// carry the message.
			if (errorString.toString().contains("nrecognized command") || 
					outString.toString().contains("nrecognized command")) {
				// old samtool just give error	
				newVersion = false;
			} else {
				// new samtool
				newVersion = true;
			}
		} catch (IOException e) {
		}
		return newVersion;
	}

	

}
