/*
 * Extracts a zip stream into a target directory, creating folders as needed. Entries whose
 * canonical path falls outside the target are skipped. Each entry is reported to an optional
 * observer as a running count, and the end is always signalled. Errors are logged, not thrown, and
 * stop the remaining entries.
 */
package com.util.zip;

import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class Decompress 
{

	public void unzip(IObserver observer, InputStream stream, int size, String zipTargetDirectory)
	{
		// Entry names are appended to zipTargetDirectory by plain string joining, so it needs a
		// trailing separator.
		_dirChecker(zipTargetDirectory,"");

		try  
		{   
			ZipInputStream zin = new ZipInputStream(stream);
			ZipEntry ze = null;
			int i=0;
			while ((ze = zin.getNextEntry()) != null) 
			{  
				Log.v("Decompress", "Unzipping " + ze.getName());   

				// An entry like "../x" resolves above the base and is skipped.
				if (!_isInside(zipTargetDirectory, ze.getName()))
				{
					Log.w("Decompress", "Skipping " + ze.getName());
				}
				else if(ze.isDirectory()) 
				{  
					_dirChecker(zipTargetDirectory, ze.getName());   
				}
				else 
				{  

					byte[] buffer = new byte[2048];

					FileOutputStream fout = new FileOutputStream(zipTargetDirectory + ze.getName(), false);    

					try
					{
						// Copies in 2048-byte chunks until read returns -1 at the end of the
						// entry.
						for (int c = zin.read(buffer, 0, buffer.length); c != -1; c = zin.read(buffer, 0, buffer.length))
							fout.write(buffer, 0, c);   
						zin.closeEntry();  
					}
					finally
					{
						fout.close();
					}
				}

				// The count includes skipped and directory entries.
				if (observer != null)
					observer.progressSetProgress(++i);

			}  
			zin.close();
		} 
		catch(Exception e) 
		{  
			Log.e("Decompress", "unzip", e);  
		}
		finally
		{
			// Runs after both success and failure, so the observer always learns the work ended.
			if (observer != null)
				observer.progressSetEnded();
		}

	}

	private boolean _isInside(String zipTargetDirectory, String name) throws IOException
	{
		String base = new File(zipTargetDirectory).getCanonicalPath();
		String target = new File(zipTargetDirectory + name).getCanonicalPath();
		// The trailing separator stops "/data/app2" from counting as inside "/data/app".
		String prefix = base.endsWith(File.separator) ? base : base + File.separator;
		return target.equals(base) || target.startsWith(prefix);
	}

	private void _dirChecker(String zipTargetDirectory, String dir) 
	{
		File f = new File(zipTargetDirectory + dir);
		if(!f.isDirectory()) 
		{   
			f.mkdirs();
		}
	}


}
