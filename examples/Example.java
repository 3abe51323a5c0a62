import com.velralio.auth.AAASmbFile;
import com.velralio.auth.Authenticator;

/**
 * Usage: Example smb://server/share/path user password
 * Prints the names in a folder, or the length of a file.
 */
public class Example {
	public static void main(String[] args) throws Exception {
		Authenticator authenticator = new Authenticator(false);
		// Log in before connect, because connect throws NoSuchFieldException while nobody is
		// logged in.
		authenticator.login(null, args[1], args[2]);
		AAASmbFile file = new AAASmbFile(authenticator);
		file.connect(args[0]);
		if (file.isDirectory()) {
			AAASmbFile[] children = file.listFiles();
			// An empty folder gives null from listFiles, so the null check comes first.
			for (int i = 0; null != children && i < children.length; i++) {
				System.out.println(children[i].getName());
			}
		} else {
			System.out.println(file.getName() + ": " + file.length() + " bytes");
		}
		authenticator.logout();
	}
}
