/*
 * Exercises four util pieces under Robolectric: a download handler fetching from a local HTTP
 * server, a zip extractor reporting progress through an observer, an image view decoding a picked
 * file, and the JSON parser's profiles lookup. Each test builds its own inputs in a temporary
 * folder and checks results on disk or in the returned objects. The download test also drives the
 * main looper so that callbacks posted there can run.
 */
package com.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.net.Uri;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;
import com.util.download.DownloadHandler;
import com.util.download.ProgressBase;
import com.util.download.ProgressBaseDone;
import com.util.img.MemoryImageView;
import com.util.rss.JsonParser;
import com.util.zip.Decompress;
import com.util.zip.IObserver;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

@RunWith(RobolectricTestRunner.class)
public class AppUtilTest {

	/**
	 * A fresh directory for each test, removed afterwards; the download and unzip targets live
	 * under it, so nothing carries over from one test to the next.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void processDownloadWritesTheFileAndCallsOnDone() throws Exception {
		// Each byte is i * 7 truncated to a byte, so a truncated or reordered download would fail
		// the array comparison below.
		final byte[] body = new byte[20000];
		for (int i = 0; i < body.length; i++)
			body[i] = (byte) (i * 7);
		// Port 0 lets the OS choose a free port, which is read back from getAddress() when the URL
		// is built; a backlog of 0 takes the system default.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/file.bin", exchange -> {
			// The fixed content length equals body.length, and the test later expects the progress
			// dialog's max to equal that same length.
			exchange.sendResponseHeaders(200, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
		server.start();
		try {
			Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
			File file = new File(tmp.getRoot(), "file.bin");
			// A one-element array lets the anonymous callback set a flag that the enclosing method
			// reads, since a plain local boolean cannot be assigned from inside it.
			final boolean[] done = new boolean[1];
			DownloadHandler handler = new DownloadHandler();
			handler.setOnDone(new ProgressBaseDone() {
				@Override
				public void onDone(ProgressBase progressBase) {
					done[0] = true;
				}
			});
			handler.ProcessDownload(activity, "http://127.0.0.1:" + server.getAddress().getPort() + "/file.bin",
					file.getPath(), "Downloading");
			// Polls for up to 10 s; each pass idles the main looper so posted callbacks such as
			// onDone run, then sleeps 10 ms so the download can progress.
			long end = System.currentTimeMillis() + 10000;
			while (!done[0] && System.currentTimeMillis() < end) {
				shadowOf(Looper.getMainLooper()).idle();
				Thread.sleep(10);
			}
			assertTrue(done[0]);
			assertEquals(body.length, handler.getProgressDialog().getMax());
			assertArrayEquals(body, Files.readAllBytes(file.toPath()));
		} finally {
			// Stopping with zero delay in finally ends the server even when an assertion fails.
			server.stop(0);
		}
	}

	@Test
	public void unzipExtractsEntriesAndSkipsOnesOutsideTheTarget() throws Exception {
		ByteArrayOutputStream zip = new ByteArrayOutputStream();
		try (ZipOutputStream zout = new ZipOutputStream(zip)) {
			// A plain file, a directory entry, a nested file and an entry that climbs out of the
			// target with "..". Directory entries get no bytes, and each file's content is its own
			// name, which the assertions compare against.
			for (String name : new String[] { "a.txt", "d/", "d/b.txt", "../evil.txt" }) {
				zout.putNextEntry(new ZipEntry(name));
				if (!name.endsWith("/"))
					zout.write(name.getBytes(StandardCharsets.UTF_8));
				zout.closeEntry();
			}
		}
		File target = new File(tmp.getRoot(), "out");
		// progress[0] keeps the last progress value and progress[1] counts end calls. The expected
		// 4 equals the number of entries written, so the skipped entry still advances it, and the
		// end must be reported exactly once.
		final int[] progress = { 0, 0 };
		// The target path ends with a separator, and zip.size() is passed as the total length of
		// the stream.
		new Decompress().unzip(new IObserver() {
			public void progressSetMax(int max) {
			}

			public void progressSetProgress(int p) {
				progress[0] = p;
			}

			public void progressSetEnded() {
				progress[1]++;
			}
		}, new ByteArrayInputStream(zip.toByteArray()), zip.size(), target.getPath() + File.separator);

		assertEquals("a.txt", new String(Files.readAllBytes(new File(target, "a.txt").toPath()), StandardCharsets.UTF_8));
		assertEquals("d/b.txt", new String(Files.readAllBytes(new File(target, "d/b.txt").toPath()), StandardCharsets.UTF_8));
		// The ".." entry would land in the temporary root beside out/, so its absence shows it was
		// not written.
		assertFalse(new File(tmp.getRoot(), "evil.txt").exists());
		assertEquals(4, progress[0]);
		assertEquals(1, progress[1]);
	}

	@Test
	public void aPickedImageSetBeforeTheScreenWidthIsKnownIsDecoded() throws Exception {
		File png = new File(tmp.getRoot(), "picked.png");
		Files.write(png.toPath(), getClass().getResourceAsStream("/com/bridanex/ads/advertising/newgame.png").readAllBytes());
		// The static screen width is set to 0 before the view exists, which reproduces the case
		// where the width is not yet known.
		MemoryImageView.mScreenWidth = 0;
		MemoryImageView view = new MemoryImageView(Robolectric.buildActivity(Activity.class).setup().get(), null);

		view.setImageURI(Uri.fromFile(png));
		// A bitmap of the expected width shows that the URI was decoded even though the screen
		// width was 0.
		assertEquals(64, view.getCacheableDrawable().getBitmap().getWidth());
	}

	@Test
	public void jsonParserReturnsTheProfilesResponse() throws Exception {
		// Parsing returns the object when it holds a profiles key, here with two entries, and
		// returns null when the key is absent.
		assertEquals(2, new JsonParser().parse("{\"profiles\":[{\"id\":1},{\"id\":2}]}").getJSONArray("profiles").length());
		assertNull(new JsonParser().parse("{\"other\":1}"));
	}
}
