/*
 * Overlay on a browser file system entry that reads its isFile and isDirectory flags straight from
 * the underlying object.
 */
package arc.mf.client.util.agent.chrome;

import com.google.gwt.core.client.JavaScriptObject;

public class ChromeEntry extends JavaScriptObject {

   protected ChromeEntry() {

   }

   public final native boolean isFile()
   /*-{
      return this.isFile;
   }-*/;

   public final native boolean isDirectory()
   /*-{
      return this.isDirectory;
   }-*/;
}
