/*
 * Static helpers that split slash-separated paths and file names into parent path, name and
 * extension, plus a filter that keeps only the LocalFile entries of a mixed list. All splitting
 * uses the last occurrence of the separator, so only the final segment is taken as the name or
 * extension.
 */
package arc.mf.client.file;

import arc.mf.client.util.Predicate;
import arc.mf.client.util.StringUtil;
import arc.mf.client.util.Transform;
import arc.mf.client.util.Transformer;

import java.util.List;

public class FileUtil {

	private static final char SLASH = '/';

	public static String nameWithoutExtension(LocalFile lf) {
		return nameWithoutExtension(lf.name());
	}

	/**
	 * Returns the file name without the extension. For instance, it would
	 * return 'abc' for a name 'abc.xml'
	 */
	public static String nameWithoutExtension(String name) {
		if (StringUtil.isEmptyOrNull(name)) {
			return "";
		}
		// Cuts at the last dot: 'a.tar.gz' gives 'a.tar', and '.profile' gives an empty string.
		int idx = name.lastIndexOf('.');
		if (idx == -1) {
			return name;
		}
		return name.substring(0, idx);
	}

	public static String name(String path) {
		int idx = path.lastIndexOf(SLASH);
		if (idx == -1) {
			return path;
		}
		// 'a/b/c.xml' gives 'c.xml', and a path ending in a slash gives an empty name.
		return path.substring(idx + 1);
	}

	public static String extension(LocalFile lf) {
		return extension(lf.name());
	}

	public static String extension(String name) {
		int idx = name.lastIndexOf('.');
		// A name without a dot gives null, while a name ending in a dot gives an empty extension.
		if (idx == -1) {
			return null;
		}
		return name.substring(idx + 1);
	}
	
	public static String parentPath(String path) {
		return parentPath(path,SLASH);
	}
	
	public static String parentPath(String path,char delimiter) {
		int idx = path.lastIndexOf(delimiter);
		// 'a/b/c' gives 'a/b', '/c' gives an empty string, and a path without the delimiter has no
		// parent.
		if(idx==-1){
			return null;
		}
		return path.substring(0,idx);
	}
	
	public static PathAndName pathAndName(String path){
		return pathAndName(path,SLASH);
	}
	
	public static PathAndName pathAndName(String path,char delimiter){
		// The path must contain the delimiter; with none, lastPos is -1 and substring(0, -1)
		// throws.
		int lastPos=path.lastIndexOf(delimiter);
		return new PathAndName(path.substring(0, lastPos),path.substring(lastPos+1));
	}

	public static class PathAndName {
		private String _path;
		private String _name;

		public PathAndName(String path, String name) {
			_path = path;
			_name = name;
		}

		public String path() {
			return _path;
		}

		public void setPath(String path) {
			_path = path;
		}

		public String name() {
			return _name;
		}

		public void setName(String name) {
			_name = name;
		}
	}

	public static List<LocalFile> localFiles(List<Object> l) {
		return Transform.transform(l, new Predicate<Object>() {
			@Override
			protected boolean doEval(Object value) throws Throwable {
				// Accepts only LocalFile instances; null entries fail instanceof and are rejected
				// as well.
				if (value instanceof LocalFile) {
					return true;
				}
				return false;
			}
		}, new Transformer<Object, LocalFile>() {
			@Override
			protected LocalFile doTransform(Object input) throws Throwable {
				return (LocalFile) input;
			}
		});
	}
}
