/*
 * Reads a VCF stream line by line and turns it into population data in a PGD. parseVcfVariantSites
 * skips meta lines, takes sample names from the header, creates one individual per sample column
 * in the given population, and hands each data line to one of two builders. parseDataLineVariant
 * makes one SNP or STANDARD locus per accepted site, with two alleles per individual.
 * parseDataLine instead appends each site to one DNA sequence per chromosome, using IUPAC
 * ambiguity codes for heterozygous diploids. Both builders share the FORMAT helpers and the
 * genotype-index-to-allele-pair lists cached in genotypeMap.
 */
package ch.cydarel.iee.cmpg.pgdspider.util;

import ch.cydarel.iee.cmpg.pgdspider.pgd.DataDNA;
import ch.cydarel.iee.cmpg.pgdspider.pgd.DataSNP;
import ch.cydarel.iee.cmpg.pgdspider.pgd.DataStandard;
import ch.cydarel.iee.cmpg.pgdspider.pgd.DataTypeEnum;
import ch.cydarel.iee.cmpg.pgdspider.pgd.Ind;
import ch.cydarel.iee.cmpg.pgdspider.pgd.Locus;
import ch.cydarel.iee.cmpg.pgdspider.pgd.PGD;
import ch.cydarel.iee.cmpg.pgdspider.pgd.Pop;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ParseVcf {

	/**
	 * Base path given to the file constructor; the VCF is opened at this path plus ".vcf". It
	 * stays empty when a scanner is passed in.
	 */
	private String inFile = "";

	/**
	 * Source of lines; parseVcfVariantSites closes it in its finally block, whether parsing
	 * finishes or fails.
	 */
	private StreamScanner vcfScanner;

	//<number of genotypes, possible genotypes>
	private LinkedHashMap<Integer, ArrayList<Integer[]>> genotypeMap = new LinkedHashMap<Integer, ArrayList<Integer[]>>();

	/**
	 * Opens inFile plus ".vcf", so the caller passes the path without its extension; a missing
	 * file throws here, before any parsing starts.
	 */
	public ParseVcf(String inFile) throws IOException{
		this.inFile = inFile;
		FileInputStream inputStream = new FileInputStream(new File(inFile + ".vcf"));
		vcfScanner = new StreamScanner(inputStream);
	}
	
	/**
	 * Uses an already open scanner, which parseVcfVariantSites will close.
	 */
	public ParseVcf(StreamScanner vcfScanner) {
		this.vcfScanner = vcfScanner;
	}

	/**
	 * Each non-empty line is metadata (## lines, skipped), the column header (# line, kept without
	 * the hash), a continuation of the header, or a data line. With variantSites true, every
	 * accepted site becomes its own locus via parseDataLineVariant. Otherwise one DNA locus per
	 * chromosome is created on that chromosome's first line, and parseDataLine appends to it.
	 * regionMap maps a contig to {start, end}, where an end of null means open-ended.
	 */
	public void parseVcfVariantSites(PGD pgd, Pop pop, boolean variantSites, LinkedHashMap<String, Integer[]> regionMap,
			double minQual, double minGTQual, int minReads, boolean takePL, boolean monomorphic, boolean removeMissing, 
			boolean includeIndels) throws IOException {
		String headerLine = "";
		String[] colNames = null;
		String chr = "";
		// Number of following data lines to drop, set by parseDataLine after a variant indel so
		// the lines covering bases it already wrote are not appended again.
		int skipReference = 0;
		// True until the individuals are created, which happens once, on the first data line.
		boolean first = true;
		
		Locus locus = null;
		Ind ind;
		DataDNA ddata;

		String line = "";
		try {
			// The loop ends when the scanner returns null; the inner loop consumes every ## line
			// before a line is classified.
			while(line != null) {
				line = vcfScanner.nextNotEmptyLine();
				while ((line != null) && line.startsWith("##")) {
					line = vcfScanner.nextNotEmptyLine();
				}
				if(line == null) {
					break;
				}
				if (line.startsWith("#")) {
					headerLine = line.substring(1);
					continue;
				}
				// Header lines are handled before this check, so only data lines use up the skip
				// count.
				if (skipReference > 0) {
					skipReference--;
					continue;
				}
				String[] lineItems = line.split("\t");
			
				/*header line: get ind names*/
				if((chr.equals(""))&&(lineItems.length==1)) {
					// A tab-free line seen before any data line is taken as a wrapped piece of the
					// header and joined on with a tab, so its sample names still land in colNames.
					headerLine += "\t"+lineItems[0];
					continue;
				}
			
				/*new chromosome/scaffold*/
				if (!lineItems[0].equals(chr)) {
					// colNames is fixed on the first data line only; a later # line changes
					// headerLine but not the columns.
					if (chr.equals(""))
						colNames = headerLine.split("\t");
					if (first) {
						// Columns 0 to 8 are the fixed VCF fields, so sample names start at index
						// 9; with no sample column, a single individual "Ind1" receives the data.
						if (colNames.length < 10) {
							ind = new Ind("Ind1");
							pop.addInd(ind);
						} else {
							for (int i = 9; i < colNames.length; i++){
								ind = new Ind(colNames[i]);
								pop.addInd(ind);
							}
						}
						first = false;
					}

					// update chromosome
					chr = lineItems[0];
				
					if(!variantSites) {
						// Before switching chromosome, the finished locus gets its length from the
						// first individual's sequence, which is taken as the length for all.
						if(locus!=null)
							locus.setLength(pop.indList.get(0).indDataDNA.get(locus).data.get(0).length());
					
						// get locus name
						if (lineItems[2].equals(".")){
							// A chromosome locus is named by the ID column of its first line when
							// that is not ".", otherwise by the chromosome name; its location is
							// that first line's position.
							locus = new Locus(lineItems[0], DataTypeEnum.DNA);
						} else {
							locus = new Locus(lineItems[2], DataTypeEnum.DNA);
						}
						// The ancestral state starts empty, and parseDataLine appends the
						// reference base or bases of each site to it.
						locus.setAncestralState("");
						locus.setChromosome(lineItems[0]);
						locus.setLocation(lineItems[1]);
						pgd.addLocus(locus);
					
						/*put an empty sequence to all individuals*/
						 for(Ind i : pop.indList){
							 // Each individual starts with one empty sequence for this locus;
							 // parseDataLine reaches it through indDataDNA.get(locus).data.get(0),
							 // so this entry must exist before any line is appended.
							 ddata = new DataDNA();
							 ddata.addData(new StringBuilder());
							 i.indDataDNA.put(locus, ddata);
		                 }
					}
				}
		
				// for each data line: split into items -> genotype
			
				if(variantSites)
					parseDataLineVariant(pgd, pop.indList, lineItems, colNames, regionMap, minQual, minGTQual, minReads, 
						takePL, monomorphic, removeMissing, includeIndels);
				else 
					skipReference = parseDataLine(pgd, pop.indList, locus, lineItems, colNames, minQual, minGTQual, minReads, takePL);

			}
		} finally {
			// Closing in finally releases the input even when a parse error, such as a non-numeric
			// QUAL, aborts the loop.
			vcfScanner.close();
		}
		// The last chromosome never triggers a switch, so its length is set here; locus is null
		// when there were no data lines or variantSites was set.
		if(!variantSites && locus!=null)
			locus.setLength(pop.indList.get(0).indDataDNA.get(locus).data.get(0).length());
	}

	/**
	 * parse the data line for variant sites only
	 * @param indList
	 * @param lineItems
	 * @param colNames
	 */
	public void parseDataLineVariant(PGD pgd, ArrayList<Ind> indList, String[] lineItems, String[] colNames, 
			LinkedHashMap<String, Integer[]> regionMap, double minQual, double minGTQual, int minReads, 
			boolean takePL, boolean monomorphic, boolean removeMissing, boolean includeIndels) {
		// Fixed VCF columns used: 0 CHROM, 1 POS, 2 ID, 3 REF, 4 ALT, 5 QUAL, 7 INFO, 8 FORMAT,
		// with samples from 9. A non-integer POS throws NumberFormatException.
		int position = Integer.parseInt(lineItems[1]);
		String contig = lineItems[0];
		String refAllele = lineItems[3].trim();
		String altAlleles = lineItems[4].trim();
		String[] altAlleleList = parseAlt(altAlleles);
		// alleles holds the reference at index 0 and the alternatives from index 1, so a GT index
		// such as 2 in "0/2" selects the second ALT directly.
		String[] alleles = new String[altAlleleList.length+1];
		alleles[0] = refAllele;
		
		String missingAllele = pgd.getMissing();

		String[] formatNames = parseGenotypeFormat(lineItems[8]);
		// Stays true until some individual receives a called allele; with removeMissing it decides
		// whether the locus is dropped.
		boolean missingData = true;
		
		boolean allowedPosition = true;
		boolean indel = false;
		int count = 1;
		
		Locus locus;
		
		//check if variant is indel
		if (lineItems[7].contains("INDEL")) {
			// A site whose INFO contains INDEL is an indel; when indels are excluded it is
			// rejected, and its alternatives are never copied into alleles.
			if(!includeIndels)
				allowedPosition = false;
			else
				for (String altAllele : altAlleleList) {
					alleles[count] = altAllele.trim();
					count++;
				}
			indel = true;
		} else 
			for (String altAllele : altAlleleList) {
				// Without the INDEL tag, any alternative whose length differs from the reference
				// marks the site as an indel, e.g. REF A with ALT AT.
				if (refAllele.length() != altAllele.trim().length()) {
					if(!includeIndels)
						allowedPosition = false;
					indel = true;
				}
				alleles[count] = altAllele.trim();
				count++;
			}
		
		//in defined region?
		if(regionMap!=null) {
			// Region bounds are inclusive: with {100, 200}, positions 100 to 200 pass while 99 and
			// 201 do not. A null end accepts everything from the start on, and a contig absent
			// from the map is rejected.
			if(!regionMap.containsKey(contig))
				allowedPosition = false;
			else if(regionMap.get(contig)[0]>position)
				allowedPosition = false;
			else if(regionMap.get(contig)[1]!=null)
				if(regionMap.get(contig)[1]<position)
					allowedPosition = false;
		}

		//qual filter
		if(!monomorphic) {
			// Unless monomorphic sites are wanted, a site with no alternative (ALT ".") or a
			// numeric QUAL below minQual is rejected; a QUAL of "." or "-1" counts as unknown and
			// passes.
			if ((altAlleles.equals(".")) || (!lineItems[5].equals(".")&&!lineItems[5].equals("-1")&&Double.parseDouble(lineItems[5])<minQual))
				allowedPosition = false;
		}
		
		// position is allowed -> create locus
		if (allowedPosition) {
			// get locus name
			if (lineItems[2].equals(".")) {
				// Indels become STANDARD loci holding allele strings, other sites SNP loci; the
				// name is the ID column or, when that is ".", chromosome_position such as
				// chr1_1042.
				if (indel)
					locus = new Locus(lineItems[0] + "_" + lineItems[1], DataTypeEnum.STANDARD);
				else
					locus = new Locus(lineItems[0] + "_" + lineItems[1], DataTypeEnum.SNP);
			} else {
				if (indel)
					locus = new Locus(lineItems[2], DataTypeEnum.STANDARD);
				else 
					locus = new Locus(lineItems[2], DataTypeEnum.SNP);
			}
			
			// The reference allele is kept as the locus's ancestral state.
			locus.setAncestralState(refAllele);
			locus.setChromosome(lineItems[0]);
			locus.setLocation(lineItems[1]);

			//variant position
			if((!altAlleles.equals("."))&&((lineItems[5].equals("."))||(lineItems[5].equals("-1"))||!(Double.parseDouble(lineItems[5])<minQual))) {
				// Variant site: it has an alternative and its QUAL passes. Without samples, the
				// single individual gets the first alternative and a missing second allele.
				if(colNames.length<10) {
					if(indel) {
						DataStandard data = new DataStandard();
						data.addData(alleles[1]);
						data.addData(missingAllele);
						indList.get(0).addData(locus, data);
					} else {
						DataSNP data = new DataSNP(false);
						data.addData(alleles[1]);
						data.addData(missingAllele);
						indList.get(0).addData(locus, data);
					}
					missingData = false;
				} else {
					// The GQ filter applies only when minGTQual is above 0, and the DP filter only
					// when minReads is above 1; each applies only if the sample has that field.
					boolean gtQual = false;
					if(minGTQual>0)
						gtQual = true;
					boolean minRead = false;
					if(minReads>1)
						minRead = true;
					
					for (int i = 9; i < colNames.length; i++) {
						boolean phased = false;
						// An uncalled sample (".", "./." or ".|.") gets two missing alleles; the
						// phased form keeps its phase flag on SNP data.
						if ((lineItems[i].equals("."))||(lineItems[i].equals("./."))||(lineItems[i].equals(".|.")))
							if(indel) {
								DataStandard data = new DataStandard();
								data.addData(missingAllele);
								data.addData(missingAllele);
								indList.get(i-9).addData(locus, data);
							} else {
								DataSNP data = new DataSNP(false);
								data.addData(missingAllele);
								data.addData(missingAllele);
								indList.get(i - 9).addData(locus, data);
								if (lineItems[i].equals(".|."))
									data.setIsPhased(true);
							}
						else {
							// Any "." left in GT or PL, e.g. "0/.", makes the whole call missing,
							// as does a failed GQ or DP test.
							Map<String, String> indItems = parseGenotype(lineItems[i], formatNames);
							String genotype = indItems.get("GT");
							String pl = indItems.get("PL");

							boolean goodQual = true;
							
							if( ((genotype != null) && (genotype.contains(".")))||((pl != null) && (pl.contains(".")))) {
								goodQual = false;
							} else {
								if ((gtQual)&&(indItems.containsKey("GQ")))
									if(Double.parseDouble(indItems.get("GQ")) < minGTQual)
										goodQual = false;
								if ((minRead)&&(indItems.containsKey("DP")))
									if(Integer.parseInt(indItems.get("DP")) < minReads) {
										goodQual = false;
									}
							}
							
							if(goodQual) {
								//get alleles from GT
								String allele1;
								String allele2;
								boolean haploid = false;
								// With no GT field, the reference and first alternative are used.
								// A GT of two or more characters uses the first character and
								// everything after the separator as allele indexes, so "0/1" gives
								// alleles[0] and alleles[1], and "1|2" also marks the call phased.
								// A single character is a haploid call.
								if(genotype==null) {
									allele1 = alleles[0];
									allele2 = alleles[1];
								} else if(genotype.length()>=2) {
									if(genotype.contains("|"))
										phased = true;
									allele1 = alleles[Integer.parseInt(genotype.substring(0,1))];
									allele2 = alleles[Integer.parseInt(genotype.substring(2))];
								} else {
									allele1 = alleles[Integer.parseInt(genotype)];
									allele2 = "";
									haploid = true;
								}
								
								//take the PLs or GLs
								if((takePL)&&((pl!=null)||(indItems.containsKey("GL")))) {
									boolean missing = true;
									int indexMostProbable = 0, genotypeListLength=0;
									
									// check length of PL
									if(pl!=null) {
										// A PL made only of "0" or "." entries carries no
										// information, so the sample is written as missing here
										// and nothing more is added below.
										String[] plList = pl.split(",");
										for(String item : plList) {
											if(!((item.trim().equals("0"))||(item.trim().equals(".")))) {
												missing = false;
												break;
											}
										}
										if(missing) {
											if(indel) {
												DataStandard data = new DataStandard();
												data.addData(missingAllele);
												data.addData(missingAllele);
												indList.get(i-9).addData(locus, data);
											} else {
												DataSNP data = new DataSNP(false, phased);
												data.addData(missingAllele);
												data.addData(missingAllele);
												indList.get(i-9).addData(locus, data);
											}
										} else {
											genotypeListLength = plList.length;
											// split PL
											int j=0;
											// The search starts from the first non-"." entry; e.g.
											// PL "30,0,45" gives index 1.
											while ((j<genotypeListLength)&&(plList[j].equals(".")))
												j++;
											double min = Double.parseDouble(plList[j]);
											int minIndex = j;
											for (int k = j+1 ; k < genotypeListLength ; k++){
												if(!plList[k].equals(".")) {
													double v = Double.parseDouble(plList[k]);
													if (v < min) {
														min = v;
														minIndex = k;
													}
												}
											}
											indexMostProbable = minIndex;
										}
									}
									else {
										// check length of GL
										String gl = indItems.get("GL");
										// GL is read the same way but keeps the largest value;
										// e.g. "-3.1,-0.2,-5.0" gives index 1.
										String[] glList = gl.split(",");
										for(String item : glList) {
											if(!((item.trim().equals("0"))||(item.trim().equals(".")))) {
												missing = false;
												break;
											}
										}
										
										if(missing) {
											if(indel) {
												DataStandard data = new DataStandard();
												data.addData(missingAllele);
												data.addData(missingAllele);
												indList.get(i-9).addData(locus, data);
											} else {
												DataSNP data = new DataSNP(false, phased);
												data.addData(missingAllele);
												data.addData(missingAllele);
												indList.get(i-9).addData(locus, data);
											}
										} else {
											genotypeListLength = glList.length;
											// split GL
											int j=0;
											while ((j<genotypeListLength)&&(glList[j].equals(".")))
												j++;
											double max = Double.parseDouble(glList[j]);
											int maxIndex = j;
											for (int k = j+1 ; k < genotypeListLength ; k++){
												if(!glList[k].equals(".")) {
													double v = Double.parseDouble(glList[k]);
													if (v > max) {
														max = v;
														maxIndex = k;
													}
												}
											}
											indexMostProbable = maxIndex;
										}
									}
									
									// The missing case was already written in the branch above, so
									// nothing is added.
									if((missing)) {
										//missing data
									} else if(haploid) {
										// A haploid sample uses the best index directly as an
										// allele index, with a missing second allele.
										if(indel) {
											DataStandard data = new DataStandard();
											data.addData(alleles[indexMostProbable]);
											data.addData(missingAllele);
											indList.get(i-9).addData(locus, data);
										} else {
											DataSNP data = new DataSNP(false, phased);
											data.addData(alleles[indexMostProbable]);
											data.addData(missingAllele);
											indList.get(i-9).addData(locus, data);
										}
										missingData = false;
									} else {
										// generate map with possible genotypes for this number of genotypes: <allele, allele>
										// for each genotype: check prob -> take maximum
										Integer[] alleleList;
										// Likelihood indexes map to allele pairs in VCF order
										// (0,0),(0,1),(1,1),(0,2),(1,2),(2,2), each round adding
										// the pairs (k, n) for k from 0 to n. For three
										// likelihoods the list is (0,0),(0,1),(1,1), so index 1
										// means heterozygous reference/alternative. The list is
										// cached in genotypeMap under its size.
										if(!genotypeMap.containsKey(genotypeListLength)) {
											int alleleIndex1 = 0, alleleIndex2 = 0;
											ArrayList<Integer[]> genotypeList = new ArrayList<Integer[]>();
											while (genotypeList.size() < genotypeListLength){
												for (int k = 0 ; k <= alleleIndex1 ; k++){
													genotypeList.add(new Integer[] {k, alleleIndex2});
												}
												alleleIndex1++;
												alleleIndex2++;
											} 
											alleleList = genotypeList.get(indexMostProbable);
											genotypeMap.put(genotypeList.size(), genotypeList);
										} else {
											alleleList = genotypeMap.get(genotypeListLength).get(indexMostProbable);
										}

										// The chosen pair is turned into allele strings through
										// alleles and written in pair order.
										if(indel) {
											DataStandard data = new DataStandard();
											data.addData(alleles[alleleList[0]]);
											data.addData(alleles[alleleList[1]]);
											indList.get(i-9).addData(locus, data);
										} else {
											DataSNP data = new DataSNP(false, phased);
											data.addData(alleles[alleleList[0]]);
											data.addData(alleles[alleleList[1]]);
											indList.get(i-9).addData(locus, data);
										}
										missingData = false;
									}
								} 
								
								// no PL defined -> take GT
								else if (haploid) {
									// Without usable likelihoods the GT alleles are written, and a
									// haploid call gets a missing second allele.
									if(indel) {
										DataStandard data = new DataStandard();
										data.addData(allele1);
										data.addData(missingAllele);
										indList.get(i-9).addData(locus, data);
									} else {
										DataSNP data = new DataSNP(false, phased);
										data.addData(allele1);
										data.addData(missingAllele);
										indList.get(i-9).addData(locus, data);
									}
									missingData = false;
								} else {
									if(indel) {
										DataStandard data = new DataStandard();
										data.addData(allele1);
										data.addData(allele2);
										indList.get(i-9).addData(locus, data);
									} else {
										DataSNP data = new DataSNP(false, phased);
										data.addData(allele1);
										data.addData(allele2);
										indList.get(i-9).addData(locus, data);
									}
									missingData = false;
								}
							} else {
								// has problems with GQ or DP -> missing
								if(indel) {
									DataStandard data = new DataStandard();
									data.addData(missingAllele);
									data.addData(missingAllele);
									indList.get(i-9).addData(locus, data);
								} else {
									DataSNP data = new DataSNP(false, phased);
									data.addData(missingAllele);
									data.addData(missingAllele);
									indList.get(i-9).addData(locus, data);
								}
							}
						}
					}
				}
			} else {
				// Non-variant site, reached for ALT "." or a failed QUAL test, both possible only
				// when monomorphic is set: every callable sample is written as homozygous
				// reference.
				if(colNames.length<10) {
					if(indel) {
						DataStandard data = new DataStandard();
						data.addData(refAllele);
						data.addData(refAllele);
						indList.get(0).addData(locus, data);
					} else {
						DataSNP data = new DataSNP(false);
						data.addData(refAllele);
						data.addData(refAllele);
						indList.get(0).addData(locus, data);
					}
					missingData = false;
				} else {
					for (int i = 9; i < colNames.length; i++) {
						boolean phased = false;
						
						if ((lineItems[i].equals("."))||(lineItems[i].equals("./."))||(lineItems[i].equals(".|."))) {
							if(indel) {
								DataStandard data = new DataStandard();
								data.addData(missingAllele);
								data.addData(missingAllele);
								indList.get(i-9).addData(locus, data);
							} else {
								DataSNP data = new DataSNP(false);
								data.addData(missingAllele);
								data.addData(missingAllele);
								indList.get(i-9).addData(locus, data);
								if (lineItems[i].equals(".|."))
									data.setIsPhased(true);
							}
						} else {
							Map<String, String> indItems = parseGenotype(lineItems[i], formatNames);
							String genotype = indItems.get("GT");
							if((genotype != null) && genotype.contains("|"))
								phased = true;
							String pl = indItems.get("PL");
							
							if( ((genotype != null) && (genotype.contains(".")))||((pl != null) && (pl.contains(".")))) {
								if(indel) {
									DataStandard data = new DataStandard();
									data.addData(missingAllele);
									data.addData(missingAllele);
									indList.get(i-9).addData(locus, data);
								} else {
									DataSNP data = new DataSNP(false, phased);
									data.addData(missingAllele);
									data.addData(missingAllele);
									indList.get(i-9).addData(locus, data);
								}
							} else {
								boolean goodQual = true;
								
								// Here GQ and DP are compared whenever present, without the
								// on-switch checks used above; with minGTQual 0 and minReads 0 or
								// 1, no non-negative value fails.
								if ((indItems.containsKey("GQ"))&&(Double.parseDouble(indItems.get("GQ")) < minGTQual))
									goodQual = false;

								if ((indItems.containsKey("DP"))&&(Integer.parseInt(indItems.get("DP")) < minReads))
									goodQual = false;

								if(goodQual) {
									if(indel) {
										DataStandard data = new DataStandard();
										data.addData(refAllele);
										data.addData(refAllele);
										indList.get(i-9).addData(locus, data);
									} else {
										DataSNP data = new DataSNP(false, phased);
										data.addData(refAllele);
										data.addData(refAllele);
										indList.get(i-9).addData(locus, data);
									}
									missingData = false;
								} else {
									if(indel) {
										DataStandard data = new DataStandard();
										data.addData(missingAllele);
										data.addData(missingAllele);
										indList.get(i-9).addData(locus, data);
									} else {
										DataSNP data = new DataSNP(false, phased);
										data.addData(missingAllele);
										data.addData(missingAllele);
										indList.get(i-9).addData(locus, data);
									}
								}
							}
						}
					}
				}
			}
			// When every sample ended up missing and removeMissing is set, the locus is taken back
			// out of each individual's SNP or STANDARD map and never added to pgd. Otherwise it is
			// registered with pgd after all its data is in place.
			if((removeMissing)&&(missingData))
				for(Ind ind : indList) {
					if(indel) {
						ind.indDataStandard.remove(locus);
					} else {
						ind.indDataSNP.remove(locus);
					}
				}
			else
				pgd.addLocus(locus);
		}
	}

	/**
	 * parse one data line (SNP)
	 * @param indList
	 * @param lineItems
	 * @param colNames
	 * @return number of lines to skip
	 */
	private Integer parseDataLine(PGD pgd, ArrayList<Ind> indList, Locus locus, String[] lineItems, 
			String[] colNames, double minQual, double minGTQual, int minReads, boolean takePL) {
		// Number of following lines the caller must skip; stays 0 unless the site is a variant
		// indel.
		int skipReference = 0;
		String refAllele = lineItems[3].trim();
		String altAlleles = lineItems[4].trim();
		String[] altAlleleList = parseAlt(altAlleles);
		// Starts as one missing symbol and is lengthened below, so a missing call fills as many
		// columns as the alleles it stands for.
		String missingString = pgd.getMissing();

		String[] formatNames = parseGenotypeFormat(lineItems[8]);

		//check whether there are only SNPs
		boolean indel = false;
		// Indel detection matches parseDataLineVariant: the INDEL tag, or an alternative whose
		// length differs from the reference.
		if (!lineItems[7].contains("INDEL")) {
			for (String alt : altAlleleList) {
				if (refAllele.length() != alt.trim().length()) {
					indel = true;
					break;
				}
			}
		} else {
			indel = true;
		}
		// A missing individual fills every column of a multi-base substitution.
		while (!indel && missingString.length() < refAllele.length())
			missingString += pgd.getMissing();
		boolean noInd = false;
		// Fewer than ten columns means there are no sample columns, and the single individual
		// receives the sequence.
		if (colNames.length < 10) {
			noInd = true;
		}

		// search for alternative alleles (if not quality under threshold)
		if ((altAlleles.equals("."))||(!lineItems[5].equals(".")&&(!lineItems[5].equals("-1")&&(Double.parseDouble(lineItems[5])<minQual)))) {
			// For a site with no alternative or with low QUAL, only substitutions are written. The
			// reference goes to the ancestral state and to each callable sample that passes GQ and
			// DP; other samples get the missing string. An indel at such a site adds nothing to
			// any sequence.
			if(!indel) {
				locus.getAncestralState().append(refAllele);
				if (noInd) {
					indList.get(0).indDataDNA.get(locus).data.get(0).append(refAllele);
				} else {
					for (int i = 9; i < colNames.length; i++) {
						if ((lineItems[i].equals(".")) || (lineItems[i].equals("./."))||(lineItems[i].equals(".|."))) {
							indList.get(i-9).indDataDNA.get(locus).data.get(0).append(missingString);
						} else {
							Map<String, String> indItems = parseGenotype(lineItems[i], formatNames);
							String genotype = indItems.get("GT");
							String pl = indItems.get("PL");
							
							if( ((genotype != null) && (genotype.contains(".")))||((pl != null) && (pl.contains(".")))) {
								indList.get(i-9).indDataDNA.get(locus).data.get(0).append(missingString);
							} else {
								boolean goodQual = true;
								if ((indItems.containsKey("GQ"))&&(Double.parseDouble(indItems.get("GQ")) < minGTQual)) {
									goodQual = false;
								}

								if ((indItems.containsKey("DP"))&&(Integer.parseInt(indItems.get("DP")) < minReads)) {
									goodQual = false;
								}

								if(goodQual) {
									indList.get(i-9).indDataDNA.get(locus).data.get(0).append(refAllele);
								} else {
									indList.get(i-9).indDataDNA.get(locus).data.get(0).append(missingString);
								}
							}
						}
					}
				}
			}
		} else {
			List<String> alleles = new ArrayList<String>();
			
			int maxAlleleLength = 1;
			
			// For a variant indel, the first base of every allele is dropped, since the alleles of
			// a VCF indel share a leading base. The remaining reference length is how many
			// following lines are skipped; e.g. REF ACG with ALT A gives alleles "CG" and "" and
			// skips 2 lines.
			if (indel) {
				alleles.add(refAllele.substring(1));
				maxAlleleLength = alleles.get(0).length();
				skipReference = maxAlleleLength;

				for (String alternativeAllele : altAlleleList) {
					alternativeAllele = alternativeAllele.substring(1);
					alleles.add(alternativeAllele);

					if (alternativeAllele.length() > maxAlleleLength)
						maxAlleleLength = alternativeAllele.length();
				}

				//fill allele strings at the end with '-'
				for (int i = 0; i < alleles.size(); i++) {
					// Padding with '-' gives every allele the same width, so "" becomes "--" in
					// the example above.
					String allele = alleles.get(i);
					while (allele.length() < maxAlleleLength)
						allele += "-";
					alleles.set(i, allele);
				}

				//fill missing string at the end with the missing character
				while (missingString.length() < maxAlleleLength){
					missingString += pgd.getMissing();}
			} else {
				// Substitutions keep their full alleles, all of the reference's length since the
				// site is not an indel.
				alleles.add(refAllele);
				for (String alternativeAllele : altAlleleList) {
					alleles.add(alternativeAllele);
				}
			}
			// The ancestral sequence grows by the reference allele, trimmed of its first base for
			// indels.
			locus.getAncestralState().append(alleles.get(0));
			if (noInd) {
				// Without samples, the single individual takes the first alternative.
				indList.get(0).indDataDNA.get(locus).data.get(0).append(alleles.get(1));
			} else {
				boolean gtQual = false;
				if(minGTQual>0)
					gtQual = true;
				boolean minRead = false;
				if(minReads>1)
					minRead = true;
				for (int i = 9; i < colNames.length; i++) {
					if ((lineItems[i].equals(".")) || (lineItems[i].equals("./."))||(lineItems[i].equals(".|.")))
						indList.get(i-9).indDataDNA.get(locus).data.get(0).append(missingString);
					else {
						Map<String, String> indItems = parseGenotype(lineItems[i], formatNames);
						String genotype = indItems.get("GT");
						String pl = indItems.get("PL");
						
						if( ((genotype != null) && (genotype.contains(".")))||((pl != null) && (pl.contains(".")))) {
							indList.get(i-9).indDataDNA.get(locus).data.get(0).append(missingString);
						} else {
							boolean goodQual = true;
							if (gtQual)
								if(indItems.containsKey("GQ"))
									if(Double.parseDouble(indItems.get("GQ")) < minGTQual)
										goodQual = false;
							if (minRead)
								if(indItems.containsKey("DP"))
									if(Integer.parseInt(indItems.get("DP")) < minReads)
										goodQual = false;
							
							if(goodQual) {
								String allele1;
								String allele2;
								boolean haploid = false;
								// GT is decoded as in parseDataLineVariant; with no GT, the
								// reference and first alternative are used.
								if(genotype==null) {
									allele1 = alleles.get(0);
									allele2 = alleles.get(1);
								} else if(genotype.length()>=2) {
									allele1 = alleles.get(Integer.parseInt(genotype.substring(0,1)));
									allele2 = alleles.get(Integer.parseInt(genotype.substring(2)));
								} else {
									allele1 = alleles.get(Integer.parseInt(genotype));
									allele2 = "";
									haploid = true;
								}
								
								// For indels only the first allele of the call is written, and
								// likelihoods are not consulted.
								if(indel) {
									indList.get(i-9).indDataDNA.get(locus).data.get(0).append(allele1);
									
								} else if((takePL)&&((pl!=null)||(indItems.containsKey("GL")))) {
									boolean missing = true;
									// take MLE
									int indexMostProbable = 0, genotypeListLength=0;
									if(pl!=null) {
										String[] plList = pl.split(",");
										for(String item : plList) {
											if(!((item.trim().equals("0"))||(item.trim().equals(".")))) {
												missing = false;
												break;
											}
										}
										if(missing) {
											// All-zero or "." likelihoods count as missing; the
											// missing string is written maxAlleleLength times,
											// which is once here because maxAlleleLength stays 1
											// for substitutions.
											for (int j = maxAlleleLength; j > 0; j--) {
												indList.get(i-9).indDataDNA.get(locus).data.get(0).append(missingString);
											}
										} else {
											genotypeListLength = plList.length;
											// split genotypeItems
											int j=0;
											while ((j<genotypeListLength)&&(plList[j].equals(".")))
												j++;
											// The lowest PL value wins, as in
											// parseDataLineVariant; e.g. "0,20,200" gives index 0,
											// homozygous reference.
											double min = Double.parseDouble(plList[j]);
											int minIndex = j;
											for (int k = j+1 ; k < genotypeListLength ; k++){
												if(!plList[k].equals(".")) {
													double v = Double.parseDouble(plList[k]);
													if (v < min) {
														min = v;
														minIndex = k;
													}
												}
											}
											indexMostProbable = minIndex;
										}
									}
									else {
										String gl = indItems.get("GL");
										String[] glList = gl.split(",");
										for(String item : glList) {
											if(!((item.trim().equals("0"))||(item.trim().equals(".")))) {
												missing = false;
												break;
											}
										}
										
										if(missing) {
											for (int j = maxAlleleLength; j > 0; j--) {
												indList.get(i-9).indDataDNA.get(locus).data.get(0).append(missingString);
											}
										} else {
											genotypeListLength = glList.length;
											// split genotypeItems
											int j=0;
											while ((j<genotypeListLength)&&(glList[j].equals(".")))
												j++;
											// The highest GL value wins.
											double max = Double.parseDouble(glList[j]);
											int maxIndex = j;
											for (int k = j+1 ; k < genotypeListLength ; k++){
												if(!glList[k].equals(".")) {
													double v = Double.parseDouble(glList[k]);
													if (v > max) {
														max = v;
														maxIndex = k;
													}
												}
											}
											indexMostProbable = maxIndex;
										}
									}
									if(missing) {
										
									} else if(haploid) {
										indList.get(i-9).indDataDNA.get(locus).data.get(0).append(alleles.get(indexMostProbable));
									} else {
										// generate and search map
										Integer[] alleleList;
										// Uses the same VCF-ordered pair list and genotypeMap
										// cache as parseDataLineVariant.
										if(!genotypeMap.containsKey(genotypeListLength)) {
											int alleleIndex1 = 0, alleleIndex2 = 0;
											ArrayList<Integer[]> genotypeList = new ArrayList<Integer[]>();
											while (genotypeList.size() < genotypeListLength){
												for (int k = 0 ; k <= alleleIndex1 ; k++){
													genotypeList.add(new Integer[] {k, alleleIndex2});
												}
												alleleIndex1++;
												alleleIndex2++;
											} 
											alleleList = genotypeList.get(indexMostProbable);
											genotypeMap.put(genotypeList.size(), genotypeList);
										} else {
											alleleList = genotypeMap.get(genotypeListLength).get(indexMostProbable);
										}

										// A homozygous pair writes the allele itself; a
										// heterozygous one writes per-base IUPAC codes, e.g.
										// alleles "AC" and "GT" give "RY".
										if (alleleList[0] == alleleList[1]) {
											indList.get(i-9).indDataDNA.get(locus).data.get(0).append(alleles.get(alleleList[0]));
										} else {
											// Each base of the alleles gets its own ambiguity code.
											for (int k = 0; k < alleles.get(alleleList[0]).length(); k++) {
												char consensusBase = getAmbiguityBase(alleles.get(alleleList[0]).toUpperCase().charAt(k), 
														alleles.get(alleleList[1]).toUpperCase().charAt(k));
												indList.get(i-9).indDataDNA.get(locus).data.get(0).append(consensusBase);
											}
										}
									}
								} else if (haploid) {
									indList.get(i-9).indDataDNA.get(locus).data.get(0).append(allele1);
								} else {
									// GT path: each base pair becomes an ambiguity code, and
									// identical bases map to themselves, so A/A writes "A" and A/G
									// writes "R".
									for (int k = 0; k < allele1.length(); k++) {
										char consensusBase = getAmbiguityBase(allele1.toUpperCase().charAt(k), allele2.toUpperCase().charAt(k));
										indList.get(i-9).indDataDNA.get(locus).data.get(0).append(consensusBase);
									}
								}
							} else {
								// A failed GQ or DP test writes the missing string.
								indList.get(i-9).indDataDNA.get(locus).data.get(0).append(missingString);
							}
						}
					}
				}
			}
		}
		return skipReference;
	}

	/**
	 * Splits ALT on commas; e.g. "T,G" gives {"T","G"} and "." gives {"."}.
	 */
	private String[] parseAlt(String alt) {
		String[] altAlleles;
		if (alt.contains(",")) {
			altAlleles = alt.split(",");
		} else {
			altAlleles = new String[1];
			altAlleles[0] = alt;
		}
		return altAlleles;
	}

	/**
	 * FORMAT keys such as GT:GQ:DP, in the order the sample columns use them.
	 */
	private String[] parseGenotypeFormat(String format) {
		return format.split(":");
	}

	/**
	 * Pairs each FORMAT key with the sample value at the same position, keeping key order. A
	 * sample with fewer values leaves the trailing keys out, so get returns null for them, and
	 * extra values are ignored. E.g. FORMAT GT:GQ:DP with "0/1:35" yields GT=0/1, GQ=35 and no DP.
	 */
	private LinkedHashMap<String, String> parseGenotype(String genotype, String[] formatNames) {
		LinkedHashMap<String,String> indMap = new LinkedHashMap<String, String>();
		String[] formatItems;

		formatItems = genotype.split(":");

		for(int j = 0; j < formatNames.length; j++) {
			if (j < formatItems.length) {
				indMap.put(formatNames[j], formatItems[j]);
			}
		}
		return indMap;
	}

	/**
	 * get the IUPAC ambiguity code for two bases
	 * @param a first base
	 * @param b second base
	 * @return ambiguity code, '-' if the first base is unknown
	 */
	private static char getAmbiguityBase(char a, char b) {
		// Only upper-case A, C, G and T are recognized, which is why callers upper-case first. An
		// unknown first base gives '-', while an unknown or equal second base returns the first
		// base, e.g. ('A','N') gives 'A'. Pairs are symmetric, so A/G and G/A both give R.
		char consensusBase = '-';
		if (a == 'A') {
			if (b == 'G'){
				consensusBase = 'R';
			} else if (b == 'C') {
				consensusBase = 'M';
			} else if (b == 'T') {
				consensusBase = 'W';				
			} else {
				consensusBase = 'A';
			}
		} else if(a == 'G') {
			if (b == 'A'){
				consensusBase = 'R';
			} else if (b == 'C') {
				consensusBase = 'S';
			} else if (b == 'T') {
				consensusBase = 'K';				
			} else {
				consensusBase = 'G';
			}
		} else if(a == 'C') {
			if (b == 'A'){
				consensusBase = 'M';
			} else if (b == 'G') {
				consensusBase = 'S';
			} else if (b == 'T') {
				consensusBase = 'Y';				
			} else {
				consensusBase = 'C';
			}
		} else if(a == 'T') {
			if (b == 'A'){
				consensusBase = 'W';
			} else if (b == 'G') {
				consensusBase = 'K';
			} else if (b == 'C') {
				consensusBase = 'Y';				
			} else {
				consensusBase = 'T';
			}
		}
		return consensusBase;
	}
}
