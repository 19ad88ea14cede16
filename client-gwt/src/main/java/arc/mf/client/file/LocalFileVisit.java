/*
 * Walks a list of local files depth first, chaining each step through callbacks so a Visitor can
 * continue asynchronously. Each visited entry is handed a CompletedListener, and the visitor must
 * call completed() on it to move on. For a directory, that call first lists and walks its children
 * before the next sibling. Returning false from visit aborts, and aborted() passes up through
 * every enclosing FileSet to the Visitor.
 */
package arc.mf.client.file;

import arc.mf.client.util.ListUtil;

import java.util.List;

public class LocalFileVisit {

	private static class FileSet implements CompletedListener {
		private String _pp;
		private List<LocalFile> _files;
		private int _idx;
		private CompletedListener _cl;
		private Visitor _v;

		public FileSet(String pp, List<LocalFile> files, CompletedListener cl,
				Visitor v) {
			_pp = pp;
			_files = files;
			_idx = 0;
			_cl = cl;
			_v = v;
		}

		public void visit() {
			// A null entry (one the browser failed to give) is skipped.
			while (_idx < ListUtil.size(_files) && _files.get(_idx) == null) {
				_idx++;
			}
			if (_idx >= ListUtil.size(_files)) {
				_cl.completed();
				return;
			}
			// The index moves past the entry before it is visited, because the visitor may call
			// completed() synchronously and re-enter visit() for the next entry.
			LocalFile f = _files.get(_idx++);
			visitAllFiles(_pp, f, this, _v);
		}

		@Override
		public void aborted() {
			_cl.aborted();
		}

		@Override
		public void completed() {
			visit();
		}

		private static class DirectoryCompletedListener implements
				CompletedListener {
			private String _pp;
			private LocalFile _f;
			private CompletedListener _cl;
			private Visitor _v;

			public DirectoryCompletedListener(String pp, LocalFile f,
					CompletedListener cl, Visitor v) {
				_pp = pp;
				_f = f;
				_cl = cl;
				_v = v;
			}

			@Override
			public void aborted() {
				_cl.aborted();
			}

			@Override
			public void completed() {
				_f.files(null, 0L, Long.MAX_VALUE, new FileHandler() {
					@Override
					public void process(long start, long end, long total,
							List<LocalFile> files) {
						if (ListUtil.isEmpty(files)) {
							_cl.completed();
						} else {
							// The children's parent path is the directory's name at top level,
							// else 'parent/name', for example 'a' then 'a/b'. Their set's listener
							// is this directory's own continuation, so its siblings resume after
							// the children.
							FileSet fs = new FileSet((_pp == null) ? _f.name() : _pp
									+ "/" + _f.name(), files, _cl, _v);
							fs.visit();
						}
					}
				});
			}
		}

		private void visitAllFiles(String pp, LocalFile f,
				CompletedListener cl, Visitor v) {

			// Directories are descended into once the visitor signals completion
			CompletedListener vcl = f.isDirectory() ? new DirectoryCompletedListener(
					pp, f, cl, v) : cl;
			if (!v.visit(pp, f, vcl)) {
				cl.aborted();
				return;
			}
		}
	}

	public static interface Visitor {

		boolean visit(String parentPath, LocalFile f, CompletedListener cl);

		void aborted();

		void completed();

	}

	public static interface CompletedListener {
		void aborted();

		void completed();
	}

	public static void visit(final LocalFile f, final Visitor v) {
		visit(ListUtil.list(f), v);
	}

	public static void visit(final List<LocalFile> files, final Visitor v) {
		FileSet fs = new FileSet(null, files, new CompletedListener() {

			@Override
			public void completed() {
				v.completed();
			}

			@Override
			public void aborted() {
				v.aborted();
			}
		}, v);
		fs.visit();
	}

}
