/*
 * Works with paths under a fixed folder on external storage. Existence checks and directory
 * creation take names relative to SDPATH, while deleteDir takes a full path.
 */
package zentebex.maijiaban.commom;

import android.os.Environment;

import java.io.File;

/**
 * 照片文件夹（裁剪后的照片存在这里）
 */
public class FileUtils {

	public static String SDPATH = Environment.getExternalStorageDirectory() + "/formats/";

	public static boolean isFileExist(String fileName) {
		return new File(SDPATH + fileName).exists();
	}

	public static void createSDDir(String dirName) {
		new File(SDPATH + dirName).mkdirs();
	}

	// 删除文件夹及其中的文件
	public static void deleteDir(String path) {
		File dir = new File(path);
		if (!dir.isDirectory()) {
			return;
		}
		// Children are removed first because File.delete only removes an empty directory.
		for (File file : dir.listFiles()) {
			if (file.isDirectory()) {
				deleteDir(file.getPath());
			} else {
				file.delete();
			}
		}
		dir.delete();
	}
}
