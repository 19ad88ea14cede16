/*
 * Turns a slice of directory entries into LocalFile objects and reports them to a FileHandler in a
 * single call. Directories are wrapped at once, while plain files need an asynchronous file()
 * lookup. Each result is stored at its entry's index and a counter tracks how many have settled;
 * when it reaches the entry count, process receives the list in the original order.
 */
package arc.mf.client.util.agent.chrome;

import arc.mf.client.console.Console;
import arc.mf.client.file.BrowserFile;
import arc.mf.client.file.FileHandler;
import arc.mf.client.file.LocalBrowserFile;
import arc.mf.client.file.LocalFile;
import arc.mf.client.util.ListUtil;

import java.util.List;

public class EntryToFileConverter {

   private long _start;
   private long _end;
   private long _total;
   private List<ChromeEntry> _es;
   private LocalFile[] _files;
   private int _nb;
   private FileHandler _fh;

   public EntryToFileConverter(long start, long end, long total,
         List<ChromeEntry> es, FileHandler fh) {
      _start = start;
      _end = end;
      _total = total;
      _es = es;
      _fh = fh;
      _files = es == null ? null : new LocalFile[ListUtil.size(es)];
   }

   public void convert() {
      int size = ListUtil.size(_es);
      // An empty slice is reported right away with a null list, because no callback would ever
      // complete the count.
      if (size == 0) {
         _fh.process(_start, _end, _total, null);
      } else {
         int idx = 0;
         for (ChromeEntry ce : _es) {
            if (ce instanceof ChromeFileEntry) {
               ChromeFileEntry fe = (ChromeFileEntry) ce;
               if (fe.isDirectory()) {
                  _files[idx++] = new ChromeLocalDirectory(
                        (ChromeDirectoryEntry) fe);
                  _nb++;
                  checkIfFinished();
               } else {
                  // idx is fixed before the asynchronous call, so each callback writes only its
                  // own slot.
                  convert(idx++, fe);
               }
            }
         }
      }
   }

   private void convert(final int idx, final ChromeFileEntry fe) {
      fe.file(new ChromeFileEntry.FileCallback() {
         @Override
         public void file(BrowserFile f) {
            LocalFile lf;
            if (fe.isDirectory()) {
               lf = new ChromeLocalDirectory((ChromeDirectoryEntry) fe);
            } else {
               lf = new LocalBrowserFile(f);
            }
            _files[idx] = lf;
            _nb++;
            checkIfFinished();
         }

         @Override
         public void error(String reason) {

            // A failed lookup leaves a null slot but still counts as settled, so the handler is
            // still called.
            _files[idx] = null;
            Console.log("Error", "Converting to file", reason);
            _nb++;
            checkIfFinished();
         }
      });
   }

   private void checkIfFinished() {
      if (_nb == _es.size()) {
         _fh.process(_start, _end, _total, ListUtil.list(_files));
      }
   }
}
