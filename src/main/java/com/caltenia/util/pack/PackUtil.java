package com.caltenia.util.pack;

import com.caltenia.log.Log;
import com.caltenia.xplatform.X2O;
import com.caltenia.xplatform.rpc.RPC;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

/**
 * Útility funkciók tömörített fájlokho.
 */
public final class PackUtil
{

	/** Private constructor úgysem hívjuk meg sehol */
	private PackUtil()
	{
		// The constructor is never called
	}

	/** Log használathoz */
	private static final Log log = new Log("pack");

	/** A paraméterlista fájl relatív elérési útja */
	private static final String CFG_FILE_NAME = "../cfg/pack/cfgDownload.xml";

	/** A paraméterfájlok kiíródának alapértelmezett könyvtára - ehonnan tölti le majd a böngésző */
	private static final String EXPORT_DIR = "../tomcat/webapps/ims/data/tmp";

	/** A paraméterfájlok kiíródának alapértelmezett böngészb ől láthatahelye */
	private static final String EXPORT_URL = "ims/data/tmp";

	/** Az archívumon belüli elérési út előtagja Windows alatt */
	private static final String WIN_PREFIX = "IMS";

	/** Az archívumon belüli elérési út előtagja UNIX alatt */
	private static final String UNIX_PREFIX = "opt/ims";

	/**
	 * Hozzátesz egy file-t a ZIP csomaghoz ZOut kimeneti stream-en keresztül, ha a fájl egy katalógus, rekurzíven
	 * hozzáteszi a tartalmát is.
	 * Mindegyik fájlnál kiveszi a root file elérési útjából azt, így nem keletkeznek üres katalógusok az archívumban,
	 * ha root null, akkor nem veszi ki a root file-t
	 */
	private static void addToPack(File path, ZipOutputStream zout, File root)
	{
		FileInputStream in = null;
		try
		{
			log.note("l(4)", "processing '%s'", path.getPath());
			if (!path.exists())
			{
				log.note("l(3)", "File or directory '%s' does not exist.", path.getPath());
				return;
			}
			// recursive call for directories
			if (path.isDirectory())
			{
				File[] subFiles = path.listFiles();
				if (subFiles == null)
				{
					log.error(null, "File.listFiles() error on directory '%s'", path.getPath());
					return;
				}
				// recursive call for all sub-files in the directory
				for (File subFile : subFiles)
					addToPack(subFile, zout, root);
			}
			// add to pack if it is a file
			if (path.isFile())
			{
				final int BUFFER = 0x1000; // buffer size -> 4Kb
				byte[] buffer = new byte[BUFFER];
				// create FileInputStream and ZipEntry
				in = new FileInputStream(path);
				// get full path
				String entryPath = path.getPath();
				// cut root path (common part) from full path
				String rootPath = (root != null) ? root.getPath() : "";

				if (entryPath.startsWith(rootPath))
					entryPath = entryPath.substring(rootPath.length());
				else
					log.warning(null, "File '%s' is not in root folder '%s', keeping original subfolder", entryPath,
							rootPath);

				// if the path starts with "..", replace it with the installation prefix
				if (entryPath.startsWith(".."))
				{

					// check OS from system property os.name
					boolean isWindows = (System.getProperty("os.name", "").matches(".*indows.*"));
					if (isWindows)
					{
						entryPath = WIN_PREFIX + entryPath.substring(2);
					}
					else
					{
						entryPath = UNIX_PREFIX + entryPath.substring(2);
					}

				}

				// remove a leading "/" or "\" from entryPath
				if (entryPath.charAt(0) == '/' || entryPath.charAt(0) == '\\')
					entryPath = entryPath.substring(1);

				ZipEntry entry = new ZipEntry(entryPath);
				// putNextEntry
				zout.putNextEntry(entry);
				int count;
				// write data to zip
				while ((count = in.read(buffer)) != -1)
				{
					zout.write(buffer, 0, count);
				}
				zout.closeEntry();

			}
			else
			{
				log.note("l(3)", "Not a file or directory: '%s'", path.getPath());
			}
		}
		catch (Exception e)
		{
			log.exception(null, e);
		}
		finally
		{
			try
			{
				if (in != null)
					in.close();
			}
			catch (Exception e)
			{/* nop */
			}
		}
	}

	/**
	 * Segédfüggvény a megfelelő elérési útak beállításászp belső kezeléshez.
	 * In case ZIP file is running on back path,
	 * it must be removed back path and put it into resource path
	 * 
	 * @param fileName
	 * 
	 * @return ZipEntry zipEntry
	 */
	public static ZipEntry getZipEntry(String fileName)
	{
		// take file name
		String entryPath = fileName;

		// if the path starts with "..", replace it with the installation prefix
		if (entryPath.startsWith(".."))
		{
			// check OS from system property os.name
			boolean isWindows = (System.getProperty("os.name", "").matches(".*indows.*"));
			if (isWindows)
			{
				entryPath = WIN_PREFIX + entryPath.substring(2);
			}
			else
			{
				entryPath = UNIX_PREFIX + entryPath.substring(2);
			}
		}

		// remove a leading "/" or "\" from entryPath
		if (entryPath.charAt(0) == '/' || entryPath.charAt(0) == '\\')
			entryPath = entryPath.substring(1);

		// create ZipEntry
		ZipEntry zipEntry = new ZipEntry(entryPath);

		return zipEntry;
	}

	/**
	 * Válasszunk egy fájlt, legyen egy "gyökérkatalógus", aminek a útját le akarjuk
	 * vonni az archívum belsendlatti relatív elérési utakbúl.
	 * 
	 * @param fnames
	 *            Csomagolandófile neve
	 * @return A készített csomag neve
	 * @throws IOException
	 */
	public static String zipFiles(String fnames[]) throws IOException
	{
		return zipFiles(fnames, null, EXPORT_DIR, EXPORT_URL);
	}

	/**
	 * Válasszunk egy fájlt, legyen egy "root", aminek a útját le akarjuk
	 * vonni az archívum belsendlatti relatív elérési utakbúl.
	 * 
	 * @param fnames
	 *            Csomagolandófile neve
	 * @param rootPath
	 *            útvonal, amiből kivágjuk a nevekeust (lehet null)
	 * @return A készített csomag neve az exportUrl-hez képest
	 * @throws IOException
	 */
	public static String zipFiles(String fnames[], String rootPath) throws IOException
	{
		return zipFiles(fnames, rootPath, EXPORT_DIR, EXPORT_URL);
	}

	/**
	 * Válasszunk egy fájlt, legyen egy "root", aminek a útját le akarjuk
	 * vonni az archívum belsendlatti relatív elérési utakbúl.
	 * 
	 * @param fnames
	 *            Csomagolandófile neve
	 * @param exportdir
	 *            Kimeneti mappa rendszer path-ja
	 * @param exporturl
	 *            Kimeneti mappa URL path-ja pl. "ims/data/tmp"
	 * @return A készített csomag neve az exportUrl-hez képest
	 * @throws IOException
	 */
	public static String zipFiles(String fnames[], String exportdir, String exporturl) throws IOException
	{
		return zipFiles(fnames, null, exportdir, exporturl);
	}

	/**
	 * Válasszunk egy fájlt, legyen egy "root", aminek a útját le akarjuk
	 * vonni az archívum belsendlatti relatív elérési utakbúl.
	 * 
	 * @param fnames
	 *            Csomagolandófile neve
	 * @param rootPath
	 *            útvonal, amiből kivágjuk a nevekeust (lehet null)
	 * @param exportdir
	 *            Kimeneti mappa rendszer path-ja
	 * @param exporturl
	 *            Kimeneti mappa URL path-ja pl. "ims/data/tmp"
	 * @return A készített csomag neve az exportUrl-hez képest
	 * @throws IOException
	 */
	private static String zipFiles(String fnames[], String rootPath, String exportdir, String exporturl)
			throws IOException
	{
		String zipName = "pack" + System.currentTimeMillis() + ".zip";
		// ensure directory exists
		File exportDir = new File(exportdir);
		if (!exportDir.mkdirs() && !exportDir.exists())
			log.error(null, "Cannot create directory %s", exportDir);
		// create zip output stream
		ZipOutputStream zout = new ZipOutputStream(
				new BufferedOutputStream(new FileOutputStream(exportdir + "/" + zipName)));
		File root = null;
		if (rootPath != null)
			root = new File(rootPath);

		try
		{
			// add files to pack
			for (int i = 0; i < fnames.length; i++)
			{
				if (fnames[i] != null && !fnames[i].equals(""))
					addToPack(new File(fnames[i]), zout, root);
			}
		}
		finally
		{
			zout.close();
		}
		// return zip name
		return exporturl + "/" + zipName;
	}

	/**
	 * Paraméterek exportja ZIP fájlba, majd az elkészült fájl exportURL-jelsvissza.
	 * 
	 * @return A készített ZIP csomag elérési útja
	 */
	@RPC(permissions = @RPC.Permission(name = "CfgDownload"))
	public static String cfgDownload() throws IOException
	{
		try
		{
			// take files to pack
			String fnames[] = X2O.mapFromXML(new File(CFG_FILE_NAME));
			// call zipFiles method and return zip URL
			return zipFiles(fnames);
		}
		catch (Exception e)
		{
			log.exception(null, e);
			return null;
		}
	}

	/**
	 * Csomagol egy Object-et zip fájlba.
	 * 
	 * @param obj
	 *            a csomagolandó object
	 * @return a zip fájl neve
	 */
	public static String zipObject(Object obj) throws IOException
	{
		return zipObject(obj, EXPORT_DIR, EXPORT_URL);
	}

	/**
	 * Csomagol egy Object-et zip fájlba.
	 * 
	 * @param exportdir
	 *            Kimeneti mappa rendszer path-ja
	 * @param exporturl
	 *            Kimeneti mappa URL path-ja
	 * @param obj
	 *            a csomagolandó object
	 * @return a zip fájl neve
	 */
	public static String zipObject(Object obj, String exportdir, String exporturl) throws IOException
	{
		long t = System.currentTimeMillis();
		String zipName = "pack" + t + ".zip";
		// ensure directory exists
		File exportDir = new File(exportdir);
		if (!exportDir.mkdirs() && !exportDir.exists())
			log.error(null, "Cannot create directory %s", exportDir);
		ZipOutputStream zout = null;
		ObjectOutputStream so = null;
		// create zip output stream
		zout = new ZipOutputStream(new FileOutputStream(exportdir + "/" + zipName));
		try
		{
			ZipEntry entry = new ZipEntry("object" + t + ".obj");
			zout.putNextEntry(entry);
			so = new ObjectOutputStream(zout);
			so.writeObject(obj);
		}
		finally
		{
			if (so != null)
			{
				try
				{
					so.flush();
				}
				catch (Exception e)
				{
				}
				try
				{
					so.close();
				}
				catch (Exception e)
				{
				}
			}
			if (zout != null)
			{
				try
				{
					zout.closeEntry();
				}
				catch (Exception e)
				{
				}
				try
				{
					zout.close();
				}
				catch (Exception e)
				{
				}
			}
		}

		return exporturl + "/" + zipName;
	}

	/**
	 * Kicsomagolja a paraméterül kapott nevű fájlt, és a tárolt objektumot visszaadja.
	 * A tömörített fájlba csak egy Object-et csomagol
	 * 
	 * @param packname
	 *            a kicsomagolandó fájl neve
	 * @return a tárolt objektum
	 */
	public static Object unzipObject(String packname) throws Exception
	{
		Object obj = null;
		try (ZipInputStream zin = new ZipInputStream(new FileInputStream(packname)))
		{
			zin.getNextEntry();
			try (ObjectInputStream si = new ObjectInputStream(zin))
			{
				obj = si.readObject();
				zin.closeEntry();
			}
		}
		return obj;
	}

	/**
	 * Kicsomagolja a paraméterül kapott URL címen elérhető zipet,
	 * és abból az Object-et visszaadja.
	 * A tömörített fájlba csak egy Object-et csomagol
	 * 
	 * @param address
	 *            a kicsomagolandó fájl elérhetősége URL-en
	 * @return a tárolt objektum
	 */
	public static Object unzipObjectFromURL(String address) throws Exception
	{
		Object obj = null;

		URL url = new URL(address);
		URLConnection conn = url.openConnection();
		InputStream in = null;
		ZipInputStream zin = null;
		ObjectInputStream si = null;
		try
		{
			in = conn.getInputStream();
			zin = new ZipInputStream(in);
			zin.getNextEntry();
			si = new ObjectInputStream(zin);
			// the served bytes may come from anyone: only Java's own and this project's classes
			si.setObjectInputFilter(ObjectInputFilter.Config.createFilter("java.**;javax.**;com.caltenia.**;!*"));
			obj = si.readObject();
			zin.closeEntry();
		}
		finally
		{
			if (si != null)
			{
				try
				{
					si.close();
				}
				catch (Exception e)
				{
				}
			}
			if (zin != null)
			{
				try
				{
					zin.close();
				}
				catch (Exception e)
				{
				}
			}
			if (in != null)
			{
				try
				{
					in.close();
				}
				catch (Exception e)
				{
				}
			}
		}
		return obj;
	}

	/**
	 * Becsomagolja a megadott könyvtár fájljait egy tömörítés nélküli zip fájlba.
	 * 
	 * @param InputFilePath
	 * 
	 *            A forrás fájlok útvonala
	 * 
	 * @param ZipPath
	 * 
	 *            Az elkészült zip útvonala
	 * 
	 * @param pattern
	 * 
	 *            A fájlnévben szereplő szűrő string
	 * 
	 * @return Az elkészült zip neve
	 */
	public static String packFiles(String InputFilePath, String ZipPath, String pattern) throws IOException
	{

		File dir = new File(InputFilePath);

		if (!dir.isDirectory() || !dir.exists())
		{
			log.note("l(3)", "Directory '%s' does not exist or it is not a directory", dir.getPath());
			return "Directory does not exist or it is not a directory";
		}

		// get list of files in the selected folder

		String[] filenamesAtRoot = dir.list();
		if (filenamesAtRoot == null)
		{
			log.note("l(3)", "Directory '%s' content null", dir.getPath());
			return "Directory content null";
		}
		String[] filenames = new String[filenamesAtRoot.length];
		// add selected folder to each fileName
		for (int i = 0; i < filenamesAtRoot.length; i++)
		{
			filenames[i] = InputFilePath + "/" + filenamesAtRoot[i];
		}

		byte[] buf = new byte[1024];
		long t = System.currentTimeMillis();
		String zipName = "pack" + t + ".zip";
		ZipOutputStream out = null;

		try
		{
			out = new ZipOutputStream(new FileOutputStream(ZipPath + "/" + zipName));
			// Nem tömörít, ha 0
			out.setLevel(0);

			for (int i = 0; i < filenames.length; i++)
			{

				if (new File(filenames[i]).isDirectory())
					continue;
				try (FileInputStream in = new FileInputStream(filenames[i]))
				{

					if (pattern == null || (filenames[i].contains(pattern)))
					{
						// Add ZIP entry to output stream.
						out.putNextEntry(new ZipEntry(dir.getName() + "/" + filenamesAtRoot[i]));
						// Transfer bytes from the file to the ZIP file
						int len;
						while ((len = in.read(buf)) > 0)
						{
							out.write(buf, 0, len);
						}
					}
				}
				catch (IOException e)
				{
					throw e;
				}
				finally
				{
					if (out != null)
					{
						try
						{
							out.closeEntry();
						}
						catch (Exception e)
						{
						}
					}
				}
			}
		}
		finally
		{

			if (out != null)
			{
				try
				{
					out.close();
				}
				catch (Exception e1)
				{
				}
			}
		}
		return zipName;
	}

	/**
	 * Kicsomagolja a paraméterként megadott útvonalon elérhető zip fájlt a megadott könyvtárába.
	 * Ha a kicsomagolandóban nincs main mappa, a paraméterként megadott targetDir lesz
	 * 
	 * @param url
	 *            a kicsomagolandó zip üzonosítása az útvonalából
	 * 
	 * @param targetDir
	 *            az útvonal, ahová kicsomagoljuk az arhívumot
	 * 
	 * 
	 * @return Kicsomagolás út, folder
	 */
	public static String unzipFileFromURL(String url, File targetDir) throws IOException
	{
		String finalPath = targetDir.getAbsolutePath();
		// Create temp file (this will be removed later)

		if (!targetDir.mkdirs() && !targetDir.exists())
			log.error(null, "Cannot create directory %s", targetDir);

		File zip = File.createTempFile("arc", ".zip", targetDir);
		InputStream in = null;
		OutputStream out = null;
		try
		{
			in = new BufferedInputStream(new URL(url).openStream(), 1024);
			out = new BufferedOutputStream(new FileOutputStream(zip));
			copyInputStream(in, out);
		}
		catch (IOException e)
		{
			throw e;
		}
		finally
		{
			try
			{
				out.close();
			}
			catch (Exception e)
			{
			}
			try
			{
				in.close();
			}
			catch (Exception e)
			{
			}
		}

		try (ZipFile zipFile = new ZipFile(zip))
		{
			String targetPath = targetDir.getCanonicalPath();
			// Process each entry
			Enumeration<? extends ZipEntry> entries = zipFile.entries();
			while (entries.hasMoreElements())
			{
				ZipEntry entry = entries.nextElement();
				File file = new File(targetDir, File.separator + entry.getName());
				// reject entries that would be extracted outside the target directory
				String filePath = file.getCanonicalPath();
				if (!filePath.equals(targetPath) && !filePath.startsWith(targetPath + File.separator))
					throw new IOException("Invalid zip entry: " + entry.getName());
				if (!entry.isDirectory())
				{
					// if the entry is a file, extract it
					finalPath = file.getParent();
					// ensure the parent directory exists
					File parentFile = new File(file.getParent());
					if (!parentFile.exists() && !parentFile.mkdirs())
						throw new IOException("Could not create directory: " + parentFile);

					try (OutputStream fileOut = new BufferedOutputStream(new FileOutputStream(file)))
					{
						copyInputStream(zipFile.getInputStream(entry), fileOut);
					}
				}
				else
				{
					// if the entry is a directory, make the directory
					if (!file.exists() && !file.mkdirs())
						throw new IOException("Could not create directory: " + file);

					finalPath = file.getPath();
				}
			}
		}

		// We are done with the temp file
		if (!zip.delete())
			log.error(null, "Cannot delete file %s", zip);

		return finalPath;
	}

	/**
	 * Átmásolja input streamet outputé.
	 * 
	 * @param in
	 * @param out
	 */
	private static void copyInputStream(InputStream in, OutputStream out) throws IOException
	{
		byte[] buffer = new byte[1024];
		// byte buffer
		int len;

		len = in.read(buffer);
		while (len >= 0)
		{
			out.write(buffer, 0, len);
			len = in.read(buffer);
		}
	}
}
