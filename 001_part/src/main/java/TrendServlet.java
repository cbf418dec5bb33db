import jakarta.servlet.ServletException;
import jakarta.servlet.ServletOutputStream;
import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Calendar;
import java.util.Dictionary;
import java.util.Formatter;
import java.util.Hashtable;
import java.util.Locale;
import java.util.NoSuchElementException;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;

import weldemex.miniawt.Color;
import weldemex.miniawt.FontMetrics;
import weldemex.miniawt.Frame;
import weldemex.miniawt.Graphics;
import weldemex.miniawt.Image;
import weldemex.miniawt.PngEncoder;

public class TrendServlet extends HttpServlet {

/*

=pod

=head2 encodeHTML

Encode a string that is to be viewed in a web browser.  That is
replace any characters which have special meaning in HTML with
their HTML escape equivalents.  Characters outside the printable
ASCII range are written as numeric character references.

=cut

*/

public static String encodeHTML(String s) {
        StringBuilder sb = new StringBuilder(s.length());

        for (int i = 0; i < s.length(); ++i) {
             char c = s.charAt(i);

             switch (c) {
             case '<': sb.append("&lt;"); break;
             case '>': sb.append("&gt;"); break;
             case '&': sb.append("&amp;"); break;
             case '"': sb.append("&quot;"); break;
             default:
                  // Control characters and anything beyond '~' become numeric references, so the
                  // output is plain ASCII. Apostrophes are passed through unchanged.
                  if ((c < ' ') || (c > '~')) {
                       sb.append("&#");
                       sb.append((int)c);
                       sb.append(";");
                  } else {
                       sb.append(c);
                  }
                  break;
             }
        }

        return sb.toString();
    }

protected Object _o_clone_bug = new Object();
protected int _clone_bug;

// Graph size limits and defaults
static final int minW = 100;
static final int defW = 800;
static final int maxW = 4000;
static final int minH = 50;
static final int defH = 200;
static final int maxH = 2000;

// Clones a calendar, then reads a field of the original under a lock
protected Calendar cloneCalendar(Calendar c)
{
 	Calendar c2;
 	
 	c2 = (Calendar) c.clone();
 	// Reading a field of the original calendar while holding the lock makes the original compute
 	// its fields under that one lock.
 	synchronized (_o_clone_bug)
 	{
 		// The value stored here is never read back.
 		_clone_bug = c.get(Calendar.DATE);
 	}	
 	return c2;
}

/*

=pod

=head2 Pattern matching

=cut

*/

	protected static boolean matches(String text, String pattern) {

/*

=pod

=over 2

=item matches(text, pattern)

Return true if the specified text matches the specified
pattern.  Special characters are '*' meaning match zero or
more characters and '?' meaning match just one character.
All other characters represent themselves.  There are no
escape characters.

=back

=cut

*/

	     if (pattern.equals(""))
	     	return text.equals("");
			     
	     // A leading '*' either matches nothing (drop it from the pattern) or swallows one
	     // character and stays in the pattern. The recursion is exponential in the worst case, so
	     // patterns with many '*' against long names can be slow.
	     if (pattern.charAt(0) == '*')
	     	return
	     	matches(text, pattern.substring(1)) ||
	     	(!text.equals("") && matches(text.substring(1), pattern));
	     else if (pattern.charAt(0) == '?')
	     	return !text.equals("") && matches(text.substring(1), pattern.substring(1));
	     else
	     	return !text.equals("") && pattern.charAt(0) == text.charAt(0) &&
	     	matches(text.substring(1), pattern.substring(1));
	}

	// Return the index of the first pattern that matches the text, or -1
	protected static int matches(String text, Vector<String> patterns) {
	     for (int i = 0; i < patterns.size(); i++)
	          if (matches(text, patterns.elementAt(i)))
	               return i;

	     return -1;
	}

static final Color colorBitmap = Color.white;
static final Color colorGraph = Color.lightGray;
static final Color colorGrid = Color.gray;
static final Color colorText = Color.black;
static final Color colorTitleBg = new Color (204, 204, 255);
static final Color colorSqueezed = Color.red;

/**
 * Consumer colours repeat every 12 consumers, and colorConsumersExceed gives the lighter shade at
 * the same index.
 */
static final Color[] colorConsumers = {
     new Color(204, 0, 0),
     new Color(0, 204, 204),
     new Color(0, 204, 0),
     new Color(204, 0, 204),
     new Color(0, 0, 204),
     new Color(204, 204, 0),
     new Color(102, 0, 0),
     new Color(0, 102, 102),
     new Color(0, 102, 0),
     new Color(102, 0, 102),
     new Color(0, 0, 102),
     new Color(102, 102, 0)
};

static final Color[] colorConsumersExceed = {
     new Color(255, 102, 102),
     new Color(102, 255, 255),
     new Color(102, 255, 102),
     new Color(255, 102, 255),
     new Color(102, 102, 255),
     new Color(255, 255, 102),
     new Color(255, 51, 51),
     new Color(51, 255, 255),
     new Color(51, 255, 51),
     new Color(255, 51, 255),
     new Color(51, 51, 255),
     new Color(255, 255, 51),
};

class Sample {
     public Calendar cal;
     public float[][] values;
     
     public Sample (Calendar c, int nConsumers) {
          cal = c;
          // The array is indexed [consumer][resource]. It uses the servlet's resource count, so it
          // is sized as it stands when each Sample is created.
          values = new float[nConsumers][nResources];
     }
}

Properties props;

String name;
String doclinkname;
String doclinkurl;
Vector<String> ds_all;
int nDatasources;
Vector<String> r_all;
int nResources;
float[] multipliers;

Dictionary<String, Vector<Sample>> samplesHash = new Hashtable<> ();

protected int toInt (String s, int d) {
	if (s == null)
		return d;

    try {
	  return Integer.parseInt(s);
	} catch (NumberFormatException nfe) {
	  return d;
	}
}

protected float toFloat(String s, float d) {
	if (s == null)
		return d;

    try {
	  return Float.parseFloat(s);
	} catch (NumberFormatException nfe) {
	  return d;
	}
}


/*

=pod

=head2 Initialisation

=cut

*/

public String getInitParameter(String p) {

/*

=pod

=over 2

=item getInitParameter(name)

Return string value of the specified init parameter or null
if the init parameter is not defined.  The properties file,
if loaded, takes precedence over the servlet configuration.

=back

=cut

*/

     String v;

	// Properties from the trend.propsfn file override servlet init parameters of the same name.
	if (props != null)
	     if ((v = props.getProperty(p)) != null)
	          return v;

     return getServletConfig().getInitParameter(p);
}


protected String getInitParameter(String p, String d) {

/*

=pod
     
=over 2

=item getInitParameter(name, default)
    
Return string value of the specified init parameter or default
if the init parameter is not defined.

=back

=cut

*/

     String v;
		
     if ((v = getInitParameter(p)) != null) return v;

     return d;
}


protected Vector<String> getInitParameterVector(String p) {

/*

=pod

=over 2

=item getInitParameterVector(name)

Return vector containing the elements of the specified init parameter.
The init parameter should be an comma separated string.

=back

=cut

*/

     Vector<String> vec = new Vector<> ();
     String v;

     if ((v = getInitParameter(p)) != null) {
          // Empty items are dropped, so "a,,b" gives two elements. Spaces are kept as part of the
          // names.
          StringTokenizer st = new StringTokenizer (v, ",");
          while (st.hasMoreTokens())
               vec.add (st.nextToken());
     }

     return vec;
}


/*

=pod

=head2 Dates, Times and Calendars

=cut

*/

// Smallest timespan that can be graphed, in milliseconds
final static int mintime = 60000;

protected static String cal_to_str (Calendar cal) {

        int year = cal.get(cal.YEAR);
        int month = cal.get(cal.MONTH) - Calendar.JANUARY + 1;
        int day = cal.get(cal.DAY_OF_MONTH);
        int hour = cal.get(cal.HOUR_OF_DAY);
        int minute = cal.get(cal.MINUTE);
        int second = cal.get(cal.SECOND);
        
        // Hyphen-separated form, which str_to_cal(String) parses back. It is used in request
        // parameters and file names.
        return year+"-"+
             (month < 10 ? "0" : "")+month+"-"+
             (day < 10 ? "0" : "")+day+"-"+
             (hour < 10 ? "0" : "")+hour+"-"+
             (minute < 10 ? "0" : "")+minute+"-"+
             (second < 10 ? "0" : "")+second;
}

protected static String cal_to_str_csv (Calendar cal) {

        int year = cal.get(cal.YEAR);
        int month = cal.get(cal.MONTH) - Calendar.JANUARY + 1;
        int day = cal.get(cal.DAY_OF_MONTH);
        int hour = cal.get(cal.HOUR_OF_DAY);
        int minute = cal.get(cal.MINUTE);
        int second = cal.get(cal.SECOND);
        
        return year+"-"+
             (month < 10 ? "0" : "")+month+"-"+
             (day < 10 ? "0" : "")+day+" "+
             (hour < 10 ? "0" : "")+hour+":"+
             (minute < 10 ? "0" : "")+minute+":"+
             (second < 10 ? "0" : "")+second;
}

/*

=pod

=over 2

=item str_to_cal(st, delims)

Parse a series of calendar components into a Calendar.  The components
are separated by the delims.  The components must be passed
in this order: year, month, day, hour, minute, second.
Returns null if the string cannot be parsed.

=back

=cut

*/

protected static Calendar str_to_cal (String s, String delims) {

	StringTokenizer st = new StringTokenizer(s, delims);
	Calendar cal = Calendar.getInstance();

	try {

		int year = Integer.parseInt(st.nextToken());
		int month = Integer.parseInt(st.nextToken());
		int day = Integer.parseInt(st.nextToken());
		int hour = Integer.parseInt(st.nextToken());
		int minute = Integer.parseInt(st.nextToken());
		int second = Integer.parseInt(st.nextToken());
		
		// Leaves only the parsed fields set, so the result does not carry the current time's
		// milliseconds.
		cal.clear();
		// The month is taken as 1 to 12 and shifted to the zero-based Calendar month. Because
		// clear() runs first, the milliseconds are 0.
		cal.set(year, month - 1 + Calendar.JANUARY, day,
			hour, minute, second);
		
		return cal;

    } catch (NumberFormatException nfe) {
        return null;
	} catch (NoSuchElementException nsee) {
		return null;
	}
}

protected static Calendar str_to_cal (String s) {

/*

=pod

=over 2

=item str_to_cal(st)

Parse a series of calendar components into a Calendar.  The components
are separated by hyphens.  The components must be passed
in this order: year, month, day, hour, minute, second.

=back

=cut

*/

	return str_to_cal(s, "-");
}

protected static Calendar rad_to_cal (Calendar cal, String s) {
/*

=pod

=over 2

=item rad_to_cal(cal, s)

Move the calendar backwards by the period named by the radio
button value s (n = now, h = hour, d = day, w = week, m = month,
q = quarter, y = year).  Returns null for an unknown value.

=back

=cut

*/

        if (s.equals("n"))
                ; // No change
        else if (s.equals("h"))
        	cal.add(Calendar.HOUR_OF_DAY, -1);
        else if (s.equals("d"))
        	cal.add(Calendar.DATE, -1);
        else if (s.equals("w"))
        	cal.add(Calendar.DATE, -7);
        else if (s.equals("m"))
                cal.add(Calendar.MONTH, -1);
        else if (s.equals("q"))
                cal.add(Calendar.MONTH, -3);
        else if (s.equals("y"))
                cal.add(Calendar.YEAR, -1);
        else
                return null; // Bad radio

        return cal;
}

/*

=pod

=head2 dsStream 

dsStream(ds) returns a stream reading the samples of the datasource,
either from an http: URL or from a file, as configured by the
datasources.ds property.

=cut

*/

protected InputStream dsStream(String ds) throws IOException {
     String fn = getInitParameter("datasources." + ds);

     if (fn == null)
          throw new IOException("no datasources." + ds + " property");
    
     // Only URLs starting with "http:" are fetched. Any other value, "https:" included, is opened
     // as a file name.
     if (fn.startsWith("http:")) {
          try {
               URL url = new URL(fn);
               HttpURLConnection uc = (HttpURLConnection)url.openConnection();

               // A content length of 0 is refused, while -1, meaning an unknown length, is
               // accepted.
               if (uc.getContentLength() == 0) {
                    uc.disconnect();
                    throw new IOException("No content");
               }
               
               return uc.getInputStream();
               
          } catch(MalformedURLException ex) {
               throw new IOException("Bad URL: " + ex.getMessage());
          }
     
     } else {
          return new FileInputStream(fn);
     }
}


/*

=pod

=head2 sendHeader

Start an HTML page.

=cut

*/

protected void sendHeader(HttpServletResponse resp, String type) throws IOException {

	resp.setContentType("text/html");
	ServletOutputStream os = resp.getOutputStream();

	String title = "Trend Server";
	if (name != null) title += " - " + encodeHTML(name);
	if (type != null) title += " - " + encodeHTML(type);

	os.println("<HTML>");
	os.println("<HEAD>");
	os.println("<TITLE>" + title + "</TITLE>");
	os.println("<LINK REL=\"stylesheet\" TYPE=\"text/css\" HREF=\"default.css\" MEDIA=\"all\">");
	os.println("</HEAD>");
	os.println("<BODY>");
	os.println("<BASEFONT SIZE=3>");
	os.println("<TABLE><TR><TH><FONT SIZE=+2>" + title + "</FONT></TABLE>");
	os.println();
}


/*

=pod

=head2 sendTrailer

Close an HTML page.

=cut

*/

protected static void sendTrailer(HttpServletResponse resp) throws IOException {

	ServletOutputStream os = resp.getOutputStream();
	os.println();
	os.println("</BODY>");
	os.println("</HTML>");
}


/*

=pod

=head2 sendUsage

Send an HTML page describing the request options.

=cut

*/

protected void sendUsage(HttpServletRequest req, HttpServletResponse resp) throws IOException {

     sendHeader(resp, "usage");

     ServletOutputStream os = resp.getOutputStream();

     os.println("<P>TrendServlet can be used to trend information");
     os.println("<P>Usage:");
     os.println("<P>");
     os.println("<PRE>");
     String uri = req.getRequestURI();
     os.println("  http://hostname" + encodeHTML(uri) + "[?options]");
     os.println("</PRE>");
     os.println("<P>Where options include:");
     os.println("<P>");
     os.println("<UL>");
     os.println("<LI><CODE>a</CODE> is the action (main, graph, samples or samples.csv, main is the default)");
     os.println("<LI><CODE>ds</CODE> is the data source(s)");
     os.println("<LI><CODE>r</CODE> is the resource(s)");
     os.println("<LI><CODE>st</CODE> is the start time (default to a day before end time)");
     os.println("<LI><CODE>et</CODE> is the end time (default is now)");
     os.println("<LI><CODE>w</CODE> is graph width");
     os.println("<LI><CODE>h</CODE> is graph height");
     os.println("</UL>");

     sendTrailer(resp);
}


/*

=pod

=head2 sendError

Send an HTML page containing an error message.

=cut

*/

protected void sendError(HttpServletResponse resp, String error) throws IOException {
    sendHeader(resp, "error");
    
    ServletOutputStream os = resp.getOutputStream();
    
    os.println("<P>" + encodeHTML(error));

    sendTrailer(resp);
}


/*

=pod

=head2 sendSamples

Send the raw samples of a datasource as plain text.

=cut

*/

protected void sendSamples(HttpServletRequest req, HttpServletResponse resp, 
	String[] ds_a) 
throws IOException {

     // Integrity checks

     if (ds_a == null || ds_a.length != 1) {
          sendError(resp, "ds=datasource parameter required");
          return;
     }

     String ds = ds_a[0];

     try (InputStream is = dsStream(ds)) {
          InputStreamReader isr = new InputStreamReader(is);
          BufferedReader br = new BufferedReader(isr);

          ServletOutputStream os = resp.getOutputStream();

     resp.setContentType("text/plain");

     String line;
          
     while ((line = br.readLine()) != null)
          os.println(line);
          
     br.close();


     } catch (IOException ioe) {
          resp.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
     }
}


// Keep only letters and digits
protected static String sanitize (String s) {
     StringBuilder sb = new StringBuilder (s.length());

     for (int i = 0; i < s.length(); i++) {
          char c = s.charAt(i);

          if (Character.isLetter(c) || Character.isDigit(c))
               sb.append(c);
     }

     return sb.toString();
}


/*

=pod

=head2 sendSamplesCsv

Send the samples used to construct a graph in CSV format.

=cut

*/

protected void sendSamplesCsv (HttpServletResponse resp,
	String[] ds_a, String[] r_a, Calendar st_cal, Calendar et_cal)
throws IOException {

     // Integrity checks

     if (ds_a == null || ds_a.length != 1 || r_a == null || r_a.length != 1) {
          sendError(resp, "ds=datasource and r=resource parameters required");
          return;
     }

     String ds = ds_a[0];
     String r = r_a[0];

     int inx = r_all.indexOf(r);
     if (inx == -1) {
          sendError(resp, "Unrecognised resource: " + r);
          return;
     }
     
     long st_m = st_cal.getTime().getTime();
     long et_m = et_cal.getTime().getTime();

     if (st_m + mintime > et_m) {
          sendError(resp, "Timespan must cover at least one minute");
          return;
     }

     resp.setContentType("application/csv");
     // Only letters and digits of the names go into the file name, so the Content-Disposition
     // value cannot be broken out of. The times use the hyphen form.
     resp.setHeader ("Content-Disposition",
     "attachment; filename=\""+sanitize(ds)+"_"+sanitize(r)+"_"+
     cal_to_str(st_cal)+"_"+cal_to_str(et_cal)+".csv\"");
     ServletOutputStream os = resp.getOutputStream();

     Vector<String> c_all = getInitParameterVector("consumers." + ds);
     int nConsumers = c_all.size();
     Vector<String> c_ignore = getInitParameterVector("consumers-ignore." + ds);

     os.print ("datetime");
     for (String c : c_all) {
          os.print ("," + c);
     }
     os.println();

     // The lock on this servlet covers the shared sample cache, both while it is filled and while
     // it is read.
     synchronized (this) {
          Vector<Sample> samples;
          try {
               samples = getSamples(ds, c_all, c_ignore);

          } catch (IOException ioe) {
               // The CSV header has already been sent, so a read failure just ends the response.
               return;
          }

          int sFirst = locateAfter(samples, st_cal);
          int sLast = locateAfter(samples, et_cal);
          // Uses the same widening of the sample range as the graph, so the CSV rows match the
          // columns drawn.
          if (sFirst > 0) sFirst--;
          if (sLast < samples.size() - 2) sLast++;

          for (int s = sFirst; s < sLast - 1; s++) {
               Sample s1 = samples.elementAt(s);

               os.print (cal_to_str_csv(s1.cal));
               for (int c = 0; c < nConsumers; c++)
                    os.print ("," + s1.values[c][inx]);

               os.println();
          }
     }
}


/*

=pod

=head2 readSamples

Each sample starts with a line holding the date and time
(year month day hour minute second), followed by lines starting
with a tab, each holding a consumer name and its values for the
resources.  Consumers matching c_ignore are skipped; consumers
matching none of c_all are added to "other", if present.

=cut

*/

protected Vector<Sample> readSamples (InputStream is, Vector<String> c_all, Vector<String> c_ignore) throws IOException {
     InputStreamReader isr = new InputStreamReader(is);
     BufferedReader br = new BufferedReader(isr);
     Vector<Sample> samples = new Vector<> (1000, 1000);
     Calendar cal;
     String line;
     
     // Skip value lines preceding the first timestamp
     for (line = br.readLine(); line != null && line.startsWith("\t"); line = br.readLine()) {
     }

     // The literal "other" entry in the consumers list is the catch-all.
     int ic_other = c_all.indexOf("other");
     int nConsumers = c_all.size();
     while (line != null) {
          // The timestamp line may separate its fields with spaces or tabs.
          if ((cal = str_to_cal(line, " \t")) != null) {
               Sample sample = new Sample(cal, nConsumers);
               
               // Read the sample values
               for (line = br.readLine(); 
               line != null && line.startsWith("\t");
               line = br.readLine()) {
                    StringTokenizer st = new StringTokenizer (line);
                    // A line holding only blanks names no consumer
                    if (!st.hasMoreTokens())
                         continue;
                    String c = st.nextToken();

                    // Ignore patterns are checked before consumer patterns, so a name matching
                    // both is dropped.
                    if (matches(c, c_ignore) != -1)
                         ;
                    else {
                         int ic;

                         // Names that match no configured consumer go to "other" when such a
                         // consumer exists. Otherwise their values are discarded.
                         if ((ic = matches(c, c_all)) == -1)
                              if ((ic = ic_other) == -1)
                                   continue;

                         for (int i = 0; i < nResources && st.hasMoreTokens(); i++)
                              sample.values[ic][i] += toFloat(st.nextToken(), 0) * multipliers[i];
                    }
               }
  
               samples.add(sample);
          } else {
               // Unparseable timestamp: skip its value lines
               for (line = br.readLine(); line != null && line.startsWith("\t");
               line = br.readLine()) { }
          }
     }

     return samples;
}

 
// Read the samples of a datasource, or re-use the cached ones
protected Vector<Sample> getSamples (String ds, Vector<String> c_all, Vector<String> c_ignore) throws IOException {

     Vector<Sample> samples;
     
     // Samples are cached per datasource with the consumer lists of the first read. Later changes
     // to those lists, or new data, are not seen until dropSamples. Callers must hold the servlet
     // lock.
     if ((samples = samplesHash.get(ds)) == null) { 
          try (InputStream is = dsStream(ds)) {
               samples = readSamples(is, c_all, c_ignore);
               // The stream is closed by try-with-resources even when parsing fails, and nothing
               // is cached after a failure.
               samplesHash.put(ds, samples);
          }
     }

     return samples;
}


protected void dropSamples (String ds) {
     samplesHash.remove(ds);
}


// Width in pixels of one unit of the calendar field at the start of the timespan
protected int divWidth (Calendar cal, long st_m, long et_m, int field, int xs) {
     Calendar cal2 = cloneCalendar(cal);
     cal2.add(field, 1);
     long m = cal2.getTime().getTime();
     
     // Gives the pixel width of one field unit by adding it to the start time. Months and years
     // therefore use the length of the unit that begins at the start.
     return (int) (xs * (m - st_m) / (et_m - st_m));
}


/*

=pod

=head2 divSeconds

Plot division marks for seconds on the specified graphics object.

=over 2

=item parameters

=over 2

=item g

graphics object

=item xo

x origin for start of time axis

=item yo

y origin for top of value axis

=item xs

x size of time axis

=item ys

y size of value axis

=item st_cal

start time calendar

=item st_m

start time (milliseconds)

=item et_cal

end time calendar

=item et_m

end time (milliseconds)

=item step

seconds step

=item lw

line weight

=back

=back

=cut

*/

protected void divSeconds(Graphics g, int xo, int yo, int xs, int ys, 
	Calendar st_cal, long st_m, Calendar et_cal, long et_m, int step, int lw) 
{

	Calendar cal = cloneCalendar(st_cal);
	// Starts one second after the start time, so a mark is never drawn on the left edge.
	cal.add(Calendar.SECOND, 1);

	g.setColor(colorGrid);

	while (cal.before(et_cal)) {
		if (cal.get(Calendar.SECOND) % step == 0) {
			long m = cal.getTime().getTime();
			int x = (int) (xs * (m - st_m) / (et_m - st_m));

			g.fillRect(xo + x, yo, lw, ys);
		}
		cal.add(Calendar.SECOND, 1);
	}
}


/*

=pod

=head2 valSeconds

Plot labels for seconds on the specified graphics object.
The parameters are the same as for divSeconds, except that
ys is the y offset of the labels.

=cut

*/

protected void valSeconds(Graphics g, int xo, int yo, int xs, int ys, 
	Calendar st_cal, long st_m, Calendar et_cal, long et_m, int step)
{

	Calendar cal = cloneCalendar(st_cal);
	cal.add(Calendar.SECOND, 1);

	g.setColor(colorText);

	while (cal.before(et_cal)) {
		if (cal.get(Calendar.SECOND) % step == 0) {
			long m = cal.getTime().getTime();
			int x = (int) (xs * (m - st_m) / (et_m - st_m));

			int s = cal.get(Calendar.SECOND);
			g.drawString((s < 10 ? "0" : "") + Integer.toString(s) + "s", xo + x, yo + ys);
		}
		cal.add(Calendar.SECOND, 1);
	}
}


/*

=pod

=head2 divMinutes, valMinutes

Plot division marks and labels for minutes on the specified graphics
object.  The parameters are the same as for divSeconds and valSeconds.

=cut

*/

protected void divMinutes(Graphics g, int xo, int yo, int xs, int ys, 
	Calendar st_cal, long st_m, Calendar et_cal, long et_m, int step, int lw) 
{
	// Adding one unit, stepping back one second and truncating moves to the first whole unit
	// strictly after the start. A start exactly on a boundary is not marked, since that mark would
	// sit at x = 0.
	Calendar cal = cloneCalendar(st_cal);
	cal.add(Calendar.MINUTE, 1);
	cal.add(Calendar.SECOND, -1);
	cal.set(Calendar.SECOND, 0);

	g.setColor(colorGrid);

	while (cal.before(et_cal)) {
		if (cal.get(Calendar.MINUTE) % step == 0) {
			long m = cal.getTime().getTime();
			int x = (int) (xs * (m - st_m) / (et_m - st_m));

			g.fillRect(xo + x, yo, lw, ys);
		}

		cal.add(Calendar.MINUTE, 1);
	}
}


protected void valMinutes (Graphics g, int xo, int yo, int xs, int ys, Calendar st_cal, long st_m, Calendar et_cal, long et_m, int step) {

	Calendar cal = cloneCalendar(st_cal);
	cal.add(Calendar.MINUTE, 1);
	cal.add(Calendar.SECOND, -1);
	cal.set(Calendar.SECOND, 0);

	g.setColor(colorText);

	while (cal.before(et_cal)) {
		if (cal.get(Calendar.MINUTE) % step == 0) {
			long m = cal.getTime().getTime();
			int x = (int) (xs * (m - st_m) / (et_m - st_m));

			int moh = cal.get(Calendar.MINUTE);
			g.drawString((moh < 10 ? "0" : "") + Integer.toString(moh) + "m", xo + x, yo + ys);
		}

		cal.add(Calendar.MINUTE, 1);
	}
}


/*

=pod

=head2 divHours, valHours

Plot division marks and labels for hours on the specified graphics object.
The parameters are the same as for divMinutes.

=cut

*/

protected void divHours (Graphics g, int xo, int yo, int xs, int ys, Calendar st_cal, long st_m, Calendar et_cal, long et_m, int step, int lw) {

	Calendar cal = cloneCalendar(st_cal);
	cal.add(Calendar.HOUR_OF_DAY, 1);
	cal.add(Calendar.SECOND, -1);
	cal.set(Calendar.MINUTE, 0);
	cal.set(Calendar.SECOND, 0);

	g.setColor(colorGrid);

	while (cal.before(et_cal)) {
		if (cal.get(Calendar.HOUR_OF_DAY) % step == 0) {
			long m = cal.getTime().getTime();
			int x = (int) (xs * (m - st_m) / (et_m - st_m));

			g.fillRect(xo + x, yo, lw, ys);
		}

		cal.add(Calendar.HOUR_OF_DAY, 1);
	}
}


protected void valHours (Graphics g, int xo, int yo, int xs, int ys, Calendar st_cal, long st_m, Calendar et_cal, long et_m, int step) {

	Calendar cal = cloneCalendar(st_cal);
	cal.add(Calendar.HOUR_OF_DAY, 1);
	cal.add(Calendar.SECOND, -1);
	cal.set(Calendar.MINUTE, 0);
	cal.set(Calendar.SECOND, 0);

	g.setColor(colorText);

	while (cal.before(et_cal)) {
		if (cal.get(Calendar.HOUR_OF_DAY) % step == 0) {
			long m = cal.getTime().getTime();
			int x = (int) (xs * (m - st_m) / (et_m - st_m));

			int hod = cal.get(Calendar.HOUR_OF_DAY);
			g.drawString((hod < 10 ? "0" : "") + Integer.toString(hod) + "h", xo + x, yo + ys);
		}

		cal.add(Calendar.HOUR_OF_DAY, 1);
	}
}


/*

=pod

=head2 divDays, valDays

Plot division marks and ordinal labels (1st, 2nd, 3rd, 4th ...) for days
on the specified graphics object.  The parameters are the same as for
divMinutes.

=cut

*/

protected void divDays (Graphics g, int xo, int yo, int xs, int ys, Calendar st_cal, long st_m, Calendar et_cal, long et_m, int step, int lw) {

	Calendar cal = cloneCalendar(st_cal);
	cal.add(Calendar.DATE, 1);
	cal.add(Calendar.SECOND, -1);
	cal.set(Calendar.HOUR_OF_DAY, 0);
	cal.set(Calendar.MINUTE, 0);
	cal.set(Calendar.SECOND, 0);

	g.setColor(colorGrid);

	while (cal.before(et_cal)) {
		// Days are numbered from 1, so subtracting 1 makes a step of 7 mark days 1, 8, 15, 22 and
		// 29.
		if ((cal.get(Calendar.DATE) - 1) % step == 0) {
			long m = cal.getTime().getTime();
			int x = (int) (xs * (m - st_m) / (et_m - st_m));

			g.fillRect(xo + x, yo, lw, ys);
		}

		cal.add(Calendar.DATE, 1);
	}
}


protected void valDays(Graphics g, int xo, int yo, int xs, int ys, 
	Calendar st_cal, long st_m, Calendar et_cal, long et_m, int step)
{

	Calendar cal = cloneCalendar(st_cal);
	cal.add(Calendar.DATE, 1);
	cal.add(Calendar.SECOND, -1);
	cal.set(Calendar.HOUR_OF_DAY, 0);
	cal.set(Calendar.MINUTE, 0);
	cal.set(Calendar.SECOND, 0);

	g.setColor(colorText);

	while (cal.before(et_cal)) {
		if ((cal.get(Calendar.DATE) - 1) % step == 0) {
			long m = cal.getTime().getTime();
			int x = (int) (xs * (m - st_m) / (et_m - st_m));
			
			int dom = cal.get(Calendar.DATE);
			String suffix;
			
			switch (dom) {
			    case 1:
			    case 21:
			    case 31: suffix = "st"; break;
			    case 2:
			    case 22: suffix = "nd"; break;
			    case 3:
			    case 23: suffix = "rd"; break;
			    default: suffix = "th"; break;
			}

			g.drawString(Integer.toString(dom) + suffix, xo + x, yo + ys);
		}

		cal.add(Calendar.DATE, 1);
	}
}


/*

=pod

=head2 divMonths, valMonths

Plot division marks and labels for months on the specified graphics object.
The parameters are the same as for divDays.

=cut

*/

protected void divMonths(Graphics g, int xo, int yo, int xs, int ys, 
	Calendar st_cal, long st_m, Calendar et_cal, long et_m, int step, int lw)
{

	Calendar cal = cloneCalendar(st_cal);
	cal.add(Calendar.MONTH, 1);
	cal.add(Calendar.SECOND, -1);
	cal.set(Calendar.DATE, 1);
	cal.set(Calendar.HOUR_OF_DAY, 0);
	cal.set(Calendar.MINUTE, 0);
	cal.set(Calendar.SECOND, 0);

	g.setColor(colorGrid);

	while (cal.before(et_cal)) {
		if ((cal.get(Calendar.MONTH) - Calendar.JANUARY) % step == 0) {
			long m = cal.getTime().getTime();
			int x = (int) (xs * (m - st_m) / (et_m - st_m));

			g.fillRect(xo + x, yo, lw, ys);
		}

		cal.add(Calendar.MONTH, 1);
	}
}


protected void valMonths(Graphics g, int xo, int yo, int xs, int ys, 
	Calendar st_cal, long st_m, Calendar et_cal, long et_m, int step)
{

	Calendar cal = cloneCalendar(st_cal);
	cal.add(Calendar.MONTH, 1);
	cal.add(Calendar.SECOND, -1);
	cal.set(Calendar.DATE, 1);
	cal.set(Calendar.HOUR_OF_DAY, 0);
	cal.set(Calendar.MINUTE, 0);
	cal.set(Calendar.SECOND, 0);

	g.setColor(colorText);

	String months[] = { "Jan", "Feb", "Mar", "Apr", "May", "Jun", "Jul", "Aug", "Sep", "Oct", "Nov", "Dec" };

	while (cal.before(et_cal)) {
		if ((cal.get(Calendar.MONTH) - Calendar.JANUARY) % step == 0) {
			long m = cal.getTime().getTime();
			int x = (int) (xs * (m - st_m) / (et_m - st_m));
			
			g.drawString(months[cal.get(Calendar.MONTH) - Calendar.JANUARY], xo + x, yo + ys);
		}

		cal.add(Calendar.MONTH, 1);
	}
}


/*

=pod

=head2 divYears, valYears

Plot division marks and labels for years on the specified graphics object.
The parameters are the same as for divDays.

=cut

*/

protected void divYears(Graphics g, int xo, int yo, int xs, int ys, 
	Calendar st_cal, long st_m, Calendar et_cal, long et_m, int step, int lw)
{

	Calendar cal = cloneCalendar(st_cal);
	cal.add(Calendar.YEAR, 1);
	cal.add(Calendar.SECOND, -1);
	cal.set(Calendar.MONTH, Calendar.JANUARY);
	cal.set(Calendar.DATE, 1);
	cal.set(Calendar.HOUR_OF_DAY, 0);
	cal.set(Calendar.MINUTE, 0);
	cal.set(Calendar.SECOND, 0);

	g.setColor(colorGrid);

	while (cal.before(et_cal)) {
		if (cal.get(Calendar.YEAR) % step == 0) {
			long m = cal.getTime().getTime();
			int x = (int) (xs * (m - st_m) / (et_m - st_m));

			g.fillRect(xo + x, yo, lw, ys);
		}

		cal.add(Calendar.YEAR, 1);
	}
}


protected void valYears (Graphics g, int xo, int yo, int xs, int ys, Calendar st_cal, long st_m, Calendar et_cal, long et_m, int step) {

	Calendar cal = cloneCalendar(st_cal);
	cal.add(Calendar.YEAR, 1);
	cal.add(Calendar.SECOND, -1);
	cal.set(Calendar.MONTH, Calendar.JANUARY);
	cal.set(Calendar.DATE, 1);
	cal.set(Calendar.HOUR_OF_DAY, 0);
	cal.set(Calendar.MINUTE, 0);
	cal.set(Calendar.SECOND, 0);

	g.setColor(colorText);

	while (cal.before(et_cal)) {
		if (cal.get(Calendar.YEAR) % step == 0) {
			long m = cal.getTime().getTime();
			int x = (int) (xs * (m - st_m) / (et_m - st_m));
			
			g.drawString(Integer.toString(cal.get(Calendar.YEAR)), xo + x, yo + ys);
		}

		cal.add(Calendar.YEAR, 1);
	}
}


/*

=pod

=head2 Binary search for sample

Finds the first sample with a time equal to or after the specified
calendar.  Returns the number of samples if there is none.

=cut

*/

protected int locateAfter (Vector<Sample> samples, Calendar cal) {

     int iLo = 0;
     int iHi = samples.size();
     
     while (iLo < iHi) {
          int iMid = (iLo + iHi) / 2;
          Sample sMid = samples.elementAt(iMid);

          // Sample times are assumed to be ascending, as they are read from the stream. An exact
          // match returns that index. Otherwise iLo ends at the first later sample, or at size()
          // when there is none.
          if (cal.before(sMid.cal))
               iHi = iMid;
          else if (!cal.after(sMid.cal))
               return iMid;
          else
               iLo = iMid + 1;
     }

     return iLo;
}


/*

=pod

=head2 sendGraph

Send a PNG image of a graph showing resource usage by consumer.

=cut

*/

protected void sendGraph(HttpServletRequest req, HttpServletResponse resp, 
	String[] ds_a, String[] r_a, Calendar st_cal, Calendar et_cal, 
	boolean split, boolean scale, boolean squeeze, int w, int h)
throws IOException {

     // Integrity checks

     if (ds_a == null || ds_a.length != 1 || r_a == null || r_a.length != 1) {
          sendError(resp, "ds=datasource and r=resource parameters required");
          return;
     }

     String ds = ds_a[0];
     String r = r_a[0];

     int inx = r_all.indexOf(r);
     if (inx == -1) {
          sendError(resp, "Unrecognised resource: " + r);
          return;
     }
     
     long st_m = st_cal.getTime().getTime();
     long et_m = et_cal.getTime().getTime();

     if (st_m + mintime > et_m) {
          sendError(resp, "Timespan must cover at least one minute");
          return;
     }

     Vector<String> c_all = getInitParameterVector("consumers." + ds);
     int nConsumers = c_all.size();
     Vector<String> c_ignore = getInitParameterVector("consumers-ignore." + ds);

     String tot;
     // The setting for this datasource and resource is tried first, then the one for the resource
     // alone. An empty or missing value parses to the default of 100, while a negative configured
     // total makes the largest measured total be used.
     if ((tot = getInitParameter("resources." + ds + "." + r + ".total")) == null &&
         (tot = getInitParameter("resources." + r + ".total")) == null)
          	tot = "";
     float total = toFloat(tot, 100);
        
     String units;
     if ((units = getInitParameter("resources." + ds + "." + r + ".units")) == null &&
         (units = getInitParameter("resources." + r + ".units")) == null)
          	units = "";

     // The interval is 65 seconds when none is configured. It caps how long one sample's column or
     // weight can last, so a gap in the data is not painted as continuous usage.
     int interval = toInt(getInitParameter("interval." + ds), 65) * 1000;

     Frame fr = new Frame();
     fr.addNotify();
     Image image = fr.createImage(w, h);
     Graphics g = image.getGraphics();

     // Borders
     int bw = 4;
     int bh = 4;
     FontMetrics fm = g.getFontMetrics();
     
     // Estimate the average character width

     String adhoc = "0123456789abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ";
	 // The average width over the 62 letters and digits is used to decide whether time labels fit.
	 int cw = fm.stringWidth(adhoc) / 62;
     int ch = fm.getHeight();
     int th = ch + bh;
     
     // Width needed for the consumers' names
     
     int nw = 0;
     for (int c = 0; c < nConsumers; c++) {
          int nw2 = fm.stringWidth(c_all.elementAt(c));
          if (nw2 > nw)
               nw = nw2;
     }
             
     synchronized (this) {

          Vector<Sample> samples;
          try {
               samples = getSamples(ds, c_all, c_ignore);
          } catch (IOException ioe) {
               sendError(resp, ioe.getMessage());
               return;
          }
          int sFirst = locateAfter(samples, st_cal);
          int sLast = locateAfter(samples, et_cal);
          // Include a sample before and after the time frame
          if (sFirst > 0) sFirst--;
          if (sLast < samples.size() - 2) sLast++;

          // When scaling, or when no total is configured, use the
          // largest measured total
          
          if (scale || total < 0) {
               total = 0;

               // The loop stops before sLast - 1 because each column reads samples s and s + 1.
               // With fewer than two samples in range nothing is drawn.
               for (int s = sFirst; s < sLast - 1; s++) {
                    Sample s1 = samples.elementAt(s); 

                    float y = 0;
                    for (int c = 0; c < nConsumers; c++)
                         y += s1.values[c][inx];
                    
                    total = Math.max(total, y);
               }
          }
          
          // Entitlements

          float[] ents = new float[nConsumers];

          for (int c = 0; c < nConsumers; c++) {
                	String c2 = c_all.elementAt(c);
                        
                	String e;          
               if ((e = getInitParameter("entitlement." + ds + "." + r + "." + c2)) == null &&
                    (e = getInitParameter("entitlement." + r + "." + c2)) == null)
                    	e = "";
               // A missing entitlement becomes -1, which the code treats as "no entitlement"
               // wherever it checks for >= 0.
               ents[c] = toFloat(e, -1);
          }

          float sum = 0;
          int nEnts = 0;
          for (int c = 0; c < nConsumers; c++)
          	if (ents[c] >= 0) {
          		sum += ents[c];
          		nEnts++;
          	}

          // The total must cover all entitlements
          if (sum > total)
		        total = sum;
                
          // Effective entitlements: the remainder is shared by consumers
          // without an entitlement
                
          float[] yents = new float[nConsumers];

          for (int c = 0; c < nConsumers; c++)
          	if (ents[c] >= 0)
          		yents[c] = ents[c];
          	else
          		yents[c] = (total - sum) / (nConsumers - nEnts);
          
          // Work out the labels and the size of graph we'll be drawing

		int mw = fm.stringWidth(Integer.toString((int) total) + units);
		int mh = 2 * ch;
		
		// Graph width is what is left after the border, the name column, the border, the value
		// label column and the border. Example: w 800, bw 4, nw 60 and mw 40 give 688.
		int gw = w - bw - nw - bw - mw - bw;
		int gh = h - bh - th - bh - mh - bh;
		
          // Background
        
          g.setColor(colorBitmap);
		g.fillRect(0, 0, w, h);

		g.setColor(colorGraph);
		g.fillRect(bw + nw + bw + mw + bw, bh + th + bh, gw, gh);

		// Consumer names
		for (int c = 0; c < nConsumers; c++) {
			g.setColor(colorConsumers[c % colorConsumers.length]);
			// Names are placed from the bottom up in the same order as the stacked blocks.
			g.drawString(c_all.elementAt(c), bw, bh + th + bh + gh - gh * c / nConsumers);
		}

		// Pick a value division (1, 2, 5, 10, 20, 50 ...) so that
		// there are at most one division per text line
		int divsMax = gh / ch;
		float vdiv = 1;

		// Steps vdiv through 1, 2, 5, 10, 20, 50 and so on (x2, x2.5, x2) until the number of
		// divisions fits divsMax. If divsMax is 0 this never ends while total is positive.
		for (;;) {
			if (total / vdiv <= divsMax) break;

			vdiv *= 2.0;
			if (total / vdiv <= divsMax) break;

			vdiv *= 2.5;
			if (total / vdiv <= divsMax) break;

			vdiv *= 2.0;
		}
                
		for (float v = 0; v <= total; v += vdiv) {
			// If total is 0 this division gives NaN, and the cast turns NaN into 0.
			int y = (int) (gh * (v / total));
                   
                // Value label
                
			g.setColor(colorText);

			String vs = Integer.toString((int) v) + units;
			int sw = fm.stringWidth(vs);
			g.drawString(vs, bw + nw + bw + mw - sw, bh + th + bh + gh - y - 1);

                // Dividers
                
                g.setColor(colorGrid);			
			g.fillRect(bw + nw + bw + mw + bw, bh + th + bh + gh - y - 1, gw, 1);
		}

          // Work out the widths of one unit of each time division

          int tdwYear = divWidth(st_cal, st_m, et_m, Calendar.YEAR, gw);
          int tdwMonth = divWidth(st_cal, st_m, et_m, Calendar.MONTH, gw);
          int tdwDay = divWidth(st_cal, st_m, et_m, Calendar.DATE, gw);
          int tdwHour = divWidth(st_cal, st_m, et_m, Calendar.HOUR_OF_DAY, gw);
          int tdwMinute = divWidth(st_cal, st_m, et_m, Calendar.MINUTE, gw);
          int tdwSecond = divWidth(st_cal, st_m, et_m, Calendar.SECOND, gw);

          // For each kind of division use the smallest step that is wide enough

          int step;

          int[] stepSeconds = { 5, 15, 30 };
          int[] stepMinutes = { 1, 5, 15, 30 };
          int[] stepHours = { 1, 3, 6, 12 };
          int[] stepDays = { 1, 7 };
          int[] stepMonths = { 1, 3, 6 };
          int[] stepYears = { 1, 10, 100, 1000 };

          // A division step is used only if one step spans at least 20 pixels. For each unit, the
          // first step that qualifies is drawn.
          int tdwMin = 20;

          // Larger divisions get heavier lines
          int lw = 1;
          for (int i = 0; i < stepSeconds.length; i++) {
          	step = stepSeconds[i];

               if (tdwSecond * step >= tdwMin) {
                    divSeconds(g, bw + nw + bw + mw + bw, bh + th + bh, 
                    gw, gh, st_cal, st_m, et_cal, et_m, step, lw++);
                    break;
               }
          }

          for (int i = 0; i < stepMinutes.length; i++) {
          	step = stepMinutes[i];

               if (tdwMinute * step >= tdwMin) {
                    divMinutes(g, bw + nw + bw + mw + bw, bh + th + bh,  
                    gw, gh, st_cal, st_m, et_cal, et_m, step, lw++);
                    break;
               }
          }

          for (int i = 0; i < stepHours.length; i++) {
          	step = stepHours[i];

               if (tdwHour * step >= tdwMin) {
                    divHours(g, bw + nw + bw + mw + bw, bh + th + bh,  
                    gw, gh, st_cal, st_m, et_cal, et_m, step, lw++);
                    break;
               }
          }

          for (int i = 0; i < stepDays.length; i++) {
          	step = stepDays[i];

               if (tdwDay * step >= tdwMin) {
                    divDays(g, bw + nw + bw + mw + bw, bh + th + bh,  
                    gw, gh, st_cal, st_m, et_cal, et_m, step, lw++);
                    break;
               }
          }

          for (int i = 0; i < stepMonths.length; i++) {
          	step = stepMonths[i];

               if (tdwMonth * step >= tdwMin) {
                    divMonths(g, bw + nw + bw + mw + bw, bh + th + bh,  
                    gw, gh, st_cal, st_m, et_cal, et_m, step, lw++);
                    break;
               }
          }

          for (int i = 0; i < stepYears.length; i++) {
          	step = stepYears[i];

               if (tdwYear * step >= tdwMin) {
                    divYears(g, bw + nw + bw + mw + bw, bh + th + bh,  
                    gw, gh, st_cal, st_m, et_cal, et_m, step, lw++);
                    break;
               }
          }

          // Label the division lines, one row per kind, while there is room

          int vy = ch;
          // Label rows are added below the graph only while they fit in mh, which is two text
          // lines. So at most two kinds of unit are labelled, finest first.
          if (vy <= mh)
          for (int i = 0; i < stepSeconds.length; i++) {
          	step = stepSeconds[i];

               if (tdwSecond * step >= 4 * cw) {
                    valSeconds(g, bw + nw + bw + mw + bw, bh + th + bh, 
                    gw, gh + vy, st_cal, st_m, et_cal, et_m, step);
                    vy += ch;
                    break;
               }
          }

          if (vy <= mh)
          for (int i = 0; i < stepMinutes.length; i++) {
          	step = stepMinutes[i];

               if (tdwMinute * step >= 4 * cw) {
                    valMinutes(g, bw + nw + bw + mw + bw, bh + th + bh, 
                    gw, gh + vy, st_cal, st_m, et_cal, et_m, step);
                    vy += ch;
                    break;
               }
          }

          if (vy <= mh)
          for (int i = 0; i < stepHours.length; i++) {
          	step = stepHours[i];

               if (tdwHour * step >= 4 * cw) {
                    valHours(g, bw + nw + bw + mw + bw, bh + th + bh, 
                    gw, gh + vy, st_cal, st_m, et_cal, et_m, step);
                    vy += ch;
                    break;
               }
          }

          if (vy <= mh)
          for (int i = 0; i < stepDays.length; i++) {
          	step = stepDays[i];

               // Day and year labels need room for about five characters, the others for four.
               if (tdwDay * step >= 5 * cw) {
                    valDays(g, bw + nw + bw + mw + bw, bh + th + bh, 
                    gw, gh + vy, st_cal, st_m, et_cal, et_m, step);
                    vy += ch;
                    break;
               }
          }

          if (vy <= mh)
          for (int i = 0; i < stepMonths.length; i++) {
          	step= stepMonths[i];

               if (tdwMonth * step >= 4 * cw) {
                    valMonths(g, bw + nw + bw + mw + bw, bh + th + bh, 
                    gw, gh + vy, st_cal, st_m, et_cal, et_m, step);
                    vy += ch;
                    break;
               }
          }

          if (vy <= mh)
          for (int i = 0; i < stepYears.length; i++) {
          	step = stepYears[i];

               if (tdwYear * step >= 5 * cw) {
                    valYears(g, bw + nw + bw + mw + bw, bh + th + bh,  
                    gw, gh + vy, st_cal, st_m, et_cal, et_m, step);
                    break;
               }
          }

          // Bottom and height of each consumer's block in a column
                    
  		float[] ys = new float[nConsumers];
		float[] hs = new float[nConsumers];
            
          // Draw one column per sample
                    
          for (int s = sFirst; s < sLast - 1; s++) {
          	Sample s1 = samples.elementAt(s);

	          long m1 = s1.cal.getTime().getTime();
               // Uses long arithmetic: gw times a millisecond span stays within range for any
               // realistic timespan. x1 is clamped to 0 because the sample before the start lies
               // left of the graph.
               int x1 = (int) (gw * (m1 - st_m) / (et_m - st_m));
               if (x1 < 0)
               
                    x1 = 0;

               // Next sample

                    Sample s2 = samples.elementAt(s + 1);
		        long m2 = s2.cal.getTime().getTime();

               // A column lasts at most one interval

		        if (m2 > m1 + interval)
                    m2 = m1 + interval;

                int x2 = (int) (gw * (m2 - st_m) / (et_m - st_m));
               // Every sample gets at least one pixel of width, even when its time span rounds to
               // zero pixels.
               if (x1 == x2)
                    x2++;
               if (x2 > gw)
                    x2 = gw;
                    
               if (split) {

                    float y = 0;
                    float y2 = 0;

                    // Each consumer starts at its entitlement level,
                    // or above the previous consumer if that is higher
                     for (int c = 0; c < nConsumers; c++) {
                         // A consumer starts at its cumulative entitlement level, y, unless the
                         // consumer below already reaches higher, y2. In that case it stacks on
                         // top. Example: entitlements 30 and 70 with usages 50 and 10 give bottoms
                         // 0 and 50.
                         ys[c] = Math.max(y, y2);
                         hs[c] = s1.values[c][inx];

                         y2 = ys[c] + hs[c];
                         y += yents[c];
                    }

                    // Close gaps from the top while the column is too high
                    if (nConsumers >= 2)
	                    while (ys[nConsumers - 1] + hs[nConsumers - 1] > total) {
	                         float gap = 0;
	                         int c;
	                         for (c = nConsumers - 1; c > 0; c--) {
	                              // The gap is the space between consumer c and the top of the
	                              // consumer below it. The search runs from the top, so the
	                              // highest gap found is closed first.
	                              gap = ys[c] - (ys[c - 1] + hs[c - 1]);
	                              if (gap > 0)
	                                   break;
	                         }
	                         if (c == 0)
	                              break; // No gaps left
	                         // Shifting consumer c and every consumer above it down by the gap
	                         // keeps their order and heights. It removes one gap per pass until
	                         // the column fits or no gap is left.
	                         for (; c < nConsumers; c++)
	                              ys[c] -= gap;
	                    }

               } else {
				float y = 0;
                    for (int c = 0; c < nConsumers; c++) {
                         ys[c] = y;
                         hs[c] = s1.values[c][inx];
                         y += hs[c];
                    }
               }

               // Scale the column down to fit when squeezing, and mark it
               
               float factor = 1;
               if (nConsumers > 0) {
	               float highest = ys[nConsumers - 1] + hs[nConsumers - 1];
	               // Squeezing scales the whole column by total / highest so it fits, and a red
	               // bar above the graph marks that column.
	               if (highest > total && squeeze) {
	                    factor = total / highest;
						g.setColor(colorSqueezed);
						g.fillRect(bw + nw + bw + mw + bw + x1, bh + th + bh - 4, x2 - x1, 2);
	               }
               }
               
               for (int c = 0; c < nConsumers; c++) {
                    int ytop = (int) (gh * ((ys[c] + hs[c]) * factor / total));
                    int ybot = (int) (gh * (ys[c] * factor / total));

					g.setColor(colorConsumers[c % colorConsumers.length]);
					g.fillRect(bw + nw + bw + mw + bw + x1, bh + th + bh + gh - ytop, 
						x2 - x1, ytop - ybot);
                    
                    // Line to show entitlement
               
                    if (ents[c] >= 0 && hs[c] > ents[c]) {
                         // The exceed line sits at the consumer's own bottom plus its entitlement,
                         // scaled by the same factor as the block.
                         int y = (int) (gh * ((ys[c] + ents[c]) * factor / total));

						g.setColor(colorConsumersExceed[c % colorConsumersExceed.length]);
						g.fillRect(bw + nw + bw + mw + bw + x1, bh + th + bh + gh - y - 1,
							x2 - x1, 2);
                    }
			}
		}  
                    
          // Title boxes: datasource, resource, timespan and optional label

			int gtx = bw + nw + bw + mw + bw;
			int gth = ch + fm.getDescent();

			int gtw = fm.stringWidth(ds);
			g.setColor(colorTitleBg);
			g.fillRect(gtx, bh, bw + gtw + bw, gth);
			g.setColor(colorText);
			g.drawString(ds, gtx + bw, bh + ch);
			     
			gtx += bw + gtw + bw + bw;

			gtw = fm.stringWidth(r);
			g.setColor(colorTitleBg);
			g.fillRect(gtx, bh, bw + gtw + bw, gth);
			g.setColor(colorText);
			g.drawString(r, gtx + bw, bh + ch);

			gtx += bw + gtw + bw + bw;

			String ival = cal_to_str(st_cal) + " to " + cal_to_str(et_cal);
			gtw = fm.stringWidth(ival);
			g.setColor(colorTitleBg);
			g.fillRect(gtx, bh, bw + gtw + bw, gth);
			g.setColor(colorText);
			g.drawString(ival, gtx + bw, bh + ch);

               String label;
               if ((label = getInitParameter("datasources." + ds + ".label")) != null) {
				gtx += bw + gtw + bw + bw;
				gtw = fm.stringWidth(label);
				g.setColor(colorTitleBg);
				g.fillRect(gtx, bh, bw + gtw + bw, gth);
				g.setColor(colorText);
				g.drawString(label, gtx + bw, bh + ch);

     			}
     }

     ServletOutputStream os = resp.getOutputStream();

     // The image is encoded only after all drawing under the lock has finished.
     resp.setContentType("image/png");
     new PngEncoder(image).encode(os);
     
}


// One row of the statistics table
protected String statsRow(Color col, String consumer, float min, float max, float range, float avg) {
	StringBuilder sb = new StringBuilder ();

	// Locale.US keeps the decimal point as '.' whatever the server's locale.
	Formatter f = new Formatter (sb, Locale.US);

	f.format("<TR><TD CLASS=\"stats-consumer\" STYLE=\"color:#%02X%02X%02X\">%s" +
	"<TD CLASS=\"stats-value\">%4.2f<TD CLASS=\"stats-value\">%4.2f<TD CLASS=\"stats-value\">%4.2f<TD CLASS=\"stats-value\">%4.2f",
		col.getRed(), col.getGreen(), col.getBlue(),
		encodeHTML(consumer), min, max, range, avg);

	return f.toString();
}


// Send a table of min, max, range and time weighted average per consumer
protected void sendStats(HttpServletResponse resp, String ds, String r, Calendar st_cal, Calendar et_cal) throws IOException {
	Vector<String> c_all = getInitParameterVector("consumers." + ds);
	int nConsumers = c_all.size();
	Vector<String> c_ignore = getInitParameterVector("consumers-ignore." + ds);

	int interval = toInt(getInitParameter("interval." + ds), 65) * 1000;

	int inx = r_all.indexOf(r);
	if (inx == -1)
		return;

	long st_m = st_cal.getTime().getTime();
	long et_m = et_cal.getTime().getTime();

	// These checks match sendGraph, but here the method returns quietly so the surrounding page
	// still renders.
	if (st_m + mintime > et_m)
		return;

	float[] mins = new float[nConsumers];
	float[] maxs = new float[nConsumers];
	float[] totals = new float[nConsumers];

	float summin = Float.POSITIVE_INFINITY;
	float summax = 0;
	float sumtotal = 0;

	float total_time = 0;
	     
	for (int c = 0; c < nConsumers; c++)
		mins[c] = Float.POSITIVE_INFINITY;

	synchronized (this) {

		Vector<Sample> samples;

		try {
			samples = getSamples(ds, c_all, c_ignore);
		} catch (IOException ioe) {
			return;
		}

		int sFirst = locateAfter(samples, st_cal);
		int sLast = locateAfter(samples, et_cal);

		// Include a sample before and after the time frame

		if (sFirst > 0) sFirst--;
		if (sLast < samples.size() - 2) sLast++;

		for (int s = sFirst; s < sLast - 1; s++) {
			Sample s1 = samples.elementAt(s);
			long m1 = s1.cal.getTime().getTime();
			Sample s2 = samples.elementAt(s + 1);
			long m2 = s2.cal.getTime().getTime();

               if (m2 > m1 + interval)
                    m2 = m1 + interval;

			// Each sample's span is clipped to the requested timespan, so the averages are
			// time-weighted only over that window.
			if (m1 < st_m)
				m1 = st_m;
			else if (m1 > et_m)
				m1 = et_m;

			if (m2 < st_m)
				m2 = st_m;
			else if (m2 > et_m)
				m2 = et_m;

			float sumv = 0;

			for (int c = 0; c < nConsumers; c++) {
				float v = s1.values[c][inx];

				if (v < mins[c])
					mins[c] = v;
				if (v > maxs[c])
					maxs[c] = v;

				totals[c] += v * (m2 - m1);

				sumv += v;
			}

			if (sumv < summin)
				summin = sumv;
			if (sumv > summax)
				summax = sumv;

			// The running total is weighted by milliseconds and later divided by total_time, which
			// gives a time-weighted average.
			sumtotal += sumv * (m2 - m1);

			total_time += (m2 - m1);
		}
	}

	// With no time covered, the averages would divide by zero, so no table is written.
	if (total_time == 0)
		return;

	ServletOutputStream os = resp.getOutputStream();

	os.println("<TABLE>");
	os.println("<TR><TH CLASS=\"stats-consumer\">Consumer<TH CLASS=\"stats-value\">Min<TH CLASS=\"stats-value\">Max<TH CLASS=\"stats-value\">Range<TH CLASS=\"stats-value\">Avg");
	// Rows are listed from the top consumer down, in the same order as the stacks in the graph.
	for (int c = nConsumers - 1; c >= 0; c--)
		os.println(statsRow(colorConsumers[c % colorConsumers.length], c_all.elementAt(c), 
			mins[c], maxs[c], maxs[c] - mins[c], totals[c] / total_time));
	os.println(statsRow(Color.black, "Total", summin, summax, summax - summin,
		sumtotal / total_time));
	os.println("</TABLE>");
}


/*

=head2 sendMain

Send the main page: the selected graphs followed by the selection form.

=cut

*/

protected void sendMain(HttpServletRequest req, HttpServletResponse resp, 
	String[] ds_a, String[] r_a, Calendar st_cal, Calendar et_cal, 
	boolean split, boolean scale, boolean squeeze, boolean stats, 
	boolean samples, int w, int h, boolean refresh)
throws IOException {

	sendHeader(resp, null);

	ServletOutputStream os = resp.getOutputStream();

	String uri = req.getRequestURI();

	Vector<String> ds_show = new Vector<> ();
	if (ds_a != null)
		for (int i = 0; i < ds_a.length; i++)
          	ds_show.add(ds_a[i]);
	Vector<String> r_show = new Vector<> ();
	if (r_a != null)
		for (int i = 0; i < r_a.length; i++)
          	r_show.add(r_a[i]);

	String st_str = cal_to_str(st_cal);
	String et_str = cal_to_str(et_cal);

	// Refresh: drop the cached samples so they are read again

	if (refresh)
		for (int i = 0; i < ds_show.size(); i++) {
			String ds = ds_show.elementAt(i);

			// Dropping cached samples goes through the same lock as getSamples.
			synchronized (this) {
				dropSamples(ds);
			}
		}
   
	// Layout depends on the browser

	String ua; // user agent
	String tableStart, rowStart, cellStart, tableEnd;

	// Mozilla/4 browsers other than MSIE get line breaks instead of a table layout.
	if ((ua = req.getHeader("User-Agent")) != null &&
	ua.indexOf("Mozilla/4") != -1 && ua.indexOf("MSIE") == -1) {
		tableStart = "";
		rowStart = "<BR>";
		cellStart = "";
		tableEnd = "";
	} else {
		tableStart = "<TABLE>";
		rowStart = "<TR><TD>";
		cellStart = "<TD>";
		tableEnd = "</TABLE>";
	}

	os.println(tableStart);

	for (int i = 0; i < ds_show.size(); i++) {
		String ds = ds_show.elementAt(i);

		for (int j = 0; j < r_show.size(); j++) {
			String r = r_show.elementAt(j);

			// The start and end strings use only digits and hyphens, so they are written without
			// escaping.
			os.println(rowStart + "<IMG SRC=\"" + encodeHTML(uri) + "?a=graph" +
			  "&ds=" + encodeHTML(ds) + "&r=" + encodeHTML(r) +
			  "&st=" + st_str + "&et=" + et_str +
			    (split ? "&split=on" : "") +
			    (scale ? "&scale=on" : "") +
			    (squeeze ? "&squeeze=on" : "") +
			  "&w=" + w + "&h=" + h + "\" WIDTH=\"" + w + "\" HEIGHT=\"" + h + "\">");

			if (stats) {
				os.println(cellStart);
				sendStats(resp, ds, r, st_cal, et_cal);
			}

			if (samples) {
				os.println(cellStart);

               			os.println("<FORM ACTION=\"" + encodeHTML(uri) +  "\">");
               			os.println("<INPUT TYPE=\"HIDDEN\" NAME=\"a\" VALUE=\"samples\">");
               			os.println("<INPUT TYPE=\"HIDDEN\" NAME=\"ds\" VALUE=\"" + encodeHTML(ds) + "\">");
               			os.println("<INPUT CLASS=\"BUTTON\" TYPE=\"SUBMIT\" VALUE=\"Source\">");
               			os.println("</FORM>");

               			os.println("<FORM ACTION=\"" + encodeHTML(uri) + "\">");
               			os.println("<INPUT TYPE=\"HIDDEN\" NAME=\"a\" VALUE=\"samples.csv\">");
               			os.println("<INPUT TYPE=\"HIDDEN\" NAME=\"ds\" VALUE=\"" + encodeHTML(ds) + "\">");
               			os.println("<INPUT TYPE=\"HIDDEN\" NAME=\"r\" VALUE=\"" + encodeHTML(r) + "\">");
               			os.println("<INPUT TYPE=\"HIDDEN\" NAME=\"st\" VALUE=\"" + st_str + "\">");
               			os.println("<INPUT TYPE=\"HIDDEN\" NAME=\"et\" VALUE=\"" + et_str + "\">");

               			os.println("<INPUT CLASS=\"BUTTON\" TYPE=\"SUBMIT\" VALUE=\"CSV\">");
               			os.println("</FORM>");
               		}
		}
	}

	os.println(tableEnd);

	if (ds_show.size() == 0 || r_show.size() == 0)
	   os.println("<P>Please select the graphs you'd like to see from the form below.</P>");

	// Selection form

	os.println("<FORM NAME=\"choiceForm\" ACTION=\"" + encodeHTML(uri) + "\">");
	os.println("  <TABLE>");
	os.println("    <TR><TH>Datasource(s)<TH>Resource(s)<TH>From<TH>To<TH>Options<TH>Width<TH>Height");
	os.println("    <TR>");
	os.println("      <TD VALIGN=TOP>");
	os.println("        <SELECT NAME=\"ds\" MULTIPLE SIZE=\"" + Math.min(nDatasources, 10) + "\">");

	for (int i = 0; i < ds_all.size(); i++) {
		String ds = ds_all.elementAt(i);
		os.print("          <OPTION VALUE=\"" + encodeHTML(ds) + "\"");
		if (ds_show.contains(ds))
		os.print(" SELECTED");
		os.println(">" + encodeHTML(ds));
	}

	os.println("        </SELECT>");
	os.println("      <TD VALIGN=TOP>");
	os.println("        <SELECT NAME=\"r\" MULTIPLE SIZE=\"" + Math.min(nResources, 10) + "\">");

	for (int i = 0; i < r_all.size(); i++) {
		String r = r_all.elementAt(i);
		os.print("          <OPTION VALUE=\"" + encodeHTML(r) + "\"");
		if (r_show.contains(r))
			os.print(" SELECTED");
		os.println(">" + encodeHTML(r));
	}

	os.println("        </SELECT>");
	os.println("      <TD VALIGN=TOP>");
	os.println("                     <INPUT TYPE=\"RADIO\" NAME=\"str\" VALUE=\"\" onClick=\"Est()\" CHECKED>");
	os.println("                     <INPUT TYPE=\"TEXT\" NAME=\"st\" VALUE=\"" + encodeHTML(st_str) + "\">");
	os.println("                 <BR><INPUT TYPE=\"RADIO\" NAME=\"str\" VALUE=\"h\" onClick=\"Dst()\"> hour before");
	os.println("                 <BR><INPUT TYPE=\"RADIO\" NAME=\"str\" VALUE=\"d\" onClick=\"Dst()\"> day before");
	os.println("                 <BR><INPUT TYPE=\"RADIO\" NAME=\"str\" VALUE=\"w\" onClick=\"Dst()\"> week before");
	os.println("                 <BR><INPUT TYPE=\"RADIO\" NAME=\"str\" VALUE=\"m\" onClick=\"Dst()\"> month before");
	os.println("                 <BR><INPUT TYPE=\"RADIO\" NAME=\"str\" VALUE=\"q\" onClick=\"Dst()\"> quarter before");
	os.println("                 <BR><INPUT TYPE=\"RADIO\" NAME=\"str\" VALUE=\"y\" onClick=\"Dst()\"> year before");
	os.println("      <TD VALIGN=TOP>");
	os.println("                     <INPUT TYPE=\"RADIO\" NAME=\"etr\" VALUE=\"\" onClick=\"Eet()\" CHECKED>");
	os.println("                     <INPUT TYPE=\"TEXT\" NAME=\"et\" VALUE=\"" + encodeHTML(et_str) + "\">");
	os.println("                 <BR><INPUT TYPE=\"RADIO\" NAME=\"etr\" VALUE=\"n\" onClick=\"Det()\"> now");
	os.println("      <TD VALIGN=TOP><INPUT TYPE=\"CHECKBOX\" NAME=\"split\"" + (split ? " CHECKED" : "") + ">Split");
	os.println("                 <BR><INPUT TYPE=\"CHECKBOX\" NAME=\"scale\"" + (scale ? " CHECKED" : "") + ">Scale");
	os.println("                 <BR><INPUT TYPE=\"CHECKBOX\" NAME=\"squeeze\"" + (squeeze ? " CHECKED" : "") + ">Squeeze");
	os.println("                 <BR><INPUT TYPE=\"CHECKBOX\" NAME=\"stats\"" + (stats ? " CHECKED" : "") + ">Stats");
	os.println("                 <BR><INPUT TYPE=\"CHECKBOX\" NAME=\"samples\"" + (samples ? " CHECKED" : "") + ">Samples");
	os.println("      <TD VALIGN=TOP><INPUT TYPE=\"TEXT\" NAME=\"w\" VALUE=\"" + w + "\" SIZE=\"5\">");
	os.println("      <TD VALIGN=TOP><INPUT TYPE=\"TEXT\" NAME=\"h\" VALUE=\"" + h + "\" SIZE=\"5\">");
	os.println("  </TABLE>");
	os.println("  <P>");
	os.println("  <INPUT CLASS=\"button\" TYPE=\"SUBMIT\" VALUE=\"Redraw\">");
	os.println("  <INPUT CLASS=\"button\" TYPE=\"SUBMIT\" VALUE=\"Refresh and Redraw\" NAME=\"refresh\">");
	os.println("  <INPUT CLASS=\"button\" TYPE=\"RESET\" onClick=\"Est();Eet()\">");
	os.println("</FORM>");

	String help = "<P>Trend Server <A HREF=\"trendserver.htm\">documentation</A> is available";

	if (doclinkname != null && doclinkurl != null)
		help += " and also a link to <A HREF=\"" + encodeHTML(doclinkurl) + "\">" +
		encodeHTML(doclinkname) + "</A>";

	os.println(help + ".");

	os.println("<SCRIPT LANGUAGE=\"JavaScript\"><!--");
	os.println("function Dst() { window.document.choiceForm.st.disabled=true; }");
	os.println("function Est() { window.document.choiceForm.st.disabled=false; }");
	os.println("function Det() { window.document.choiceForm.et.disabled=true; }");
	os.println("function Eet() { window.document.choiceForm.et.disabled=false; }");
	os.println("--></SCRIPT>");

	sendTrailer(resp);
}

/*

=head2 doGet

Parse the request parameters and dispatch on the action.

=cut

*/

protected void doGet(HttpServletRequest req, HttpServletResponse resp) 
throws ServletException, IOException {

     String a = req.getParameter("a");

     String[] ds_a = req.getParameterValues("ds");
     String[] r_a = req.getParameterValues("r");

     // End time

     Calendar et_cal = null;
     String et_str;
     // A non-empty radio value wins over the typed time. An unknown radio value or an unparsable
     // time falls back to now.
     if ((et_str = req.getParameter("etr")) != null && !et_str.equals("")) {
          et_cal = rad_to_cal(Calendar.getInstance(), et_str);
     } else if ((et_str = req.getParameter("et")) != null) {
          et_cal = str_to_cal(et_str);
     }
     if (et_cal == null)
          et_cal = Calendar.getInstance();
     
     // Start time

     Calendar st_cal = null;
     String st_str;
     if ((st_str = req.getParameter("str")) != null && !st_str.equals("")) {
          // The start is measured back from the already chosen end time, on a copy so that the end
          // time is left unchanged.
          st_cal = rad_to_cal(cloneCalendar(et_cal), st_str);
     } else if ((st_str = req.getParameter("st")) != null) {
          st_cal = str_to_cal(st_str);
     }
     if (st_cal == null) {
          st_cal = cloneCalendar(et_cal);
          st_cal.add(Calendar.DATE, -1);
     }
     
     boolean split = req.getParameter("split") != null;
     boolean scale = req.getParameter("scale") != null;
     boolean squeeze = req.getParameter("squeeze") != null;
     boolean stats = req.getParameter("stats") != null;
     boolean samples = req.getParameter("samples") != null;
     boolean refresh = req.getParameter("refresh") != null;

     String w_str;
     if ((w_str = req.getParameter("w")) == null)
          w_str = getInitParameter("graph.w");
     int w = toInt(w_str, defW);
          
     String h_str;
     if ((h_str = req.getParameter("h")) == null)
          h_str = getInitParameter("graph.h");
     int h = toInt(h_str, defH);

     // Checks run before dispatch, so every action gets the same time and size validation.
     if (!st_cal.before(et_cal))
          sendError(resp, "Start time must be before end time");

     else if (w < minW || w > maxW || h < minH || h > maxH)
          sendError (resp, "Bad graphic size, pick between " + minW + "x" + minH + " to " + maxW + "x" + maxH);

     else if (a == null || a.equals("main"))

          sendMain(req, resp, ds_a, r_a, st_cal, et_cal, split, scale, squeeze, stats, samples, w, h, refresh);
    
     else if (a.equals("graph"))

          sendGraph(req, resp, ds_a, r_a, st_cal, et_cal, split, scale, squeeze, w, h);

     else if (a.equals("samples"))

          sendSamples(req, resp, ds_a);

	   else if (a.equals("samples.csv"))

	 	sendSamplesCsv(resp, ds_a, r_a, st_cal, et_cal);

     else
     
          sendUsage(req, resp);

}


/*

=head2 init

Load the optional properties file named by the trend.propsfn init
parameter, then read the datasources, resources and multipliers.

=cut

*/

@Override
public void init() throws ServletException {

     super.init();

	String propsfn = getServletConfig().getInitParameter("trend.propsfn");
	if (propsfn != null) {
		try (FileInputStream fis = new FileInputStream(propsfn)) {
			props = new Properties();
			// A missing or unreadable properties file stops the servlet from starting.
			props.load(fis);
		} catch (IOException e) {
			throw new ServletException("Can't load properties from " + 
				propsfn + ": " + e.getMessage());
		}
	}

	name = getInitParameter("name");

	doclinkname = getInitParameter("doclink.name");
	doclinkurl = getInitParameter("doclink.url");

     ds_all = getInitParameterVector ("datasources");
     nDatasources = ds_all.size();

     r_all = getInitParameterVector ("resources");
     nResources = r_all.size();
     
	// nResources fixes the size of every Sample's values, so the resources list is read once here.
	multipliers = new float[nResources];
     for (int i = 0; i < nResources; i++) {
          // A missing or unparsable multiplier defaults to 1.
          multipliers[i] = toFloat(getInitParameter("resources." + r_all.elementAt(i) + ".multiplier"), 1);
     }
}

}
