/*
 * Detects the running browser and its version from the navigator's user-agent string, and answers
 * feature questions that depend on them. agent() lazily builds one shared instance and picks a
 * subclass by searching the lowercased user-agent text. The base constructor then records
 * navigator properties and separately parses the browser kind and dotted version into a Version.
 * Subclasses override only the capability checks that differ, comparing against that parsed
 * version, and only the Chrome subclass turns a dropped item into a local file or directory.
 */
package arc.mf.client.util;

import arc.mf.client.file.BrowserFile;
import arc.mf.client.file.LocalBrowserFile;
import arc.mf.client.file.LocalFile;
import arc.mf.client.util.agent.chrome.ChromeDirectoryEntry;
import arc.mf.client.util.agent.chrome.ChromeEntry;
import arc.mf.client.util.agent.chrome.ChromeLocalDirectory;

import com.google.gwt.core.client.JavaScriptObject;
import com.google.gwt.user.client.Window;

public abstract class UserAgent {

   /**
    * Browser kinds the parser can report; productName gives a display label, with "Unknown" as the
    * fallback.
    */
   public static enum Browser {
      FIREFOX, SAFARI, CHROME, IE, UNKNOWN;

      public String productName() {
         switch (this) {
         case FIREFOX:
            return "Firefox";
         case SAFARI:
            return "Safari";
         case CHROME:
            return "Chrome";
         case IE:
            return "Internet Explorer";
         default:
            return "Unknown";
         }
      }
   }

   /**
    * Keeps the raw version string alongside its numeric parts; if the string holds anything
    * besides digits and dots, no parts are kept and every comparison returns false.
    */
   public static class Version {

      private String _vs;
      private int[] _vn;

      public Version(String version) {
         _vs = version;
         // For example, "3.6.12" gives 3 parts, while "9.0b" gives 0 and leaves _vn null, so
         // parseInt is only reached for digit-and-dot strings.
         int size = numberOfNumbers(version);
         if (size == 0) {
            _vn = null;
         } else {
            _vn = new int[size];
            int i = 0;
            StringTokenizer st = new StringTokenizer(version, ".");
            while (st.hasMoreTokens()) {
               String n = st.nextToken();
               _vn[i++] = Integer.parseInt(n);
            }
         }
      }

      /**
       * Matches the given components as a prefix: for "3.6.12", is(3, 6) is true and is(3, 7) is
       * false. Callers must pass no more components than were parsed, because the index walks _vn
       * without a bound check.
       */
      public boolean is(int... version) {

         if (_vn == null) {
            return false;
         }
         int i = 0;
         for (int v : version) {
            if (_vn[i++] != v) {
               return false;
            }
         }
         return true;
      }

      /**
       * True only when each given component is strictly below the parsed one at the same position;
       * for "3.6", lessThan(4, 7) is true, while lessThan(4, 6) and lessThan(3, 9) are false.
       */
      public boolean lessThan(int... version) {

         if (_vn == null) {
            return false;
         }
         int i = 0;
         for (int v : version) {
            if (_vn[i++] >= v) {
               return false;
            }
         }
         return true;
      }

      /**
       * Walks the components in order and stops at the first difference; if all given components
       * are equal, the result is false. "10.0" is greaterThan(9) at the first step, but "9.1" is
       * not, because the argument runs out while still equal.
       */
      public boolean greaterThan(int... version) {
         if (_vn == null) {
            return false;
         }
         int i = 0;
         for (int v : version) {
            if (_vn[i] < v) {
               return false;
            }
            if (_vn[i] > v) {
               return true;
            }
            i++;
         }
         return false;
      }

      /**
       * Same ordered walk as greaterThan, except that an argument which runs out while all
       * components are equal yields true, so "9.0".greaterThanOrEqual(9) holds.
       */
      public boolean greaterThanOrEqual(int... version) {
         if (_vn == null) {
            return false;
         }
         int i = 0;
         for (int v : version) {
            if (_vn[i] < v) {
               return false;
            }
            if (_vn[i] > v) {
               return true;
            }
            i++;
         }
         return true;
      }

      /**
       * Starts at 1 because n dots separate n + 1 parts.
       */
      private static int numberOfNumbers(String version) {
         int nb = 1;
         for (int i = 0; i < version.length(); i++) {
            char ch = version.charAt(i);
            if (ch == '.') {
               nb++;
            } else if (!Character.isDigit(ch)) {
               return 0;
            }
         }
         return nb;
      }

      @Override
      public String toString() {
         return _vs;
      }
   }

   /**
    * Set on the first call to agent() and returned on every later call.
    */
   private static UserAgent _agent = null;

   private String _app;
   private String _appCode;
   private Version _version;
   private String _platform;
   private boolean _java;
   private Browser _browser;

   /**
    * Runs for every subclass, so each agent captures the navigator values and the parsed browser
    * once; the getters below only return these stored values.
    */
   protected UserAgent() {
      _app = Window.Navigator.getAppName();
      _appCode = Window.Navigator.getAppCodeName();
      _platform = Window.Navigator.getPlatform();
      _java = Window.Navigator.isJavaEnabled();
      setBrowserAndVersion();
   }

   public static String fullVersion() {
      return Window.Navigator.getUserAgent();
   }

   /**
    * Order matters because a user-agent string can name several products: Chrome's string also
    * contains "safari", so Chrome is tested before Safari. For each match, the version is the text
    * after the next '/' up to the following space, so "chrome/120.0.6099.109 safari/537.36" gives
    * "120.0.6099.109". If no '/' follows, the browser is set and the version stays null.
    */
   private void setBrowserAndVersion() {
      int idx;
      String vr;
      int vidx;
      String ua = UserAgent.fullVersion().toLowerCase();
      // check the firefox
      idx = ua.indexOf("firefox");
      if (idx != -1) {
         _browser = Browser.FIREFOX;
         // find the next occurrence of '/'
         idx = ua.indexOf('/', idx + 1);
         if (idx != -1) {
            vr = ua.substring(idx + 1);
            idx = vr.indexOf(' ');
            if (idx != -1) {
               vr = vr.substring(0, idx);
            }
            _version = new Version(vr);
         }
         // Returning here stops the Safari and IE tests below from overwriting the result.
         return;
      }

      idx = ua.indexOf("chrome");
      if (idx != -1) {
         _browser = Browser.CHROME;
         // find the next occurrence of '/'
         idx = ua.indexOf('/', idx + 1);
         if (idx != -1) {
            vr = ua.substring(idx + 1);
            idx = vr.indexOf(' ');
            if (idx != -1) {
               vr = vr.substring(0, idx);
            }
            _version = new Version(vr);
         }
         return;
      }

      // check for the safari browser ...
      idx = ua.indexOf("safari");
      if (idx != -1) {
         _browser = Browser.SAFARI;
         // find the occurrence of 'Version'
         vidx = ua.indexOf("version");
         if (vidx != -1) {
            // search for the version number after it
            idx = vidx;
         }

         idx = ua.indexOf('/', idx + 1);
         if (idx != -1) {
            vr = ua.substring(idx + 1);
            idx = vr.indexOf(' ');
            if (idx != -1) {
               vr = vr.substring(0, idx);
            }
            _version = new Version(vr);
         }

         // check IE
      } else if ((idx = ua.indexOf("msie")) != -1) {
         _browser = Browser.IE;
         idx = ua.indexOf(' ', idx);
         if (idx != -1) {
            vr = ua.substring(idx + 1);
            idx = vr.indexOf(';');
            if (idx != -1) {
               vr = vr.substring(0, idx);
            }
            _version = new Version(vr);
         }
      } else {
         // No version is parsed, so version() returns null here.
         _browser = Browser.UNKNOWN;
      }
   }

   public String application() {
      return _app;
   }

   public String applicationCodeName() {
      return _appCode;
   }

   public Version version() {
      return _version;
   }

   public String platform() {
      return _platform;
   }

   public boolean isJavaEnabled() {
      return _java;
   }

   public Browser browser() {
      return _browser;
   }

   public boolean supportsCanvas() {
      return true;
   }

   /**
    * Returns true if the BrowserObject implements the "input" event.
    */
   public boolean supportInputEvent() {
      return true;
   }

   /**
    * Returns true if the BrowserObject implements the audio playback rate
    * property
    */
   public boolean supportMediaPlaybackRate() {
      return true;

   }

   /**
    * Returns the object representing the user agent, looking up the browser and
    * version.
    * 
    * @return The user agent instance.
    */
   public static UserAgent agent() {
      // Created only on the first call; later calls return the cached agent.
      if (_agent == null) {
         _agent = createAgent();
      }
      return _agent;
   }

   /**
    * Creates the user agent.
    * 
    * @return The user agent.
    */
   private static UserAgent createAgent() {
      // Takes the first token that matches, in this order; "chrome" is tested before "safari" for
      // the same reason as in setBrowserAndVersion, and Opera is chosen only when none of the
      // earlier tokens appear.
      String ua = Window.Navigator.getUserAgent().toLowerCase();
      if (ua.contains("msie")) {
         return new IEUserAgent();
      } else if (ua.contains("chrome")) {
         return new ChromeUserAgent();
      } else if (ua.contains("firefox")) {
         return new FireFoxUserAgent();
      } else if (ua.contains("safari")) {
         return new SafariUserAgent();
      } else if (ua.contains("opera")) {
         return new OperaUserAgent();
      } else {
         return new UnknownUserAgent();
      }
   }

   private static class IEUserAgent extends UserAgent {

      /**
       * Returns true if the BrowserObject implements the "input" event.
       */
      @Override
      public boolean supportInputEvent() {
         // For example, "msie 8.0" gives false and "msie 9.0" gives true; a non-numeric version
         // also gives false.
         if (this.version().greaterThanOrEqual(9)) {
            return true;
         }
         return false;
      }
   }

   private static class FireFoxUserAgent extends UserAgent {

      /**
       * Returns true if the BrowserObject implements the "input" event.
       */
      @Override
      public boolean supportInputEvent() {
         // Firefox reports the event from version 4 on, so "3.6" gives false.
         if (this.version().greaterThanOrEqual(4)) {
            return true;
         }
         return false;
      }

      /**
       * Returns true if the BrowserObject implements the audio playback rate
       * property
       */
      @Override
      public boolean supportMediaPlaybackRate() {
         // Firefox reports no playback-rate support at any version.
         return false;
      }
   }

   private static class ChromeUserAgent extends UserAgent {
      /**
       * Uses the drag data's entry for item i to tell files from directories: a file, or an item
       * with no entry, keeps the browser file f, while a directory is wrapped so its children can
       * be listed later.
       */
      @Override
      public LocalFile droppedFile(BrowserFile f, JavaScriptObject dt, int i) {
         ChromeEntry entry = entry(dt, i);
         if (entry == null) {
            // no entry available for the dropped item.
            return new LocalBrowserFile(f);
         }
         if (entry.isFile()) {
            // it is a file
            return new LocalBrowserFile(f);
         } else {
            // it is a directory.
            return new ChromeLocalDirectory(
                  (ChromeDirectoryEntry) entry);
         }
      }

      /**
       * Reads item i of the drag data's items and asks it for its file system entry through the
       * webkit-prefixed call.
       */
      private final native static ChromeEntry entry(JavaScriptObject dt, int i)
      /*-{
         return dt.items[i].webkitGetAsEntry();
      }-*/;
   }

   private static class SafariUserAgent extends UserAgent {

      /**
       * Returns true if the BrowserObject implements the "input" event.
       */
      @Override
      public boolean supportInputEvent() {
         // Safari reports the event from version 5 on, so "4.0.5" gives false.
         if (this.version().greaterThanOrEqual(5)) {
            return true;
         }
         return false;
      }
   }

   private static class OperaUserAgent extends UserAgent {

      /**
       * Returns true if the BrowserObject implements the audio playback rate
       * property
       */
      @Override
      public boolean supportMediaPlaybackRate() {
         return false;
      }
   }

   /**
    * Keeps every default: canvas, input event and playback rate all true, and no dropped-file
    * conversion.
    */
   private static class UnknownUserAgent extends UserAgent {

   }

   /**
    * Base behaviour returns null, so callers must handle a missing file; only the Chrome agent
    * overrides it.
    */
   public LocalFile droppedFile(BrowserFile f, JavaScriptObject dt, int i) {
      return null;
   }
}
