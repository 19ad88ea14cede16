/*
 * Counts the directories and files under a list of local files and sums the file sizes. It runs a
 * LocalFileVisit walk whose visitor bumps three counters and passes the running totals to a
 * StatisticsHandler after each directory or file. If statistics returns false, or abort() is
 * called, the walk stops and the handler gets aborted() instead of completed().
 */
package arc.mf.client.file;

import arc.mf.client.util.AbortListener;
import arc.mf.client.util.CanAbort;
import arc.mf.client.util.ListUtil;

import java.util.List;

public class BrowserFileStatisticsTask implements CanAbort {

	private List<LocalFile> _files;
	private long _nbDirs;
	private long _nbFiles;
	private long _totalSize;
	private boolean _aborted;

	protected BrowserFileStatisticsTask(List<LocalFile> files) {
		_files = files;
	}

	public static BrowserFileStatisticsTask create(LocalFile f) {
		return new BrowserFileStatisticsTask(ListUtil.list(f));
	}

	public static BrowserFileStatisticsTask create(List<LocalFile> files) {
		return new BrowserFileStatisticsTask(files);
	}

	public void execute(final StatisticsHandler sh) {
		_nbDirs = 0;
		_nbFiles = 0;
		_totalSize = 0;
		// Resetting here lets the same task run again from zero.
		_aborted = false;
		LocalFileVisit.visit(_files, new LocalFileVisit.Visitor() {
			
			@Override
			public boolean visit(String parentPath, LocalFile f, LocalFileVisit.CompletedListener cl) {
				if (f.isDirectory()) {
					_nbDirs++;
					if (!sh.statistics(_nbDirs, _nbFiles, _totalSize)) {
						return false;
					}
				} else if (f.isFile()) {
					_nbFiles++;
					_totalSize += f.length();
					if (!sh.statistics(_nbDirs, _nbFiles, _totalSize)) {
						return false;
					}
				}
				// The flag is checked after the entry is counted, so an abort stops the walk at
				// the next entry. Entries that are neither a file nor a directory are not counted
				// but still let the walk continue.
				if (_aborted) {
					return false;
				}
				if (cl != null) {
					cl.completed();
				}
				return true;
			}
			
			@Override
			public void completed() {
				sh.completed(_nbDirs, _nbFiles, _totalSize);
			}

			@Override
			public void aborted() {
				sh.aborted();
			}
		});
	}
	
	@Override
	public void abort(AbortListener listener) {
		_aborted = true;
		listener.aborted(true);
	}

	public interface StatisticsHandler {
		boolean statistics(long nbDirs, long nbFiles, long totalSize);

		void aborted();

		void completed(long nbDirs, long nbFiles, long totalSize);
	}

}
