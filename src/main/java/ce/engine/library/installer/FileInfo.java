/*
 * Pairs a download URL with the local file name it is saved to, plus an optional action to run
 * once the download ends.
 */
package ce.engine.library.installer;

public class FileInfo {
	
	public final String urlLink;
	public final String fileName;
	
	public FileInstructions instruction = null;
	
	public FileInfo(final String urlLink, final String fileName){
		this.urlLink = urlLink;
		this.fileName = fileName;
	}
	
	public FileInfo(final String urlLink, final String fileName, FileInstructions i){
		this.urlLink = urlLink;
		this.fileName = fileName;
		this.instruction = i;
	}
	
	public String getFileName() {
		return fileName;
	}
	
	public String getUrlLink() {
		return urlLink;
	}
	
	/**
	 * Returns a new object carrying the action; this instance keeps its own.
	 */
	public FileInfo setInstructions(FileInstructions i) {
		return new FileInfo(urlLink, fileName, i);
	}
	
}
