/*
 * Builds STILTS command lines (java -jar stilts.jar), runs them one after another, and merges
 * their output to cross-match several sky catalogues around one position into a single table file.
 * main reads key=value arguments and fills parallel arrays in which one index is one catalogue
 * slot: nine built-in slots, plus one per added catalogue. It moves the main catalogue into slot 1
 * and pair-matches slot 0 with slot 1, splitting the result three ways. Every other slot is
 * filtered into saveN.xml and group-matched against each split. The three results are joined with
 * concatenateXML, written in the output format, optionally filled by magicReplace, and the
 * intermediate files are deleted.
 */
package ru.lorviza.sai.klinichev;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Crossmatch {
    
    /**
     * Runs the command with its stdout passed on to this program's, reads its stderr to the end,
     * waits for the command to finish, then prints that stderr.
     * Returns false only when stderr reports "No TABLE element found" for a command without
     * "tmatch2". The same message from a tmatch2 run throws InterruptedException instead, so the
     * caller's catch skips the rest of that try block. The command is split at whitespace outside
     * double quotes and the quotes are dropped, so each quoted parameter is one argument.
     */
    public boolean processHandling(String command) throws IOException, InterruptedException {
    List<String> words = new ArrayList<>();
    // Each match is a run of non-space, non-quote characters or whole quoted spans, so in="a b"
    // out=x gives the tokens in=a b and out=x once the quotes are removed.
    Matcher word = Pattern.compile("(?:[^\\s\"]|\"[^\"]*\")+").matcher(command);
    while(word.find())
        words.add(word.group().replace("\"", ""));
    // Only stderr is piped, so draining it completely before waitFor keeps the child from blocking
    // on a full pipe.
    Process proc = new ProcessBuilder(words).redirectOutput(ProcessBuilder.Redirect.INHERIT).start();
    InputStream err = proc.getErrorStream();
    // Decoded with the platform default charset.
    String errText = new String(err.readAllBytes());
    proc.waitFor();
    
    
    System.out.println(errText); 
    // The exit status from waitFor is not consulted; only this substring in stderr decides the
    // result.
    if(errText.contains("No TABLE element found")) {
        if(command.contains("tmatch2"))
            throw new InterruptedException();
        else return false;
    }
    else return true;
}

    /**
     * Appends file2 after file1 and drops file2's first line, so only file1's header remains. If
     * file2 has no newline, indexOf gives -1 and all of file2 is kept. The result is named from
     * file1 without its extension, then "_" and file2, e.g. a.csv and b.csv give a_b.csv.
     */
    public String concatenateCSV(String file1, String file2) throws FileNotFoundException, IOException {
        String content1 = readContent(file1);
        String content2 = readContent(file2);
        int index = content2.indexOf("\n");
        String newContent = content1 + content2.substring(index+1);
        String newFile = file1.substring(0, file1.lastIndexOf("."))+ "_" + file2;
        writeContent(newContent, newFile);
        return newFile;
    }
    
    /**
     * Cuts content1 just before its closing </TABLEDATA> and resumes content2 just after its
     * opening <TABLEDATA>. The rows of file2 therefore continue inside file1's table, and file2's
     * closing tags end the document. If file1 lacks that tag, substring(0, -1) throws. The naming
     * chain in main gives table1t_table2f.xml and then table1t_table2f_table3f.xml, or the same
     * names with table1f.
     */
    public String concatenateXML(String file1, String file2) throws FileNotFoundException, IOException {
        String content1 = readContent(file1);
        String content2 = readContent(file2);
        int index1 = content1.indexOf("</TABLEDATA>");
        int index2 = content2.indexOf("<TABLEDATA>");
        String newContent = content1.substring(0, index1) + content2.substring(index2+"<TABLEDATA>".length());
        // Strips generated ID="colN " attributes with one to three digits. The next line removes
        // the "_1" that ends an attribute value, the suffix of table1's column names.
        newContent = newContent.replaceAll("ID=\"col[0-9]{1,3}\" ", "");
        newContent = newContent.replaceAll("_1\"", "\"");
        String newFile = file1.substring(0, file1.lastIndexOf("."))+ "_" + file2;
        writeContent(newContent, newFile);
        return newFile;
    }
    
    /**
     * For files ending in "csv", the zero-width regex matches at every empty field. That is a
     * position at the start of the input or after a comma or newline, followed by a comma or
     * newline, so "1,,3\n" becomes "1,999.99,3\n". Any other file has each "" plus its four
     * trailing spaces replaced by 999.99. The file is overwritten in place.
     */
    public void magicReplace(String file) throws IOException {
        String content = readContent(file);
        String newContent;
        if(file.endsWith("csv")) {
            newContent = content.replaceAll("(?<=^|[,\\n])(?=[,\\n])", "999.99");
        }
        else newContent = content.replaceAll("\"\"    ", "999.99");
        writeContent(newContent, file);
    }
    
    public static String readContent(String file) throws IOException {
        // The buffer is sized from File.length() and filled by a single read call, then decoded
        // with the platform default charset.
        byte b[] = new byte[(int) new File(file).length()];
        try (FileInputStream fis = new FileInputStream(new File(file))) {
            fis.read(b);
        }
        return new String(b);
    }
    
    public static void writeContent(String newContent, String newFile) throws IOException {
        File f = new File(newFile);
        // FileWriter creates or truncates the file, and try-with-resources closes it after the
        // flush.
        try (FileWriter fw = new FileWriter(f)) {
            fw.write(newContent);
            fw.flush();
        }
    }
    
    public void deleteFile(String file) {
        File f = new File(file);
        // File.delete returns false for a missing file and the result is ignored, so main can
        // delete intermediates that were never produced.
        f.delete();
    }
    
    /**
     * Exchanges array[index] with array[1], the main-catalogue slot; index 1 leaves the array
     * unchanged.
     */
    public void swap(String[] array, int index) {
        String temp = array[index];
        array[index] = array[1];
        array[1] = temp;
    }
    
    
    public static void main(String[] args) {
        
        Crossmatch cm = new Crossmatch();
        
        // Defaults used unless an argument overrides them.
        String ra = "298.052";
        String dec = "29.408";
        String area_radius = "0.1667";
        String crossmatch_radius = "2";
        String apass_crossmatch_radius = null;
        String main_catalogue = "IPHAS";
        Set<String> filter_conditions = new HashSet<>();
        Set<String> addcol_conditions = new HashSet<>();
        Set<String> addcat = new HashSet<>();
        boolean magic = true;
        String out = null;
        
        // Every key is tested with startsWith, and the value is the text after the first "="; with
        // no "=" the whole argument is taken. The tests do not exclude one another, so one
        // argument can match more than one key.
        for(int i=0; i<args.length; i++) {
        if(args[i].startsWith("ra"))
                ra = args[i].substring(args[i].indexOf("=")+1, args[i].length());
            if(args[i].startsWith("dec"))
                dec = args[i].substring(args[i].indexOf("=")+1, args[i].length());
            if(args[i].startsWith("area_radius"))
                area_radius = args[i].substring(args[i].indexOf("=")+1, args[i].length());
            if(args[i].startsWith("crossmatch_radius"))
                crossmatch_radius = args[i].substring(args[i].indexOf("=")+1, args[i].length());
            if(args[i].startsWith("apass_crossmatch_radius"))
                apass_crossmatch_radius = args[i].substring(args[i].indexOf("=")+1, args[i].length());
            if(args[i].startsWith("main_catalogue"))
                main_catalogue = args[i].substring(args[i].indexOf("=")+1, args[i].length());
            if(args[i].startsWith("addcat")) {
                // addcat, filter and addcol join their value directly to the next argument, e.g.
                // "filter=IPHAS:" followed by "r<20" gives "IPHAS:r<20". None of these keys may be
                // the last argument. The next argument is still parsed on its own in the following
                // iteration, and the Set drops exact duplicates.
                addcat.add(args[i].substring(args[i].indexOf("=")+1, args[i].length())+ args[i+1]);
            }
            if(args[i].startsWith("filter")) {
                filter_conditions.add(args[i].substring(args[i].indexOf("=")+1, args[i].length())+ args[i+1]);
            }
            if(args[i].startsWith("addcol")) {
                addcol_conditions.add(args[i].substring(args[i].indexOf("=")+1, args[i].length())+ args[i+1]);
            }
            if("magic_value=off".equals(args[i])) {
                magic = false;
            }
            if(args[i].startsWith("out"))  {
                out = args[i].substring(args[i].indexOf("=")+1, args[i].length());
            }
        }

        
        if(apass_crossmatch_radius == null)
            apass_crossmatch_radius = Double.toString(Double.parseDouble(crossmatch_radius)*2);
        if(out == null)
            out = "match_"+ra+"_"+dec+"_"+area_radius+"_"+crossmatch_radius+".txt";
        
        int number = 9;
        // Nine built-in slots plus one per distinct addcat entry; each array below has this
        // length.
        if(!addcat.isEmpty()) {
            number += addcat.size();
        }
        
        String.valueOf(Double.parseDouble(area_radius)*60);
        
        String[] cat = new String[number];
        String[] filename = new String[number];
        String[] values = new String[number];
        String[] query = new String[number];
        String[] columns = new String[number];
        String[] filter = new String[number];
        String[] formats = new String[number];
        boolean[] hasTable = new boolean[number];
        
        cat[0] = "APASS";
        cat[1] = "IPHAS";
        cat[2] = "ALLWISE";
        cat[3] = "URAT1";
        cat[4] = "2MASS";
        cat[5] = "USNOB1";
        cat[6] = "UCAC5";
        cat[7] = "GAIA";
        cat[8] = "VPHAS";
                
        // Each built-in slot is a VizieR VOTable cone query centred on ra/dec with radius
        // area_radius, asking for all columns and no row limit.
        filename[0] =  "http://vizier.u-strasbg.fr/viz-bin/votable/-A?-source=II/336&-out.all&-out.max=unlimited&RA=" + ra + "&DEC=" + dec + "&SR=" + area_radius;
        filename[1] =  "http://vizier.u-strasbg.fr/viz-bin/votable/-A?-source=II/321&-out.all&-out.max=unlimited&RA=" + ra + "&DEC=" + dec + "&SR=" + area_radius;
        filename[2] =  "http://vizier.u-strasbg.fr/viz-bin/votable/-A?-source=II/328&-out.all&-out.max=unlimited&RA=" + ra + "&DEC=" + dec + "&SR=" + area_radius;
        filename[3] =  "http://vizier.u-strasbg.fr/viz-bin/votable/-A?-source=I/329&-out.all&-out.max=unlimited&RA=" + ra + "&DEC=" + dec + "&SR=" + area_radius;
        filename[4] =  "http://vizier.u-strasbg.fr/viz-bin/votable/-A?-source=II/246&-out.all&-out.max=unlimited&RA=" + ra + "&DEC=" + dec + "&SR=" + area_radius;
        filename[5] =  "http://vizier.u-strasbg.fr/viz-bin/votable/-A?-source=I/284&-out.all&-out.max=unlimited&RA=" + ra + "&DEC=" + dec + "&SR=" + area_radius;
        filename[6] =  "http://vizier.u-strasbg.fr/viz-bin/votable/-A?-source=I/340&-out.all&-out.max=unlimited&RA=" + ra + "&DEC=" + dec + "&SR=" + area_radius;
        filename[7] =  "http://vizier.u-strasbg.fr/viz-bin/votable/-A?-source=I/337&-out.all&-out.max=unlimited&RA=" + ra + "&DEC=" + dec + "&SR=" + area_radius;
        filename[8] =  "http://vizier.u-strasbg.fr/viz-bin/votable/-A?-source=II/341&-out.all&-out.max=unlimited&RA=" + ra + "&DEC=" + dec + "&SR=" + area_radius;
        
        columns[0] = "RAJ2000 DEJ2000 Vmag e_Vmag Bmag e_Bmag g*mag e_g*mag r*mag e_r*mag i*mag e_i*mag";
        columns[1] = "RAJ2000 DEJ2000 r i ha a10 a10point rMJD rDetectionID rX rY iMJD iDetectionID iX iY iXi iEta haMJD haDetectionID haX haY haXi haEta";
        columns[2] = "RAJ2000 DEJ2000 eeMaj eeMin eePA W1mag e_W1mag W2mag e_W2mag RA_pm e_RA_pm DE_pm e_DE_pm pmRA e_pmRA pmDE e_pmDE";
        columns[3] = "RAJ2000 DEJ2000 sigs sigm Epoch pmRA pmDE e_pm Bmag e_Bmag Vmag e_Vmag gmag e_gmag rmag e_rmag imag e_imag";
        columns[4] = "RAJ2000 DEJ2000 errMaj errMin Jmag Hmag Kmag Qflg JD";
        columns[5] = "RAJ2000 DEJ2000 e_RAJ2000 e_DEJ2000 Epoch pmRA pmDE e_pmRA e_pmDE B1mag B1S b1f B1xi B1eta R1mag R1S R1f R1xi R1eta B2mag B2S B2f B2xi B2eta R2mag R2S R2f R2xi R2eta Imag Is If Ixi Ieta";
        columns[6] = "RAgaia DEgaia e_RAgaia e_DEgaia EPucac RAJ2000 DEJ2000 pmRA pmDE e_pmRA e_pmDE"; //for Gaia           
        columns[7] = "RA_ICRS e_RA_ICRS DE_ICRS e_DE_ICRS plx e_plx pmRA e_pmRA pmDE e_pmDE PlxpmRAcor PlxpmDEcor pmRApmDEcor <Gmag> GLON GLAT";
        columns[8] = "sourceID RAJ2000 DEJ2000 VPHASDR2 PrimaryID cleanu umagAB e_umag warningu MJDu detIDu cleang gmagAB e_gmag warningg MJDg detIDg cleanr2 r2magAB e_r2mag warningr2 MJDr2 detIDr2 cleanr rmagAB e_rmag warningr MJDr detIDr cleanHa Hamag e_Hamag warningHa MJDHa detIDHa cleani imagAB e_imag warningi MJDi detIDi";
          
        for(int i=0;i<values.length;i++) {
                // An empty format means no ifmt parameter is added for that slot.
                formats[i] = "";
        }
        
        if(!addcat.isEmpty()) {
            int add = 9;
            // Entries look like NAME:CODE, or NAME:PATH:file for a local file. Slots are filled
            // from 9 in HashSet iteration order. columns starts empty, so an added catalogue's
            // kept columns, and from them its match coordinates, come only from addcol.
            for(String c: addcat) {
                columns[add] = "";
                cat[add] = c.substring(0, c.indexOf(":"));
                String code = c.substring(c.indexOf(":")+1,c.length());
                if(!(code.startsWith("PATH:"))) {
                    filename[add] =  "http://vizier.u-strasbg.fr/viz-bin/votable/-A?-source="+ code + "&-out.all&-out.max=unlimited&RA=" + ra + "&DEC=" + dec + "&SR=" + area_radius;
                    System.out.println(cat[add]+" data will be downloaded via following URL:");
                    System.out.println(filename[add]);
                }
                else {
                    // The path is taken after the colon that ends "PATH", so it may contain
                    // further colons; a csv suffix selects csv input and anything else ascii.
                    filename[add] = code.substring(code.indexOf(":")+1,code.length());
                    System.out.println(cat[add]+" data will be looked for via following path:");
                    System.out.println(filename[add]);
                    if(filename[add].endsWith("csv"))
                        formats[add] = "csv";
                    else formats[add] = "ascii";
                }
                add++;
            }
        }
        
        for(int i=0;i<values.length;i++) {
            // Built-in filters for slots 2, 4 and 8, set before the main-catalogue swap.
            if(i==2)
                filter[i] = "equals (ccf, padWithZeros (0, 4) )";
            else if(i==4)
                filter[i] = "equals (Cflg, padWithZeros (0, 3) )";
            else if(i==8)
                filter[i] = "fPrimary == 1";
            else filter[i] = "";
        }
        
        if(!filter_conditions.isEmpty()) {
            for(String condition: filter_conditions) {
                String catName = condition.substring(0, condition.indexOf(":"));
                // A name that matches no catalogue leaves the index at 0, so its condition goes to
                // slot 0. Repeated conditions for one slot are joined with &&.
                int filterIndex = 0;
                for(int i=0; i<cat.length;i++) {
                    if(cat[i].equals(catName)) {
                        filterIndex = i;
                        break;
                    }
                }
                if(filter[filterIndex].equals(""))
                    filter[filterIndex] = condition.substring(condition.indexOf(":")+1, condition.length());
                else filter[filterIndex] = filter[filterIndex] + " && " + condition.substring(condition.indexOf(":")+1, condition.length());
            }
        }
        
        if(!addcol_conditions.isEmpty()) {
            for(String condition: addcol_conditions) {
                String catName = condition.substring(0, condition.indexOf(":"));
                // As with filters, an unknown catalogue name sends the extra columns to slot 0;
                // they are appended space-separated to the keepcols list.
                int addcolIndex = 0;
                for(int i=0; i<cat.length;i++) {
                    if(cat[i].equals(catName)) {
                        addcolIndex = i;
                        break;
                    }
                }
                if(!columns[addcolIndex].equals(""))
                    columns[addcolIndex] = columns[addcolIndex]+" ";
                columns[addcolIndex] = columns[addcolIndex]+ condition.substring(condition.indexOf(":")+1, condition.length());
            }
        }
        
        for(int i=0; i<values.length;i++) {
            // values holds the RA and Dec column names that each slot is matched on.
            if(i==6)
                values[i] = "RAgaia DEgaia"; //for GAIA
            else if(i==7)
                values[i] = "RA_ICRS DE_ICRS";
            else if(i<=8)
                values[i] = "RAJ2000 DEJ2000";
            else {
            // For extra catalogues this takes the first two words of columns, RA and Dec, e.g.
            // "a b c d" gives "a b". With fewer than two spaces the whole string is used.
            int firstIndex = columns[i].indexOf(" ");
            int secondIndex = columns[i].indexOf(" ",firstIndex+1);
            if(secondIndex==-1)
                values[i] = columns[i];
            else values[i] = columns[i].substring(0, secondIndex);
            }
        }
        
        
        int index = 1;
        // All parallel arrays are swapped together so the main catalogue sits in slot 1 and IPHAS
        // moves to the main catalogue's old index. An unknown name leaves index at 1 and the swaps
        // do nothing. Afterwards index points at IPHAS's slot, which is used when choosing the
        // IPHAS replacement below.
        if(!(main_catalogue.equals("IPHAS"))) {
            for(int i=0; i<cat.length; i++) {
                if(main_catalogue.equals(cat[i])) {
                    index = i;
                    break;
                }
            }
            cm.swap(cat,index);
            cm.swap(filename, index);
            cm.swap(columns, index);
            cm.swap(values, index);
            cm.swap(filter, index);
            cm.swap(formats, index);
        }

        String header = "java -jar stilts.jar ";
                
        for(int i=0; i<2; i++) {
            // Each input gets an optional select and then keepcols, so a filter can use columns
            // that keepcols later drops.
            query[i] = "in"+(i+1)+"=\""+filename[i]+"\" values"+(i+1)+"=\""+values[i]+"\" ";
            if(!formats[i].equals(""))
                query[i] = query[i]+ "ifmt"+(i+1)+"="+formats[i]+" ";
            
            if(!filter[i].equals(""))
                query[i] = query[i]+ "icmd"+(i+1)+"=\"select '"+filter[i]+"'\" ";
            
            query[i] = query[i] + "icmd"+(i+1)+"=\"keepcols '"+columns[i]+"'\" ";
        }
                
        
        // fixcols=all gives every column the suffix _CAT of its slot, which is why later commands
        // refer to names like RAJ2000_APASS. This match uses apass_crossmatch_radius.
        String pairMatchTemp = "fixcols=all suffix1=\"_"+cat[0]+"\" suffix2=\"_"+cat[1]+"\" matcher=sky params=\""+apass_crossmatch_radius+"\" ";
        
        // join=1or2 keeps rows from either input and leaves the unmatched side NULL, which the
        // three splits below rely on.
        String preliminary = header+"tmatch2 "+query[0]+query[1]+"join=1or2 "+pairMatchTemp+ "out=table.xml";       
        
        
        String[] pairMatch = new String[3];
        // Slot 1's values must hold two words, or index [1] throws.
        String raMain = values[1].split(" ")[0];
        String deMain = values[1].split(" ")[1];
        // STILTS NULL_ tests select rows matched in both slots (table1), only in slot 1 (table2),
        // and only in slot 0 (table3). Slot 0 is assumed to have a RAJ2000 column.
        pairMatch[0] = header+"tpipe in=table.xml cmd=\"select '!NULL_RAJ2000_"+cat[0]+" && !NULL_"+raMain+"_"+cat[1]+"'\" out=table1.xml";
        pairMatch[1] = header+"tpipe in=table.xml cmd=\"select 'NULL_RAJ2000_"+cat[0]+" && !NULL_"+raMain+"_"+cat[1]+"'\" out=table2.xml";
        pairMatch[2] = header+"tpipe in=table.xml cmd=\"select '!NULL_RAJ2000_"+cat[0]+" && NULL_"+raMain+"_"+cat[1]+"'\" out=table3.xml";
  
        
        try {
            // Slot 1 counts as present once the pair match has run (it throws when slot 1 is empty).
            hasTable[1] = cm.processHandling(preliminary);
            // An exception from the pair match skips these three splits.
            for(int i=0; i< 3; i++)
            cm.processHandling(pairMatch[i]);
        } catch (IOException | InterruptedException ex) {
            Logger.getLogger(Crossmatch.class.getName()).log(Level.SEVERE, null, ex);
        }
        
        
        int errCount = 0;
        // Every remaining slot is filtered into its own saveN.xml. hasTable[i] stays false for an
        // empty table, and that slot is left out of the group match.
        for(int i=2; i< values.length; i++) {
            // The same select-then-keepcols order as the pair match, written to saveN.xml, where N
            // is the slot index.
            String pipeQuery = header + "tpipe in=\"" + filename[i] + "\" ";
            if(!formats[i].equals(""))
                pipeQuery += "ifmt="+formats[i]+ " ";
            if(!filter[i].equals(""))
                pipeQuery += "cmd=\"select \'"+filter[i]+"\'\" ";
            pipeQuery += "cmd=\"keepcols \'"+columns[i]+"\'\" ";
            pipeQuery += "out=save"+i+".xml";     
            
            
            try {
                hasTable[i] = cm.processHandling(pipeQuery);
            } catch (IOException | InterruptedException ex) {
                Logger.getLogger(Crossmatch.class.getName()).log(Level.SEVERE, null, ex);
            }
            
            // A slot also counts as empty when processHandling threw, because hasTable[i] then
            // stays false.
            if(!(hasTable[i])) {
                ++errCount;
                System.out.println("The table from " + cat[i]+" is empty");
            }
            
        }
        
        
        // Numbering starts at 2 because in1 is the split table, and only slots with a table get
        // consecutive numbers. num counts in1 plus those slots: with nine slots and one empty
        // table, 9 - 1 - 1 = 7.
        int q = 2;
        int num = query.length - 1 - errCount; //number of input tables for the group match
        for(int i=2; i<query.length; i++) {
            if(hasTable[i]==true) {
                query[i] = "in"+q+"="+"save"+i+".xml values"+q+"=\""+values[i]+"\" suffix"+q+"=\"_"+cat[i] +"\" ";
                q++;
            }
            else 
                query[i] = "";
        }
        
        String[] groupMatch = new String[3];
        for(int i=0; i<3; i++)
            groupMatch[i] = header+"tmatchn multimode=pairs nin="+num+" ";
        // Only the matched-in-both split keeps every in1 row (join1=always). The slot-1-only split
        // matches on slot-1 coordinates, and the slot-0-only split on slot-0 RAJ2000/DEJ2000,
        // since its slot-1 columns are NULL.
        groupMatch[0] += ("in1=table1.xml values1=\""+raMain+"_"+cat[1]+" "+deMain+"_"+cat[1]+"\" join1=always ");
        groupMatch[1] += ("in1=table2.xml values1=\""+raMain+"_"+cat[1]+" "+deMain+"_"+cat[1]+"\" ");
        groupMatch[2] += ("in1=table3.xml values1=\"RAJ2000_"+cat[0]+" DEJ2000_"+cat[0]+"\" ");
        
        for(int i=0;i<3;i++) {        
        // All three group matches share the same further inputs and use crossmatch_radius.
        for(int j=2; j<query.length; j++)
            groupMatch[i]+=query[j];
        groupMatch[i]+="fixcols=all ";
        groupMatch[i]+=("matcher=sky params=\""+crossmatch_radius+"\" ");
        }
        
        // table2f.xml goes straight into the concatenation; the "t" outputs are post-processed
        // into "f" files first.
        groupMatch[0] += "out=table1t.xml";
        groupMatch[1] += "out=table2f.xml";
        groupMatch[2] += "out=table3t.xml";
        
        String iphasReplace = header;
        iphasReplace += "tpipe in=table1t.xml ";
        // r and i values below 13 are replaced by the values of columns $9 and $11, and ha values
        // below 13 by NULL.
        String cmd_r = "cmd=\"replacecol r_IPHAS_1 'r_IPHAS_1 < 13 ? $9 : r_IPHAS_1'\" ";
        String cmd_i = "cmd=\"replacecol i_IPHAS_1 'i_IPHAS_1 < 13 ? $11 : i_IPHAS_1'\" ";
        String cmd_ha = "cmd=\"replacecol ha_IPHAS_1 'ha_IPHAS_1 < 13 ? NULL : ha_IPHAS_1'\" ";
        iphasReplace = iphasReplace + cmd_r + cmd_i + cmd_ha + "out=table1f.xml";
        if(!(cat[1].equals("IPHAS")))
            iphasReplace = iphasReplace.replaceAll("_1","");
        
        String apassTransform = header;
        apassTransform += "tpipe in=table3t.xml ";
        // Rewrites columns $9 and $11 of the slot-0-only result with linear expressions in those
        // two columns.
        String cmd_r3 = "cmd=\"replacecol $9 '$9-0.121+0.032*($9-$11)'\" ";
        String cmd_i3 = "cmd=\"replacecol $11 '$11-0.364+0.006*($9-$11)'\" ";
        apassTransform += cmd_r3 + cmd_i3;
        apassTransform += "out=table3f.xml";
        
        // Stays table1t.xml unless the IPHAS replacement runs, so the concatenation reads
        // whichever file holds the first split.
        String firstTable = "table1t.xml";
        try {
        for(int i=0; i<3; i++)
            cm.processHandling(groupMatch[i]);
        // The replacement runs only when IPHAS's slot produced a table; for slot 0 this is never
        // true, because hasTable[0] is never set.
        if(hasTable[index]==true) {
            cm.processHandling(iphasReplace);
            firstTable = "table1f.xml";
        }
        cm.processHandling(apassTransform);
        String concatResult = cm.concatenateXML(cm.concatenateXML(firstTable, "table2f.xml"), "table3f.xml");
        // Names ending in txt are written with ofmt=ascii, and any other name without ofmt.
        if(out.endsWith("txt"))
            cm.processHandling(header+"tpipe in="+concatResult+" out="+out+" ofmt=ascii");
        else cm.processHandling(header+"tpipe in="+concatResult+" out="+out);
        if(magic) {
            // A name ending in csv uses magicReplace's csv branch, and everything else, including
            // the default .txt, uses the other branch.
            cm.magicReplace(out);
        }
        } catch (IOException | InterruptedException ex) {
            Logger.getLogger(Crossmatch.class.getName()).log(Level.SEVERE, null, ex);
        }
        // Cleanup sits outside the try, so it also runs after a failed step.
        cm.deleteFile("table.xml");
        cm.deleteFile("table1.xml");
        cm.deleteFile("table2.xml");
        cm.deleteFile("table3.xml");
        cm.deleteFile("table1t.xml");
        cm.deleteFile("table3t.xml");
        cm.deleteFile("table1f.xml");
        cm.deleteFile("table2f.xml");
        cm.deleteFile("table3f.xml");
        
        // Removes the two concatenation outputs, named from firstTable as concatenateXML builds
        // them.
        cm.deleteFile(firstTable.substring(0, firstTable.lastIndexOf("."))+"_table2f.xml");
        cm.deleteFile(firstTable.substring(0, firstTable.lastIndexOf("."))+"_table2f_table3f.xml");
        // Removes saveN.xml for every slot from 2 up, whether or not it was written.
        for(int i=2; i<query.length; i++) {
            cm.deleteFile("save"+i+".xml");
        }
    }
    
}
