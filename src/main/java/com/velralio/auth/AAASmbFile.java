/*
 * Wraps a jcifs SmbFile so that its handle always comes from an Authenticator, is fetched again
 * when the authenticator reports a login, and is dropped on logout. A caller first calls connect,
 * which stores the path and fetches the handle. Each later file operation passes through to the
 * held SmbFile. When no handle is held, an operation returns a fixed value (null, false or -1) or
 * does nothing, instead of throwing. An SmbException from jcifs is rethrown as a plain Exception
 * that keeps the original as its cause. Objects from the public constructor register as login
 * listeners with a non-remote authenticator, while children made by listFiles share the parent's
 * authenticator without registering.
 */
package com.velralio.auth;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;

import jcifs.smb.SmbException;
import jcifs.smb.SmbFile;

/**
 * Authenticator専用SmbFileクラス
 * 
 *  Authenticatorからログインを通知された場合は、認証済みのSmbFileを取得し直す
 *  
 *  通常のSmbFileとすぐ差し替えができるように、このクラスにはSmbFileと同じメソッドシグネチャの関数を搭載します
 *  ※厳密には異なる点が存在します。Javadocを参照してください
 *  
 *  
 *  Example)
 *  		AAASmbFile file = new AAASmbFile(authenticator);
 *  		file.connect("smb://server.example/share/file");
 *  		boolean bDir = file.isDirectory();
 *  		file.delete();
 */
public class AAASmbFile implements LoginListener{
	
	/**
	 * Current jcifs handle. It is null until connect succeeds and again after logout; connect,
	 * login and the private constructor are the only places that set it.
	 */
	private SmbFile smbFile = null;
	/**
	 * Source of authenticated handles. The public constructor dereferences it at once, so it must
	 * not be null there.
	 */
	private Authenticator authenticator = null;
	/**
	 * Path passed to connect, or taken from a listed entry, which login reuses to fetch a fresh
	 * handle. While it is null, login does nothing.
	 */
	private String path = null;
	
	/**
	 * Constructor
	 * Authenticatorオブジェクトは必須
	 * @param authenticator
	 */
	public AAASmbFile(Authenticator authenticator) {
		super(); 
		this.authenticator = authenticator;
		
		// Only a non-remote authenticator receives this object as a listener. With a remote one,
		// login and logout never reach it, and the handle stays as connect fetched it.
		if (!this.authenticator.isRemote()) {
			this.authenticator.add(this);
		}
	}

	@Override
	protected void finalize() throws Throwable {
		// Uses the same isRemote test as the constructor, so an object that was added is removed
		// again before it is collected.
		if (!this.authenticator.isRemote()) {
			this.authenticator.remove(this);
		}
		super.finalize();
	}

	/**
	 * 内部で正しく生成されたSmbFileをセットする
	 * @param authenticator
	 * @param smbFile
	 */
	private AAASmbFile(Authenticator authenticator, SmbFile smbFile) {
		// Used only by listFiles. It skips the listener registration, so the children it builds
		// hold their handle without being told of later logins or logouts.
		super();
		this.authenticator = authenticator;
		this.smbFile = smbFile;
	} 

	/**
	 * ファイルにアクセスする場合は必ず先に本メソッドをコールすること
	 * 
	 * @param fullpath
	 * @throws MalformedURLException
	 * @throws NoSuchFieldException
	 * @throws UnsupportedOperationException
	 */
	public void connect(String fullpath) throws MalformedURLException, NoSuchFieldException, UnsupportedOperationException {
		// The path is stored before the fetch. If getAuthenticatedSmbFile throws, the new path is
		// already kept while smbFile keeps its earlier value, and a later login retries with the
		// new path.
		this.path = fullpath;
		this.smbFile = this.authenticator.getAuthenticatedSmbFile(fullpath);
		return;
	}
	
	public String getName() {
		// Same pattern as the other accessors: with no handle, the result is null instead of a
		// NullPointerException.
		if (null == this.smbFile) {return null;}
		return this.smbFile.getName();
	}
	
	public boolean isDirectory() throws Exception {
		try {
			// Before connect or after logout, this reports false rather than throwing. An
			// SmbException is wrapped so that callers only deal with Exception.
			if (null == this.smbFile) {return false;}
			return this.smbFile.isDirectory();
		} catch (SmbException e) {
			throw new Exception(e);
		}
	}
	
	public boolean isFile() throws Exception {
		try {
			if (null == this.smbFile) {return false;}
			return this.smbFile.isFile();
		} catch (SmbException e) {
			throw new Exception(e);
		}
	}
	
	public boolean canRead() throws Exception {
		try {
			if (null == this.smbFile) {return false;}
			return this.smbFile.canRead();
		} catch (SmbException e) {
			throw new Exception(e);
		}
	}
	public boolean canWrite() throws Exception {
		try {
			if (null == this.smbFile) {return false;}
			return this.smbFile.canWrite();
		} catch (SmbException e) {
			throw new Exception(e);
		}
	}

	public void copyTo(AAASmbFile dest) throws Exception {
		try {
			// Only this object's handle is checked. dest.smbFile is handed to jcifs as it is, even
			// when dest has not been connected.
			if (null == this.smbFile) {return ;}
			this.smbFile.copyTo(dest.smbFile);
		} catch (SmbException e) {
			throw new Exception(e);
		}
	}
	
	public void createNewFile() throws Exception {
		try {
			if (null == this.smbFile) {return ;}
			this.smbFile.createNewFile();
		} catch (SmbException e) {
			throw new Exception(e);
		}
	}
	public long createTime() throws Exception {
		try {
			// -1 stands for "no handle", which keeps it apart from real times returned by jcifs.
			// The same -1 is used by the other long and int getters below.
			if (null == this.smbFile) {return -1L;}
			return this.smbFile.createTime();
		} catch (SmbException e) {
			throw new Exception(e);
		}
	}
	public void delete() throws Exception {
		try {
			if (null == this.smbFile) {return ;}
			this.smbFile.delete();
		} catch (SmbException e) {
			throw new Exception(e);
		}
	}
	
	public boolean exists() throws Exception {
		try {
			if (null == this.smbFile) {return false;}
			return this.smbFile.exists();
		} catch (SmbException e) {
			throw new Exception(e);
		}
	}

	public int getAttributes() throws Exception {
		try {
			if (null == this.smbFile) {return -1;}
			return this.smbFile.getAttributes();
		} catch (SmbException e) {
			throw new Exception(e);
		}
	}

	/**
	 * There is no try block here, so any exception from these path and metadata getters reaches
	 * the caller unwrapped.
	 */
	public String getCanonicalPath() throws Exception {
		if (null == this.smbFile) {return null;}
		return this.smbFile.getCanonicalPath();
	}

	public int getContentLength() throws Exception {
		if (null == this.smbFile) {return -1;}
		return this.smbFile.getContentLength();
	}

	public long getDate() throws Exception {
		if (null == this.smbFile) {return -1L;}
		return this.smbFile.getDate();
	}

	public String getDfsPath() throws Exception {
		try {
			if (null == this.smbFile) {return null;}
			return this.smbFile.getDfsPath();
		} catch (SmbException e) {
			throw new Exception(e);
		}
	}

	public long getDiskFreeSpace() throws Exception {
		try {
			if (null == this.smbFile) {return -1L;}
			return this.smbFile.getDiskFreeSpace();
		} catch (SmbException e) {
			throw new Exception(e);
		}
	}

	/**
	 * Returns null instead of a stream when nothing is connected, so the caller must check for
	 * null before reading. The caller also closes the stream it gets.
	 */
	public InputStream getInputStream() throws Exception, IOException {
		try {
			if (null == this.smbFile) {return null;}
			return this.smbFile.getInputStream();
		} catch (SmbException e) {
			throw new Exception(e);
		}
	}

	public long getLastModified() throws Exception {
		if (null == this.smbFile) {return -1L;}
		return this.smbFile.getLastModified();
	}
	
	/**
	 * Same null rule as getInputStream. Whether the remote file is created or truncated is decided
	 * by jcifs getOutputStream.
	 */
	public OutputStream getOutputStream() throws Exception, IOException {
		try {
			if (null == this.smbFile) {return null;}
			return this.smbFile.getOutputStream();
		} catch (SmbException e) {
			throw new Exception(e);
		}
	}

	public String getParent() throws Exception {
		if (null == this.smbFile) {return null;}
		return this.smbFile.getParent();
	}

	public String getPath() throws Exception {
		if (null == this.smbFile) {return null;}
		return this.smbFile.getPath();
	}

	public String getServer() throws Exception {
		if (null == this.smbFile) {return null;}
		return this.smbFile.getServer();
	}

	public String getShare() throws Exception {
		if (null == this.smbFile) {return null;}
		return this.smbFile.getShare();
	}

	public int getType() throws Exception {
		try {
			if (null == this.smbFile) {return -1;}
			return this.smbFile.getType();
		} catch (SmbException e) {
			throw new Exception(e);
		}
	}

	public String getUncPath() {
		if (null == this.smbFile) {return null;}
		return this.smbFile.getUncPath();
	}

	public boolean isHidden() throws Exception {
		try {
			if (null == this.smbFile) {return false;}
			return this.smbFile.isHidden();
		} catch (SmbException e) {
			throw new Exception(e);
		}
	}

	public long lastModified() throws Exception {
		try {
			if (null == this.smbFile) {return -1L;}
			return this.smbFile.lastModified();
		} catch (SmbException e) {
			throw new Exception(e);
		}
	}

	public long length() throws Exception {
		try {
			if (null == this.smbFile) {return -1L;}
			return this.smbFile.length();
		} catch (SmbException e) {
			throw new Exception(e);
		}
	}

	/**
	 * Returns the raw entry names. Unlike listFiles, an empty result is passed back as jcifs
	 * returns it and is not turned into null.
	 */
	public String[] list() throws Exception {
		try {
			if (null == this.smbFile) {return null;}
			return this.smbFile.list();
		} catch (SmbException e) {
			throw new Exception(e);
		}
	}
	/**
	 * SmbFileではなくこのクラスで返す
	 * 
	 * @return 一覧が取得できない場合や空の場合はnull
	 * @throws Exception
	 */
	public AAASmbFile[] listFiles() throws Exception {
		try {
			if (null == this.smbFile) {return null;}
			// Both a null listing and an empty one come back as null. For example, a connected
			// empty directory gives null, not a zero-length array, just as an unconnected object
			// does.
			SmbFile[] files = this.smbFile.listFiles();
			if (null == files) {return null;}
			if (0 >= files.length) {return null;}
			AAASmbFile[] retfiles = new AAASmbFile[files.length];
			for (int i = 0; i < files.length; i++) {
				retfiles[i] = new AAASmbFile(this.authenticator, files[i]);	// 自分のauthenticatorを渡す
				// Each child gets its own entry's path, so an explicit login call on a child can
				// fetch its handle again, and logout clears it as it does for connected objects.
				retfiles[i].path = files[i].getPath();
			}
			return retfiles;
		} catch (SmbException e) {
			throw new Exception(e);
		}
	}

	/**
	 * SmbFilenameFilterではなくString型で指定した条件で一覧取得する
	 * @return 一覧が取得できない場合や空の場合はnull
	 * @throws Exception
	 */
	public AAASmbFile[] listFiles(String wildcard) throws Exception {
		try {
			if (null == this.smbFile) {return null;}
			// The wildcard string goes straight to jcifs listFiles(String) as the match pattern.
			// Children are built exactly as in listFiles() above.
			SmbFile[] files = this.smbFile.listFiles(wildcard);
			if (null == files) {return null;}
			if (0 >= files.length) {return null;}
			AAASmbFile[] retfiles = new AAASmbFile[files.length];
			for (int i = 0; i < files.length; i++) {
				retfiles[i] = new AAASmbFile(this.authenticator, files[i]);	// 自分のauthenticatorを渡す
				retfiles[i].path = files[i].getPath();
			}
			return retfiles;
		} catch (SmbException e) {
			throw new Exception(e);
		}
	}
	
	public void mkdir() throws Exception {
		try {
			if (null == this.smbFile) {return ;}
			// Creates only the last path element. mkdirs below also creates any missing parent
			// directories.
			this.smbFile.mkdir();
		} catch (SmbException e) {
			throw new Exception(e);
		}
	}

	public void mkdirs() throws Exception {
		try {
			if (null == this.smbFile) {return ;}
			this.smbFile.mkdirs();
		} catch (SmbException e) {
			throw new Exception(e);
		}
	}

	public void renameTo(AAASmbFile dest) throws Exception {
		try {
			if (null == this.smbFile) {return ;}
			// As with copyTo, dest is not checked. The rename uses whatever handle dest holds at
			// the time of the call.
			this.smbFile.renameTo(dest.smbFile);
		} catch (SmbException e) {
			throw new Exception(e);
		}
	}
	
	/**
	 * The value is given to jcifs unchanged. The ATTR_ constants of this class are single bits
	 * that can be ORed together, for example ATTR_READONLY | ATTR_HIDDEN = 0x03.
	 */
	public void setAttributes(int attributes) throws Exception {
		try {
			if (null == this.smbFile) {return ;}
			this.smbFile.setAttributes(attributes);
		} catch (SmbException e) {
			throw new Exception(e);
		}
	}
	
	public void setCreateTime(long createTime) throws Exception {
		try {
			if (null == this.smbFile) {return ;}
			this.smbFile.setCreateTime(createTime);
		} catch (SmbException e) {
			throw new Exception(e);
		}
	}
	
	public void setLastModified(long lastModified) throws Exception {
		try {
			if (null == this.smbFile) {return ;}
			this.smbFile.setLastModified(lastModified);
		} catch (SmbException e) {
			throw new Exception(e);
		}
	}
	
	public void setReadOnly() throws Exception {
		try {
			if (null == this.smbFile) {return ;}
			this.smbFile.setReadOnly();
		} catch (SmbException e) {
			throw new Exception(e);
		}
	}

	public void setReadWrite() throws Exception {
		try {
			if (null == this.smbFile) {return ;}
			this.smbFile.setReadWrite();
		} catch (SmbException e) {
			throw new Exception(e);
		}
	}

	@Override
	public void login(String authID) {
		// Does nothing until connect or listFiles has set a path. The authID argument is not used;
		// the handle is fetched again from the stored path alone.
		if (null == this.path) {return ;}
		if (null == this.authenticator) {return ;}
		try {
			// If this fetch fails, the stack trace is printed and the previous handle is left in
			// place, so operations keep using the earlier session.
			this.smbFile = this.authenticator.getAuthenticatedSmbFile(this.path);
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (NoSuchFieldException e) {
			e.printStackTrace();
		} catch (UnsupportedOperationException e) {
			e.printStackTrace();
		}
	}
	@Override
	public void logout() {
		// Clearing both fields makes every operation return its no-handle value until connect is
		// called again. Because path is now null, any later login notification is ignored.
		this.smbFile = null;
		this.path = null;
	}
	
	
	/**
	 * fileSystem constant
	 */
	public static final int TYPE_FILESYSTEM = 0x01;
	/**
	 * fileSystem constant
	 */
	public static final int TYPE_WORKGROUP = 0x02;
	/**
	 * fileSystem constant
	 */
	public static final int TYPE_SERVER = 0x04;
	/**
	 * fileSystem constant
	 */
	public static final int TYPE_SHARE = 0x08;
	/**
	 * fileSystem constant
	 */
	public static final int TYPE_NAMED_PIPE = 0x10;
	/**
	 * fileSystem constant
	 */
	public static final int TYPE_PRINTER = 0x20;
	/**
	 * fileSystem constant
	 */
	public static final int TYPE_COMM = 0x40;
	/**
	 * Indicates that this resource is to be backed up.
	 */
	public static final int ATTR_ARCHIVE		= 0x20;
	/**
	 * Indicates that this resource is a directory.
	 */
	public static final int ATTR_DIRECTORY	= 0x10;
	/**
	 * Indicates that this resource is hidden.
	 */
	public static final int ATTR_HIDDEN		= 0x02;
	/**
	 * Indicates that this resource is read-only.
	 */
	public static final int ATTR_READONLY	= 0x01;
	/**
	 * Indicates that this resource is a System file.
	 */
	public static final int ATTR_SYSTEM		= 0x04;
	/**
	 * Indicates that this resource is a volume.
	 */
	public static final int ATTR_VOLUME		= 0x08;
	/*
	 *  Share Access
	 */
	public static final int FILE_NO_SHARE	= 0x00;
	/**
	 * Share for reading
	 */
	public static final int FILE_SHARE_READ	= 0x01;
	/**
	 *  Share for writing
	 */
	public static final int FILE_SHARE_WRITE	= 0x02;
	/**
	 * Share for deleting
	 */
	public static final int FILE_SHARE_DELETE	= 0x04;

	/*
	 * Access Rights
	 */
	/**
	 * File; Pipe
	 */
	public static final int FILE_READ_DATA	= 0x01;	
	/**
	 * File; Pipe
	 */
	public static final int FILE_WRITE_DATA	= 0x02;	
	/**
	 *  File; Pipe
	 */
	public static final int FILE_APPEND_DATA	= 0x04;	
	/**
	 * File; Pipe
	 */
	public static final int FILE_READ_EA		= 0x08;	
	/**
	 * File; Pipe
	 */
	public static final int FILE_WRITE_EA	= 0x10;	
	/**
	 * File
	 */
	public static final int FILE_EXECUTE		= 0x20;	
	/**
	 * Directory
	 */
	public static final int FILE_DELETE		= 0x40;
	/**
	 * Other
	 */
	public static final int FILE_READ_ATTRIBUTES	= 0x80;	
	/**
	 * Other
	 */
	public static final int FILE_WRITE_ATTRIBUTES = 0x100;



}
