/*
 * Starts the program. It takes the archive path given as the single command-line argument, or null
 * otherwise, and writes that value as a serialized object into a file under the user's default
 * directory. It then launches the JavaFX application with a preloader.
 */
package ru.pelrelix;

import com.sun.javafx.application.LauncherImpl;

import java.io.File;
import java.io.FileOutputStream;
import java.io.ObjectOutputStream;

import javafx.stage.Stage;

import javax.swing.filechooser.FileSystemView;

import ru.pelrelix.application.AppPreloader;
import ru.pelrelix.application.UICore;

//Основной класс программы

public class Main {

	public static String arc;

	public static int windowSizeH = 0;
	public static int windowSizeW = 0;
	public static Stage stage;

	public static void main(String[] args) {

		// Принимаем параметры запуска (Важно принемать только 1 параметр путь к
		// архиву
		if (args.length == 1)
			arc = args[0];
		else
			arc = null;

		// Созданием при дериктории default инициализацию файла с построенныхми
		// графиками
		try {
			// mkdirs creates the whole folder chain if it is absent. Any failure here or while
			// writing is swallowed, so the launch still proceeds.
			new File(FileSystemView.getFileSystemView().getDefaultDirectory()
					.getPath()
					+ "/InfoPortal_v3/paramGraphTrend/").mkdirs();
			ObjectOutputStream objectOutputStream = new ObjectOutputStream(
					new FileOutputStream(FileSystemView
							.getFileSystemView().getDefaultDirectory()
							.getPath()
							+ "/InfoPortal_v3/paramGraphTrend/qwe.paramStart"));
			objectOutputStream.writeObject(arc);
			objectOutputStream.close();
		} catch (Exception e) {
		}
		LauncherImpl.launchApplication(UICore.class, AppPreloader.class, args);

	}

}
