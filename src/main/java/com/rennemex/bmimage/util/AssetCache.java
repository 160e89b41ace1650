/*
 * Answers listing and existence questions about APK assets and reads asset text, remembering each
 * answer. A directory's listing comes from a files.index JSON file inside it when there is one,
 * and that file fills the cache for every entry beneath it at once. Otherwise the listing comes
 * from AssetManager.list, with openFd used to tell files from directories. readAssetText serves
 * both outside callers and the reading of index files, and it unpacks gzip content.
 */
package com.rennemex.bmimage.util;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.text.TextUtils;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPInputStream;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The caches are static and keyed by package name plus path, so results outlive any one context
 * and are never evicted.
 */
public class AssetCache {
	/**
	 * Maps package:path to its Listing. IndexLoader fills it in bulk as well as getListing.
	 */
	private static Map<String, Listing> directoryCache = new HashMap<>();
	private static Map<String, Boolean> existsCache = new HashMap<>();
	private static Map<String, Boolean> listedCache = new HashMap<>();

	/**
	 * Returns null whenever openFd succeeds or gives null, leaving the caller to decide by
	 * listing; a true or false result comes only from a thrown error.
	 */
	private static Boolean probeAssetFd(AssetManager am, String path) {
		Boolean result = null;
		AssetFileDescriptor fd = null;
		try {
			fd = am.openFd(path);
			if (fd == null)
				return result;
		} catch (Exception ex) {
			// an error naming the path itself means a directory, any other error a file
			result = !ex.toString().endsWith(path);
		} finally {
			if (fd != null) {
				try {
					fd.close();
				} catch (IOException e) {
				}
			}
		}
		return result;
	}

	private static String cacheKey(Context ctx, String dir) {
		return ctx.getPackageName()+":"+dir;
	}

	private static Listing getListing(Context ctx, String directory) {
		// A null directory is looked up as the asset root.
		directory = directory == null ? "" : directory;
		Listing l = directoryCache.get(cacheKey(ctx,directory));
		if (l != null)
			return l;
		try {
			l = new Listing();
			AssetManager am = ctx.getAssets();
			Boolean assetCheck = probeAssetFd(am, directory);
			if (assetCheck != null) {
				if (assetCheck) {
					// it's a file
					l.isFile = true;
					l.children = null;
				} else {
					// directory: prefer the files.index listing
					Listing indexed = loadFromIndex(ctx, directory);
					// IndexLoader has already stored this directory and its descendants in
					// directoryCache, so the cached entry is returned.
					if (indexed != null)
						return indexed;
					l.isFile = false;
					l.children = am.list(directory);
				}
			} else {
				// openFd gave no answer, fall back to listing the path
				String[] files = null;
				try {
					files = am.list(directory);
				} catch (IOException e) {
					e.printStackTrace();
				}
				// An empty or failed listing is recorded as a file, so an empty directory is also
				// reported as a file.
				if (files == null || files.length == 0) {
					l.isFile = true;
					l.children = null;
				} else {
					l.isFile = false;
					l.children = files;
					// When the listing holds files.index, IndexLoader fills the cache and l is
					// returned without being stored here.
					if (cacheDirectory(ctx, directory, files)){
						return l;
					}
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
			// Nothing is cached on failure, so the next call for this directory tries again.
			l = null;
		}
		if (l != null) {
			directoryCache.put(cacheKey(ctx,directory), l);
		}
		return l;
	}

	private static boolean cacheDirectory(Context ctx, String directory, String[] files) {
		if(files!=null){
			for (String f : files) {
				if ("files.index".equals(f)) {
					// Loading into the shared directoryCache also caches every path the index
					// lists below this directory.
					new IndexLoader().setCache(directoryCache).load(ctx, directory, "files.index");
					return true;
				}
			}
		}
		return false;
	}

	private static Listing loadFromIndex(Context ctx, String directory) {
		Listing l = null;
		String key = cacheKey(ctx,directory);
		String indexFile = directory + "/files.index";
		if (assetExists(ctx, indexFile)) {
			new IndexLoader().setCache(directoryCache).load(ctx, directory, "files.index");
			// The result is null unless the index holds an entry for the directory itself, which
			// is a directory entry named ".".
			l = directoryCache.get(key);
		}
		return l;
	}

	public static String[] listAssets(Context ctx, String directory) {
		String[] files = null;
		// Only a path that appears in its parent's listing is listed; any other path gives null.
		if (isListedAsset(ctx, directory)) {
			Listing l = getListing(ctx, directory);
			if (l != null) {
				files = l.children;
			}
		}
		return files;
	}

	public static boolean assetExists(Context ctx, String path) {
		String key = cacheKey(ctx,path);
		Boolean res = existsCache.get(key);
		if (res == null) {
			res = false;
			InputStream is = null;
			try {
				is = ctx.getAssets().open(path);
				res = (is != null);
			} catch (IOException e) {
				res = false;
			} finally {
				IoUtils.closeQuietly(is);
			}
			// Negative results are cached too, so each path is opened at most once per package.
			existsCache.put(key, res);
		}
		return res;
	}

	/**
	 * Keeps its own cache apart from assetExists, which opens the path and so is false for a
	 * directory that its parent lists.
	 */
	public static boolean isListedAsset(Context ctx, String path) {
		String key = cacheKey(ctx,path);
		Boolean res = listedCache.get(key);
		if (res == null) {
			res = false;
			// For example, "fonts/a.ttf" splits into parent "fonts" and name "a.ttf"; a bare name
			// has a null parent, which getListing treats as the root.
			File file = new File(path);
			String parent = file.getParent();
			String name = file.getName();
			Listing l = getListing(ctx, parent);
			if (l != null && l.children != null) {
				for (String s : l.children) {
					if (TextUtils.equals(name, s)) {
						res = true;
					}
				}
			}
			listedCache.put(key, res);
		}
		return res;
	}

	public static String readAssetText(Context ctx, String path) {
		String fullText = "";
		// An empty path or null context gives the empty string, and so does any read or decode
		// failure below, because the exception is only printed.
		if (TextUtils.isEmpty(path) || ctx == null) {
			return fullText;
		}
		InputStream is = null;
		GZIPInputStream gis = null;
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		byte[] data = null;
		try {
			AssetManager am = ctx.getAssets();
			byte[] buffer = new byte[1024];
			int read = 0;
			is = am.open(path);
			// The choice rests on the gzip magic number in the first two bytes.
			if (isGzipStream(is)) {
				gis = new GZIPInputStream(is);
				while ((read = gis.read(buffer)) != -1) {
					baos.write(buffer, 0, read);
				}
			} else {
				while ((read = is.read(buffer)) != -1) {
					baos.write(buffer, 0, read);
				}
			}
			data = baos.toByteArray();

			if (data != null) {
				fullText = new String(data, "UTF-8");
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			IoUtils.closeQuietly(is);
			IoUtils.closeQuietly(baos);
			IoUtils.closeQuietly(gis);
		}
		return fullText;
	}

	private static boolean isGzipStream(InputStream is) {
		if (!is.markSupported()) {
			is = new BufferedInputStream(is);
		}
		is.mark(2);
		int magic = 0;
		try {
			int head = is.read();
			// The first byte is the low half and the second the high half, so bytes 0x1f then 0x8b
			// make 0x8b1f, which equals GZIP_MAGIC.
			magic = head & 0xff | ((is.read() << 8) & 0xff00);
			is.reset();
		} catch (IOException e) {
			e.printStackTrace(System.err);
			magic = 0;
		}
		return magic == GZIPInputStream.GZIP_MAGIC;
	}

	/**
	 * Cached result for one path: children is null for a file and holds the entry names for a
	 * directory.
	 */
	private static class Listing {
		public String[] children;
		public boolean isFile;
	}

	private static class IndexLoader {

		private Map<String, Listing> cache = new HashMap<>();

		public IndexLoader setCache(Map<String, Listing> cache) {
			this.cache = cache;
			return this;
		}

		/**
		 * Reads directory/index as a JSON array of entries and caches a Listing for each. Errors
		 * are printed, and anything cached before them stays cached.
		 */
		public void load(Context ctx, String directory, String index) {
			try {
				String data = AssetCache.readAssetText(ctx, directory+"/"+index);
				JSONArray dirInfo = new JSONArray(data);
				List<String> dirs = new ArrayList<String>();
				parseEntries(ctx,directory,dirInfo, dirs);
			} catch (Exception e) {
				e.printStackTrace();
			}

		}

		/**
		 * Each entry has a type, a name and, for a directory, a nested contents array, and its
		 * name is added to dirs for the caller's Listing. For example, under "fonts",
		 * [{type:directory,name:".",contents:[{type:file,name:"a"}]}] caches "fonts" with child
		 * "a", and caches "fonts/a" as a file.
		 */
		private void parseEntries(Context ctx, String dirName, JSONArray dirInfo, List<String> dirs) {
			int n = dirInfo.length();
			for (int i = 0; i < n; ++i) {
				JSONObject dir = dirInfo.optJSONObject(i);
				String type = dir.optString("type");
				String name = dir.optString("name");
				JSONArray contents = dir.optJSONArray("contents");
				// Entries with any other type are skipped and don't appear among their parent's
				// children.
				switch (type) {
				case "directory":
					String location;
					if(".".equals(name)){
						location=dirName;
					}else{
						location=dirName+"/"+name;
					}
					dirs.add(name);
					List<String> subdir = new ArrayList<>();
					// Children are parsed first so that the directory's Listing holds their names.
					parseEntries(ctx,location,contents, subdir);
					Listing l = new Listing();
					l.isFile = false;
					l.children = subdir.toArray(new String[subdir.size()]);
					cache.put(cacheKey(ctx,location),l);
					break;
				case "file":
					String filepath = dirName+"/"+name;
					dirs.add(name);
					Listing fileListing = new Listing();
					fileListing.isFile = true;
					fileListing.children = null;
					cache.put(cacheKey(ctx,filepath),fileListing);
					break;
				}
			}
		}
	}

}
