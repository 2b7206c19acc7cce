package ch.cydarel.iee.cmpg.pgdspider.util;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.PrintWriter;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Scanner;

public class SamFile {

  /**
   * getSAM Converts from Maf to SAM format See format: https://samtools.github.io/hts-specs/SAMv1.pdf Only basic conversion considering most common fields in the class MafFile
   * See filed descriptions: http://genome.ucsc.edu/FAQ/FAQformat.html#format5
   */
  public void getSam(String refName, String refSeq, LinkedHashMap<String, ArrayList<String[]>> rgMap, PrintWriter samHeader, PrintWriter samData) {

    List<Integer> refIndexList = new ArrayList<>();
    ReferenceTuple refItem = prepareRef(refSeq, refIndexList);
    String refSeqNoGaps = refItem.getSequence();
    int refShift = refItem.getShift();
    // Reference length with inner and trailing gaps but without the leading ones; getCigarAndStart
    // uses it as the column count.
    int completeRefLength = refSeq.length() - refShift;

    // print header of sam file
    samHeader.println("@SQ\tSN:" + refName + "\tLN:" + refSeqNoGaps.length());
    // Print data for each align block
    for (String rg : rgMap.keySet()) {
      for (String[] seqComponents : rgMap.get(rg)) {
        String reverse = "\t0";
        if (seqComponents[0].startsWith("*")) {
          reverse = "\t16";
          // The star marks the reverse strand and is stripped in the caller's array, so a second
          // pass over the same map writes these records with flag 0.
          seqComponents[0] = seqComponents[0].substring(1);
        }

        String[] cigarList = getCigarAndStart(seqComponents[1], refShift, completeRefLength, refIndexList);

        String start = cigarList[0];
        String cigar = cigarList[1];

        // MAPQ is 255 and there is no mate (RNEXT "*", PNEXT and TLEN 0). SEQ is the aligned
        // string with its dashes removed and outer spaces trimmed.
        samData.println(seqComponents[0] + reverse + "\t" + refName + "\t" + start + "\t255\t" + cigar + "\t*\t0\t0\t" + seqComponents[1].replaceAll("-", "").trim() + "\t" + seqComponents[2]
                        + "\tRG:Z:" + rg);
      } // alignment iterator
    } // rg iterator
  }

  /**
   * Prepares a given reference sequence for processing by identifying and removing gaps. It calculates the initial shift caused by gaps at the beginning and stores positions of gaps within the
   * sequence.
   *
   * @param refSeq       The reference sequence.
   * @param refIndexList A list to store indices of gaps.
   * @return A ReferenceTuple containing the cleaned reference sequence and the initial shift.
   */
  public ReferenceTuple prepareRef(String refSeq, List<Integer> refIndexList) {
    StringBuilder newRefSeq = new StringBuilder();
    boolean delStart = true;
    int refShift = 0;
    // Leading gaps count into the shift; every later gap, trailing ones included, is stored at its
    // column minus that shift. For example, "--AC-G" gives shift 2, gap list [2] and sequence
    // "ACG".
    for (int i = 0; i < refSeq.length(); i++) {
      char character = refSeq.charAt(i);
      if (character == '-') {
        if (delStart) {
          refShift++;
        } else {
          refIndexList.add(i - refShift);
        }
      } else {
        newRefSeq.append(character);
        delStart = false;
      }
    }
    return new ReferenceTuple(newRefSeq.toString(), refShift);
  }

  /**
   * Calculates the CIGAR string and start position of the alignment in the reference sequence, given the alignment sequence and previously prepared reference data.
   *
   * @param sequence            The alignment sequence.
   * @param refStartDel         The initial shift caused by gaps at the beginning of the reference sequence.
   * @param refLengthWithGap    The length of the reference sequence including gaps.
   * @param refGapIndexList The list of indices indicating the gaps within the reference sequence.
   * @return An array containing the start position and the CIGAR string for the alignment.
   */
  public String[] getCigarAndStart(String sequence, int refStartDel, int refLengthWithGap, List<Integer> refGapIndexList) {

    Deque<Integer> seqIndexList = new ArrayDeque<>();
    StringBuilder newSeq = new StringBuilder();
    boolean delStart = true;

    // append all characters in sequence except the dash gap
    // Also save the indices to the dash gaps in the sequence
    int start = 0;
    for (int i = 0; i < sequence.length(); i++) {
      char character = sequence.charAt(i);
      // Leading gap or blank columns only move the start. Later gaps are pushed at their offset
      // from the first base, and because push adds at the head, removeLast below yields them in
      // ascending order.
      if ((character == '-') || (character == ' ')) {
        if (delStart) {
          start++;
        } else {
          seqIndexList.push(i - start);
        }
      } else {
        newSeq.append(character);
        delStart = false;
      }
    }
    sequence = newSeq.toString();

    // - start -
    start = start - refStartDel; // Remove insertions at the beginning of the reference sequence, from the start position
    int i = 0;
    int gapsBeforeStart = 0;
    while ((i < refGapIndexList.size()) && (refGapIndexList.get(i) < start)) {
      i++;
      gapsBeforeStart++;
    }
    // Converts the gapped column to a 1-based position on the ungapped reference by discounting
    // the gap columns before it.
    Integer startPosition = start - gapsBeforeStart + 1;
    String cigar = "";
    // A negative value means the sequence begins inside the reference's leading gap columns; those
    // bases become a leading insertion and the position is pinned to 1. A sequence gap in those
    // columns is gapped in the reference too, so it is dropped and not inserted.
    if (start - gapsBeforeStart < 0) {
      int bothGaps = 0;
      while ((!seqIndexList.isEmpty()) && (seqIndexList.peekLast() < gapsBeforeStart - start)) {
        seqIndexList.removeLast();
        bothGaps++;
      }
      cigar += (0 - (start - gapsBeforeStart) - bothGaps) + "I";
      startPosition = 1; // Adjusts startPosition to 1 to account for leading insertions or deletions,
      // aligning the sequence start within the MAF's context
    }

    // iterates through sequence indices (dash positions) and matches them with the corresponded ones from the reference sequence

    boolean first = true;
    int index = 0;
    // Worked example: reference "ACGT" and sequence "A-GT" have no reference gaps and one sequence
    // gap at offset 1, giving start "1" and CIGAR "1M1D2M". An emptied gap queue yields
    // refLengthWithGap - start, the end of the reference counted from the sequence's first base.
    int seqIndex = refLengthWithGap - start;
    if (!seqIndexList.isEmpty()) {
      seqIndex = seqIndexList.removeLast();
    }
    while (i < refGapIndexList.size()) {
      // Reference gap offsets are moved into the same frame as seqIndex, counting columns from the
      // sequence's first base, so the two gap queues can be compared directly.
      int refIndex = refGapIndexList.get(i) - start;
      if (seqIndex < refIndex) { // there is deletion
        int matchNumber = seqIndex - index;
        int numberDel = 1;
        int seqIndexNext = refLengthWithGap - start;
        if (!seqIndexList.isEmpty()) {
          seqIndexNext = seqIndexList.removeLast();
        }
        // Consecutive sequence gap columns lying before the next reference gap are merged into one
        // D run.
        while ((seqIndexNext == (seqIndex + numberDel)) && (seqIndexNext < refIndex)) {
          numberDel++;
          if (!seqIndexList.isEmpty()) {
            seqIndexNext = seqIndexList.removeLast();
          } else {
            seqIndexNext = refLengthWithGap - start;
          }
        }
        if (matchNumber != 0) {
          // The first M after a leading insertion is shortened by the inserted count, since those
          // columns were already emitted as I; the same adjustment appears for insertions, the
          // deletions after the last reference gap and the final M run.
          if ((first) && (start - gapsBeforeStart < 0)) {
            first = false;
            cigar += (matchNumber + (start - gapsBeforeStart)) + "M" + numberDel + "D";
          } else {
            cigar += matchNumber + "M" + numberDel + "D";
          }
        } else {
          cigar += numberDel + "D";
        }
        seqIndex = seqIndexNext;
        index = index + matchNumber + numberDel;
      } else if (seqIndex > refIndex) { // there is insertion
        int matchNumber = refIndex - index;
        int numberIns = 1;
        int refIndexNext = refLengthWithGap - start;
        i++;
        if (i < refGapIndexList.size()) {
          refIndexNext = refGapIndexList.get(i) - start;
        }
        while ((refIndex + numberIns == refIndexNext) && (refIndexNext < seqIndex)) {
          numberIns++;
          i++;
          if (i < refGapIndexList.size()) {
            refIndexNext = refGapIndexList.get(i) - start;
          } else {
             refIndexNext = refLengthWithGap - start;
          }
        }
        if (matchNumber != 0) {
          if ((first) && (start - gapsBeforeStart < 0)) {
            first = false;
            cigar += (matchNumber + (start - gapsBeforeStart)) + "M" + numberIns + "I";
          } else {
            cigar += matchNumber + "M" + numberIns + "I";
          }
        } else {
          cigar += numberIns + "I";
        }
        index = index + matchNumber + numberIns;
      } else { // seqIndex = refIndex
        // A column gapped in both sequence and reference consumes one column but emits no
        // operation.
        if (!seqIndexList.isEmpty()) {
          seqIndex = seqIndexList.removeLast();
        } else {
          seqIndex = refLengthWithGap - start;
        }
        index++;
        i++;
      }
    }
    // Past the last reference gap, any remaining sequence gaps can only be deletions.
    while (seqIndex != refLengthWithGap - start) {
      int matchNumber = seqIndex - index;
      int numberDel = 1;
      int seqIndexNext = refLengthWithGap - start;
      if (!seqIndexList.isEmpty()) {
        seqIndexNext = seqIndexList.removeLast();
      }
      while (seqIndexNext == seqIndex + numberDel) {
        numberDel++;
        if (!seqIndexList.isEmpty()) {
          seqIndexNext = seqIndexList.removeLast();
        } else {
          seqIndexNext = refLengthWithGap - start;
        }
      }
      if (matchNumber != 0) {
        if ((first) && (start - gapsBeforeStart < 0)) {
          first = false;
          cigar += (matchNumber + (start - gapsBeforeStart)) + "M" + numberDel + "D";
        } else {
          cigar += matchNumber + "M" + numberDel + "D";
        }
      } else {
        cigar += numberDel + "D";
      }
      seqIndex = seqIndexNext;
      index = index + matchNumber + numberDel;
    }
    // continue after given sequence is ended but reference is not
    if (index <= refLengthWithGap - start - 1) {
      if ((first) && (start - gapsBeforeStart < 0)) {
        first = false;
        cigar += (refLengthWithGap - start - index + (start - gapsBeforeStart)) + "M";
      } else {
        cigar += (refLengthWithGap - start - index) + "M";
      }
    }

    // correct strings ending with 'D'
    if (cigar.endsWith("D")) {
      int indexM = cigar.lastIndexOf("M") + 1;
      if (cigar.contains("I")) {
        int indexI = cigar.lastIndexOf("I") + 1;
        if (indexI > indexM) {
          cigar = cigar.substring(0, indexI);
        } else {
          cigar = cigar.substring(0, indexM);
        }
      } else {
        cigar = cigar.substring(0, indexM);
      }
    }

    return new String[]{startPosition.toString(), cigar};
  }

  public Map[] readSamFile(File samFile) throws FileNotFoundException {
    FileReader fr = new FileReader(samFile);
    BufferedReader br = new BufferedReader(fr, 1000000);
    Scanner samScanner = new Scanner(br);

    // Header of sam file
    LinkedHashMap<String, String> samHeader = new LinkedHashMap<>();
    // Alignment data
    LinkedHashMap<String, List<String>> samData = new LinkedHashMap<>();

    try {
      while (samScanner.hasNext()) {
        String line = samScanner.nextLine().trim();

        while (line.startsWith("@")) { // header
          if (line.startsWith("@SQ")) {
            String[] lineList = line.split("\t");
            String contigLength = "";
            String contig = "";
            for (int i = 1; i < lineList.length; i++) {
              String lineItem = lineList[i];
              if (lineItem.startsWith("SN:")) {
                // Spaces in SN and ID become underscores, but the RNAME used as the data key is left
                // as it is.
                contig = lineItem.substring(lineItem.indexOf(":") + 1).replaceAll(" ", "_");
              }
              if (lineItem.startsWith("LN:")) {
                contigLength = lineItem.substring(lineItem.indexOf(":") + 1);
              }
            }
            samHeader.put(contig, contigLength);
          } else if (line.startsWith("@RG")) {
            String[] lineList = line.split("\t");
            String id = "";
            for (int i = 1; i < lineList.length; i++) {
              String lineItem = lineList[i];
              if (lineItem.startsWith("ID:")) {
                id = lineItem.substring(lineItem.indexOf(":") + 1).replaceAll(" ", "_");
                break;
              }
            }
            samHeader.put(id, line);
          }
          if (!samScanner.hasNext()) {
            break;
          }
          line = samScanner.nextLine().trim();
        }
        // only a header line was left
        if (line.startsWith("@")) {
          break;
        }

        // Every record line needs at least three tab-separated fields, or this throws
        // ArrayIndexOutOfBoundsException.
        String contig = line.split("\t")[2];

        if (samData.containsKey(contig)) {
          samData.get(contig).add(line);
        } else {
          ArrayList<String> samLines = new ArrayList<>();
          samLines.add(line);
          samData.put(contig, samLines);
        }
      }
    } finally {
      samScanner.close();
    }
    return new LinkedHashMap[]{samHeader, samData};
  }

  /**
   * parseCigar Parses cigar character ang returns list cigarCodes and nucleotides express in each of them to use it in modifyCigar.
   */
  public List[] parseCigar(String cigar) {
    // Returns parallel lists of codes and lengths, e.g. "5S10M2D" gives [S, M, D] and [5, 10, 2].
    List<String> cigarCode = new ArrayList<>();
    List<Integer> cigarCount = new ArrayList<>();

    char[] cigarChars = cigar.toCharArray();
    StringBuilder numberBuffer = new StringBuilder();
    for (char c : cigarChars) {
      // X and = are counted as M.
      if (c == 'X' || c == '=') c = 'M';

      // Each letter closes the digits read before it; a letter with no digits makes
      // Integer.valueOf throw NumberFormatException.
      if (Character.isLetter(c)) {
        cigarCode.add(Character.toString(c));
        cigarCount.add(Integer.valueOf(numberBuffer.toString()));
        numberBuffer = new StringBuilder();
      }
      if (Character.isDigit(c)) {
        numberBuffer.append(c);
      }
    }

    return new List[]{cigarCode, cigarCount};
  }

  /**
   * Clips a record to the span from sharedStart to sharedEnd, editing the given lists in place.
   * Returns the CIGAR with soft clips, the CIGAR without them, the new start, and the sequence and
   * quality trimmed by the clipped bases.
   */
  public String[] modifyCigar(ArrayList<String> cigarCode, ArrayList<Integer> cigarCount, int start, int end, int sharedStart, int sharedEnd, String sequence, String quality) {
    String newCigar = "";
    String newCigarSoftClip = "";
    long newStart;
    int index;
    // A single operation is taken as all match; for example, start 100, sharedStart 103 and 10M
    // give 3S7M with start 103.
    if (cigarCode.size() == 1) { // the whole snp is match
      index = 0;
      if (start < sharedStart) {
        newStart = sharedStart;
        int shift = sharedStart - start;
        cigarCode.add(0, "S");
        cigarCount.add(0, shift);
        cigarCount.set(1, cigarCount.get(1) - shift);
        index++;
      } else {
        newStart = start;
      }
      if (sharedEnd < end) {
        int shift = end - sharedEnd;
        cigarCount.set(index, cigarCount.get(index) - shift);
        cigarCode.add("S");
        cigarCount.add(shift);
      }
    } else { // snp is somewhere in the gene
      if (start < sharedStart) {
        newStart = sharedStart;
        int shift = sharedStart - start;
        int softClip = shift;
        int count = 0;
        while (count < shift) {
          int difference = shift - count;
          int cigarInteger = cigarCount.get(0);
          String cigarChar = cigarCode.get(0);
          if (cigarChar.equals("S")) {
            softClip = softClip + cigarInteger;
          } else if (cigarChar.equals("I")) {
            softClip = softClip + cigarInteger;
          } else {
            count = count + cigarInteger;
            if (cigarChar.equals("D")) {
              softClip = softClip - cigarInteger;
            }
          }
          if (count <= shift) { // we go through all this exon part and remove them
            cigarCount.remove(0);
            cigarCode.remove(0);
          } else { // here we reach the exon difference, we can set lower values now and stop this loop
            // The straddling operation keeps its remainder; for D the full length was subtracted
            // above, so the remainder is added back.
            cigarCount.set(0, cigarInteger - difference);
            if (cigarChar.equals("D")) {
              softClip = softClip + (cigarInteger - difference);
            } else if (cigarChar.equals("I")) {
              softClip = softClip - difference;
            }
          }
        }
        cigarCode.add(0, "S");
        cigarCount.add(0, softClip);
      } else {
        newStart = start;
      }

      if (sharedEnd < end) {
        int shift = end - sharedEnd;
        int softClip = shift;
        int count = 0;
        index = cigarCode.size() - 1;
        while (count < shift) {
          int difference = shift - count;
          String cigarChar = cigarCode.get(index);
          int cigarInteger = cigarCount.get(index);
          if (cigarChar.equals("S")) {
            softClip = softClip + cigarInteger;
          } else if (cigarChar.equals("I")) {
            softClip = softClip + cigarInteger;
          } else {
            count = count + cigarInteger;
            if (cigarChar.equals("D")) {
              softClip = softClip - cigarInteger;
            }
          }
          if (count <= shift) { // we go through all this exon part and remove them
            cigarCount.remove(index);
            cigarCode.remove(index);
            index--;
          } else { // here we reach the exon difference, we can set lower values now and stop this loop
            cigarCount.set(index, cigarInteger - difference);
            if (cigarChar.equals("D")) {
              softClip = softClip + (cigarInteger - difference);
            } else if (cigarChar.equals("I")) {
              softClip = softClip - difference;
            }
          }
        }
        cigarCode.add("S");
        cigarCount.add(softClip);
      }
    }

    // This needs at least two operations when an end is S. A deletion next to a soft clip is
    // dropped, moving the start when it is on the left; an insertion there is folded into the
    // clip.
    if (cigarCode.get(0).equals("S")) {
      if (cigarCode.get(1).equals("D")) {
        newStart += cigarCount.get(1);
        cigarCode.remove(1);
        cigarCount.remove(1);
      } else if (cigarCode.get(1).equals("I")) {
        cigarCount.set(0, cigarCount.get(0) + cigarCount.get(1));
        cigarCode.remove(1);
        cigarCount.remove(1);
      }
    }
    index = cigarCode.size() - 1;
    if (cigarCode.get(index).equals("S")) {
      if (cigarCode.get(index - 1).equals("D")) {
        index--;
        cigarCode.remove(index);
        cigarCount.remove(index);
      } else if (cigarCode.get(index - 1).equals("I")) {
        cigarCount.set(index, cigarCount.get(index) + cigarCount.get(index - 1));
        index--;
        cigarCode.remove(index);
        cigarCount.remove(index);
      }
    }

    for (int i = 0; i <= index; i++) {
      newCigarSoftClip = newCigarSoftClip + cigarCount.get(i) + cigarCode.get(i);
      if (!cigarCode.get(i).equals("S")) {
        newCigar = newCigar + cigarCount.get(i) + cigarCode.get(i);
      } else if (i == 0) {
        sequence = sequence.substring(cigarCount.get(i));
        if (!quality.equals("*")) {
          quality = quality.substring(cigarCount.get(i));
        }

      } else {
        sequence = sequence.substring(0, sequence.length() - cigarCount.get(i));
        if (!quality.equals("*")) {
          quality = quality.substring(0, quality.length() - cigarCount.get(i));
        }

      }
    }
    String newStartString = "";
    newStartString = newStartString + newStart;

    return new String[]{newCigarSoftClip, newCigar, newStartString, sequence, quality};
  }

  public String qualityToChar(String qualityString) {
    return qualityToChar(qualityString, 33);
  }

  /**
   * Space-separated scores become characters offset by encoding, e.g. "30 40" with 33 gives "?I";
   * "*" passes through unchanged.
   */
  public String qualityToChar(String qualityString, int encoding) {
    if (qualityString.equals("*")) {
      return "*";
    }
    StringBuilder charQuality = new StringBuilder();
    String[] qualityScoresList = qualityString.split(" ");
    for (String qualityScore : qualityScoresList) {
      int quality = Integer.parseInt(qualityScore);
      charQuality.append((char) (quality + encoding));  // add the score to the quality string at first and convert to character
    }
    return charQuality.toString();
  }

  public String qualityToInt(String qualityString) {
    return qualityToInt(qualityString, 33);
  }

  /**
   * Reverses qualityToChar: "?I" with 33 gives "30 40".
   */
  public String qualityToInt(String qualityString, int encoding) {
    if (qualityString.equals("*")) {
      return "*";
    }
    StringBuilder intQuality = new StringBuilder();
    char[] qualityScoresList = qualityString.toCharArray();
    for (char qualityScore : qualityScoresList) {
      intQuality.append((qualityScore - encoding) + " ");
    }
    return intQuality.toString().trim();
  }

  /**
   * Holds the ungapped reference and the number of leading gap columns removed from it.
   */
  private class ReferenceTuple {

    private final String sequence;
    private final int shift;

    public ReferenceTuple(String sequence, int shift) {
      this.sequence = sequence;
      this.shift = shift;
    }

    public String getSequence() {
      return sequence;
    }

    public int getShift() {
      return shift;
    }
  }
}
