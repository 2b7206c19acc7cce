/*
 * Builds a PGD object from an XML document in the PGD layout, walking it with JDOM and XPath.
 * parse reads the sections in a fixed order: header settings, locus descriptions, populations with
 * their individuals and data, then structures and distance matrices. That order matters because
 * later sections look up loci and populations that earlier ones added to the PGD. Tag names come
 * from string fields set in the constructor, and counters give default names to unnamed loci,
 * populations, individuals, reads, structures and groups. Bad input ends in a ParseException, in a
 * logged error with null, or in a logged error with the partly filled PGD, depending on where it
 * is found.
 */
package ch.cydarel.iee.cmpg.pgdspider.model.parser;

import ch.cydarel.iee.cmpg.pgdspider.model.controller.Controller;
import ch.cydarel.iee.cmpg.pgdspider.model.exception.ParseException;
import ch.cydarel.iee.cmpg.pgdspider.model.fileinfo.util.FileFormatEnum;
import ch.cydarel.iee.cmpg.pgdspider.model.fileinfo.util.FileInfo;
import ch.cydarel.iee.cmpg.pgdspider.model.fileinfo.util.FileInfoFactory;
import ch.cydarel.iee.cmpg.pgdspider.model.question.Question;
import ch.cydarel.iee.cmpg.pgdspider.pgd.DataDNA;
import ch.cydarel.iee.cmpg.pgdspider.pgd.DataMicrosat;
import ch.cydarel.iee.cmpg.pgdspider.pgd.DataNGS;
import ch.cydarel.iee.cmpg.pgdspider.pgd.DataSNP;
import ch.cydarel.iee.cmpg.pgdspider.pgd.DataStandard;
import ch.cydarel.iee.cmpg.pgdspider.pgd.DataTypeEnum;
import ch.cydarel.iee.cmpg.pgdspider.pgd.DistMatrix;
import ch.cydarel.iee.cmpg.pgdspider.pgd.Group;
import ch.cydarel.iee.cmpg.pgdspider.pgd.Ind;
import ch.cydarel.iee.cmpg.pgdspider.pgd.Locus;
import ch.cydarel.iee.cmpg.pgdspider.pgd.PGD;
import ch.cydarel.iee.cmpg.pgdspider.pgd.Pop;
import ch.cydarel.iee.cmpg.pgdspider.pgd.Read;
import ch.cydarel.iee.cmpg.pgdspider.pgd.Structure;
import ch.cydarel.iee.cmpg.pgdspider.util.SamFile;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;
import org.jdom.xpath.XPath;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;

/**
 * Reads the data in the PGD file-format to a PGD object.
 */
public class PGDParser implements SpiderParser {

    /**
     * Platform line separator, tried first when splitting distance-matrix text into rows.
     */
    private static final String NEWLINE =
            System.getProperties().getProperty("line.separator");
    private final Logger log;
    /**
     * Format descriptor fetched once for the PGD format; getFormat, getFileFormatInfo and toString
     * all read from it.
     */
    private final FileInfo fileFormatInfo;
    /**
     * Nothing in this class adds to this list, so getParserQuestions returns the same empty list
     * each time.
     */
    private final List<Question> parserQuestions;
    /**
     * Stays 0 while parse runs and is set to the stream's available() count only after every
     * section has been read.
     */
    private int readProgress;
    /**
     * This field and the string fields below hold the XML element names that the XPath expressions
     * and getChild calls look for; they are assigned in the constructor.
     */
    private String root;
    private String header;
    private String organism;
    private String ploidy;
    private String missing;
    private String gap;
    private String gameticPhase;
    private String recessiveData;
    private String loci;
    private String lociDataType;
    private String locus;
    private String locusDataType;
    private String locusChromosome;
    private String locusLocation;
    private String locusGenic;
    private String locusLength;
    private String locusAncestralState;
    private String locusLinks;
    private String locusComments;
    private String population;
    private String popGeogCoord;
    private String popLingGroup;
    private String popLoci;
    private String ind;
    private String indLoci;
    private String indGeogCoord;
    private String indLingGroup;
    private String indFreq;
    private String data;
    private String read;
    private String start;
    private String quality;
    private String structure;
    private String group;
    private String distanceMatrix;
    private String matrixLabels;
    private String matrix;
    /**
     * The single result object, created in the constructor; parse fills this object and returns
     * it, so each call of parse on one parser adds to the same PGD.
     */
    private PGD pgd;

    /**
     * @param controller invokes the program
     */
    public PGDParser(Controller controller) {
        this.log = LogManager.getLogger(this.getClass().getName());
        this.fileFormatInfo = FileInfoFactory.getFileInfoInstance(FileFormatEnum.PGD);
        this.parserQuestions = new ArrayList<Question>();
        this.readProgress = 0;
        // Element names used by parse; note that the loci field maps to the element
        // "dataDescription", and lociDataType to its "dataType" child.
        this.root = "PGD";
        this.header = "header";
        this.organism = "organism";
        this.ploidy = "ploidy";
        this.missing = "missing";
        this.gap = "gap";
        this.gameticPhase = "gameticPhase";
        this.recessiveData = "recessiveData";
        this.loci = "dataDescription";
        this.lociDataType = "dataType";
        this.locus = "locus";
        this.locusDataType = "locusDataType";
        this.locusChromosome = "locusChromosome";
        this.locusLocation = "locusLocation";
        this.locusGenic = "locusGenic";
        this.locusLength = "locusLength";
        this.locusAncestralState = "locusAncestralState";
        this.locusLinks = "locusLinks";
        this.locusComments = "locusComments";
        this.population = "population";
        this.popGeogCoord = "popGeogCoord";
        this.popLingGroup = "popLingGroup";
        this.popLoci = "popLoci";
        this.ind = "ind";
        this.indLoci = "indLoci";
        this.indGeogCoord = "indGeogCoord";
        this.indLingGroup = "indLingGroup";
        this.indFreq = "indFreq";
        this.data = "data";
        this.read = "read";
        this.start = "start";
        this.quality = "quality";
        this.structure = "structure";
        this.group = "group";
        this.distanceMatrix = "distanceMatrix";
        this.matrixLabels = "matrixLabels";
        this.matrix = "matrix";
        this.pgd = new PGD(0);
    }

    /**
     * Reports 0 before and during parse, and the byte count from available() once parse has
     * reached its end.
     */
    @Override
    public int getParseProgress() {
        return this.readProgress;
    }

    /**
     * Reads the whole stream into a JDOM tree, then copies each section into the PGD in document
     * order. A ParseException covers unparsable XML, unreadable input and any other runtime
     * failure. An individual whose frequency is not an integer, a distance matrix row with more
     * columns than the matrix has rows, or running out of memory returns null. Missing loci for an
     * individual or a non-numeric microsatellite value returns the PGD as filled so far.
     */
    @Override
    public PGD parse(InputStream inputStream) throws ParseException {

        try {

            log.debug("Reading data from inputstream...");
            this.readProgress = 0;
            // Captured before parsing so the progress value can be set to it at the end; the
            // parser consumes the stream, so it cannot be measured afterwards.
            int streamSize = inputStream.available();

            SAXBuilder parser = new SAXBuilder();
            // Both features are switched off so the parser does not load external general or
            // parameter entity content while building the document.
            parser.setFeature("http://xml.org/sax/features/external-general-entities", false);
            parser.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            // Any entity the parser still asks to resolve is handed an empty reader, so it
            // contributes no text.
            parser.setEntityResolver(new EntityResolver() {
                @Override
                public InputSource resolveEntity(String publicId, String systemId) {
                    return new InputSource(new StringReader(""));
                }
            });
            // The whole document is held in memory from here on; a memory shortage lands in the
            // OutOfMemoryError handler below.
            Document doc = parser.build(inputStream);
            Element headerTag;
            {

                // If the root has no header element, headerTag is null and the getAttribute call
                // below throws, which the final Throwable handler turns into a ParseException.
                XPath headerPath = XPath.newInstance(this.root + "/" + this.header);
                headerTag = (Element) headerPath.selectSingleNode(doc);
                // Each optional header child is checked for presence before its text is read, so
                // an absent element leaves the PGD's own default untouched.
                if (XPath.selectSingleNode(doc, headerPath + "/" + this.ploidy)
                        != null) {
                    String ploidyString = XPath
                            .newInstance(headerPath + "/" + this.ploidy)
                            .valueOf(doc).trim();
                    // "mixed" in any case skips setPloidy. Any other text must parse as an int;
                    // for example "abc" throws NumberFormatException, which ends as a
                    // ParseException.
                    if (!ploidyString.equalsIgnoreCase("mixed")) {
                        pgd.setPloidy(Integer.parseInt(ploidyString));
                    }
                }
                if (headerTag.getAttribute("title") != null) {
                    pgd.setTitle(headerTag.getAttributeValue("title"));
                }
                if (XPath.selectSingleNode(doc, headerPath + "/" + this.organism)
                        != null) {
                    pgd.setOrganism(XPath
                            .newInstance(headerPath + "/" + this.organism)
                            .valueOf(doc).trim());
                }
                if (XPath.selectSingleNode(doc, headerPath + "/" + this.missing)
                        != null) {
                    pgd.setMissing(XPath
                            .newInstance(headerPath + "/" + this.missing)
                            .valueOf(doc).trim());
                }
                if (XPath.selectSingleNode(doc, headerPath + "/" + this.gap) != null) {
                    // Only the first character of the trimmed text is kept, so "-x" gives '-'. An
                    // empty gap element makes charAt throw, which the Throwable handler turns into
                    // a ParseException.
                    pgd.setGap(
                            XPath.newInstance(headerPath + "/" + this.gap).valueOf(doc)
                                    .trim().charAt(0));
                }
                if (XPath.selectSingleNode(doc,
                        headerPath + "/" + this.gameticPhase) != null) {
                    String phase = XPath
                            .newInstance(headerPath + "/" + this.gameticPhase)
                            .valueOf(doc).trim();
                    // Only "Known", ignoring case, gives true; any other text, including an empty
                    // element, sets false.
                    if (phase.equalsIgnoreCase("Known")) {
                        pgd.setGameticPhase(true);
                    } else {
                        pgd.setGameticPhase(false);
                    }
                }
                if (XPath.selectSingleNode(doc,
                        headerPath + "/" + this.recessiveData) != null) {
                    String recessive = XPath
                            .newInstance(headerPath + "/" + this.recessiveData)
                            .valueOf(doc).trim();
                    // Only "yes", ignoring case, counts as recessive data; any other value sets
                    // false.
                    if (recessive.equalsIgnoreCase("yes")) {
                        pgd.setRecessiveData(true);
                    } else {
                        pgd.setRecessiveData(false);
                    }
                }
            }
            // Stays null when the document declares "mixed", and null then means each locus names
            // its own type.
            DataTypeEnum typeEnum = null;
            {
                String type = XPath
                        .newInstance(this.root + "/" + this.loci + "/" + this.lociDataType)
                        .valueOf(doc).trim();
                // With a single declared type, that type is registered once here and reused for
                // every locus, and for every locus created later on the fly.
                if (!type.equalsIgnoreCase("mixed")) {
                    typeEnum = pgd.getEnum(type);
                    pgd.addDataType(typeEnum);
                }
            }
            List<Element> locusList;
            // Counts every locus element, named or not, and carries on into the data section,
            // where auto-created loci take the next numbers. With three locus elements, the first
            // two with ids, the third becomes "Locus_3", and the next auto-created locus is
            // "Locus_4".
            int lociCount = 1;
            {
                locusList = XPath.selectNodes(doc, this.root + "/" + this.loci + "/"
                        + this.locus);

                for (Element oneLocus : locusList) {
                    DataTypeEnum t;
                    if (typeEnum == null) {
                        // In mixed mode each locus element must carry a locusDataType child, and
                        // every type seen is registered with the PGD.
                        t = pgd.getEnum(oneLocus.getChildTextTrim(this.locusDataType));
                        pgd.addDataType(t);
                    } else {
                        t = typeEnum;
                    }
                    Locus l;
                    if (oneLocus.getAttribute("id") != null) {
                    l = new Locus(oneLocus.getAttributeValue("id"), t);
                    } else {
                        l = new Locus("Locus_" + lociCount, t);
                    }
                    lociCount += 1;

                    // Added straight to pgd.locusList, in document order; this order is the
                    // fallback locus order for individuals that name no loci.
                    pgd.locusList.add(l);
                    if (oneLocus.getChild(this.locusChromosome) != null) {
                        l.setChromosome(oneLocus.getChildTextTrim(this.locusChromosome));
                    }
                    if (oneLocus.getChild(this.locusLocation) != null) {
                        l.setLocation(oneLocus.getChildTextTrim(this.locusLocation));
                    }
                    if (oneLocus.getChild(this.locusLength) != null) {
                        // A non-numeric length throws NumberFormatException, which ends as a
                        // ParseException.
                        l.setLength(Long.parseLong(
                                oneLocus.getChildTextTrim(this.locusLength)));
                    }
                    if (oneLocus.getChild(this.locusAncestralState) != null) {
                        l.setAncestralState(
                                oneLocus.getChildTextTrim(this.locusAncestralState));
                    }
                    if (oneLocus.getChild(this.locusLinks) != null) {
                        l.setLinks(oneLocus.getChildTextTrim(this.locusLinks));
                    }
                    if (oneLocus.getChild(this.locusComments) != null) {
                        l.setComments(oneLocus.getChildTextTrim(this.locusComments));
                    }
                    if (oneLocus.getChild(this.locusGenic) != null) {
                        // Only "coding", ignoring case, marks the locus as genic; any other text
                        // sets false.
                        if (oneLocus.getChildTextTrim(this.locusGenic)
                                .equalsIgnoreCase("coding")) {
                            l.setGenic(true);
                        } else {
                            l.setGenic(false);
                        }
                    }
                }
            }
            List<Element> popList;
            {
                popList = XPath.selectNodes(doc, this.root + "/" + this.population);
                // These counters live outside the population loop, so numbering runs on across
                // populations. Two unnamed individuals in the first population become Ind_1 and
                // Ind_2, and the first unnamed one in the next population becomes Ind_3.
                int popCount = 1;
                int indCount = 1;
                int readCount = 1;
                for (Element onePop : popList) {
                    Pop p;
                    // Unnamed populations get "Pop_" plus their position among all population
                    // elements, named or not.
                    if (onePop.getAttribute("name") != null) {
                        p = new Pop(onePop.getAttributeValue("name"));
                    } else {
                        p = new Pop("Pop_" + popCount);
                    }

                    popCount += 1;
                    pgd.addPopulation(p);
                    if (onePop.getChild(this.popLingGroup) != null) {
                        p.setLingGroup(onePop.getChildTextTrim(this.popLingGroup));
                    }
                    if (onePop.getChild(this.popGeogCoord) != null) {
                        p.setLocation(onePop.getChildTextTrim(this.popGeogCoord));
                    }

                    ArrayList<Locus> popLociList = new ArrayList<Locus>();
                    Locus l;
                    // A comma-separated list of locus names, trimmed one by one; it becomes the
                    // default locus order for every individual in this population.
                    if (onePop.getChild(this.popLoci) != null) {
                        String[] popLociArray = onePop.getChildTextTrim(this.popLoci)
                                .split(",");
                        for (String onePopLoci : popLociArray) {
                            onePopLoci = onePopLoci.trim();
                            l = pgd.getLocusByName(onePopLoci);
                            if (l == null) {
                                // An unknown name creates a new locus on the spot with the
                                // document-wide type, which is null in mixed mode.
                                l = new Locus(onePopLoci, typeEnum);
                                pgd.addLocus(l);
                            }
                            popLociList.add(l);
                        }
                    }

                    List<Element> indList = onePop.getChildren(this.ind);
                    Ind i;
                    for (Element oneInd : indList) {

                        // A name already used in this population returns the existing Ind, so
                        // repeated ind elements with one name add data to a single individual.
                        if (oneInd.getAttribute("name") != null) {
                            i = p.getIndByName(oneInd.getAttributeValue("name"));
                            if (i == null) {
                                i = new Ind(oneInd.getAttributeValue("name"));
                                p.addInd(i);
                            }
                        } else {
                            i = new Ind("Ind_" + indCount);
                            p.addInd(i);
                        }

                        // Incremented for named individuals too, so unnamed ones are numbered by
                        // position among all ind elements.
                        indCount += 1;

                        if (oneInd.getChild(this.indLingGroup) != null) {
                            i.setLingGroup(oneInd.getChildTextTrim(this.indLingGroup));
                        }
                        if (oneInd.getChild(this.indGeogCoord) != null) {
                            i.setLocation(oneInd.getChildTextTrim(this.indGeogCoord));
                        }
                        if (oneInd.getChild(this.indFreq) != null) {
                            // A non-integer frequency stops the whole parse and returns null
                            // rather than throwing.
                            try {
                                i.setFrequency(
                                        Integer.parseInt(oneInd.getChildTextTrim(this.indFreq)));
                            } catch (NumberFormatException nfe) {
                                log.error("Frequency tag within ind " + i.name + " is not an integer!");
                                return null;
                            }
                        }
                        ArrayList<Locus> indLociList = new ArrayList<Locus>();
                        // Locus order for this individual, by priority: its own indLoci list, then
                        // the population's popLoci, then all declared loci. If none exists, the
                        // list stays empty and loci are created as data columns appear.
                        if (oneInd.getChild(this.indLoci) != null) {
                            String[] indLociArray = oneInd.getChildTextTrim(this.indLoci)
                                    .split(",");
                            for (String oneIndLoci : indLociArray) {
                                oneIndLoci = oneIndLoci.trim();
                                l = pgd.getLocusByName(oneIndLoci);
                                if (l == null) {
                                    l = new Locus(oneIndLoci, typeEnum);
                                    pgd.addLocus(l);
                                }

                                indLociList.add(l);

                            }
                        } else if (!popLociList.isEmpty()) {
                            indLociList = popLociList;
                        } else if (pgd.locusList.size() > 0) {
                            indLociList = pgd.locusList;
                        }

                        DataTypeEnum t;
                        // In mixed mode the data type comes from the first locus in the
                        // individual's list, so every locus of one individual is read with that
                        // single type.
                        if (typeEnum == null) {

                            if (indLociList.isEmpty()) {
                                log.error("Loci specification is missing in ind " + i.name + "!");
                                // Returns the partly built PGD instead of throwing; populations
                                // and individuals after this one are not read.
                                return this.pgd;
                            } else {
                                t = indLociList.get(0).type;
                            }
                        } else {
                            t = typeEnum;
                        }

                        List<Element> dataList;
                        // NGS data is held as read elements instead of data elements, and all
                        // reads of the individual go into one DataNGS.
                        if (t == DataTypeEnum.NGS) {
                            List<Element> readList = oneInd.getChildren(this.read);
                            DataNGS dataNGS = new DataNGS();
                            // The DataNGS is attached to the first locus only; with no loci, a
                            // fresh "Locus_1" is created, not a name taken from lociCount.
                            if (!indLociList.isEmpty()) {
                                i.addData(indLociList.get(0), dataNGS);
                            } else {
                                Locus locus = new Locus("Locus_1", typeEnum);
                                pgd.addLocus(locus);
                                i.addData(locus, dataNGS);
                            }

                            for (Element oneRead : readList) {
                                Read read;
                                if (oneRead.getAttribute("name") != null) {
                                    read = new Read(oneRead.getAttributeValue("name"), oneRead.getChildTextTrim(this.data));
                                } else {
                                    read = new Read("Read_" + readCount, oneRead.getChildTextTrim(this.data));
                                }

                                // Shared by all individuals and populations, so unnamed reads are
                                // numbered across the whole document, like Read_1, Read_2 and
                                // Read_3 spread over two individuals.
                                readCount++;
                                if (oneRead.getChild(this.start) != null) {
                                    // The start must be a whole number; other text throws and ends
                                    // as a ParseException.
                                    read.setStart(Long.parseLong(oneRead.getChildTextTrim(this.start)));
                                }
                                if (oneRead.getChild(this.quality) != null) {
                                    String qualityString = oneRead.getChildTextTrim(this.quality);
                                    SamFile s = new SamFile();
                                    // The quality text is passed, together with the value 33, to
                                    // SamFile.qualityToChar, and the result is stored on the read.
                                    read.setQuality(s.qualityToChar(qualityString, 33));
                                }

                                dataNGS.addData(read);
                            }
                            // Skips the data-element parsing below, since NGS individuals carry no
                            // data elements.
                            continue;
                        } else {
                            dataList = oneInd.getChildren(this.data);
                        }
                        // True only while the first data row of this individual is read; that row
                        // decides how many per-locus data objects exist.
                        boolean first = true;

                        // Each data element is one comma-separated row, with one column per locus.
                        // The first row creates one data object per column, and later rows append
                        // to the same objects. Rows "A,C" and "G,T" give column 0 the values A
                        // then G, and column 1 the values C then T. A later row with more columns
                        // than the first makes indDataList.get(j) throw, which ends as a
                        // ParseException.
                        if (t == DataTypeEnum.SNP) {

                            ArrayList<DataSNP> indDataList = new ArrayList<DataSNP>();

                            for (Element oneData : dataList) {

                                String[] oneDataArray = oneData.getText().split(",");

                                for (int j = 0; j < oneDataArray.length; j++) {
                                    DataSNP dataSNP;
                                    String oneDataItem;
                                    if (first) {
                                        dataSNP = new DataSNP(false);

                                        // With a locus list, column j goes to locus j; a first row
                                        // with more columns than the list has entries throws,
                                        // which ends as a ParseException.
                                        if (!indLociList.isEmpty()) {
                                            i.addData(indLociList.get(j), dataSNP);
                                        } else {
                                            Locus locus = new Locus("Locus_" + lociCount, typeEnum);
                                            lociCount++;
                                            pgd.addLocus(locus);
                                            i.addData(locus, dataSNP);
                                        }

                                        indDataList.add(dataSNP);
                                    }
                                    dataSNP = indDataList.get(j);

                                    oneDataItem = oneDataArray[j].trim();
                                    // One integer item is enough to set the flag to true, and
                                    // nothing here sets it back, so "1,A" rows leave the first
                                    // column marked as digits.
                                    try {
                                        Integer.parseInt(oneDataItem);
                                        dataSNP.setIsDigit(true);
                                    } catch (NumberFormatException e) {
                                    }

                                    dataSNP.addData(oneDataItem);
                                }
                                first = false;
                            }
                        } else if (t == DataTypeEnum.DNA) {
                            // Same row and column scheme as SNP, but each value is a sequence
                            // string.
                            ArrayList<DataDNA> indDataList = new ArrayList<DataDNA>();
                            for (Element oneData : dataList) {
                                String[] oneDataArray = oneData.getText().split(",");
                                for (int j = 0; j < oneDataArray.length; j++) {
                                    DataDNA dataDNA;
                                    if (first) {
                                        dataDNA = new DataDNA();
                                        if (!indLociList.isEmpty()) {
                                            Locus locus = indLociList.get(j);
                                            // Locus length is taken from the trimmed sequence in
                                            // the first row only; later rows do not change it.
                                            locus.setLength(oneDataArray[j].trim().length());
                                            i.addData(locus, dataDNA);
                                        } else {
                                            Locus locus = new Locus("Locus_" + lociCount, typeEnum);
                                            locus.setLength(oneDataArray[j].trim().length());
                                            lociCount++;
                                            pgd.addLocus(locus);
                                            i.addData(locus, dataDNA);
                                        }
                                        indDataList.add(dataDNA);
                                    }
                                    dataDNA = indDataList.get(j);
                                    dataDNA.addData(new StringBuilder(oneDataArray[j].trim()));
                                }
                                first = false;
                            }
                        } else if (t == DataTypeEnum.STANDARD) {

                            // Same row and column scheme as SNP, storing each trimmed item as text
                            // with no conversion.
                            ArrayList<DataStandard> indDataList = new ArrayList<DataStandard>();

                            for (Element oneData : dataList) {

                                String[] oneDataArray = oneData.getText().split(",");

                                for (int j = 0; j < oneDataArray.length; j++) {
                                    DataStandard dataStandard;

                                    if (first) {

                                        dataStandard = new DataStandard();
                                        if (!indLociList.isEmpty()) {
                                            i.addData(indLociList.get(j), dataStandard);
                                        } else {
                                            Locus locus = new Locus("Locus_" + lociCount, typeEnum);
                                            lociCount++;
                                            pgd.addLocus(locus);
                                            i.addData(locus, dataStandard);
                                        }

                                        indDataList.add(dataStandard);
                                    }

                                    dataStandard = indDataList.get(j);
                                    dataStandard.addData(oneDataArray[j].trim());
                                }
                                first = false;
                            }

                        } else if (t == DataTypeEnum.MICROSAT) {

                            // Same row and column scheme as SNP; values must be integers or the
                            // header's missing marker.
                            ArrayList<DataMicrosat> indDataList = new ArrayList<DataMicrosat>();

                            for (Element oneData : dataList) {
                                String[] oneDataArray = oneData.getText().split(",");
                                for (int j = 0; j < oneDataArray.length; j++) {
                                    DataMicrosat dataMicrosat;
                                    if (first) {
                                        dataMicrosat = new DataMicrosat(true);

                                        if (!indLociList.isEmpty()) {
                                            i.addData(indLociList.get(j), dataMicrosat);
                                        } else {
                                            Locus locus = new Locus("Locus_" + lociCount, typeEnum);
                                            lociCount++;
                                            pgd.addLocus(locus);
                                            i.addData(locus, dataMicrosat);
                                        }

                                        indDataList.add(dataMicrosat);
                                    }
                                    dataMicrosat = indDataList.get(j);
                                    String stringData = oneDataArray[j].trim();
                                    // A value equal to the header's missing string is stored as
                                    // the PGD's microsatellite missing value instead of being
                                    // parsed.
                                    if (stringData.equals(pgd.getMissing())) {
                                        dataMicrosat.addData(pgd.getMicrosatMissing());
                                    } else {
                                        try {
                                            dataMicrosat
                                                    .addData(Integer.parseInt(stringData));
                                        } catch (NumberFormatException e) {
                                            // A non-numeric entry stops parsing and returns the
                                            // PGD as filled so far, without throwing.
                                            log.error("Entry " + stringData + " is not a number!");
                                            return this.pgd;
                                        }
                                    }
                                }
                                first = false;
                            }
                        }
                    }
                }
            }
            // Read only after all populations exist, because groups refer to populations by name.
            List<Element> structureList;
            {
                structureList = XPath.selectNodes(doc, this.root + "/" + this.structure);
                int structureCount = 1;
                Structure s;
                for (Element oneStructure : structureList) {
                    if (oneStructure.getAttribute("name") != null) {
                        s = new Structure(oneStructure.getAttributeValue("name"));
                    } else {
                        s = new Structure("Structure_" + structureCount);
                    }
                    structureCount++;
                    pgd.addStructure(s);

                    // Group numbering restarts for each structure, so every structure's first
                    // unnamed group is Group_1.
                    int groupCount = 1;
                    Group g;
                    List<Element> groupList = oneStructure.getChildren(this.group);
                    for (Element oneGroup : groupList) {
                        if (oneGroup.getAttribute("name") != null) {
                            g = new Group(oneGroup.getAttributeValue("name"));
                        } else {
                            g = new Group("Group_" + groupCount);
                        }
                        groupCount++;

                        s.addGroup(g);
                        // Comma-separated population names; each is trimmed and looked up among
                        // the populations already added.
                        String[] groupPopList = oneGroup.getTextTrim().split(",");
                        for (String onePop : groupPopList) {
                            onePop = onePop.trim();
                            Pop pop = pgd.getPopByName(onePop);
                            if (pop != null) {
                                g.addPop(pop);
                            } else {
                                // Unknown names are logged and skipped, so a group can end up with
                                // fewer populations than listed, or none.
                                log.warn("Population " + onePop + " in Structure doesn't have data --> ignored");
                            }
                        }
                    }
                }
            }
            List<Element> distMatrixList;
            {
                distMatrixList = XPath.selectNodes(doc, this.root + "/" + this.distanceMatrix);

                for (Element oneDistMatrix : distMatrixList) {
                    // Labels are split on commas and trimmed. If the matrixLabels or matrix child
                    // is absent, getChildTextTrim returns null and the split throws, which ends as
                    // a ParseException.
                    String[] labels = oneDistMatrix.getChildTextTrim(this.matrixLabels).split(",");
                    for (int i = 0; i < labels.length; i++) {
                        labels[i] = labels[i].trim();
                    }
                    String matrixData = oneDistMatrix.getChildTextTrim(this.matrix);

                    // Tries the platform line separator first; if that yields one row or none, it
                    // splits again on "\n" with an optional "\r", so files written on another
                    // platform still give rows.
                    String[] matrixRows = matrixData.split(NEWLINE);
                    if (matrixRows.length <= 1) {
                        matrixRows = matrixData.split("\\r?\\n");
                    }

                    // The matrix is square, sized by its row count. A row with fewer columns
                    // leaves null cells. A row with more columns, such as "1,2,3,4" in a three-row
                    // matrix, overflows index 3 and makes parse return null.
                    String[][] matrixValues = new String[matrixRows.length][matrixRows.length];
                    try {
                        for (int j = 0; j < matrixRows.length; j++) {
                            String[] matrixColums = matrixRows[j].split(",");
                            for (int i = 0; i < matrixColums.length; i++) {
                                matrixValues[j][i] = matrixColums[i].trim();
                            }
                        }
                    } catch (ArrayIndexOutOfBoundsException e) {
                        log.error("matrix has not the same number of rows and columns");
                        return null;
                    }

                    // Labels and values are stored as given; the shown code does not check that
                    // the label count matches the row count.
                    DistMatrix distMatrix = new DistMatrix(labels, matrixValues);
                    pgd.addDistMatrixList(distMatrix);
                    if (oneDistMatrix.getAttribute("name") != null) {
                        distMatrix.setName(oneDistMatrix.getAttributeValue("name"));
                    }
                }
            }

            // file has been read
            this.readProgress = streamSize;
            // Progress is set to the full stream size only here, just before the filled PGD is
            // returned.
            return this.pgd;
        } catch (JDOMException e) {
            // Unparsable XML is logged, with the cause at debug level, and reported as a
            // ParseException.
            log.error("Input is not well-formed!");
            log.debug(e, e);
            throw new ParseException("Input is not well-formed!");
        } catch (IOException e) {
            // Read failures on the stream are reported with a ParseException of their own.
            log.error("Input is not readable!");
            log.debug(e, e);
            throw new ParseException("Input is not readable!");
        } catch (OutOfMemoryError e) {
            // Running out of memory is the only handler that returns null instead of throwing;
            // being an Error, it is caught here before the general Throwable handler.
            log.debug(e.getMessage(), e);
            log.error("not enough memory. To increase the allowed memory see help.");
            return null;
        } catch (Throwable t) {
            // Every other failure, such as number parsing or null and index errors from malformed
            // content, becomes the same "not readable" ParseException.
            log.error("Input is not readable!");
            log.debug(t, t);
            throw new ParseException("Input is not readable!");
        }
    }

    @Override
    public FileFormatEnum getFormat() {
        return this.fileFormatInfo.getFormat();
    }

    /**
     * Returns the descriptor created in the constructor, the same instance on every call.
     */
    @Override
    public FileInfo getFileFormatInfo() {
        return this.fileFormatInfo;
    }

    @Override
    public List<Question> getParserQuestions() {
        return this.parserQuestions;
    }

    /**
     * The parser's text form is the name of its file format, taken from the stored descriptor.
     */
    @Override
    public String toString() {
        return this.fileFormatInfo.getFormat().toString();
    }
}
