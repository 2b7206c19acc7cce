package ch.cydarel.iee.cmpg.pgdspider.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Parses genetic data from VCF into data tables.
 * 
 * <p>
 * SNPs are saved in a linked hash map with individuals as keys and an array of StringBuilders in the output format as value. 
 * The array contains two StringBuilders, each for one allele of the individual:
 * The first string builder contains the first allele, the second contains the second allele of this individual
 * Additionally, there is the entry <code>SNP_positions</code> for information about the SNP loci.
 * 
 * The map containing the information about one region. A sequence of regions may be saved in other data structures.
 */
public class ParseVcf_old
{
  /** Name of the input file */
  private String inFile = "";
	
  /** Scanner for input file */
  private StreamScanner vcfScanner; 
  
  /** Unique allelic combinations up to a number of alleles */
  private LinkedHashMap<Integer, ArrayList<Integer[]>> genotypeMap = new LinkedHashMap<Integer, ArrayList<Integer[]>>();
  
	/**
	 * Constructor reading the file <code>inFile.vcf</code>.
	 * 
	 * @param inFile the name of the input file, without file type!
	 */
  public ParseVcf_old(String inFile) throws IOException
  {
    this.inFile = inFile;
    
    // The ".vcf" extension is appended here, so inFile must come without it. The stream belongs to
    // vcfScanner from here on.
    FileInputStream in = new FileInputStream(new File(this.inFile+".vcf"));
    vcfScanner = new StreamScanner(in);
  }

	
	/**
   * Constructor
   * 
   * @param vcfScanner scanner for VCF file
	 */
	public ParseVcf_old(StreamScanner vcfScanner)
	{
    // inFile stays empty with this constructor.
    this.vcfScanner = vcfScanner;
	}


  /**
   * Parses SNP data from VCF.
   * 
   * @param contigList List of contig names which are fully processed
   * @param rgDataMap Map of all data that still has to be written (a contig is fully read when the next is started to be processed)
   * @param contigSNPMap Map of SNP data for each contig
   * @param variantSites Flag indicating that sites are parsed as separate variant loci (<code>true</code>) instead of whole sequences (<code>false</code>)
   * @param contigRgMap Map of read groups to be taken for each contig
   * @param minQual Minimum quality of SNP loci
   * @param minGTQual Minimum genotype quality of SNP loci
   * @param minReads Minimum number of reads for genotype
   * @throws IOException 
   */
  public void parseVcfVariantSites(List<String> contigList, LinkedHashMap<String, LinkedHashMap<String, String[]>> rgDataMap, LinkedHashMap<String, String[]> contigSNPMap, boolean variantSites, LinkedHashMap<String, List<String>> contigRgMap, LinkedHashMap<String, Integer[]> regionMap, double minQual, double minGTQual, int minReads, boolean takePL, boolean monomorphic, boolean removeMissing) throws IOException
  {
    // regionMap limits contigs and positions in variant mode; null keeps all. takePL picks
    // genotypes from PL or GL instead of GT. monomorphic keeps sites without ALT or with low QUAL
    // as reference. removeMissing drops sites where no individual has an allele. contigList,
    // rgDataMap and contigSNPMap are filled in place.
    String headerLine="";
    String[] colNames=null;
    String chr="";
    LinkedHashMap<String, StringBuilder[]> data = new LinkedHashMap<String, StringBuilder[]>();
    
		// initialization
    String line = "";
    // Number of following data lines still to be skipped. parseDataLine sets it after an indel.
    int skipReference = 0;

		// loop over all lines in region
		while (line!=null)
		{
			// fetch next line
			line = vcfScanner.nextNotEmptyLine();

			// skip all meta data lines
			while (line!=null && (line.startsWith("##")))
			{
				line = vcfScanner.nextNotEmptyLine();
			}
			
			// no more lines
			if (line==null) break;

			// save header
			if (line.startsWith("#"))
			{
				// Drops the leading '#', so the first column name is "CHROM".
				headerLine = line.substring(1);
			}
		  			
			// data
			else
			{
			  // After an indel, parseDataLine returns the number of reference bases it already
			  // wrote. That many following data lines are dropped here before they are split, so
			  // those positions are not written twice. Example: REF "ATG" with ALT "A" skips the
			  // next two lines.
			  if(skipReference>0)
			  {
			    skipReference--;
			    continue;
			  }
			  
        String[] lineItems = line.split("\t");
        
        // single-column line before the first data line belongs to the header
        if(chr.equals("") && lineItems.length==1)
          headerLine+="\t"+lineItems[0];
        
        // normal SNP data line
        else
        {
          // new contig (= region) --> add region to rgDataMap
          if(!lineItems[0].equals(chr))
          {
            // add data from previous chromosome to data map
            if(!chr.equals(""))
            {
              // Runs when the first column changes. A contig that appears again later in the file
              // is appended to its earlier entry and is not listed twice.
              if(!data.isEmpty())
              {
                if(variantSites)
                {
                  // if there was at least one variant
                  StringBuilder[] snpDataList = data.get("SNP_positions");
                  // The builder is either empty or starts with ", ", so any length above one means
                  // at least one site passed the filters. A contig with no accepted site is added
                  // neither to contigList nor to any map.
                  if(snpDataList[0].length()>1)
                  {
                    // add to previous data
                    if(contigSNPMap.containsKey(chr))
                    {   
                      String[] snpPosList = contigSNPMap.get(chr);
                      // Only the first store of a contig strips the leading comma. Text appended
                      // later keeps its ", " so it separates old and new entries: "100, 200" plus
                      // ", 300" gives "100, 200, 300".
                      snpPosList[0] += snpDataList[0].toString().trim();
                      snpPosList[1] += snpDataList[1].toString().trim();
                      snpPosList[2] += snpDataList[2].toString().trim();
                      contigSNPMap.put(chr, snpPosList);
                    }
                    // add region
                    else
                    {
                      // Each contig enters contigList once, in the order it is first stored.
                      contigList.add(chr);                        
                      // remove " ," before adding the strings to the map
                      contigSNPMap.put(chr, new String[] {snpDataList[0].toString().substring(1).trim(), snpDataList[1].toString().substring(1).trim(), snpDataList[2].toString().substring(1).trim()});
                    }
                    
                    // save individuals
                    data.remove("SNP_positions");
                    // Keys are sample column names, or "Ind1". rgDataMap is keyed by individual,
                    // then by contig.
                    for(String ind : data.keySet())
                    {
                      // remove " ," at the beginning of each SNP and then save the StringBuilder as String
                      StringBuilder[] indDataList = data.get(ind);
                      
                      if(rgDataMap.containsKey(ind))
                      {              
                        // add to previous data
                        if(rgDataMap.get(ind).containsKey(chr))
                        {
                          String[] snpList = rgDataMap.get(ind).get(chr);
                          // Appending keeps the leading ", " for the same reason as for the
                          // positions.
                          snpList[0] += indDataList[0].toString().trim();
                          snpList[1] += indDataList[1].toString().trim();
                          rgDataMap.get(ind).put(chr, snpList);
                        }
                        else
                          rgDataMap.get(ind).put(chr, new String[] {indDataList[0].toString().substring(1).trim(), indDataList[1].toString().substring(1).trim()});
                      }
                      else
                      {
                        LinkedHashMap<String, String[]> contigMap = new LinkedHashMap<String, String[]>();
                        contigMap.put(chr, new String[] {indDataList[0].toString().substring(1).trim(), indDataList[1].toString().substring(1).trim()});
                        rgDataMap.put(ind, contigMap);
                      }
                    }
                  }    
                }
                else
                {
                  // add data
                  StringBuilder[] snpDataList = data.get("SNP_positions");
                  // In sequence mode the contig is stored even if no site added data. Values are
                  // concatenated without separators, because each site adds its characters
                  // directly to the sequence.
                  if(contigSNPMap.containsKey(chr))
                  {   
                    String[] snpPosList = contigSNPMap.get(chr);
                    snpPosList[0] += snpDataList[0].toString().trim();
                    snpPosList[1] += snpDataList[1].toString().trim();
                    snpPosList[2] += snpDataList[2].toString().trim();
                    contigSNPMap.put(chr, snpPosList);
                  }
                  else
                  {
                    contigList.add(chr);                        
                    // parseDataLine fills only index 2 (the reference sequence); indexes 0 and 1
                    // stay empty in this mode.
                    contigSNPMap.put(chr, new String[] {snpDataList[0].toString().trim(), snpDataList[1].toString().trim(), snpDataList[2].toString().trim()});
                  }
                  
                  // save individual
                  data.remove("SNP_positions");
                  for(String ind : data.keySet())
                  {
                    // save the StringBuilder as String
                    StringBuilder[] indDataList = data.get(ind);
                    
                    if(rgDataMap.containsKey(ind))
                    {              
                      // add to previous data
                      if(rgDataMap.get(ind).containsKey(chr))
                      {
                        String[] snpList = rgDataMap.get(ind).get(chr);
                        // Sequence mode keeps one string per individual, so only index 0 exists.
                        snpList[0] += indDataList[0].toString().trim();
                        rgDataMap.get(ind).put(chr, snpList);
                      }
                      else
                        rgDataMap.get(ind).put(chr, new String[] {indDataList[0].toString().trim()});
                    }
                    else
                    {
                      LinkedHashMap<String, String[]> contigMap = new LinkedHashMap<String, String[]>();
                      contigMap.put(chr, new String[] {indDataList[0].toString().trim()});
                      rgDataMap.put(ind, contigMap);
                    }
                  }
                }
              }
            }
            else
              // get column names
              colNames = headerLine.split("\t");
            
            // initialize data structure
            data = new LinkedHashMap<String, StringBuilder[]>();
            
            // first add position, ID and ref-allele to the map
            data.put("SNP_positions", new StringBuilder[] {new StringBuilder(), new StringBuilder(), new StringBuilder()});

            // then all individuals
          	if(colNames.length<10)
          	  data.put("Ind1", new StringBuilder[] {new StringBuilder(), new StringBuilder()});
            else
            {
              // Sample columns start at index 9, after CHROM, POS, ID, REF, ALT, QUAL, FILTER,
              // INFO and FORMAT.
              for(int i=9; i<colNames.length; i++)
                data.put(colNames[i], new StringBuilder[] {new StringBuilder(), new StringBuilder()});
            }  

            // new chromosome
            chr=lineItems[0];
          }
          
          // parse a line of data from VCF
          if(variantSites)
            parseDataLineVariant(data, lineItems, colNames, regionMap, minQual, minGTQual, minReads, takePL, monomorphic, removeMissing);
          else
      			skipReference = parseDataLine(data, lineItems, colNames, contigRgMap.get(chr), minQual, minGTQual, minReads, takePL);
        }
			}    
		}
		// Closed once all lines are read. The stream opened by the file constructor is closed
		// nowhere else in this class.
		vcfScanner.close();
		
		// save rest of data
    if(!data.isEmpty())
    {
      if(variantSites)
      {
        // if there was at least one variant
        StringBuilder[] snpDataList = data.get("SNP_positions");
        if(snpDataList[0].length()>1)
        {
          // add to previous data
          if(contigSNPMap.containsKey(chr))
          {   
            String[] snpPosList = contigSNPMap.get(chr);
            snpPosList[0] += snpDataList[0].toString().trim();
            snpPosList[1] += snpDataList[1].toString().trim();
            snpPosList[2] += snpDataList[2].toString().trim();
            contigSNPMap.put(chr, snpPosList);
          }
          // add region
          else
          {
            contigList.add(chr);                        
            // remove " ," before adding the strings to the map
            contigSNPMap.put(chr, new String[] {snpDataList[0].toString().substring(1).trim(), snpDataList[1].toString().substring(1).trim(), snpDataList[2].toString().substring(1).trim()});
          }
          
          // save individuals
          data.remove("SNP_positions");
          for(String ind : data.keySet())
          {
            // remove " ," at the beginning of each SNP and then save the StringBuilder as String
            StringBuilder[] indDataList = data.get(ind);
            
            if(rgDataMap.containsKey(ind))
            {              
              // add to previous data
              if(rgDataMap.get(ind).containsKey(chr))
              {
                String[] snpList = rgDataMap.get(ind).get(chr);
                snpList[0] += indDataList[0].toString().trim();
                snpList[1] += indDataList[1].toString().trim();
                rgDataMap.get(ind).put(chr, snpList);
              }
              else
                rgDataMap.get(ind).put(chr, new String[] {indDataList[0].toString().substring(1).trim(), indDataList[1].toString().substring(1).trim()});
            }
            else
            {
              LinkedHashMap<String, String[]> contigMap = new LinkedHashMap<String, String[]>();
              contigMap.put(chr, new String[] {indDataList[0].toString().substring(1).trim(), indDataList[1].toString().substring(1).trim()});
              rgDataMap.put(ind, contigMap);
            }
          }
        }    
      }
      else
      {
        // add data
        StringBuilder[] snpDataList = data.get("SNP_positions");
        if(contigSNPMap.containsKey(chr))
        {   
          String[] snpPosList = contigSNPMap.get(chr);
          snpPosList[0] += snpDataList[0].toString().trim();
          snpPosList[1] += snpDataList[1].toString().trim();
          snpPosList[2] += snpDataList[2].toString().trim();
          contigSNPMap.put(chr, snpPosList);
        }
        else
        {
          contigList.add(chr);                        
          contigSNPMap.put(chr, new String[] {snpDataList[0].toString().trim(), snpDataList[1].toString().trim(), snpDataList[2].toString().trim()});
        }
        
        // save individual
        data.remove("SNP_positions");
        for(String ind : data.keySet())
        {
          // save the StringBuilder as String
          StringBuilder[] indDataList = data.get(ind);
          
          if(rgDataMap.containsKey(ind))
          {              
            // add to previous data
            if(rgDataMap.get(ind).containsKey(chr))
            {
              String[] snpList = rgDataMap.get(ind).get(chr);
              snpList[0] += indDataList[0].toString().trim();
              rgDataMap.get(ind).put(chr, snpList);
            }
            else
              rgDataMap.get(ind).put(chr, new String[] {indDataList[0].toString().trim()});
          }
          else
          {
            LinkedHashMap<String, String[]> contigMap = new LinkedHashMap<String, String[]>();
            contigMap.put(chr, new String[] {indDataList[0].toString().trim()});
            rgDataMap.put(ind, contigMap);
          }
        }
      }
    } 
  }  


  /**
   * Parses one VCF line as a separate variant site. Each accepted site appends ", value" to the
   * position, ID and REF lists and to both allele builders of every individual. Indels and
   * rejected sites add nothing.
   */
  public void parseDataLineVariant(LinkedHashMap<String, StringBuilder[]> data, String[] lineItems, String[] colNames, LinkedHashMap<String, Integer[]> regionMap, double minQual, double minGTQual, int minReads, boolean takePL, boolean monomorphic, boolean removeMissing)
  {
    // parse basic data
    int position=Integer.parseInt(lineItems[1]);
    String contig = lineItems[0];
    String refAllele=lineItems[3].trim();
    String altAlleles=lineItems[4].trim();
    String[] altAlleleList = parseAlt(altAlleles);
    String[] formatNames = parseGenotypeFormat(lineItems[8]);
    boolean missingData = true;
    
    // A site counts as an indel if INFO contains "INDEL" or any ALT differs from REF in length.
    // Indels are never kept in this mode. An ALT of "." has length 1, so a one-base REF with no
    // alternate is not an indel.
    boolean allowedPosition = true;

    // exclude indels
    if(!lineItems[7].contains("INDEL"))
    {
      for(String altAllele : altAlleleList)
      {
        if(refAllele.length() != altAllele.trim().length())
        {
          allowedPosition = false;
          break;
        }
      }
    }
    else
      allowedPosition = false;

    // check if position is in allowed range
    if(regionMap!=null)
    {
      // region not allowed
      if(!regionMap.containsKey(contig))
        allowedPosition=false;
      else
      {
        // position too low
        if(regionMap.get(contig)[0]>position)
          allowedPosition=false;
        else
        {
          // position too high
          if(regionMap.get(contig)[1]!=null && regionMap.get(contig)[1]<position)
            allowedPosition=false;
        }
      }  
    }
    
    // quality of locus too low
    if(!monomorphic && (altAlleles.equals(".") || (!(lineItems[5].equals(".") || lineItems[5].equals("-1")) && Double.parseDouble(lineItems[5])<minQual)))
      allowedPosition=false;
    
    // only add SNP if allowed
    if(allowedPosition)
    {
      // add basic data
      data.get("SNP_positions")[0].append(", "+position);
      data.get("SNP_positions")[1].append(", "+lineItems[2]);
      data.get("SNP_positions")[2].append(", "+refAllele);
      
      // alternate allele exists
      if(!altAlleles.equals(".") && (lineItems[5].equals(".") || lineItems[5].equals("-1") || !(Double.parseDouble(lineItems[5])<minQual)))
      {
        // get all alleles
        List<String> alleles = new ArrayList<String>();
        alleles.add(refAllele);
        for(String alternativeAllele : altAlleleList)
          alleles.add(alternativeAllele);
        
        // no individual data, add one data-entry which is different from the ref-allele for SNP variant
        if(colNames.length<10)
        {
          // Without sample columns, the first ALT marks the site as variable, and "?" fills the
          // second allele.
          data.get("Ind1")[0].append(", "+alleles.get(1));
          data.get("Ind1")[1].append(", ?");
          missingData=false;
        }
        // individual data
        else
        {
          // GQ is only checked when minGTQual is positive, and DP only when minReads exceeds one.
          // If the sample lacks the field, the genotype is accepted.
          boolean gtQual = false;
          if(minGTQual>0)
            gtQual = true;
          boolean minRead = false;
          if(minReads>1)
            minRead=true;
  
          for(int i=9; i<colNames.length; i++)
          {
            if(lineItems[i].equals(".") || lineItems[i].equals("./.") || lineItems[i].equals(".|."))
            {
              data.get(colNames[i])[0].append(", ?");
              data.get(colNames[i])[1].append(", ?");
            }
            else 
            {
              Map<String, String> indItems = parseGenotype(lineItems[i], formatNames);
              String genotype = indItems.get("GT");
              String pl = indItems.get("PL");
              
              // check if genotype contains missing data
              boolean goodQual = true;
              
              // genotype is missing in at least one data entry
              if((genotype!=null && genotype.contains(".")) || (pl!=null && pl.contains(".")))
                goodQual = false;
              // no missing data
              else
              {
                // check quality, if allowed
                if(gtQual && indItems.containsKey("GQ") && Double.parseDouble(indItems.get("GQ"))<minGTQual)
                  goodQual = false;
  
                // check reads, if allowed
                if(minRead && indItems.containsKey("DP") && Integer.parseInt(indItems.get("DP"))<minReads)
                  goodQual = false;
              }  
              
              // location has enough quality
              if(goodQual)
              {
                // save genotype in form {, ?|ATGC}
                
                // parse genotype
                boolean haploid = false;
                String allele1;
                String allele2;
                
                // if no information available, take ref and first alt
                if(genotype==null)
                {
                  // Without GT, REF and the first ALT are assumed. Index 1 exists because ALT is
                  // not ".".
                  allele1 = alleles.get(0);
                  allele2 = alleles.get(1);
                }
                // check ploidy
                else
                {
                  // normal diploid length
                  if (genotype.length()>=2)
                  {
                    // Takes the single characters before and after the separator, so "0/1" and
                    // "0|1" both give indexes 0 and 1 into alleles. Index 0 is REF.
                    allele1 = alleles.get(Integer.parseInt(genotype.substring(0,1)));
                    allele2 = alleles.get(Integer.parseInt(genotype.substring(2)));
                  }
                  // haploid genotype
                  else
                  {
                    // A one-character GT such as "1" is read as haploid. Its second allele is
                    // later written as "?" in variant mode and left out in sequence mode.
                    allele1 = alleles.get(Integer.parseInt(genotype));
                    allele2 = "";
                    haploid = true;
                  }
                }

                // VCF with PL
                if(takePL && (pl!=null || indItems.containsKey("GL")))
                {
                  boolean missing = true;
                  
                  // take alleles of most probable genotype
                  int indexMostProbable = 0;
                  int genotypeListLength = 0;

                  // GATK: parse genotype phred probabilities for every possible genotype
                  if(pl!=null)
                  {
                    String[] plList=pl.split(",");
                    
                    // check if all entries are 0 or missing (then PL cannot be used)
                    for(String item : plList)
                    {
                      // If every entry is "0" or ".", the list holds no information and the
                      // individual is written as missing.
                      if(!item.trim().equals("0") && !item.trim().equals("."))
                      {
                        missing=false;
                        break;
                      }
                    }

                    // missing data
                    if(missing)
                    {
                      // add
                      data.get(colNames[i])[0].append(", ?");
                      data.get(colNames[i])[1].append(", ?");
                    }
                    // normal PL data
                    else
                    {
                      genotypeListLength=plList.length;
                      
                      // search for first entry != "."
                      int index;
                      // The check above guarantees at least one entry that is not ".", so index
                      // stays inside the list.
                      for(index=0; index<genotypeListLength; index++)
                      {
                        if(!plList[index].equals("."))
                          break;
                      }
                      // find genotype with lowest PL
                      double min=Double.parseDouble(plList[index]);
                      int minIndex=index;
                      for(int j=index+1; j<genotypeListLength; j++)
                      {
                        if(!plList[j].equals("."))
                        {
                          double likelihood = Double.parseDouble(plList[j]);
                          if(likelihood<min)
                          {
                            min=likelihood;
                            minIndex=j;
                          }
                        }
                      }               
                      
                      indexMostProbable=minIndex;
                    }                    
                  }
                  // GATK UG: parse genotype likelihoods for every possible genotype
                  else
                  {
                    // GL values are log10 likelihoods, so the largest one marks the most likely
                    // genotype.
                    String gl=indItems.get("GL");
                    String[] glList=gl.split(",");
                    
                    // check if all entries are 0 or missing (then GL cannot be used)
                    for(String item : glList)
                    {
                      if(!item.trim().equals("0") && !item.trim().equals("."))
                      {
                        missing=false;
                        break;
                      }
                    }
                    
                    // missing data
                    if(missing)
                    {
                      // add
                      data.get(colNames[i])[0].append(", ?");
                      data.get(colNames[i])[1].append(", ?");
                    }
                    // normal GL data
                    else
                    {
                      genotypeListLength=glList.length;
                      
                      // search for first entry != "."
                      int index;
                      // Skips leading "." entries. At least one real value exists, because missing
                      // was cleared above.
                      for(index=0; index<genotypeListLength; index++)
                      {
                        if(!glList[index].equals("."))
                          break;
                      }
                      
                      // find genotype with highest GL
                      double max=Double.parseDouble(glList[index]);
                      int maxIndex=index;
                      for(int j=index+1; j<genotypeListLength; j++)
                      {
                        if(!glList[j].equals("."))
                        {
                          double likelihood = Double.parseDouble(glList[j]);
                          if(likelihood>max)
                          {
                            max=likelihood;
                            maxIndex=j;
                          }
                        }
                      }
                      
                      indexMostProbable=maxIndex;
                    }
                  }
                  
                  // found most probable genotype
                  if(!missing)
                  {
                    // ploidy one --> take the allele with the lowest phred-probability
                    if(haploid)
                    {
                      // For a haploid sample the PL or GL list has one entry per allele, so the
                      // index selects an allele directly.
                      data.get(colNames[i])[0].append(", "+alleles.get(indexMostProbable));
                      data.get(colNames[i])[1].append(", ?");
                      missingData=false;
                    }
                    // ploidy is two
                    else
                    {
                      Integer[] alleleList;
                      
                      // genotype not in map yet
                      if(!genotypeMap.containsKey(genotypeListLength))
                      {
                        int alleleIndex1=0;
                        int alleleIndex2=0;
                        ArrayList<Integer[]> genotypeList = new ArrayList<Integer[]>();
                        
                        // create all genotypes for the amount of alleles
                        while(genotypeList.size()<genotypeListLength)
                        {
                          // Builds the diploid genotype order that PL and GL use, with the second
                          // allele in the outer loop: (0,0), (0,1), (1,1), (0,2), (1,2), (2,2) and
                          // so on. For two alleles, a PL of "30,0,50" has its minimum at index 1.
                          // That index maps to (0,1), meaning REF plus the first ALT.
                          for(int j=0; j<=alleleIndex1; j++)
                            genotypeList.add(new Integer[] {j, alleleIndex2});
                          
                          alleleIndex1++;
                          alleleIndex2++;
                        }
                        
                        alleleList=genotypeList.get(indexMostProbable);
                        // The list is cached under its generated size, which is always a
                        // triangular number (1, 3, 6, 10, ...). It is found again on a later call
                        // only when the PL or GL count is one of those numbers; any other count
                        // rebuilds the list every time.
                        genotypeMap.put(genotypeList.size(), genotypeList);
                      }
                      // genotype already in map
                      else
                        alleleList=genotypeMap.get(genotypeListLength).get(indexMostProbable);
                      
                      data.get(colNames[i])[0].append(", "+alleles.get(alleleList[0]));
                      data.get(colNames[i])[1].append(", "+alleles.get(alleleList[1]));
                      missingData=false;
                    }
                  }
                }
                // take first and second allele if genotype gives that information
                else
                {
                  // ploidy of 1: only one genotype
                  if(haploid)
                  {
                    data.get(colNames[i])[0].append(", "+allele1);
                    data.get(colNames[i])[1].append(", ?");
                    missingData=false;
                  }
                  else  
                  {
                    data.get(colNames[i])[0].append(", "+allele1);
                    data.get(colNames[i])[1].append(", "+allele2);
                    missingData=false;
                  }
                }
              }
              // not enough quality
              else
              {
                // missing due to quality
                data.get(colNames[i])[0].append(", ?");
                data.get(colNames[i])[1].append(", ?");
              }
            }
          }
        }
      }
      // no alt-allele --> take ref-allele (data can be incomplete for certain individuals)
      else
      {
        // no individual data
        if(colNames.length<10)
        {
          data.get("Ind1")[0].append(", "+refAllele);
          data.get("Ind1")[1].append(", "+refAllele);
          missingData=false;
        }
        // individual data
        else
        {          
          for(int i=9; i<colNames.length; i++)
          {
            if(lineItems[i].equals(".") || lineItems[i].equals("./.") || lineItems[i].equals(".|."))
            {
              data.get(colNames[i])[0].append(", ?");
              data.get(colNames[i])[1].append(", ?");
            }
            else 
            {
              Map<String, String> indItems = parseGenotype(lineItems[i], formatNames);
              String genotype = indItems.get("GT");
              String pl = indItems.get("PL");
              
              // genotype is missing in at least one data entry
              if((genotype!=null && genotype.contains(".")) || (pl!=null && pl.contains(".")))
              {
                data.get(colNames[i])[0].append(", ?");
                data.get(colNames[i])[1].append(", ?");
              }
              // no missing data
              else
              {
                // check quality
                boolean goodQual = true;
                // Unlike the variant branch, GQ and DP are checked here without the positivity
                // guards. With minReads 1, a DP of 0 rejects the genotype.
                if(indItems.containsKey("GQ") && Double.parseDouble(indItems.get("GQ"))<minGTQual)
                  goodQual = false;
  
                // check reads
                if(indItems.containsKey("DP") && Integer.parseInt(indItems.get("DP"))<minReads)
                  goodQual = false;
  
                // locus is ok
                if(goodQual)
                {
                  data.get(colNames[i])[0].append(", "+refAllele);
                  data.get(colNames[i])[1].append(", "+refAllele);
                  missingData=false;
                }
                // missing due to quality
                else
                {
                  data.get(colNames[i])[0].append(", ?");
                  data.get(colNames[i])[1].append(", ?");
                }
              }
            }
          }
        }
      }
      
      // remove SNP if all individuals only have missing data
      if(removeMissing && missingData)
      {
        // Every builder, including the three SNP_positions lists, loses its last ", value", so the
        // site disappears as a whole. missingData stays true only if no individual received an
        // allele; the "Ind1" branches always clear it.
        for(String ind : data.keySet())
        {
          StringBuilder[] indData=data.get(ind);
          for(StringBuilder dataItem : indData)
          {
            // delete last entry
            int index = dataItem.lastIndexOf(",");
            // lastIndexOf finds the ", " that starts the entry appended for this site.
            dataItem.delete(index, dataItem.length());
          }
        }
      }
    }
  }
	
	
  /**
   * Parses one line of a SNP data from VCF.
   * 
   * @param data Map for all data
   * @param lineItems input line from VCF
   * @param colNames column names for individuals
   * @param rgList read groups used for this contig (may be <code>null</code>)
   * @param minQual Minimum quality of SNP loci
   * @param minGTQual Minimum genotype quality of SNP loci
   * @param minReads Minimum number of reads for genotype
   * @return The number of invariant sites that have to be skipped because it was an INDEL
   */
  private Integer parseDataLine(LinkedHashMap<String, StringBuilder[]> data, String[] lineItems, String[] colNames, List<String> rgList, double minQual, double minGTQual, int minReads, boolean takePL)
  {
    int skipReference=0;
    
    // all information about the variant
    String refAllele=lineItems[3].trim();
    String altAlleles=lineItems[4].trim();
    String[] altAlleleList = parseAlt(altAlleles);
    String[] formatNames = parseGenotypeFormat(lineItems[8]);

    // check for indel
    boolean indel=false;
    if(!lineItems[7].contains("INDEL"))
    {
      for(String altAllele : altAlleleList)
      {
        if(refAllele.length() != altAllele.trim().length())
        {
          indel = true;
          break;
        }
      }
    }
    else
      indel = true;

    // no individuals
    boolean noInd = false;
    // "Ind1" is used only when the contig has no read group list and the file has no sample
    // columns.
    if(rgList==null && colNames.length<10)
      noInd = true;
        
    // add variant-locus
    if(!altAlleles.equals(".") && (lineItems[5].equals(".") || lineItems[5].equals("-1") || !(Double.parseDouble(lineItems[5])<minQual)))
    {
      // get all alleles (remove first character for INDEL)
      List<String> alleles = new ArrayList<String>();
      
      // update variables
      int maxAlleleLength = 1;
      
      // save reference allele
      // indel
      if(indel)
      {
        // The first base of a VCF indel is shared padding and is dropped. REF "ATG" and ALT "A"
        // become "TG" and "", and after padding "TG" and "--", so every allele of the site has the
        // same width.
        alleles.add(refAllele.substring(1));
        maxAlleleLength=alleles.get(0).length();
        // This is the REF length without the padding base, e.g. 2 for REF "ATG". It is returned
        // only if the site passes the quality test; a rejected indel returns 0.
        skipReference=maxAlleleLength;

        // add alternate alleles
        for(String alternativeAllele : altAlleleList)
        {            
          alternativeAllele = alternativeAllele.substring(1);
          alleles.add(alternativeAllele);

          // update max allele length
          if(alternativeAllele.length()>maxAlleleLength)
            maxAlleleLength=alternativeAllele.length();
        }

        // for INDEL (make all alleles same length by adding - at the end)
        for(int i=0; i<alleles.size(); i++)
        {
          String allele=alleles.get(i);
         
          while(allele.length()<maxAlleleLength)
            allele+="-";

          alleles.set(i, allele);
        }
      }
      // no indel
      else
      {
        alleles.add(refAllele);
        for(String alternativeAllele : altAlleleList)
          alleles.add(alternativeAllele);
        maxAlleleLength=refAllele.length();
      }
      
      // save reference allele
      data.get("SNP_positions")[2].append(alleles.get(0));   
      
      // no individual data, add one data-entry which is different from the ref-allele for SNP variant
      if(noInd)
        data.get("Ind1")[0].append(alleles.get(1));
      // individual data
      else
      {
        boolean gtQual = false;
        if(minGTQual>0)
          gtQual = true;
        boolean minRead = false;
        if(minReads>1)
          minRead=true;

        for(int i=9; i<colNames.length; i++)
        {
          if(lineItems[i].equals(".") || lineItems[i].equals("./.") || lineItems[i].equals(".|."))
            for(int j=maxAlleleLength; j>0; j--)
              data.get(colNames[i])[0].append("?");
          else 
          {
            Map<String, String> indItems = parseGenotype(lineItems[i], formatNames);
            String genotype = indItems.get("GT");
            String pl = indItems.get("PL");
            
            // check if genotype contains missing data
            boolean goodQual = true;
            
            // genotype is missing in at least one data entry
            if((genotype!=null && genotype.contains(".")) || (pl!=null && pl.contains(".")))
              goodQual = false;
            // no missing data
            else
            {
              // check quality, if allowed
              if(gtQual && indItems.containsKey("GQ") && Double.parseDouble(indItems.get("GQ"))<minGTQual)
                goodQual = false;

              // check reads, if allowed
              if(minRead && indItems.containsKey("DP") && Integer.parseInt(indItems.get("DP"))<minReads)
                goodQual = false;
            }  
            
            // location has enough quality
            if(goodQual)
            {
              // parse genotype
              boolean haploid = false;
              String allele1;
              String allele2;

              // default for missing information
              if(genotype==null)
              {
                allele1 = alleles.get(0);
                allele2 = alleles.get(1);
              }
              // check ploidy
              else
              {
                // normal diploid length
                if (genotype.length()>=2)
                {
                  // Same reading of GT as in parseDataLineVariant: first character and everything
                  // after the separator.
                  allele1 = alleles.get(Integer.parseInt(genotype.substring(0,1)));
                  allele2 = alleles.get(Integer.parseInt(genotype.substring(2)));
                }
                // haploid genotype
                else
                {
                  allele1 = alleles.get(Integer.parseInt(genotype));
                  allele2 = "";
                  haploid = true;
                }
              }
              
              // indel site
              if(indel)
                data.get(colNames[i])[0].append(allele1);
              // normal SNP
              else
              {
                // VCF with PL
                if(takePL && (pl!=null || indItems.containsKey("GL")))
                {
                  // possible genotypes
                  boolean missing = true;
                  
                  // take alleles of most probable genotype
                  int indexMostProbable = 0;
                  int genotypeListLength = 0;

                  // GATK: parse genotype phred probabilities for every possible genotype
                  if(pl!=null)
                  {
                    String[] plList=pl.split(",");
                    
                    // check if all entries are 0 or missing (then PL cannot be used)
                    for(String item : plList)
                    {
                      if(!item.trim().equals("0") && !item.trim().equals("."))
                      {
                        missing=false;
                        break;
                      }
                    }

                    // missing data
                    if(missing)
                    {
                      // add
                      for(int j=maxAlleleLength; j>0; j--)
                        data.get(colNames[i])[0].append("?");
                    }
                    // normal PL data
                    else
                    {
                      genotypeListLength=plList.length;
                      
                      // search for first entry != "."
                      int index;
                      for(index=0; index<genotypeListLength; index++)
                      {
                        if(!plList[index].equals("."))
                          break;
                      }
                      // find genotype with lowest PL
                      double min=Double.parseDouble(plList[index]);
                      int minIndex=index;
                      for(int j=index+1; j<genotypeListLength; j++)
                      {
                        if(!plList[j].equals("."))
                        {
                          double likelihood = Double.parseDouble(plList[j]);
                          if(likelihood<min)
                          {
                            min=likelihood;
                            minIndex=j;
                          }
                        }
                      }               
                      
                      indexMostProbable=minIndex;
                    }                    
                  }
                  // GATK UG: parse genotype likelihoods for every possible genotype
                  else
                  {
                    String gl=indItems.get("GL");
                    String[] glList=gl.split(",");
                    
                    // check if all entries are 0 or missing (then GL cannot be used)
                    for(String item : glList)
                    {
                      if(!item.trim().equals("0") && !item.trim().equals("."))
                      {
                        missing=false;
                        break;
                      }
                    }
                    
                    // missing data
                    if(missing)
                    {
                      // add
                      for(int j=maxAlleleLength; j>0; j--)
                        data.get(colNames[i])[0].append("?");
                    }
                    // normal GL data
                    else
                    {
                      genotypeListLength=glList.length;
                      
                      // search for first entry != "."
                      int index;
                      for(index=0; index<genotypeListLength; index++)
                      {
                        if(!glList[index].equals("."))
                          break;
                      }
                      
                      // find genotype with highest GL
                      double max=Double.parseDouble(glList[index]);
                      int maxIndex=index;
                      for(int j=index+1; j<genotypeListLength; j++)
                      {
                        if(!glList[j].equals("."))
                        {
                          double likelihood = Double.parseDouble(glList[j]);
                          if(likelihood>max)
                          {
                            max=likelihood;
                            maxIndex=j;
                          }
                        }
                      }
                      
                      indexMostProbable=maxIndex;
                    }
                  }
                  
                  // found most probable genotype
                  if(!missing)
                  {
                    // ploidy one --> take the allele with the lowest phred-probability
                    if(haploid)
                      data.get(colNames[i])[0].append(alleles.get(indexMostProbable));
                    // ploidy is two
                    else
                    {
                      Integer[] alleleList;
                      
                      // genotype not in map yet
                      if(!genotypeMap.containsKey(genotypeListLength))
                      {
                        int alleleIndex1=0;
                        int alleleIndex2=0;
                        ArrayList<Integer[]> genotypeList = new ArrayList<Integer[]>();
                        
                        // create all genotypes for the amount of alleles
                        while(genotypeList.size()<genotypeListLength)
                        {
                          // Same genotype order as in parseDataLineVariant: (0,0), (0,1), (1,1),
                          // (0,2) and so on. Index 0 is REF.
                          for(int j=0; j<=alleleIndex1; j++)
                            genotypeList.add(new Integer[] {j, alleleIndex2});
                          
                          alleleIndex1++;
                          alleleIndex2++;
                        }
                        
                        alleleList=genotypeList.get(indexMostProbable);
                        // Cached under the generated size, as in parseDataLineVariant. The cache
                        // is shared with that method through genotypeMap.
                        genotypeMap.put(genotypeList.size(), genotypeList);
                      }
                      // genotype already in map
                      else
                        alleleList=genotypeMap.get(genotypeListLength).get(indexMostProbable);
                      
                      // homozygous
                      if(alleleList[0]==alleleList[1])
                        data.get(colNames[i])[0].append(alleles.get(alleleList[0]));
                      // heterozygous
                      else
                      {
                        // get alleles
                        String a1 = alleles.get(alleleList[0]);
                        String a2 = alleles.get(alleleList[1]);
                        // Upper case is needed because getAmbiguityBase knows only capital
                        // letters. Each base of the alleles gets its own code, e.g. A and G give
                        // R, AC and GT give RM.
                        for(int j=0; j<a1.length(); j++)
                        {
                          char consensusBase = getAmbiguityBase(a1.toUpperCase().charAt(j), a2.toUpperCase().charAt(j));
                        
                          data.get(colNames[i])[0].append(consensusBase);
                        }
                      }
                    }
                  }
                }
                // take first and second allele if genotype gives that information
                else
                {
                  // ploidy of 1: only one genotype
                  if(haploid)
                    data.get(colNames[i])[0].append(allele1);
                  else  
                  {
                    // A heterozygous GT is written as one IUPAC character per base, so the sequence
                    // keeps one column per reference base.
                    for(int j=0; j<allele1.length(); j++)
                    {
                      char consensusBase = getAmbiguityBase(allele1.toUpperCase().charAt(j), allele2.toUpperCase().charAt(j));
                      data.get(colNames[i])[0].append(consensusBase);                 
                    }
                  }
                }
              }
            }
            // missing data or not enough quality
            else
              for(int j=maxAlleleLength; j>0; j--)
                data.get(colNames[i])[0].append("?");
          }
        }
      }
    }
    // do not add indel, if at locus no variation
    else if(!indel)
    {
      // Sites without a variant still add one character per reference base to every individual,
      // so each sequence stays aligned with the reference.
      data.get("SNP_positions")[2].append(refAllele);   

      // no individual data, add ref allele
      if(noInd)
        data.get("Ind1")[0].append(lineItems[3]);
      // individual data
      else
      {
        for(int i=9; i<colNames.length; i++)
        {
          if(lineItems[i].equals(".") || lineItems[i].equals("./.") || lineItems[i].equals(".|."))
            for(int j=refAllele.length(); j>0; j--)
              data.get(colNames[i])[0].append("?");
          else 
          {
            Map<String, String> indItems = parseGenotype(lineItems[i], formatNames);
            String genotype = indItems.get("GT");
            String pl = indItems.get("PL");
            
            // genotype is missing in at least one data entry
            if((genotype!=null && genotype.contains(".")) || (pl!=null && pl.contains(".")))
              for(int j=refAllele.length(); j>0; j--)
                data.get(colNames[i])[0].append("?");
            // no missing data
            else
            {
              // check quality
              boolean goodQual = true;
              if(indItems.containsKey("GQ") && Double.parseDouble(indItems.get("GQ"))<minGTQual)
                goodQual = false;

              // check reads
              if(indItems.containsKey("DP") && Integer.parseInt(indItems.get("DP"))<minReads)
                goodQual = false;

              // locus is ok
              if(goodQual)
                data.get(colNames[i])[0].append(refAllele);
              // missing due to quality
              else
                for(int j=refAllele.length(); j>0; j--)
                  data.get(colNames[i])[0].append("?");
            }
          }
        }
      }
    }
    
    return skipReference;
  }
  
  
	/**
	 * Gets the alternate alleles. 
	 * 
	 * @param alt ALT column of the VCF line
	 * @return List of all possible alternate alleles in VCF file 
	 */
	private String[] parseAlt(String alt)
	{
		// A single ALT, including ".", gives a one-element array.
		String[] altAlleles;
		
		// more than one alt-allele
		if (alt.contains(","))
			altAlleles = alt.split(",");
		else
			altAlleles = new String[] {alt};
		
		return altAlleles;
	}
	
	
	/**
	 * Parses format (names) of the genotypes.
	 * @param format FORMAT column of the VCF line
	 * @return names of the genotype fields
	 */
	private String[] parseGenotypeFormat(String format)
	{
	  // get names
		return format.split(":");
	}	
	
	
  /**
   * Gets the data from genotype
   * @param genotype information about this individual in one line
   * @param formatNames column names
   * @return map of format names to the values of this individual
   */
  private LinkedHashMap<String, String> parseGenotype(String genotype, String[] formatNames)
  {
    // all fields for this individual
    LinkedHashMap<String, String> indMap = new LinkedHashMap<String, String>();
    
    // get values
    String[] formatItems = genotype.split(":");
    // FORMAT fields missing from the end of the sample value are left out of the map, so get
    // returns null for them. Sample values beyond the FORMAT list are ignored.
    for(int j=0; j<formatNames.length; j++)
    {
      if(j<formatItems.length)
        indMap.put(formatNames[j], formatItems[j]);
    }
    
    return indMap;
  }

  
  /**
   * Returns the ambiguity base (or only base if same is given) for the given two bases.
   * 
   * @param a first base
   * @param b second base
   * @return Ambiguity base (IUPAC code) for a and b
   */
  private static char getAmbiguityBase(char a, char b)
  {
    // '-' is returned when a is not A, C, G or T. When b equals a or is not one of those letters,
    // a is returned unchanged.
    char consensusBase='-';
    
    // A
    if(a=='A')
    {
      if(b=='G')
        consensusBase='R';
      else if(b=='C')
        consensusBase='M';
      else if(b=='T')
        consensusBase='W';
      else
        consensusBase='A';                        
    }
    // G
    else if(a=='G')
    {
      if(b=='A')
        consensusBase='R';
      else if(b=='C')
        consensusBase='S';
      else if(b=='T')
        consensusBase='K';
      else
        consensusBase='G';                        
    }
    // C
    else if(a=='C')
    {
      if(b=='A')
        consensusBase='M';
      else if(b=='G')
        consensusBase='S';
      else if(b=='T')
        consensusBase='Y';
      else
        consensusBase='C';                        
    }
    // T
    else if(a=='T')
    {
      if(b=='A')
        consensusBase='W';
      else if(b=='G')
        consensusBase='K';
      else if(b=='C')
        consensusBase='Y';
      else
        consensusBase='T';                        
    }
    
    return consensusBase;
  }
}
