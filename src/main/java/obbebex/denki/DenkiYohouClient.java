/*
 * Adds a messenger that regularly downloads a power usage report for one selected region, parses
 * supply and demand out of it, and shows the usage rate as a coloured 16x16 tray icon with balloon
 * warnings and an optional shutdown countdown. setConfiguration must be called before begin,
 * because begin reads the company, interval, port and bind address from conf. begin then starts a
 * daemon Timer whose Task downloads and parses the report, and a DenkiUDPServer thread that parse
 * notifies with wait and tell packets. The Task and the display callback run() share the
 * DenkiUsage object and lock it to copy or change its fields. Each Task run schedules the next
 * one, and quit cancels the timer, stops the UDP server and disposes the tray item.
 */
package obbebex.denki;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketException;
import java.net.URLConnection;
import java.net.UnknownHostException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

import jp.selnolio.logging.Logger;
import jp.selnolio.tools.InetAddressUtils;
import jp.selnolio.tools.MessageMap;
import jp.selnolio.tools.Os;
import jp.selnolio.tools.PropertiesUtils;
import jp.selnolio.tools.Tool;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.graphics.FontMetrics;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.ToolTip;
import org.eclipse.swt.widgets.Tray;
import org.eclipse.swt.widgets.TrayItem;

import obbebex.AppPreferences;
import obbebex.Attachment;
import obbebex.ControlCreator;
import obbebex.DownloadListener;
import obbebex.LaunchConfiguration;
import obbebex.LaunchException;
import obbebex.Message;
import obbebex.Messenger;
import obbebex.Protocol;
import obbebex.SendingResultListener;
import obbebex.ServerListener;
import obbebex.UniqueMember;
import obbebex.swt.SWTShutdownDialog;

/**
 * Most Messenger messaging operations are no-ops here; Runnable is used only so that
 * updateTrayItem can post the icon redraw to the SWT display thread.
 */
public class DenkiYohouClient implements Messenger, Runnable {
    private static final Logger logger = Logger.getLogger(DenkiYohouClient.class);
    private static final MessageMap mm = MessageMap.getMessageMap("obbebex.denki.denki");
    /**
     * Used as the balloon title for every notification shown by run().
     */
    private static final String TITLE = mm.get("balloonTitle");
    @Override
    public Protocol getProtocol() {
	return PROTOCOL;
    }
    @Override
    public Messenger newInstance() {
	return new DenkiYohouClient();
    }
    @Override
    public void createConfigControl(ControlCreator controlCreator) {
	//地域
	String[] items = {mm.get("Tokyo"), mm.get("Tohoku"), mm.get("Chubu"),
		mm.get("Kansai"), mm.get("Kyushu")};
	// These stored values are what getCompany matches; any other string falls back to the Tokyo
	// profile.
	String[] itemValues = {"TOKYO", "TOHOKU", "CHUBU", "KANSAI", "KYUSHU"};
	controlCreator.createComboBox("company", mm.get("Company"), items, itemValues, "TOKYO", true);

	String[] items2 = {mm.get("5min"), mm.get("10min"), mm.get("15min"), mm.get("20min"),
		mm.get("25min"), mm.get("30min"), mm.get("40min"), mm.get("50min"), mm.get("60min")};
	String[] items2Values = {"5", "10", "15", "20", "25", "30", "40", "50", "60"};
	// Values are minutes; begin multiplies by 60000 and never lets the result drop below the
	// profile's minimum interval.
	controlCreator.createComboBox("interval", mm.get("interval"), items2, items2Values, "5", true);
	controlCreator.createLabel(mm.get("intervalNote"));

	// Shutdown
	controlCreator.createSeparator();
	controlCreator.createLabel(mm.get("shutdownDesc"));
	// The action codes differ per OS but all index actionString in the static block, so values 0
	// to 4 must stay in the same order as that array; run() reads threshold, action and countdown
	// back by these keys.
	if (Os.isWindows()) {
	    controlCreator.createSpinner("threshold", mm.get("usage"), 99, true, 90, 100, 1);
	    items2 = new String[]{mm.get("action.doNothing"), mm.get("action.hibernate"), mm.get("action.shutdown")};
	    items2Values = new String[]{"0", "1", "2"};
	    controlCreator.createComboBox("action", mm.get("action"), items2, items2Values, "0", true);
	    controlCreator.createSpinner("countdown", mm.get("windowTime"), 180, true, 0, 999, 1);
	    controlCreator.createLabel(mm.get("hibernationNote.windows"));
	} else if (Os.isMacOSX()) {
	    controlCreator.createSpinner("threshold", mm.get("usage"), 99, true, 90, 100, 1);
	    items2 = new String[]{mm.get("action.doNothing"), mm.get("action.sleepHibernate")};
	    items2Values = new String[]{"0", "3"};
	    controlCreator.createComboBox("action", mm.get("action"), items2, items2Values, "0", true);
	    controlCreator.createSpinner("countdown", mm.get("windowTime"), 180, true, 0, 999, 1);
	    controlCreator.createLabel(mm.get("hibernationNote.macosx"));
	} else {
	    controlCreator.createSpinner("threshold", mm.get("usage"), 99, true, 90, 100, 1);
	    items2 = new String[]{mm.get("action.doNothing"), mm.get("action.shutdown2")};
	    items2Values = new String[]{"0", "4"};
	    controlCreator.createComboBox("action", mm.get("action"), items2, items2Values, "0", true);
	    controlCreator.createSpinner("countdown", mm.get("windowTime"), 180, true, 0, 999, 1);
	    controlCreator.createLabel(mm.get("hibernationNote.other"));
	}
	// ポート番号
	controlCreator.createSeparator();
	controlCreator.createLabel(mm.get("portDesc"));
    }
    /**
     * Returns the port property only if it parses to 1..65535 after trimming, for example " 8080 "
     * gives 8080, while "0", "70000" or "abc" give defaultValue.
     */
    private int getPort(LaunchConfiguration conf, int defaultValue) {
	String sPort = conf.getProperty("port", null);
	if (sPort == null)
	    return defaultValue;
	try {
	    int v = Integer.parseInt(sPort.trim());
	    if (v <= 0 || v > 0xffff)
		return defaultValue;
	    return v;
	} catch (NumberFormatException ex) {
	    return defaultValue;
	}
    }
    private static InetAddress getBindAddress(LaunchConfiguration conf) {
	int addrNumber = conf.getBindAddress();
	return InetAddressUtils.getLocalAddress(addrNumber);
    }
    @Override
    public void begin(ThreadGroup tg) throws LaunchException {
	// The profile must be resolved first, because port, period and every delay computed below
	// depend on it.
	String company = conf.getProperty("company", "TOKYO");
	epco = getCompany(company);
	denki.epco = epco.getId();
	port = getPort(conf, epco.getPort());
	bindAddress = getBindAddress(conf);

	try {
	    String sInterval = conf.getProperty("interval", "5");
	    // For example interval "10" gives 600000 ms, unless the profile minimum is larger; a
	    // non-numeric value falls back to that minimum.
	    period = Math.max(epco.getMinimumInterval(), 60 * 1000 * Long.parseLong(sInterval));
	} catch (NumberFormatException ex) {
	    period = epco.getMinimumInterval();
	}
	display = Display.getDefault();
	tray = display.getSystemTray();
	// getSystemTray can return null; then trayItem stays null and updateTrayItem and run() draw
	// nothing.
	if (tray != null) {
	    trayItem = new TrayItem(tray, SWT.NONE);
	    trayItem.setToolTipText(mm.get("trayToolTip"));
	    updateTrayItem();
	}
	// Daemon timer, so it does not keep the JVM alive; the named constructor is used only when the
	// version flag allows it.
	if (Tool.javaVersion1_5_orHigher)
	    scheduler = new Timer("DenkiYohouClient-" + company, true);
	else
	    scheduler = new Timer(true);
	Calendar now = Calendar.getInstance();
	long delay = getNextDelay(epco, now, period);
	// The first download runs within 30 seconds of launch even when the next aligned slot is
	// later.
	schedule(Math.min(delay, 30 * 1000));	// First delay is limited by 30 seconds.
	// Each socket failure while binding is turned into a LaunchException with its own message.
	try {
	    udp = new DenkiUDPServer(this);
	    udp.bind(bindAddress);
	} catch (BindException ex) {
	    throw new LaunchException(mm.get("BindException"), ex, conf);
	} catch (SocketException ex) {
	    throw new LaunchException(mm.get("SocketException"), ex, conf);
	} catch (IOException ex) {
	    throw new LaunchException(mm.get("IOException"), ex, conf);
	}
	udpThread = new Thread(tg, udp);
	udpThread.setName("DenkiYohou UDP-" + epco.getId());
	udpThread.start();
	udp.sendGet();
    }
    /**
     * A negative delay means wait for the next aligned slot plus up to one minute of random
     * jitter; for example -1 becomes getNextDelay plus a value in [0, 60000). A non-negative delay
     * is used unchanged.
     */
    private void schedule(long delay) {
	Calendar now = null;
	if (delay < 0) {
	    now = Calendar.getInstance();
	    delay = getNextDelay(epco, now, period);
	    // The compound assignment truncates the double sum back to long.
	    delay += Math.random() * 1.0D * 60D * 1000D;
	}
	scheduler.schedule(new Task(), delay);
	if (logger.isInfoEnabled()) {
	    if (now == null)
		now = Calendar.getInstance();
	    // Only used to log the expected fire time; now is created here if the delay was given by
	    // the caller.
	    now.add(Calendar.MILLISECOND, (int)delay);
	    SimpleDateFormat f = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss.SSS");
	    logger.info(new StringBuffer("Acquisition was scheduled after ").append(delay)
		    .append(" msec (").append(f.format(now.getTime())).append(").").toString());
	}
    }
    /**
     * Truncates the calendar, in its own time zone, to the start of its day; the argument itself
     * is changed.
     */
    static void setMidnight(Calendar now) {
	now.set(Calendar.HOUR_OF_DAY, 0);
	now.set(Calendar.MINUTE, 0);
	now.set(Calendar.SECOND, 0);
	now.set(Calendar.MILLISECOND, 0);
    }
    /**
     * Milliseconds since midnight, for example 13:05:30.250 gives 47130250.
     */
    private static long getElapsedFromMid(Calendar now) {
	long current = (long)now.get(Calendar.HOUR_OF_DAY) * 1000 * 60 * 60;
	current += now.get(Calendar.MINUTE) * 60 * 1000;
	current += now.get(Calendar.SECOND) * 1000;
	current += now.get(Calendar.MILLISECOND);
	return current;
    }
    /**
     * Slots start at midnight + k * period + profile delay. With period 300000 and delay 60000, at
     * 10:02:00 current is 36120000, count 120, rem 120000; delay is not above rem, so the target
     * is 10:06:00 and 240000 is returned. At 10:00:30 rem is 30000, so the target is 10:01:00 and
     * 30000 is returned.
     */
    private static long getNextDelay(EpcoProfile epco, Calendar now, long period) {
	long special = epco.getSpecialDelay(now);
	if (special > 0)
	    return special;
	// Cloned so the caller's calendar is not changed; the elapsed time must be read before
	// setMidnight clears the fields.
	Calendar midnight = (Calendar)now.clone();
	long current = getElapsedFromMid(midnight);
	setMidnight(midnight);
	long count = current / period;
	long rem = current % period;
	if (epco.getDelay() > rem)
	    return midnight.getTimeInMillis() + count * period + epco.getDelay() - now.getTimeInMillis();
	return midnight.getTimeInMillis() + (count + 1) * period + epco.getDelay() - now.getTimeInMillis();
    }
    /**
     *
     * @param now
     * @param epco
     * @param period Interval time in milliseconds.
     * @return Timestamp of update time. no time zone.
     */
    static long getCurrentUpdateTime(EpcoProfile epco, Calendar now, long period) {
	// Cloned and shifted back by preWait + delay, so a moment just after a slot boundary, before
	// new data is expected, still maps to the previous slot. With period 300000 and a shift of
	// 90000, 10:06:00 becomes 10:04:30 and 10:00:00 is returned.
	now = (Calendar)now.clone();
	now.add(Calendar.MILLISECOND, (int)-(epco.getPreWait() + epco.getDelay()));
	long current = getElapsedFromMid(now);
	long count = current / period;
	setMidnight(now);
	return now.getTimeInMillis() + count * period;
    }
    /**
     * One download attempt; its finally block schedules the next run whether the attempt
     * succeeded, was skipped or failed, so the chain keeps going.
     */
    class Task extends TimerTask {
	@Override
	public void run() {
	    logger.debug("acquisition: start");
	    boolean retry = false;
	    try {
		synchronized (denki) {
		    SimpleDateFormat sdf = new SimpleDateFormat("yyyy/M/d HH:mm");
		    // Skips the download when the stored data already belongs to the current slot or a
		    // later one.
		    if (denki.updateTime != null && denki.updateTime.length() != 0) {
			// Overwrites the period field, so later schedule(-1) calls and the connection timeouts
			// also use the second interval.
			if (secondData) {
			    period = epco.get2ndMinimumInterval();
			}
			long curUpdateTime = getCurrentUpdateTime(epco, Calendar.getInstance(), period);
			try {
			    Date d = sdf.parse(denki.updateTime);
			    if (d.getTime() >= curUpdateTime) {
				if (logger.isInfoEnabled())
				    logger.info(new StringBuffer(
					    "Current data is the latest. updateTime=")
					    .append(denki.updateTime).toString());
				return;
			    }
			} catch (ParseException ex) {
			    // An unparsable stored time becomes an IOException, which the outer catch turns
			    // into an error state.
			    throw Tool.newIOException(new StringBuffer()
				    .append("updateTime=")
				    .append(denki.updateTime).toString(), ex);
			}

		    }
		    // While denki.wait plus the retry delay is still in the future, the download is
		    // skipped and retried after the retry delay.
		    if (denki.wait + epco.getRetryDelay() > System.currentTimeMillis()) {
			if (logger.isInfoEnabled()) {
			    Date d = new Date(denki.wait + epco.getRetryDelay());
			    logger.info(new StringBuffer("Wait by wait packet:")
				    .append(sdf.format(d)).toString());
			}
			retry = true;
			return;
		    }
		}
		// Network I/O runs outside the lock, so run() can still copy denki during a slow download.
		URLConnection conn = epco.getURL().openConnection();
		// Timeouts equal the period, for example 300000 ms for 5 minutes.
		conn.setConnectTimeout((int)period);
		conn.setReadTimeout((int)period);
		InputStreamReader r = null;
		BufferedReader bin = null;
		try {
		    r = new InputStreamReader(conn.getInputStream());
		    bin = new BufferedReader(r);
		    synchronized (denki) {
			// parse changes denki under the lock; its return value chooses between the retry delay
			// and the next slot.
			retry = parse(bin);
		    }
		    updateTrayItem();
		} finally {
		    if (bin != null)
			bin.close();
		}
	    } catch (Exception ex) {
		logger.warn("Could not download the usage report.", ex);
		try {
		    denki.error = true;
		    updateTrayItem();
		} catch (Exception ex2) {
		    logger.error(ex2);
		}
	    } finally {
		logger.debug("acquisition: end");
		if (retry)
		    schedule(epco.getRetryDelay());
		else
		    schedule(-1);
	    }
	}
	/**
	 * 
	 * @param in
	 * @return true=Should retry.
	 * @throws IOException
	 */
	public boolean parse(BufferedReader in) throws IOException {
	    // error is set first so that any exception below leaves it set; only the success paths
	    // clear it.
	    denki.error = true;
	    String line;
	    boolean sendTell = false;
	    // Reset on each parse; set again only when the report is too short and the second data
	    // range is used.
	    secondData = false;
	    // All lines are kept because rows are addressed by index below.
	    ArrayList lines = new ArrayList();
	    while ((line = in.readLine()) != null)
		lines.add(line);
	    int startLine = epco.getMinDataLine();
	    int endLine = epco.getMaxDataLine();
	    // A report with fewer lines than the first range needs falls back to the profile's second
	    // range; a negative second start means the profile has none, and an IOException is thrown.
	    if (lines.size() < endLine) {
		if (epco.get2ndMinDataLine() < 0) {
		    throw new IOException(new StringBuffer()
			    .append("Needed more lines. required lines=")
			    .append(epco.getMaxDataLine())
			    .append(", download lines=")
			    .append(lines.size()).toString());
		}
		startLine = epco.get2ndMinDataLine();
		endLine = epco.get2ndMaxDataLine();
		secondData = true;
		if (lines.size() < endLine)
		    throw new IOException(new StringBuffer()
			    .append("Needed more lines. required lines=")
			    .append(epco.get2ndMaxDataLine())
			    .append(", download lines=")
			    .append(lines.size()).toString());
	    }
	    // The update time is the first line without its last space-separated token, for example "a
	    // b c" gives "a b"; a line with no space is used whole.
	    line = (String)lines.get(0);
	    String updateTime;
	    int lastsp = line.lastIndexOf(' ');
	    if (lastsp != -1)
		updateTime = line.substring(0, lastsp);
	    else
		updateTime = line;
	    if (denki.updateTime != null && denki.updateTime.length() != 0) {
		try {
		    SimpleDateFormat f = new SimpleDateFormat("yyyy/M/dd HH:mm");
		    Date newDate = f.parse(updateTime);
		    Date oldDate = f.parse(denki.updateTime);
		    // Data older than what is stored is ignored and the task retries after the retry
		    // delay.
		    if (oldDate.after(newDate)) {
			logger.warn(new StringBuffer("Mismatch updateTime. previous time=")
				.append(denki.updateTime)
				.append(", this time=")
				.append(updateTime)
				.toString());
			return true;
		    }
		    // Unchanged data is still valid, so error is cleared, the UDP server sends a wait
		    // packet and a retry is requested.
		    if (oldDate.equals(newDate)) {
			if (logger.isInfoEnabled())
			    logger.info(new StringBuffer("UpdateTime is same as previous. previous=")
			    .append(denki.updateTime).toString());
			denki.error = false;
			udp.sendWait();
			return true;
		    }
		    if (logger.isInfoEnabled()) {
			// Logged as minutes:seconds between the report's update time and now.
			long elapsed = System.currentTimeMillis() - newDate.getTime();
			logger.info(new StringBuffer("Updated. previous=")
				.append(denki.updateTime)
				.append(",  this=")
				.append(updateTime)
				.append(", delay=")
				.append(elapsed / (1000L * 60L)).append(':')
				.append((elapsed / 1000L) % 60L).toString());
		    }
		    // Newer data is stored and announced with a tell packet at the end; the first
		    // download, with nothing stored yet, is stored without a tell.
		    sendTell = true;
		} catch (ParseException ex) {
		    throw Tool.newIOException(new StringBuffer().append("updateTime=").append(updateTime).toString(), ex);
		}
	    }
	    denki.updateTime = updateTime;

	    // The supply value is the text before the first comma of the third line.
	    line = (String)lines.get(2);
	    denki.peekSupply = Integer.parseInt(line.substring(0, line.indexOf(',')));

	    // Keeps the last row whose third column is nonzero, stopping at the first row with fewer
	    // than three columns or a zero; rows "t1,h1,3000", "t2,h2,3100", "t3,h3,0" give demand
	    // 3100 and time "t2 h2".
	    denki.demand = 0;
	    boolean col4 = false;
	    for (int i = startLine; i <= endLine && i < lines.size(); i++) {
		line = (String)lines.get(i);
		String[] cols = line.split(",");
		if (cols.length >= 4)
		    col4 = true;
		if (cols.length < 3)
		    break;
		int demand = Integer.parseInt(cols[2]);
		if (demand == 0)
		    break;
		denki.time = new StringBuffer(cols[0]).append(" ").append(cols[1]).toString();
		denki.demand = demand;
	    }
	    // When the third column yielded nothing but some row had a fourth column, the same scan is
	    // repeated on that column.
	    if (denki.demand == 0 && col4) {
		for (int i = startLine; i <= endLine && i < lines.size(); i++) {
		    line = (String)lines.get(i);
		    String[] cols = line.split(",");
		    if (cols.length < 4)
			break;
		    int demand = Integer.parseInt(cols[3]);
		    if (demand == 0)
			break;
		    denki.time = new StringBuffer(cols[0]).append(" ").append(cols[1]).toString();
		    denki.demand = demand;
		}
	    }
	    if (logger.isInfoEnabled())
		logger.info(denki);
	    // null means the data came from this download, so run() leaves the source out of the
	    // tooltip.
	    denki.sourceAddress = null;
	    denki.error = false;
	    if (sendTell)
		udp.sendTell();
	    return false;
	}
    }
    /**
     * Can be called from any thread; the redraw itself runs later on the SWT display thread.
     */
    void updateTrayItem() {
	if (trayItem == null)
	    return;
	display.asyncExec(this);
    }
    @Override
    public void run() {
	if (trayItem == null || trayItem.isDisposed())
	    return;
		    
	// display
	boolean denkiError;
	double rate;
	String updateTime;
	String denkiTime;
	int denkiDemand;
	int denkiPeekSupply;
	InetSocketAddress sourceAddress;
	synchronized (denki) {
	    denkiError = denki.error;
	    rate = denki.getUsageRate();
	    updateTime = denki.updateTime;
	    denkiTime = denki.time;
	    denkiDemand = denki.demand;
	    denkiPeekSupply = denki.peekSupply;
	    sourceAddress = denki.sourceAddress;
	}
	// On error only a balloon is shown; the icon and lastRate keep their previous values.
	if (denkiError) {
	    showNotification(TITLE, mm.get("couldNotDownloadLatest"), true);
	    return;
	}
	// The previous icon image is disposed before a new one replaces it.
	disposeTrayItemImage();
	String rateStr;
	// A rate of 0 means no data yet, shown as "??" on the widget background colour.
	if (rate == 0D)
	    rateStr = "??";
	else
	    rateStr = DenkiUsage.formatRateShort(rate);
	Color textColor = display.getSystemColor(SWT.COLOR_BLACK);
	Color bgColor;
	// Colour bands are below 90 green, below 95 yellow, below 97 orange, otherwise red, with white
	// text from 99.
	if (rate == 0D) {
	    // None data
	    Color wb = display.getSystemColor(SWT.COLOR_WIDGET_BACKGROUND);
	    bgColor = new Color(display, wb.getRGB());
	} else if (rate < 90D)
	    bgColor = new Color(display, 0x00, 0xff, 0x00);
	else if (rate < 95D)
	    bgColor = new Color(display, 0xff, 0xff, 0x00);
	else if (rate < 97D)
	    bgColor = new Color(display, 0xff, 0xa5, 0x00);
	else {
	    bgColor = new Color(display, 0xff, 0x00, 0x00);
	    if (rate >= 99D)
		textColor = display.getSystemColor(SWT.COLOR_WHITE);
	}
	Image image = new Image(display, 16, 16);
	GC gc = new GC(image);
	gc.setBackground(bgColor);
	gc.fillRectangle(0, 0, 16, 16);
	    
	// The profile colour is packed as 0xRRGGBB and drawn as a 2-pixel stripe along the bottom.
	Color lineColor = new Color(display, (epco.getColor() >> 16) & 0xff, (epco.getColor() >> 8) & 0xff, epco.getColor() & 0xff);
	gc.setBackground(lineColor);
	gc.fillRectangle(0, 14, 16, 2);
	// SWT colours and fonts created here are disposed explicitly once drawing is done.
	lineColor.dispose();
	gc.setForeground(textColor);
	Font sysFont = display.getSystemFont();
	FontData[] fd = sysFont.getFontData();
	Font font = new Font(display, fd[0].getName(), 8, SWT.NONE);
	gc.setFont(font);
	// Characters are drawn one at a time with a 1-pixel gap, so totalWidth counts length - 1 gaps;
	// "95" with widths 6 and 6 gives 13 and x = 1.
	int[] widths = new int[rateStr.length()];
	int totalWidth = rateStr.length() - 1;
	for (int w = 0; w < rateStr.length(); w++) {
	    char c = rateStr.charAt(w);
	    widths[w] = gc.getCharWidth(c);
	    totalWidth += widths[w];
	}
	int x = (16 - totalWidth) / 2;
	FontMetrics fm = gc.getFontMetrics();
	// Centres the text vertically using ascent plus leading.
	int y = (16 - fm.getAscent() - fm.getLeading()) / 2;
	for (int i = 0; i < rateStr.length(); i++) {
	    gc.drawString(rateStr.substring(i, i + 1), x, y, true);
	    x += widths[i] + 1; // 1 is margin
	}
	bgColor.dispose();
	font.dispose();
	gc.dispose();
	// The tray item keeps the image; it is disposed on the next redraw or in quit.
	trayItem.setImage(image);
	if (rate == 0D) {
	    trayItem.setToolTipText(mm.get("pleaseWait"));
	} else {
	    String dataSrc;
	    if (sourceAddress != null) {
		dataSrc = mm.get("sourceAddress",
			new Object[]{sourceAddress.getAddress().getHostAddress(),
			new Integer(sourceAddress.getPort())});
	    } else
		dataSrc = "";
	    String toolTipText = mm.get("trayToolTip2",
		    new Object[]{epco.getName(),
		    updateTime, denkiTime, DenkiUsage.formatRate(rate),
		    new Integer(denkiDemand), new Integer(denkiPeekSupply), dataSrc});
	    trayItem.setToolTipText(toolTipText);
	}
	// Only the first matching branch shows; upward crossings of 94, 95 and 96 beat the standing
	// warnings, so lastRate 93 and rate 97.5 shows only exceed94.
	if (lastRate < 94D && 94D <= rate) {
	    showNotification(TITLE, mm.get("exceed94"), false);
	} else if (lastRate < 95D && 95D <= rate) {
	    showNotification(TITLE, mm.get("exceed95"), false);
	} else if (lastRate < 96D && 96D <= rate) {
	    showNotification(TITLE, mm.get("exceed96"), true);
	} else if (rate >= 100D) {
	    showNotification(TITLE, mm.get("exceed100"), true);
	} else if (rate >= 99D) {
	    showNotification(TITLE, mm.get("exceed99", new Object[]{DenkiUsage.formatRate(rate)}), true);
	} else if (rate >= 97D) {
	    showNotification(TITLE, mm.get("exceed97"), true);
	}
	// The countdown latch resets only below 88, so a rate between 88 and 90 neither resets nor
	// triggers it.
	if (rate < 88D)
	    countdownStarted = false;
	else if (90D <= rate && !countdownStarted) {
	    int action = PropertiesUtils.getInt(conf.getProperties(), "action", 0);
	    if (action != 0) {
		int threshold = PropertiesUtils.getInt(conf.getProperties(), "threshold", 0);
		// The dialog opens only when the rate crosses the configured threshold upward since the
		// last drawn rate.
		if (lastRate < (double)threshold && (double)threshold <= rate) {
		    countdownStarted = true;
		    int countdown = PropertiesUtils.getInt(conf.getProperties(), "countdown", 180);
		    SWTShutdownDialog dialog = new SWTShutdownDialog(action);
		    dialog.setText(mm.get("trayToolTip"));
		    String shutdownMessage = mm.get("shutdownMessage",
			    new Object[]{new Integer(threshold), actionString[action]});
		    dialog.setMessage(shutdownMessage);
		    // The deadline is now plus the countdown in seconds.
		    dialog.open(System.currentTimeMillis() + 1000 * countdown);
		}
	    }
	}
	// Updated only after a successful draw, since the error path returns earlier.
	lastRate = rate;
    }
    private void showNotification(String title, String msg, boolean warn) {
	// Uses the display's first shell as balloon parent; the old tooltip is disposed only after the
	// new one is attached.
	Shell shell = display.getShells()[0];
	int style = warn? SWT.ICON_WARNING : SWT.ICON_INFORMATION;
	ToolTip oldTip = trayItem.getToolTip();
	ToolTip tip = new ToolTip(shell, SWT.BALLOON | style);
	tip.setText(title);
	tip.setMessage(msg);
	trayItem.setToolTip(tip);
	if (oldTip != null && !oldTip.isDisposed())
	    oldTip.dispose();
	tip.setVisible(true);
    }
    @Override
    public synchronized void quit() {
	if (scheduler != null) {
	    scheduler.cancel();
	    scheduler = null;
	}
	udp.quit();
	disposeTrayItemImage();
	if (trayItem != null) {
	    trayItem.dispose();
	    trayItem = null;
	}
    }
    private void disposeTrayItemImage() {
	if (trayItem == null || trayItem.isDisposed())
	    return;
	Image img = trayItem.getImage();
	if (img != null && !img.isDisposed())
	    img.dispose();
    }
    /**
     * Shared between the timer task and the display callback; both lock on this object.
     */
    DenkiUsage denki = new DenkiUsage();
    private Display display;
    private Tray tray;
    private TrayItem trayItem;
    EpcoProfile epco;
    /**
     * Milliseconds between aligned slots; parse can switch it to the second-data interval.
     */
    long period;
    Timer scheduler;
    int port;
    private InetAddress bindAddress;
    private DenkiUDPServer udp;
    private Thread udpThread;
    public boolean secondData;
    /**
     * Starts at 0, so the first drawn rate counts as a crossing of each threshold it reaches.
     */
    private double lastRate;
    private boolean countdownStarted;
    @Override
    public boolean getAlive() {
	// Reports not alive until begin has created the UDP server.
	if (udp == null)
	    return false;
	return udp.getAlive();
    }
    private static final Protocol PROTOCOL;
    private static final String[] actionString;
    static {
	PROTOCOL = new Protocol();
	// Both limits are Integer.MAX_VALUE, since this messenger sends no messages.
	PROTOCOL.maxMessageLength = Integer.MAX_VALUE;
	PROTOCOL.maxUserNameLength = Integer.MAX_VALUE;
	MessageMap mmap = MessageMap.getMessageMap();
	PROTOCOL.protocolName = mmap.get("MessengerFacade.denki");
	PROTOCOL.signature = "denki";
	// Ordered by action code 0 to 4, matching the combo values in createConfigControl.
	actionString = new String[] {
	    mm.get("action.doNothing"), mm.get("action.hibernate"), mm.get("action.shutdown"),
	    mm.get("action.sleepHibernate"), mm.get("action.shutdown2")
	};
    }
    @Override
    public String getId() {
	    // Returns null until setConfiguration has been called.
	    if (conf == null)
		return null;
	return conf.getId();
    }
    @Override
    public int getMessageLength(String text) {
	    return 0;
    }
    @Override
    public void releaseAttachments(Message message) {
	// Do nothing.
    }
    @Override
    public void removeDownloadListener(DownloadListener listener) {
	// Do nothing.
    }
    @Override
    public void saveAttachment(Message message, Attachment a, File dir) {
	// Do nothing.
    }
    @Override
    public void sendAbsenceMode(boolean enable) {
	// Do nothing.
    }
    @Override
    public void sendFind(boolean automatic) {
	// Do nothing.
    }
    @Override
    public void sendMessage(Message message, UniqueMember[] members, SendingResultListener listener) {
	// Do nothing.
    }
    @Override
    public void sendOpenNotice(Message opened) {
	// Do nothing.
    }
    @Override
    public void sendRegister() {
	// Do nothing.
    }
    @Override
    public void sendRename() {
	// Do nothing.
    }
    @Override
    public void setAppPreferences(AppPreferences pref) {
	this.pref = pref;
    }
    @Override
    public void setConfiguration(LaunchConfiguration conf) {
	this.conf = conf;
    }
    @Override
    public void setServerListener(ServerListener listener) {
	// Do nothing.
    }
    AppPreferences pref;
    LaunchConfiguration conf;
    /**
     * Maps the stored company value to a new profile, with Tokyo for any unknown value.
     */
    private EpcoProfile getCompany(String company) {
	if (company.equals("TOKYO"))
	    return new EpcoProfile.Tokyo();
	if (company.equals("TOHOKU"))
	    return new EpcoProfile.Tohoku();
	if (company.equals("CHUBU"))
	    return new EpcoProfile.Chubu();
	if (company.equals("KANSAI"))
	    return new EpcoProfile.Kansai();
	if (company.equals("KYUSHU"))
	    return new EpcoProfile.Kyushu();
	return new EpcoProfile.Tokyo();
    }
    @Override
    public InetSocketAddress[] getTcpBindAddress(LaunchConfiguration conf) throws UnknownHostException {
	// Binds no TCP sockets.
	return new InetSocketAddress[0];
    }
    @Override
    public InetSocketAddress[] getUdpBindAddress(LaunchConfiguration conf) throws UnknownHostException {
	// Repeats the company, port and address lookup of begin, so it works without begin having run.
	String company = conf.getProperty("company", "TOKYO");
	EpcoProfile epco = getCompany(company);
	int port = getPort(conf, epco.getPort());
	InetAddress address = getBindAddress(conf);
	return new InetSocketAddress[]{new InetSocketAddress(address, port)};
    }
    @Override
    public void cancelSavingAttachment(Attachment a) {
    }
    @Override
    public void getStatusMessage(UniqueMember peer) {
	// 何もしない。
    }
    @Override
    public void addDownloadListener(DownloadListener l) {
	// Do nothing.
    }
}
