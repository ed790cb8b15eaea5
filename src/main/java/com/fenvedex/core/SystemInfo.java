package com.fenvedex.core;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.NetworkInterface;
import java.net.URL;
import java.net.URLDecoder;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.TimeZone;

/**
 * System information.
 */
public abstract class SystemInfo {

    public static final String osInfo = System.getProperty("os.name") + " " + System.getProperty("os.version");
    public static final String vmName = System.getProperty("java.vm.name");
    public static final String javaVersion = System.getProperty("java.version");
    public static final String vmInfo = vmName + " " + javaVersion;
    /**
     * Only the part before the last dot is parsed, so "1.8.0" gives 1.8 and "17.0.2" gives 17.0;
     * any parse failure yields 0.
     */
    public static final double javaVersionNumber = parseVersionNumber(javaVersion);

    static double parseVersionNumber(String stringValue) {
        try {
            int minorPos = stringValue.lastIndexOf('.');
            if (minorPos >= 0)
                stringValue = StringUtil.truncate(stringValue, minorPos);
            return Double.parseDouble(stringValue);
        }
        catch (Exception e) {
            return 0;
        }
    }

    /**
     * ObjectDB is running in TCK tests mode.
     */
    public static boolean tckMode = (System.getProperty("jdo.tck.requiredOptions") != null)
            || Boolean.getBoolean("objectdb.jdo.tck");

    /**
     * Returns the free memory reported by the runtime.
     */
    public static long freeMemory2() {
        return Runtime.getRuntime().freeMemory();
    }

    // ////////////////////////////////////////////////////////////////////////////////////////
    // NAMING ::
    // ////////////////////////////////////////////////////////////////////////////////////////

    public static String vendorName = "Example Vendor";

    public static String productName = readProductName();
    static String readProductName() {
        String $productName = "ObjectDB";
        // A value starting with "{" falls back to a fixed name.
        if ($productName.startsWith("{"))
            $productName = "ObjectDB";
        return $productName;
    }

    public static String version = readVersion();
    static String readVersion() {
        String $version = "2.9.5_03";
        // A value starting with "{" falls back to "2.x".
        if ($version.startsWith("{"))
            $version = "2.x";
        return $version;
    }

    public static String productLabel = productName + " " + version;
    public static String logPrefix = "["+ productLabel + "] ";

    public static String copyrightYear = "2026";
    public static String copyright = "Copyright (c) " + copyrightYear + ", " + vendorName;

    public static void printBanner(String product) {
        StringUtil.println(bannerText(product));
    }

    public static String bannerText(String product) {
        StringBuilder banner = new StringBuilder(256);
        banner.append(product).append(" [version ").append(version).append("]");
        banner.append(StringUtil.NEWLINE);
        // The vendor text is literal here rather than taken from vendorName.
        banner.append("Copyright (c) ").append(copyrightYear).append(", Example Vendor. All rights reserved.");
        return banner.toString();
    }

    // ////////////////////////////////////////////////////////////////////////////////////////
    // INSTALLATION INFO ::
    // ////////////////////////////////////////////////////////////////////////////////////////

    public static final String userHome = findUserHome();

    static String findUserHome() {
        FilePath user_home = new FilePath(System.getProperty("user.home"), ".objectdb");
        // Creates the directory at class load, before any caller uses the path.
        user_home.mkdirs();
        return user_home.getPath();
    }

    /**
     * Installation home directory, taken from system properties or derived from the code location.
     */
    public final static String objectdbHome = findHome();

    static String findHome() {
        String explicit_home = System.getProperty("odbhome");
        if (explicit_home == null)
            explicit_home = System.getProperty("objectdb.home");
        if (explicit_home != null)
            return explicit_home;
        String codePath = codePath();
        FilePath path = new FilePath(codePath);
        // code loaded through an rsrc: URL has no usable location
        if (codePath.startsWith("rsrc:"))
            return userHome;
        // A jar or class directory path is first replaced by its containing directory.
        if (path.getParent() != null)
            path = path.getParent();
        // the code may be located in a lib, bin or build subdirectory
        String dir = path.getName();
        if ("lib".equalsIgnoreCase(dir) || "bin".equalsIgnoreCase(dir) || "build".equalsIgnoreCase(dir))
            path = path.getParent();
        FilePath parent_path = path.getParent();
        // Inside a web archive the home becomes the directory that holds the .war, two levels
        // above WEB-INF.
        if ("WEB-INF".equals(path.getName()) && (parent_path != null) && parent_path.getName().endsWith(".war"))
            path = path.getParent().getParent();
        return path.getPath();
    }

    /**
     * Locates the code path of the ObjectDB classes.
     * @return class codePath
     */
    public static String codePath() {
        // The code source location is a URL; its file part may be percent-encoded, hence the
        // decode before any path matching.
        String path = SystemInfo.class.getProtectionDomain().getCodeSource().getLocation().getFile();
        try {
            path = URLDecoder.decode(path, "UTF8");
        } catch (UnsupportedEncodingException e) {
            // keep the undecoded path
        }
        path = path.replace('\\', '/');
        // cut the package directories of a class directory
        int pos = path.lastIndexOf("/com/fenvedex");
        // Requires pos above 0, so a path that begins with the package directory is left whole.
        if (pos > 0)
            path = StringUtil.truncate(path, pos);
        // strip a file URL prefix
        if (path.startsWith("file:/"))
            path = path.substring(6);
        // cut anything that follows the jar name
        pos = path.lastIndexOf(".jar");
        if (pos >= 0)
            path = path.substring(0, pos + 4);
        return path;
    }

    /**
     * Resolve system variables in the given path.
     * @param path a path that may start with $objectdb or $temp.
     * @return the resolved path.
     */
    public static String resolvePath(String path) {
        if (path.startsWith("$")) {
            if (path.startsWith("$objectdb")) {
                String home = objectdbHome;
                int pos = "$objectdb".length();
                if (path.length() == pos)
                    return home;
                char c = path.charAt(pos);
                // Only a separator right after the variable triggers resolution; "$objectdbX" is
                // returned unchanged.
                if (c == '\\' || c == '/') {
                    path = StringUtil.substringFrom(path, pos + 1);
                    path = new FilePath(home, path).getPath();
                }
            }
            else if (path.startsWith("$temp")) {
                String home = System.getProperty("java.io.tmpdir");
                int pos = "$temp".length();
                // the bare variable denotes the directory itself
                if (path.length() == pos)
                    return home;
                char c = path.charAt(pos);
                if (c == '\\' || c == '/') {
                    path = StringUtil.substringFrom(path, pos + 1);
                    path = new FilePath(home, path).getPath();
                }
            }
        }
        return path;
    }

    public static URL toUrl(String path) {
        try {
            return new File(path).toURI().toURL();
        } catch (MalformedURLException e) {
            throw new InternalException();
        }
    }

    // ////////////////////////////////////////////////////////////////////////////////////////
    // DATE TIME ::
    // ////////////////////////////////////////////////////////////////////////////////////////

    public static final TimeZone defaultZone = TimeZone.getDefault();

    /**
     * @param utcTimeMillis a time in milliseconds which represents a point in universal time.
     * @return the corresponding time in the local time zone.
     */
    public static long toLocalTime(long utcTimeMillis) {
        return utcTimeMillis + defaultZone.getOffset(utcTimeMillis);
    }

    /**
     * @param localTimeMillis a time in milliseconds which represents a point in the local time zone.
     * @return the corresponding time in universal time.
     */
    public static long fromLocalTime(long localTimeMillis) {

        long universal = localTimeMillis - defaultZone.getOffset(localTimeMillis);
        // Second pass uses the offset at the estimated universal instant, which differs from the
        // local-time offset near a daylight-saving transition.
        long universal2 = localTimeMillis - defaultZone.getOffset(universal);

        return universal2;
    }

    /**
     * Captured once at class load, so later daylight-saving changes are not reflected in
     * removeOffset or localTicks.
     */
    public static final int zoneOffset = defaultZone.getOffset(System.currentTimeMillis());

    static DateFormat cachedFormat;

    public static long currentMillis() {
        return System.currentTimeMillis();
    }

    public static long nowTicks() {
        return millisToTicks(System.currentTimeMillis());
    }

    /**
     * @return Current time in ticks with the default zone offset subtracted.
     */
    public static long localTicks() {
        return millisToTicks(removeOffset(currentMillis()));
    }

    static long removeOffset(long millis) {
        return millis - zoneOffset;
    }

    public static long ticksToMillis(long ticks) {
        // Ticks are 100 ns units; 62135596800000 ms is the span from year 1 to the 1970 epoch, so
        // ticks 621355968000000000 map to millis 0.
        return (ticks/10000L) - 62135596800000L;
    }

    public static long millisToTicks(long millis) {
        // Inverse of ticksToMillis; the multiplication by 10000 drops nothing, but ticksToMillis
        // truncates sub-millisecond ticks.
        return (millis + 62135596800000L)*10000L;
    }

    public static long asIs(long ticks) {
        return ticks;
    }

    public static int millisPerSecond() {
        return 1000;
    }

    public static String dateStamp() {
        return new SimpleDateFormat("yyyyMMdd").format(new Date());
    }

    public static String minuteStamp() {
        return new SimpleDateFormat("yyyyMMddHHmm").format(new Date());
    }

    public static String nowText() {
        return formatDate(new Date());
    }

    public static String formatTicks(long ticks) {
        return formatDate(new Date(ticksToMillis(ticks)));
    }

    public static synchronized String formatDate(Date d) {

        // A single shared SimpleDateFormat is created lazily and reused under the class lock.
        if (cachedFormat == null)
            cachedFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        return cachedFormat.format(d);
    }

    // ////////////////////////////////////////////////////////////////////////////////////////
    // THREADING AND SYNCHRONIZATION ::
    // ////////////////////////////////////////////////////////////////////////////////////////

    public static void joinThread(Thread t) {
        try {
            t.join();
        }
        catch (Exception e) {
            throw new InternalException(e);
        }
    }

    public static void sleep(int millis) {
        try {
            // An interrupt ends the sleep early and is swallowed, so the thread's interrupt status
            // is not restored.
            Thread.sleep(millis);
        }
        catch (InterruptedException e) {}
    }

    public static void sleep(int millis, int nanos) {
        try {
            Thread.sleep(millis, nanos);
        }
        catch (InterruptedException e) {}
    }

    // ////////////////////////////////////////////////////////////////////////////////////////
    // NETWORKING ::
    // ////////////////////////////////////////////////////////////////////////////////////////

    public static String hostName() {
        try {
            return InetAddress.getLocalHost().getHostName();
        } catch (Throwable e) {
            return "unknown";
        }
    }

    public static String hostNameShort() {
        String hostName = hostName();
        // Truncated to 6 chars to match the length of a hardware address string.
        if (hostName.length() > 6)
            hostName = hostName.substring(0, 6);
        return hostName;
    }

    /**
     * Finds the 6-byte hardware address of the first network interface that is up and neither loopback nor virtual.
     *
     * @return the hardware address as an ISO-8859-1 string, or the short host name (up to 6 chars) if no address
     *         was found.
     */
    public static String macAddress() {
        try {
            Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
            while (interfaces.hasMoreElements()) {
                NetworkInterface ni = interfaces.nextElement();
                if ((!ni.isLoopback()) && (!ni.isVirtual()) && ni.isUp()) {
                    String name = ni.getName();
                    // Interfaces whose names start with "llw" or "awdl" are skipped even when up
                    // and non-virtual.
                    if ((name != null) && (name.startsWith("llw") || name.startsWith("awdl")))
                        continue; // skip llw and awdl interfaces
                    byte[] hardwareAddress = ni.getHardwareAddress();
                    if ((hardwareAddress != null) && (hardwareAddress.length == 6))
                        return new String(hardwareAddress, "ISO8859_1");
                }
            }
        } catch (Throwable e) {
        }
        // Any failure while scanning interfaces also ends here with the short host name.
        return hostNameShort();
    }

}
