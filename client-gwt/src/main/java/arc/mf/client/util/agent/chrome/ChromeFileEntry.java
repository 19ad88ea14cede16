/*
 * Overlay for a file system entry that exposes its name and full path and fetches its file
 * asynchronously. The native call hands either the file or the error text to fileCallback, which
 * forwards one of them to the caller's FileCallback.
 */
package arc.mf.client.util.agent.chrome;

import arc.mf.client.file.BrowserFile;

import com.google.gwt.core.client.JavaScriptObject;

public class ChromeFileEntry extends ChromeEntry {

   protected ChromeFileEntry() {

   }

   public final native String name()
   /*-{
      return this.name;
   }-*/;

   public final native String path()
   /*-{
      return this.fullPath;
   }-*/;

   public final void file(FileCallback cb) {
      file(this, cb);
   }

   private final native void file(JavaScriptObject entry, FileCallback cb)
   /*-{
      entry.file(function(f) {
         @arc.mf.client.util.agent.chrome.ChromeFileEntry::fileCallback(Larc/mf/client/file/BrowserFile;Ljava/lang/String;Larc/mf/client/util/agent/chrome/ChromeFileEntry$FileCallback;)(f,null,cb);
      }, function(error) {
         @arc.mf.client.util.agent.chrome.ChromeFileEntry::fileCallback(Larc/mf/client/file/BrowserFile;Ljava/lang/String;Larc/mf/client/util/agent/chrome/ChromeFileEntry$FileCallback;)(null,error.toString(),cb);
      });
   }-*/;

   /**
    * A null error marks success; the success path always passes null, so cb.file runs only in that
    * case.
    */
   private final static void fileCallback(BrowserFile f, String error,
         FileCallback cb) {
      if (error == null) {
         cb.file(f);
      } else {
         cb.error(error);
      }

   }

   public static interface FileCallback {
      void file(BrowserFile f);

      void error(String reason);
   }
}
