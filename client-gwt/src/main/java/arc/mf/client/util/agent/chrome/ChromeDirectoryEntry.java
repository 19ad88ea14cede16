package arc.mf.client.util.agent.chrome;

import com.google.gwt.core.client.JavaScriptObject;

import java.util.ArrayList;
import java.util.List;

public class ChromeDirectoryEntry extends ChromeFileEntry {

   protected ChromeDirectoryEntry() {

   }

   /**
    * Calls a handler with a list of file entries.
    * 
    * @param handler
    *           The handler.
    */
   public final native void entries(int start, int end,
         FileListHandler handler)
   /*-{
      var dir = this;
      var es = null;
      var dr = dir.createReader();
      if (dr.readEntries) {
         var next = function() { dr.readEntries(function(results) {
            if (results) {
               es = es ? es.concat(results) : results;
               if (results.length) { next(); return; }
            }
            @arc.mf.client.util.agent.chrome.ChromeDirectoryEntry::list(IILcom/google/gwt/core/client/JavaScriptObject;Larc/mf/client/util/agent/chrome/ChromeDirectoryEntry$FileListHandler;)(start,end,es,handler);
         }); };
         next();
      }
   }-*/;

   /**
    * Clamps end to the last index; if the batch is empty or missing, nb is taken from es, so a
    * null es fails on length.
    */
   private static void list(int start, int end, JavaScriptObject es,
         FileListHandler fh) {
      int nb = ChromeDirectoryEntry.length(es);
      if (end >= nb) {
         end = nb - 1;
      }
      List<ChromeEntry> fs = new ArrayList<ChromeEntry>();
      for (int i = start; i <= end; i++) {
         fs.add(file(es, i));
      }
      fh.list(start, end, nb, fs);
   }

   private final native static int length(JavaScriptObject es)
   /*-{
      return es.length;
   }-*/;

   private final native static ChromeEntry file(JavaScriptObject es, int i)
   /*-{
      return es[i];
   }-*/;

   public static interface FileListHandler {

      void list(long start, long end, long total, List<ChromeEntry> entries);
   }
}
