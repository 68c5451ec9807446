/*
 * Describes the LWJGL archive download and the unpacking step run after it. The constructor builds
 * the FileInfo from a URL, which the lwjgl.url system property can override, and the local name
 * LWJGL.zip, and attaches an action. That action opens the saved archive as a zip file system and
 * copies the core, GLFW and OpenGL jars and their per-platform native jars into LWJGL, GLFW and
 * OpenGL folders under the working directory. It then unpacks each native jar into a per-platform
 * natives subfolder and deletes the jar.
 */
package ce.engine.library.installer.infolist;

import ce.engine.library.installer.FileInfo;
import ce.engine.library.installer.FileInstructions;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.BasicFileAttributes;

public class LwjglInfo {

	public FileInfo info;

	/**
	 * This is created before the constructor body runs, while info is still null; action reads
	 * info only when called, by which time the constructor has set it.
	 */
	FileInstructions instructions = new FileInstructions(){
		public void action(){
			// The null ClassLoader cast selects the Path-and-ClassLoader overload of
			// newFileSystem; closing the zip file system at the end of the try releases the
			// archive.
			try (FileSystem fileSystem = FileSystems.newFileSystem(new File(info.fileName).toPath(), (ClassLoader) null)){

				extract("lwjgl" + fileSystem.getSeparator() + "lwjgl.jar", "LWJGL" + File.separator + "lwjgl.jar", fileSystem);
				extract("lwjgl" + fileSystem.getSeparator() + "lwjgl-natives-linux.jar", "LWJGL" + File.separator + "lwjgl-native.linux.jar", fileSystem);
				extract("lwjgl" + fileSystem.getSeparator() + "lwjgl-natives-macos.jar", "LWJGL" + File.separator + "lwjgl-native.macos.jar", fileSystem);
				extract("lwjgl" + fileSystem.getSeparator() + "lwjgl-natives-windows.jar", "LWJGL" + File.separator + "lwjgl-native.windows.jar", fileSystem);

				// Each unpack step reads a jar written by an extract call above, so these must
				// follow the copies; the true flag deletes that jar afterwards, leaving only its
				// contents under natives.
				extractAll("LWJGL" + File.separator + "lwjgl-native.linux.jar", "LWJGL" + File.separator + "natives" + File.separator + "linux", true);
				extractAll("LWJGL" + File.separator + "lwjgl-native.macos.jar", "LWJGL" + File.separator + "natives" + File.separator + "macos", true);
				extractAll("LWJGL" + File.separator + "lwjgl-native.windows.jar", "LWJGL" + File.separator + "natives" + File.separator + "windows", true);

				extract("lwjgl-glfw" + fileSystem.getSeparator() + "lwjgl-glfw.jar", "GLFW" + File.separator + "glfw.jar", fileSystem);
				extract("lwjgl-glfw" + fileSystem.getSeparator() + "lwjgl-glfw-natives-linux.jar", "GLFW" + File.separator + "glfw-natives-linux.jar", fileSystem);
				extract("lwjgl-glfw" + fileSystem.getSeparator() + "lwjgl-glfw-natives-macos.jar", "GLFW" + File.separator + "glfw-natives-macos.jar", fileSystem);
				extract("lwjgl-glfw" + fileSystem.getSeparator() + "lwjgl-glfw-natives-windows.jar", "GLFW" + File.separator + "glfw-natives-windows.jar", fileSystem);

				extractAll("GLFW" + File.separator + "glfw-natives-linux.jar", "GLFW" + File.separator + "natives" + File.separator + "linux", true);
				extractAll("GLFW" + File.separator + "glfw-natives-macos.jar", "GLFW" + File.separator + "natives" + File.separator + "macos", true);
				extractAll("GLFW" + File.separator + "glfw-natives-windows.jar", "GLFW" + File.separator + "natives" + File.separator + "windows", true);

				extract("lwjgl-opengl" + fileSystem.getSeparator() + "lwjgl-opengl.jar", "OpenGL" + File.separator + "openGL.jar", fileSystem);
				extract("lwjgl-opengl" + fileSystem.getSeparator() + "lwjgl-opengl-natives-linux.jar", "OpenGL" + File.separator + "openGL-natives-linux.jar", fileSystem);
				extract("lwjgl-opengl" + fileSystem.getSeparator() + "lwjgl-opengl-natives-macos.jar", "OpenGL" + File.separator + "openGL-natives-macos.jar", fileSystem);
				extract("lwjgl-opengl" + fileSystem.getSeparator() + "lwjgl-opengl-natives-windows.jar", "OpenGL" + File.separator + "openGL-natives-windows.jar", fileSystem);

				extractAll("OpenGL" + File.separator + "openGL-natives-linux.jar", "OpenGL" + File.separator + "natives" + File.separator + "linux", true);
				extractAll("OpenGL" + File.separator + "openGL-natives-macos.jar", "OpenGL" + File.separator + "natives" + File.separator + "macos", true);
				extractAll("OpenGL" + File.separator + "openGL-natives-windows.jar", "OpenGL" + File.separator + "natives" + File.separator + "windows", true);
			}catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		public void extract(final String srcFileName, final String dest, FileSystem fs) throws FileNotFoundException, IOException{
			// A relative dest resolves against the working directory, so LWJGL/lwjgl.jar becomes
			// that directory followed by LWJGL/lwjgl.jar.
			File out = new File(dest).getAbsoluteFile();
			
			if(!(out.getParentFile().getAbsoluteFile().exists() && out.getParentFile().isDirectory())){
				out.getParentFile().mkdirs();
			}

			Path fileToExtract = fs.getPath(srcFileName);
			// REPLACE_EXISTING lets a rerun overwrite files from an earlier install instead of
			// failing.
			Files.copy(fileToExtract, out.toPath(), StandardCopyOption.REPLACE_EXISTING);
		}

		public void extractAll(final String zipFile, final String dest, final boolean removeFileAfter) throws IOException{

			final Path destDir = Paths.get(dest);
			Path zipFileName = new File(zipFile).toPath();

			if (Files.notExists(destDir)) {
				Files.createDirectories(destDir);
			}

			// Walking from the jar's root visits each directory before its contents, so
			// preVisitDirectory has created each target folder by the time visitFile copies into
			// it.
			try (FileSystem fs = FileSystems.newFileSystem(zipFileName, (ClassLoader) null)) {
				final Path root = fs.getPath("/");

				//walk the zip file tree and copy files to the destination
				Files.walkFileTree(root, new SimpleFileVisitor<Path>() {
					@Override
					public FileVisitResult visitFile(Path file,BasicFileAttributes attrs) throws IOException {
						// Joins the destination with the entry's path inside the jar, so an entry
						// /a/b.so under destination X lands at X followed by a/b.so.
						final Path destFile = Paths.get(destDir.toString(),
								file.toString());

						Files.copy(file, destFile, StandardCopyOption.REPLACE_EXISTING);
						return FileVisitResult.CONTINUE;
					}

					@Override
					public FileVisitResult preVisitDirectory(Path dir,BasicFileAttributes attrs) throws IOException {
						final Path dirToCreate = Paths.get(destDir.toString(),
								dir.toString());
						if (Files.notExists(dirToCreate)) {
							Files.createDirectories(dirToCreate);
						}
						return FileVisitResult.CONTINUE;
					}
				});
			} catch (final Exception e) {
				e.printStackTrace();
			}finally{
				if(removeFileAfter)Files.delete(zipFileName);
			}
		}
	};

	public LwjglInfo(){
		info = new FileInfo(System.getProperty("lwjgl.url", "https://github.com/LWJGL/lwjgl3/releases/download/3.1.3/lwjgl-3.1.3.zip"), "LWJGL.zip").setInstructions(instructions);
	}

}
