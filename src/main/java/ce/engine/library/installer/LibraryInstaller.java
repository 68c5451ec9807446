/*
 * Shows a small JavaFX window with a progress bar and a button, and the first click starts a
 * background thread that downloads each entry of SOURCE_LINKS in turn. Each download streams the
 * response into a local file and updates the shared progress property as bytes arrive, then runs
 * that entry's post-download action if it has one. Once every entry has been tried, a second click
 * closes the window.
 */
package ce.engine.library.installer;

import ce.engine.library.installer.infolist.LwjglInfo;

import java.io.FileOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

import javafx.application.Application;
import javafx.application.Platform;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.ProgressBar;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;

public class LibraryInstaller extends Application {

	private VBox pane;
	private Scene scene;
	private ProgressBar pb;
	@SuppressWarnings("restriction")
	private SimpleDoubleProperty percentage = new SimpleDoubleProperty();
	private Button button;

	/**
	 * Together these flags give the button three states: not started (a click starts), running
	 * (clicks are ignored) and finished (a click closes the window).
	 */
	private boolean startedDownload = false;
	private boolean finishedDownload = false;
	
	// List of files to download.
	private FileInfo[] SOURCE_LINKS = new FileInfo[]{new LwjglInfo().info};

	@Override
	public void start(Stage stage) throws Exception
	{
		pane = new VBox();
		scene = new Scene(pane);
		stage.setWidth(500);

		pb = new ProgressBar();
		pb.progressProperty().bind(percentage);
		pb.setMaxWidth(Double.MAX_VALUE);

		button = new Button("Install Libraries");
		button.setMaxWidth(Double.MAX_VALUE);
		button.setOnAction(e -> {
			if(!startedDownload){
				startedDownload = true;
				button.setDisable(true);

				new Thread(new Runnable(){
					public void run(){
						// A failed download is printed and skipped, so its post-download action
						// does not run, and the loop goes on to the next entry.
						for(int i = 0; i < SOURCE_LINKS.length;i++){
							try {
								downloadLibraries(SOURCE_LINKS[i]);
							} catch (IOException e1) {
								e1.printStackTrace();
							}
						}
						
						finishedDownload  = true;
						button.setDisable(false);
						
						// The label change is posted to the JavaFX application thread because this
						// code runs on the download thread.
						Platform.runLater(new Runnable(){
							public void run(){
								button.setText("Finished! Click to close");
							}
						});
					}
				}).start();
				
			}else if(finishedDownload){
				stage.close();
			}
		});

		pane.getChildren().addAll(pb, button);

		stage.setTitle("Library Installer");
		stage.setResizable(false);
		stage.setScene(scene);
		stage.show();
	}

	private void downloadLibraries(final FileInfo info) throws IOException {
		
		Platform.runLater(new Runnable(){
			public void run(){
				button.setText("Download " + info.fileName + " ...");
			}
		});
		
		URL url = new URL(info.urlLink);
		HttpURLConnection connection = (HttpURLConnection) url.openConnection();
		String USER_AGENT= "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/61.0.3163.100 Safari/537.36";
		connection.setRequestProperty("User-Agent", USER_AGENT);
		connection.connect();

		String contentLengthHeader = connection.getHeaderField("Content-Length");
		int contentLength = Integer.valueOf(contentLengthHeader.trim());

		FileOutputStream out = new FileOutputStream(info.fileName);
		byte[] buf = new byte[32768];
		int bytesRead = 0, totalRead = 0;
		while ((bytesRead = connection.getInputStream().read(buf)) != -1) {
			totalRead += bytesRead;
			// Progress is recomputed after every chunk from the running total, not from the chunk
			// size.
			percentage.set(toPercentage(totalRead, contentLength));
			out.write(buf, 0, bytesRead);
		}
		out.flush();
		out.close();

		connection.getInputStream().close();
		
		if(info.instruction != null)info.instruction.action();
	}

	private double toPercentage(double current, double max){
		// Returns a fraction rather than a percentage, as ProgressBar expects 0 to 1; for example,
		// 16384 of 65536 bytes gives 0.25, a quarter-filled bar.
		return current / max;
	}

	public static void main(String[] args) {
		launch(args);
	}
}
