package com.obnomex.util.image;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;

import com.obnomex.util.HttpResult;
import com.obnomex.util.HttpUtil;
import com.obnomex.util.disk.DiskCache;

import java.io.File;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Loads images by URL on background threads, once per URL and version. Loaded images stay in
 * memory (the most recent MAX_IMAGES) and on disk in DiskCache's "images" folder; a disk copy
 * older than expirySeconds is fetched again, and kept if fetching fails.
 */
public final class ImageLoader {

	public static int expirySeconds = 24 * 60 * 60;

	private static final int MAX_IMAGES = 60;
	private static ImageLoader instance;

	private final ExecutorService executor = Executors.newFixedThreadPool(3);
	private final Handler handler = new Handler(Looper.getMainLooper());
	private final LinkedHashMap<String, ImageRequest> requests = new LinkedHashMap<String, ImageRequest>(16, 0.75f, true) {
		@Override
		protected boolean removeEldestEntry(Map.Entry<String, ImageRequest> eldest) {
			return size() > MAX_IMAGES && !eldest.getValue().loading;
		}
	};

	public static synchronized ImageLoader getInstance() {
		if (instance == null) {
			instance = new ImageLoader();
		}
		return instance;
	}

	/**
	 * The request for url and version. When its image is not in memory yet, it is loaded and the
	 * callback hears of it on the UI thread; a bitmap already in memory is there at once.
	 */
	public final ImageRequest load(String url, String version, ImageCallback callback) {
		final ImageRequest request;
		synchronized (requests) {
			String key = version + "|" + url;
			ImageRequest known = requests.get(key);
			if (known == null) {
				known = new ImageRequest(url, version);
				requests.put(key, known);
			}
			request = known;
			boolean fresh = request.bitmap != null
					&& System.currentTimeMillis() - request.loadedAt < expirySeconds * 1000L;
			if (fresh || url == null) {
				return request;
			}
			if (callback != null && !request.callbacks.contains(callback)) {
				request.callbacks.add(callback);
			}
			if (request.loading) {
				return request;
			}
			request.loading = true;
		}
		executor.execute(new Runnable() {
			@Override
			public void run() {
				fetch(request);
			}
		});
		return request;
	}

	private void fetch(final ImageRequest request) {
		Bitmap bitmap = null;
		try {
			File dir = DiskCache.getDir("images");
			File file = dir != null ? new File(dir, name(request)) : File.createTempFile("img", null);
			boolean stale = dir == null || !file.isFile()
					|| System.currentTimeMillis() - file.lastModified() >= expirySeconds * 1000L;
			if (stale) {
				File part = new File(file.getPath() + ".part");
				HttpResult<Void> result = HttpUtil.downloadToFile(request.url, part);
				if (result.isSuccess() && BitmapFactory.decodeFile(part.getPath()) != null) {
					file.delete();
					part.renameTo(file);
				} else {
					part.delete();
				}
			}
			bitmap = BitmapFactory.decodeFile(file.getPath());
			if (dir == null) {
				file.delete();
			}
		} catch (Throwable t) {
			bitmap = null;
		}
		final Bitmap loaded = bitmap;
		handler.post(new Runnable() {
			@Override
			public void run() {
				List<ImageCallback> callbacks;
				synchronized (requests) {
					request.loading = false;
					if (loaded != null) {
						request.bitmap = loaded;
						request.loadedAt = System.currentTimeMillis();
					}
					callbacks = new ArrayList<ImageCallback>(request.callbacks);
					request.callbacks.clear();
				}
				if (loaded != null) {
					for (ImageCallback callback : callbacks) {
						callback.onImageLoaded(request);
					}
				}
			}
		});
	}

	private static String name(ImageRequest request) throws Exception {
		byte[] digest = MessageDigest.getInstance("MD5").digest((request.version + "|" + request.url).getBytes("UTF-8"));
		return String.format("%032x", new BigInteger(1, digest));
	}
}
