/*
 * Presents a dropped directory entry as a LocalFile whose listing is asynchronous. files() asks
 * the entry to read all its children, then passes the requested slice to EntryToFileConverter,
 * which reports the converted files to the FileHandler.
 */
package arc.mf.client.util.agent.chrome;

import arc.mf.client.file.FileHandler;
import arc.mf.client.file.LocalFile;

import java.util.List;

/**
 * Wrapper of a directory file system entry as a LocalFile.
 * 
 */
public class ChromeLocalDirectory implements LocalFile {

   private ChromeDirectoryEntry _de;

   public ChromeLocalDirectory(ChromeDirectoryEntry entry) {
      _de = entry;
   }

   @Override
   public boolean isDirectory() {
      return true;
   }

   @Override
   public boolean isFile() {
      return false;
   }

   @Override
   public String path() {
      return _de.path();
   }

   @Override
   public String name() {
      return _de.name();
   }

   @Override
   public void files(Filter f, long start, long end, FileHandler fh) {
      // The entry reader takes int bounds, so end is capped before the cast. The listing then
      // trims end to the last index: with 5 children, a request for 0..100 returns indexes 0..4.
      if (end > Integer.MAX_VALUE) {
         end = Integer.MAX_VALUE;
      }
      _de.entries((int) start, (int) end,
            new ChromeDirectoryEntry.FileListHandler() {
               @Override
               public void list(long start, long end, long total,
                     List<ChromeEntry> es) {
                  new EntryToFileConverter(start, end, total, es, fh)
                        .convert();
               }
            });
   }

   @Override
   public boolean isBrowserObject() {
      return true;
   }

   @Override
   public String description() {
      return null;
   }

   @Override
   public long length() {
      return 0;
   }

   @Override
   public long lastModified() {
      return 0;
   }

   @Override
   public boolean canWrite() {
      return false;
   }

   @Override
   public String iconURL(int size) {
      return null;
   }

   @Override
   public void consumed() {
   }

}
