package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;

import multime.io.FakeConnector;

/**
 * A .tsk skin: a zip archive whose entries (skin.xml and its images) are unpacked into a folder
 * named after the archive file.
 */
public final class SkinArchive {
	private final String path;
	private final String skinName;

	public SkinArchive(String path) {
		this.path = path;
		this.skinName = path.substring(path.lastIndexOf('/') + 1, path.lastIndexOf('.'));
	}

	public String getSkinName() {
		return this.skinName;
	}

	/**
	 * Writes every file entry under dir + getSkinName() + "/" and returns how many were written;
	 * an IOException when the archive cannot be read or holds no file.
	 */
	public int extract(String dir) throws IOException {
		InputStream in = Binder.openStream(this.path);
		if (in == null) {
			throw new IOException(this.path);
		}
		String root = dir + this.skinName + "/";
		int count = 0;
		ZipInputStream zip = new ZipInputStream(in);
		try {
			byte[] buffer = new byte[4096];
			ZipEntry entry;
			while ((entry = zip.getNextEntry()) != null) {
				String name = entry.getName();
				if (entry.isDirectory()) {
					continue;
				}
				int slash = name.lastIndexOf('/');
				// An entry "img/a.png" needs root + "img/" created first; an entry without a
				// folder only needs the root.
				if (!MediaFileManager.createDirectories(slash > 0 ? root + name.substring(0, slash + 1) : root)) {
					throw new IOException(root + name);
				}
				FileConnection file = (FileConnection) FakeConnector.open(root + name, Connector.READ_WRITE);
				try {
					// An existing file is replaced, not appended to.
					if (file.exists()) {
						file.delete();
					}
					file.create();
					OutputStream out = file.openOutputStream();
					int read;
					// The zip stream reads only the current entry, so this loop ends at that
					// entry's end.
					while ((read = zip.read(buffer)) > 0) {
						out.write(buffer, 0, read);
					}
					out.close();
				} finally {
					file.close();
				}
				// Only files are counted; folder entries are skipped above.
				count++;
			}
			// A file that is no zip archive reads as one without entries.
			if (count == 0) {
				throw new IOException(this.path);
			}
		} finally {
			zip.close();
		}
		return count;
	}
}
