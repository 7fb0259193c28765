package wcds.dbi.client;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.TimeZone;

public class UpdateMsg {

 public UpdateMsg(String[] args) {

    String msgInFileName = null;
    String msgOutFileName = null;
    String lookBackHours = null;
    String lookForwardHours = null;

	String startDateTime = null;
	String endDateTime = null;
	

     
    if (args.length != 4) {
       System.out.println("\nUpdateMsg - FATAL ERROR - Incorrect number of parameters");
       message();
       System.exit(-1);
    }

    System.out.println("UpdateMsg: " + args[0] + "  " + args[1] + "  " + args[2] + "  " + args[3]);

    lookBackHours = args[0];
    lookForwardHours = args[1];
    msgInFileName = args[2];
    msgOutFileName = args[3];

    int backHours = -9999;
    int forwardHours = -9999;
    try {
       backHours = Integer.parseInt(lookBackHours);
       forwardHours = Integer.parseInt(lookForwardHours);
    } catch (NumberFormatException e) {
       System.out.println("Fatal Error - LookBack or LookForward hours invalid");
       System.out.println("LookBackHours: " + lookBackHours);
       System.out.println("LookForwardHours: " + lookForwardHours);
       message();
       System.exit(-1);
    }

    String line1 = null;
    String line2 = null;
    String line3 = null;
    boolean inOutSameFile = false;

 
    // The output goes to a temporary file when both names are equal, because opening a FileWriter
    // on the input would empty it before it is read.
    if (msgInFileName.equals(msgOutFileName)) inOutSameFile = true;

    try {
       FileReader fr = new FileReader(msgInFileName);
       BufferedReader in = new BufferedReader(fr); 
       File outFile = null;
       if (inOutSameFile) {
           outFile = new File(System.getProperty("user.home") + "/TEMP_FILE");
       } else {
           outFile = new File(msgOutFileName);
       }
       FileWriter fw = new FileWriter(outFile);
       PrintWriter out = new PrintWriter(fw);  // interface to output files    

       while ((line1 = in.readLine()) != null) {


          // determine if line specifies a Time Zone setting
           int is = -1;
           int ie = -1;
           // A TZ= anywhere on the line, also at its start, is picked up. The value runs to the
           // next ';' or to the line end.
           if ((is = line1.indexOf("TZ=")) >= 0) {
               ie = line1.indexOf(";", is);
               if (ie < 0) ie = line1.length();
               is = is + 3;
               String tz = line1.substring(is, ie);
               // This sets the JVM-wide default, so it also applies to every later line. An
               // unknown ID yields GMT.
               TimeZone.setDefault(TimeZone.getTimeZone(tz));
           }

          // calculate start-time given current-time
           GregorianCalendar gc = new GregorianCalendar(); // creates current PC time
           // Dropping minutes, seconds and milliseconds puts the window on whole hours. For
           // example, 14:37 becomes 14:00.
           gc.clear(Calendar.MINUTE);
           gc.clear(Calendar.SECOND);
           gc.clear(Calendar.MILLISECOND);

           // '0' is not a pattern letter, so "00" is printed literally as the minutes.
           SimpleDateFormat sdfDateTime = new SimpleDateFormat("ddMMMyyyy HH00");

           gc.add(Calendar.HOUR, backHours); // adjust time by specified hours

           startDateTime = sdfDateTime.format(gc.getTime());

           // This undoes the look-back so that both offsets start from the same whole hour. At
           // 14:00 with -6 and +12, start is "0800" and end is "0200" on the next day.
           gc.add(Calendar.HOUR, -1 * backHours); // adjust time by specified hours
           gc.add(Calendar.HOUR, forwardHours);
           endDateTime = sdfDateTime.format(gc.getTime());
         

          // replace current start-time with calculated start-time
          // NOTE -- code does NOT check whether there are multiple occurences of pattern in a line 
          line2 = replace(line1, "StartTime", startDateTime);

          line3 = replace(line2, "EndTime", endDateTime);

          out.println(line3);

       } // while

        in.close();  // done reading input lines from file
        out.close(); // done writing input lines modifications to output file


        // The temporary file is copied back over the named output and then deleted.
        if (inOutSameFile) {
           FileWriter outFw = new FileWriter(msgOutFileName);
           PrintWriter outt = new PrintWriter(outFw);
           FileReader frr = new FileReader(System.getProperty("user.home") + "/TEMP_FILE");
           BufferedReader inn = new BufferedReader(frr);
           while ((line1 = inn.readLine()) != null) {
             outt.println(line1);
           }
           inn.close();
           outt.close();
           outFile.delete();   
        }
    } catch (FileNotFoundException fnfe) {
       System.out.println("fnfe: " + fnfe.getMessage());
       System.out.println("File not found: " + msgInFileName);
       System.out.println("Terminating");
       System.exit(-1);
     } catch (IOException ioe) {
       System.out.println("ioe: " + ioe.getMessage());
       System.out.println("Input/Output Error - Terminating");
       System.exit(-1);
     }



     System.out.println("UpdateMsg: Complete");
 }

 public static void main(String args[]) {
   new UpdateMsg(args);
 }

 private void message() {
    System.out.println("\n=========================================================================");
    System.out.println("Usage:  UpdateMsg  lookBackHours  lookFowardHours  msgInFile  msgOutFile");
    System.out.println("\n          'lookBackHours' and 'lookForwardHours' may contain minus(-) sign");
    System.out.println("          The signed value is applied to current whole hour to produce time window");
    System.out.println("          The 'msgInFile' and 'msgOutFile' may be the same file name");
    System.out.println("");
 }

 /**
  * Keeps the text up to and including the first '=' after the key, then the text from the next
  * ';'. For example, "StartTime=x;y" becomes "StartTime=NEW;y". Only the first occurrence is
  * replaced.
  */
 private String replace(String line, String search, String replac) {

   String beginning = null;
   String endding = null;
   int is = line.indexOf(search);

   if (is < 0) return line;

   // first past all stuff before replacement value after equals sign
   int iequal = line.indexOf("=", is);
   beginning = line.substring(0, iequal+1);

   // then save all stuff from trailing semicolon (none if the value ends the line)
   int isemicolon = line.indexOf(";", iequal);
   endding = (isemicolon < 0) ? "" : line.substring(isemicolon);

   return beginning + replac + endding;
 }
} // class
