/*
 * Saves and reloads, per ISA number, a list of visible table field names. Each list is stored as
 * the text file "<isa>.param" in InfoPortal_v3/param under the default documents directory.
 * saveShowParam writes one name per line, and loadShowParam returns the lines in the same order.
 */
package ru.pelrelix.Parameters;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;

import javax.swing.filechooser.FileSystemView;

public class SaveLoaderParam {

	/**
	 * Сохранение видимых полей таблицы
	 **/
	public static void saveShowParam(int isa, ArrayList<String> param) {
		try {
			// Creates the whole folder chain under the default documents directory.
			new File(FileSystemView.getFileSystemView().getDefaultDirectory()
					.getPath() + "/InfoPortal_v3/param/").mkdirs();

			// For isa 12 the target is ".../InfoPortal_v3/param/12.param"; FileWriter replaces any
			// existing file.
			String path = FileSystemView.getFileSystemView()
					.getDefaultDirectory().getPath()
					+ "/InfoPortal_v3/param/"
					+ isa + ".param";

			final FileWriter fw = new FileWriter(path);
			for (String ss : param) {
				fw.write(ss + "\n");
			}
			fw.close();

		} catch (IOException e1) {
			// Failures are only printed, so the caller gets no signal.
			e1.printStackTrace();
		}
	}

	public static ArrayList<String> loadShowParam(int isa) {

		String path = FileSystemView.getFileSystemView().getDefaultDirectory()
				.getPath()
				+ "/InfoPortal_v3/param/" + isa + ".param";

		ArrayList<String> param = new ArrayList<String>();
		
		try {
			// Reads with the platform default charset, which is the same one FileWriter used to
			// write.
			FileInputStream fstream = new FileInputStream(path);
			BufferedReader br = new BufferedReader(new InputStreamReader(fstream));

			String strLine;
			while ((strLine = br.readLine()) != null) {
				param.add(strLine);
			}

			br.close();
			return param;
		} catch (Exception ex) {
			// Any failure, including a missing file, returns null, while an existing empty file
			// gives an empty list.
			return null;
		}

	}

}
