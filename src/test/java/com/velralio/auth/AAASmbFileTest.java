package com.velralio.auth;

import static org.junit.Assert.*;

import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import jcifs.smb.SmbException;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestName;

/**
 * Runs against the Samba share that scripts/smb-server.sh starts on this machine.
 */
public class AAASmbFileTest {

	static final String SHARE = "smb://127.0.0.1/share/";
	static final String USER = "securitytest";
	static final String PASSWORD = "Secur1ty-test";

	@Rule
	public TestName testName = new TestName();

	private Authenticator authenticator;
	/** A fresh folder on the share for each test */
	private String dir;

	@Before
	public void setUp() throws Exception {
		authenticator = new Authenticator(false);
		authenticator.login(null, USER, PASSWORD);
		// Each test gets a folder of its own under SHARE; for example, queriesShareAndFile works
		// in SHARE + "queriesShareAndFile/".
		dir = SHARE + testName.getMethodName() + "/";
		AAASmbFile folder = connect(authenticator, dir);
		// A folder left by an earlier run is removed first, so each test starts from an empty
		// folder.
		if (folder.exists()) {
			folder.delete();
		}
		folder.mkdirs();
	}

	private static AAASmbFile connect(Authenticator authenticator, String path) throws Exception {
		AAASmbFile file = new AAASmbFile(authenticator);
		file.connect(path);
		return file;
	}

	private AAASmbFile write(String name, String text) throws Exception {
		AAASmbFile file = connect(authenticator, dir + name);
		// The stream is closed before the file is returned, so later reads see the whole content.
		try (OutputStream out = file.getOutputStream()) {
			out.write(text.getBytes(StandardCharsets.UTF_8));
		}
		return file;
	}

	private static String read(AAASmbFile file) throws Exception {
		try (InputStream in = file.getInputStream()) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	@Test
	public void queriesShareAndFile() throws Exception {
		AAASmbFile share = connect(authenticator, SHARE);
		assertTrue(share.exists());
		assertTrue(share.isDirectory());
		assertEquals(AAASmbFile.TYPE_SHARE, share.getType());
		assertEquals("share", share.getShare());
		assertEquals("127.0.0.1", share.getServer());
		assertTrue(share.getDiskFreeSpace() > 0);

		AAASmbFile file = write("query.txt", "hello");
		assertTrue(file.isFile());
		assertFalse(file.isDirectory());
		assertEquals("query.txt", file.getName());
		assertEquals(AAASmbFile.TYPE_FILESYSTEM, file.getType());
		// length counts UTF-8 bytes, and "hello" is 5 bytes.
		assertEquals(5L, file.length());
	}

	@Test
	public void createsWritesReadsAndDeletes() throws Exception {
		AAASmbFile file = connect(authenticator, dir + "data.txt");
		assertFalse(file.exists());
		file.createNewFile();
		assertTrue(file.exists());
		assertEquals(0L, file.length());
		try (OutputStream out = file.getOutputStream()) {
			out.write("written".getBytes(StandardCharsets.UTF_8));
		}
		assertEquals("written", read(file));
		file.delete();
		assertFalse(file.exists());
	}

	@Test
	public void listsChildrenAsAAASmbFiles() throws Exception {
		AAASmbFile folder = connect(authenticator, dir + "a/b/");
		folder.mkdirs();
		assertTrue(folder.isDirectory());
		// The test expects null, not an empty array, for a folder with no children.
		assertNull(folder.listFiles());

		write("a/b/one.txt", "1");
		write("a/b/two.dat", "2");
		String[] names = folder.list();
		Arrays.sort(names);
		assertArrayEquals(new String[] {"one.txt", "two.dat"}, names);
		assertEquals(2, folder.listFiles().length);

		AAASmbFile[] texts = folder.listFiles("*.txt");
		assertEquals(1, texts.length);
		assertEquals("one.txt", texts[0].getName());
		assertEquals(dir + "a/b/one.txt", texts[0].getPath());
		assertEquals("1", read(texts[0]));
	}

	@Test
	public void copiesAndRenames() throws Exception {
		AAASmbFile source = write("source.txt", "content");
		AAASmbFile copy = connect(authenticator, dir + "copy.txt");
		source.copyTo(copy);
		assertEquals("content", read(copy));

		AAASmbFile moved = connect(authenticator, dir + "moved.txt");
		copy.renameTo(moved);
		assertEquals("content", read(moved));
		assertFalse(connect(authenticator, dir + "copy.txt").exists());
		assertTrue(source.exists());
	}

	@Test
	public void setsAttributesAndTimes() throws Exception {
		AAASmbFile file = write("attributes.txt", "x");
		file.setReadOnly();
		assertFalse(file.canWrite());
		file.setReadWrite();
		assertTrue(file.canWrite());

		file.setAttributes(AAASmbFile.ATTR_HIDDEN);
		assertTrue(file.isHidden());

		// Times are in milliseconds and must be read back unchanged.
		file.setLastModified(1500000000000L);
		assertEquals(1500000000000L, file.lastModified());
		file.setCreateTime(1400000000000L);
		assertEquals(1400000000000L, file.createTime());
	}

	@Test
	public void followsLoginAndLogout() throws Exception {
		Authenticator local = new Authenticator(false);
		AAASmbFile file = new AAASmbFile(local);
		// With nobody logged in, connect is expected to throw NoSuchFieldException, the exception
		// Authenticator raises in that state, and the unconnected file then reports that it does
		// not exist.
		assertThrows(NoSuchFieldException.class, () -> file.connect(SHARE));
		assertFalse(file.exists());

		local.login(null, USER, PASSWORD);
		// No connect call follows login: the file is expected to reconnect to its path on login
		// and to drop it on logout, so that getPath turns null.
		assertTrue(file.exists());
		assertEquals(SHARE, file.getPath());

		local.logout();
		assertFalse(file.exists());
		assertNull(file.getPath());

		Authenticator remote = new Authenticator(true);
		AAASmbFile remoteFile = new AAASmbFile(remote);
		assertThrows(NoSuchFieldException.class, () -> remoteFile.connect(SHARE));
		// A login on a remote authenticator is expected not to connect the file, so it stays
		// unconnected after the failed connect above.
		remote.login(null, USER, PASSWORD);
		assertFalse(remoteFile.exists());
		assertNull(remoteFile.getPath());
	}

	@Test
	public void wrapsSmbErrors() throws Exception {
		Authenticator wrong = new Authenticator(false);
		// Authenticator does not check the password, so connect succeeds and the failure only
		// shows on the first server call, as an exception wrapping SmbException.
		wrong.login(null, USER, "wrong-password");
		AAASmbFile share = connect(wrong, SHARE);
		Exception e = assertThrows(Exception.class, share::exists);
		assertTrue(e.getCause() instanceof SmbException);

		AAASmbFile missing = connect(authenticator, dir + "missing.txt");
		e = assertThrows(Exception.class, missing::delete);
		assertTrue(e.getCause() instanceof SmbException);
	}
}
