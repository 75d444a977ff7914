/*
 * Creates files together with any missing parent folders, and deletes files or whole folder trees.
 */
package wfc.service.util;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.OutputStream;

/** 文件操作. */
public class FileHelper {
	/** 创建文件（包括所在目录），返回其输出流 */
	public static OutputStream createFile(String path) {
		File file = new File(path);
		// A bare file name has no parent, so no folder is created for it.
		if (file.getParentFile() != null) {
			file.getParentFile().mkdirs();
		}
		try {
			// The caller owns the returned stream and must close it.
			return new FileOutputStream(file);
		} catch (FileNotFoundException ex) {
			throw new RuntimeException(ex);
		}
	}

	/** 删除文件或目录（包括其下所有内容） */
	public static void deleteFiles(String path) {
		deleteFiles(new File(path));
	}

	public static void deleteFiles(File file) {
		// listFiles is null for a plain or missing file. Children are deleted first because a
		// folder can only be deleted once empty. Failed deletes are not reported.
		File[] files = file.listFiles();
		if (files != null) {
			for (int i = 0; i < files.length; i++) {
				deleteFiles(files[i]);
			}
		}
		file.delete();
	}
}
